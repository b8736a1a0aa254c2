/*
 * Flattens a threaded comment page into one list in depth-first order, tagging each Comment with
 * its nesting level. parseDocument reads the top-level comments and, after adding each one, calls
 * populateComments. populateComments adds that comment's direct replies and recurses into each
 * reply with level + 1. A comment A with reply B, where B has reply C, yields [A at 0, B at 1, C
 * at 2], so the list can be shown in order and indented by level.
 */
package ru.renmeto.tasks.jsoup;

import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Comment;

public class CommentsTask extends JsoupTask<List<Comment>> {

    @Override
    protected List<Comment> parseDocument(Document document) {

        List<Comment> commentsList = new LinkedList<Comment>();

        try {

            // The child combinator keeps nested replies out of this selection, so each comment is
            // visited exactly once, by the recursion, at its proper level.
            Elements commentsDivs = document.select("ul.comments > li.comment");

            for (Element commentDiv : commentsDivs) {

                try {
                    Comment comment = new Comment();

                    // A missing or non-numeric data-id throws, and the comment is dropped together
                    // with all its replies, because recursion happens only after a successful add.
                    comment.setId(Integer.parseInt(commentDiv.attr("data-id")));

                    Element voteDiv = commentDiv.select("div.comment_header").first();
                    Element author = voteDiv.select("a.user").first();
                    comment.setAuthor((author != null ? author.text() : "Anonymous"));
                    comment.setLevel(0);
                    comment.setDate(commentDiv.select("span.time").first().text());
                    comment.setNew(commentDiv.hasClass("new"));
                    comment.setText(commentDiv.select("div.text").first().html());

                    String voteCount_str = voteDiv.select("span.count").first().text();
                    // An empty vote count is stored as 0 and "12" parses to 12; any other
                    // non-numeric text drops the comment.
                    comment.setVotesCount((voteCount_str.length() > 0 ? Integer.parseInt(voteCount_str) : 0));

                    // The vote link is optional; without it voted and voteUrl stay unset.
                    Element voteLink = voteDiv.select("a.vote").first();
                    if (voteLink != null) {
                        comment.setVoted(voteLink.hasClass("voted"));
                        comment.setVoteUrl(voteLink.attr("abs:href"));
                    }

                    Element replyLink = commentDiv.select("div.reply_link").first();
                    if (replyLink != null) {
                        comment.setReplyable(true);
                    }

                    commentsList.add(comment);

                    // replies to a top-level comment are one level deeper
                    populateComments(commentsList, commentDiv, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return commentsList;
    }

    /**
     * Adds every direct reply of parentCommentDiv at the given level and recurses depth-first, so
     * each reply appears right after its parent. A reply that fails to parse is logged and skipped
     * along with its own replies, while its siblings are still added.
     */
    private void populateComments(List<Comment> commentsList, Element parentCommentDiv, int level) {

        Elements replyCommentDivs = parentCommentDiv.select("> ul.reply_comments > li.comment");

        for (Element replyCommentDiv : replyCommentDivs) {

            try {
                Comment comment = new Comment();

                comment.setId(Integer.parseInt(replyCommentDiv.attr("data-id")));

                Element voteDiv = replyCommentDiv.select("div.comment_header").first();
                Element author = voteDiv.select("a.user").first();
                comment.setAuthor((author != null ? author.text() : "Anonymous"));
                comment.setLevel(level);
                comment.setDate(replyCommentDiv.select("span.time").first().text());
                comment.setNew(replyCommentDiv.hasClass("new"));
                comment.setText(replyCommentDiv.select("div.text").first().html());

                String voteCount_str = voteDiv.select("span.count").first().text();
                comment.setVotesCount((voteCount_str.length() > 0 ? Integer.parseInt(voteCount_str) : 0));

                Element voteLink = voteDiv.select("a.vote").first();
                if (voteLink != null) {
                    comment.setVoted(voteLink.hasClass("voted"));
                    comment.setVoteUrl(voteLink.attr("abs:href"));
                }

                Element replyLink = replyCommentDiv.select("div.reply_link").first();
                if (replyLink != null) {
                    comment.setReplyable(true);
                }

                commentsList.add(comment);

                populateComments(commentsList, replyCommentDiv, level + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Always delivers the list through onTaskComplete, even when it is empty, and never calls
     * onTaskFailed.
     */
    @Override
    protected void onPostExecute(List<Comment> comments) {
        taskListener.onTaskComplete(comments);
    }

}
