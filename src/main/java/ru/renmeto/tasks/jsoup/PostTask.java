/*
 * Scrapes one post page into a Post: author, date, title, tags, body HTML, polls, gallery, comment
 * counts, vote and favourite state, and the threaded comment list. The body element is edited in
 * place before its HTML becomes the post text: videos become linked thumbnails, spoilers get ids
 * and toggle handlers, poll blocks are emptied and a gallery inside it is removed, so these steps
 * must run before setText. A missing required element fails the whole parse with a null post,
 * while poll answers, counts and individual comments fail one at a time without stopping it.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Comment;
import ru.renmeto.data.Poll;
import ru.renmeto.data.Post;
import ru.renmeto.data.Tag;
import ru.renmeto.ui.activities.Renmeto;

public class PostTask extends JsoupTask<Post> {

    public PostTask(Context context) {
        super(context);
    }

    @Override
    protected Post parseDocument(Document document) {



        Post post = new Post();

        try {
            // Everything below hangs off div.shout_page; if it is absent, postDiv is null, the
            // next select throws and the outer catch returns null with exception set.
            Element postDiv = document.select("div.shout_page").first();

            Element avatar = postDiv.select("a.avatar").first();
            if (avatar != null) {
                post.setAuthor(avatar.attr("title"));
                post.setProfileUrl(avatar.attr("abs:href"));
                post.setAvatarUrl(avatar.select("img").first().attr("abs:src"));
            } else {
                // Without an author link the post is labelled Anonymous and gets no profile URL; a
                // missing div.avatar here fails the whole parse.
                Element anonymousImg = postDiv.select("div.avatar").first().select("img").first();
                post.setAuthor("Anonymous");
                post.setAvatarUrl(anonymousImg.attr("abs:src"));
            }


            post.setDataTimestamp(postDiv.select("div.shout").first().attr("data-timestamp"));

            Element postBody = postDiv.select("div.post_body").first();
            post.setDate(postBody.select("time").first().text());

            post.setTitle(postBody.select("h1.shout_title").first().text());


            // The token is searched in the whole document, not just the post; when absent the
            // post's token stays unset.
            Element token = document.select("[name=authenticity_token]").first();
            if (token != null) {
                String tokenValue = token.val();
                post.setAuthenticityToken(tokenValue);
                Log.d("Renmeto", "tokenValue = " + tokenValue);
            }

            Elements tags = postBody.select("div.shout_parents");
            // Each div.shout_parents block contributes its first link as a tag; a block with no
            // link throws and fails the parse.
            for (Element t : tags) {
                Element tagLink = t.select("a").first();
                post.addTag(new Tag(tagLink.text(), tagLink.attr("abs:href")));
            }


            // Takes the second div.text under the post body, index 1; with fewer than two, get
            // throws and the parse fails.
            Element text = postBody.select("div.text").get(1);

            // fixing videos
            Elements videos = postBody.select("div.embed_video");
            for (Element v : videos) {
                String dataId = v.attr("data-id");
                String imageUrl = v.select("img").first().attr("abs:src");
                StringBuilder html = new StringBuilder();
                html.append("<a href='http://www.youtube.com/watch?v=").append(dataId).
                        append("'><img src='").append(imageUrl).append("'/></a>");
                v.html(html.toString());
            }

            Elements spoilersHtml = text.select("div.spoiler");
            // i numbers spoilers in document order so each title and body pair up: the first
            // spoiler's title gets id spoiler0 with onclick toggleSpoiler('spoiler-body0'), and
            // its body gets id spoiler-body0. i advances even when a part is missing, so numbering
            // stays positional.
            int i = 0;
            for (Element spoilerHtml : spoilersHtml) {
                Element titleSpan = spoilerHtml.select("span.title").first();
                if (titleSpan != null) {
                    titleSpan.attr("id", "spoiler" + i);
                    titleSpan.attr("onclick", "toggleSpoiler('spoiler-body" + i + "');");
                }

                Element spoilerBody = spoilerHtml.select("div.text").first();
                if (spoilerBody != null) {
                    spoilerBody.attr("id", "spoiler-body" + i);
                }
                i++;
            }

            Elements pollDivs = text.select("div.poll");
            // The post counts as a poll when any div.poll sits in the text.
            post.setPoll(!pollDivs.isEmpty());

            // if can poll
            if (post.isPoll()) {
                List<Poll.Answer> answers;
                for (Element pollDiv : pollDivs) {
                    Poll poll = new Poll();
                    poll.setTitle(pollDiv.select("div.poll_title").first().text());
                    poll.setTotal(pollDiv.select("div.poll_total").first().text());


                    // try to get possible answers
                    answers = new LinkedList<Poll.Answer>();
                    // Selectable answers with their input values are collected only when logged
                    // in; otherwise answers come only from the results block and carry no value.
                    if (Renmeto.isLoggedIn) {
                        Element answersHtml = pollDiv.select("div.poll_answers").first();
                        if (answersHtml != null) {
                            Elements ans = answersHtml.select("div.poll_answer");
                            if (ans != null && !ans.isEmpty()) {
                                for (Element answerHtml : ans) {
                                    try {
                                        // Answer is an inner class, so each answer is bound to
                                        // this poll; a failing answer is logged and skipped alone.
                                        Poll.Answer answer = poll.new Answer();
                                        answer.setTitle(answerHtml.text());

                                        Element input = answerHtml.select("input").first();
                                        answer.setValue(input.attr("value"));

                                        answers.add(answer);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Voted is set to false only when answer options were found;
                                // otherwise Poll keeps its own default.
                                poll.setVoted(false);
                            }
                        }
                    }

                    // poll results
                    Elements answersResultsHtml = pollDiv.select("div.poll_answers_result").select("div.poll_answer");
                    for (Element answerResultHtml : answersResultsHtml) {
                        try {
                            String title = answerResultHtml.select("div.poll_answer_body").first().text();
                            // Results merge into choices by case-insensitive title: with choices
                            // Yes and No, a result titled yes updates the Yes choice with percent
                            // and votes, while a result with no matching choice is created here
                            // and appended.
                            Poll.Answer answer = getAnswerByTitle(answers, title);
                            if (answer == null) {
                                answer = poll.new Answer();
                                answer.setTitle(title);
                            }
                            String percent = answerResultHtml.select("div.poll_answer_progress_value").text();
                            answer.setPercent(percent);

                            String votes = answerResultHtml.select("div.count").text();
                            answer.setVotesCount(votes);

                            // if answer not found in possible answers, add it
                            if (getAnswerByTitle(answers, title) == null) {
                                answers.add(answer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Result order decides nothing for matched choices; unmatched results are
                    // added after the selectable choices.
                    poll.setAnswers(answers);

                    post.addPoll(poll);
                    // we got poll data, no one needs poll html anymore
                    pollDiv.html("");
                    // The poll block is emptied above so its HTML does not appear in the post text
                    // taken later.
                    Log.d("Renmeto", poll.toString());
                }
            }

            Element galleryHtml = postBody.select("div.photo_gallery").first();
            Log.d("Renmeto", "galleryHtml = " + galleryHtml);

            if (galleryHtml != null) {
                List<String> images = new LinkedList<>();
                Elements thumbnailsLinks = galleryHtml.select("a");
                for (Element thumbnailLink : thumbnailsLinks) {
                    // Each gallery link's absolute href is a full-size image; the first also
                    // serves as the preview.
                    images.add(thumbnailLink.attr("abs:href"));
                }
                if (!images.isEmpty()) {
                    post.setHasGallery(true);

                    post.setGalleryThumbnail(images.get(0)); // preview
                    post.setGalleryImages(images); // full size in full list

                    // Removing the gallery from the tree keeps it out of the post text when it
                    // sits inside the text element; this runs only when at least one link was
                    // found.
                    galleryHtml.remove();
                }
            }

            String postHtml = text.html();
            // Prefixes the site host to upload paths so the extracted HTML does not depend on the
            // page's base URL.
            postHtml = postHtml.replaceAll("/system/uploads/photos/", "http://renmeto.ru/system/uploads/photos/");
            post.setText(postHtml);


            Element commentLink = postBody.select("span.comments_link").first();
            if (commentLink == null) {
                commentLink = postBody.select("a.comments_page").first();
            }

            if (commentLink != null) {
                // Two layouts are tried for the comment count; the first whitespace-separated
                // token is parsed, so 12 comments gives 12, and a non-number is logged with the
                // count left unset.
                String commentsCount = commentLink.text().split("\\s")[0];
                try {
                    post.setCommentsCount(Integer.parseInt(commentsCount));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            Element unreadLink = postBody.select("a.unread_comment").first();
            if (unreadLink != null) {
                // A missing span.unreaded_comments_count throws here and fails the whole parse; a
                // non-numeric token only leaves the unread count unset.
                String unread = unreadLink.select("span.unreaded_comments_count").first().text().split("\\s")[0];
                try {
                    post.setUnreadCommentsCount(Integer.parseInt(unread));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // scrape vote
            Element voteSpan = postBody.select("span.vote").first();
            if (voteSpan != null) {

                // The vote URL is set only when the span holds a link.
                Element voteLink = voteSpan.select("a").first();
                if (voteLink != null) {
                    post.setVoteUrl(voteLink.attr("abs:href"));
                }

                // A missing span.count throws and fails the whole parse, while a non-numeric count
                // is only logged.
                String s = voteSpan.select("span.count").first().text();
                try {
                    post.setVotesCount(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Voted state comes from the vote span's own voted class.
                post.setVoted(voteSpan.hasClass("voted"));
            }

            // scrape favourite
            Element favSpan = postBody.select("span.favorite").first();
            if (favSpan != null) {

                Element favLink = favSpan.select("a").first();
                if (favLink != null) {
                    post.setFavouriteUrl(favLink.attr("abs:href"));
                }

                String s = favSpan.select("span.count").first().text();
                try {
                    post.setFavouritesCount(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Favourite state comes from the favorite span's own favorited class.
                post.setFavourite(favSpan.hasClass("favorited"));
            }

            // scrape comments
            List<Comment> commentsList = new LinkedList<Comment>();
            // Depth 0 makes populateComments read the top-level comment lists of the whole
            // document.
            int depth = 0;
            try {
                // populateComments catches per-comment errors itself, so this catch only guards
                // the rest; if it fires, the post keeps no comment list.
                populateComments(commentsList, document, depth);
                post.setComments(commentsList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
            // Any exception above discards the partly built post and stores the exception, so the
            // listener gets onTaskFailed.
            post = null;
        }

        return post;

    }

    /**
     * Returns the first answer whose title matches case-insensitively, or null for a null or empty
     * list or no match.
     */
    private Poll.Answer getAnswerByTitle(List<Poll.Answer> answers, String title) {
        if (answers == null || answers.isEmpty()) {
            return null;
        }
        for (Poll.Answer answer : answers) {
            if (answer.getTitle().equalsIgnoreCase(title)) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Walks the comment tree depth-first, adding each comment before its replies, so the flat list
     * is in display order and each comment's level is its depth. At depth 0 it takes li.comment
     * children of any ul.comments; deeper it takes only the current comment's direct reply list,
     * so grandchildren are not collected twice.
     */
    private void populateComments(List<Comment> commentsList, Element element, int depth) {
        String selector = "";
        if (depth == 0) {
            selector = "ul.comments > li.comment";
        } else {
            selector = "> ul.reply_comments > li.comment";
        }
        Elements replyComments = element.select(selector);
        if (replyComments.size() == 0) {
            return;
        }
        for (Element e : replyComments) {
            try {
                Comment comment = new Comment();
                // A missing or non-numeric data-id throws, which skips this comment and its whole
                // reply subtree.
                comment.setId(Integer.parseInt(e.attr("data-id")));
                Element voteDiv = e.select("div.comment_header").first();
                Element user = voteDiv.select("a.user").first();
                comment.setAuthor(user != null ? user.text() : "Anonymous");
                comment.setLevel(depth);
                comment.setDate(e.select("span.time").first().text());
                comment.setNew(e.hasClass("new"));
                comment.setText(e.select("div.text").first().html());

                String votes = voteDiv.select("span.count").first().text();
                // An empty vote count is stored as 0; other non-numbers throw and skip the
                // comment.
                comment.setVotesCount(votes.length() > 0 ? Integer.parseInt(votes) : 0);
                Element voteLink = voteDiv.select("a.vote").first();
                if (voteLink != null) {
                    comment.setVoted(voteLink.hasClass("voted"));
                    comment.setVoteUrl(voteLink.attr("abs:href"));
                }

                Element replyDiv = e.select("div.reply_link").first();
                // Replyable stays at Comment's default when there is no reply link.
                if (replyDiv != null) {
                    comment.setReplyable(true);
                }

                commentsList.add(comment);

                // Recursion happens after the add so replies follow their parent in the list.
                populateComments(commentsList, e, depth + 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
