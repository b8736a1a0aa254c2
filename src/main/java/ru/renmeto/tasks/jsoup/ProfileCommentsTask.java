/*
 * Scrapes a page of a user's comments into a flat list: each top-level comment with the title and
 * URL of its post, followed by its replies at level 1, with the page numbers from the pagination
 * bar attached to the first comment. Comments that fail to parse are skipped one by one.
 * onPostExecute always delivers through onTaskComplete, even when the base fetch stored an
 * exception, in which case the list is null.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Comment;

public class ProfileCommentsTask extends JsoupTask<List<Comment>> {

	public ProfileCommentsTask(Context context) {
		super(context);
	}

	@Override
	protected List<Comment> parseDocument(Document document) {

		List<Comment> commentsList = new LinkedList<Comment>();

		try {

			// Only top-level comments are selected here; replies are gathered by populateComments
			// below each one.
			for (Element e : document.select("ul.comments > li.comment")) {
				try {
					Comment comment = new Comment();
					// A missing or non-numeric data-id throws, skipping this comment and its
					// replies.
					comment.setId(Integer.parseInt(e.attr("data-id")));
					Element user = e.select("a.user").first();
					comment.setAuthor(user != null ? user.text() : "Anonymous");
					comment.setLevel(0);
					comment.setDate(e.select("span.time").first().text());
					comment.setText(e.select("div.text").first().html());

					Element voteDiv = e.select("div.comment_header").first();
					String votes = voteDiv.select("span.count").first().text();
					comment.setVotesCount(votes.length() > 0 ? Integer
							.parseInt(votes) : 0);

					// The post link is optional; without div.shout_info the post title and URL
					// stay unset.
					Element shoutInfo = e.select("div.shout_info").first();
					if (shoutInfo != null) {
						comment.setPostTitle(shoutInfo.select("a").first().text());
						comment.setPostUrl(shoutInfo.select("a").first()
								.attr("abs:href"));
					}
					commentsList.add(comment);

					// Replies are all added at level 1 straight after their parent.
					populateComments(commentsList, e, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Only list items whose text parses as an integer are kept, so items 1, 2, 3 and a
			// Next link give [1, 2, 3].
			List<Integer> pages = new LinkedList<Integer>();
			Element pagination = document.select("div.pagination").first();
			if (pagination != null) {
				Elements lis = pagination.select("li");
				for (Element li : lis) {
					String number = li.text();
					try {
						pages.add(Integer.parseInt(number));
					} catch (NumberFormatException ex) {

					}
				}

				// set pagination data to first item
				if (!commentsList.isEmpty()) {
					// Pagination rides on the first comment only; with no comments it is dropped.
					commentsList.get(0).setPagination(pages);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// parseDocument never returns null; on an unexpected error it returns whatever was
		// collected.
		return commentsList;
	}

	/**
	 * Selects reply items at any nesting below the given comment and adds them all at the given
	 * depth without recursing; a reply that fails to parse is skipped.
	 */
	private void populateComments(List<Comment> commentsList, Element element,
			int depth) {
		Elements replyComments = element
				.select("ul.reply_comments > li.comment");

		for (Element e : replyComments) {
			try {
				Comment comment = new Comment();
				comment.setId(Integer.parseInt(e.attr("data-id")));
				Element user = e.select("a.user").first();
				comment.setAuthor(user != null ? user.text() : "Anonymous");
				comment.setLevel(depth);
				comment.setDate(e.select("span.time").first().text());
				comment.setNew(e.hasClass("new"));
				comment.setText(e.select("div.text").first().html());

				Element voteDiv = e.select("div.comment_header").first();
				String votes = voteDiv.select("span.count").first().text();
				comment.setVotesCount(votes.length() > 0 ? Integer
						.parseInt(votes) : 0);

				Element voteLink = voteDiv.select("a.vote").first();
				if (voteLink != null) {
					comment.setVoted(voteLink.hasClass("voted"));
					comment.setVoteUrl(voteLink.attr("abs:href"));
				}

				Element replyDiv = e.select("div.reply_link").first();
				if (replyDiv != null) {
					comment.setReplyable(true);
				}

				commentsList.add(comment);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
	
	@Override
	protected void onPostExecute(List<Comment> comments) {
		// Completion is reported even when exception is set, bypassing the base class's failure
		// routing.
		taskListener.onTaskComplete(comments);
	}

}
