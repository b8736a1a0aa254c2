/*
 * Shows a post's comments in a list, shades unread ones, and lets a logged-in user vote on or
 * reply to a comment. The fragment arguments supply a Feed and a Post. setupUI binds
 * CommentsAdapter to the post's comments and records where the new comments sit; the wheel button
 * steps through those positions with a shared iterator and counter. Once the iterator runs out, a
 * wheel tap fetches newer comments as script text, parses each with Jsoup, inserts it by parent
 * and resets the iterator. Tapping a comment body opens an action mode for voting or replying, and
 * a reply sent through CommentDialog is added to the list locally when its POST completes.
 */
package ru.renmeto.ui.fragments.post;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import ru.renmeto.R;
import ru.renmeto.data.Comment;
import ru.renmeto.data.Feed;
import ru.renmeto.data.Post;
import ru.renmeto.tasks.post.HttpPostTask;
import ru.renmeto.tasks.rest.RestTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.tasks.rest.RestType;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.dialog.CommentDialog;
import ru.renmeto.util.RichTextUtils;
import ru.renmeto.util.Settings;
import ru.renmeto.util.URLSpanConverter;

public class CommentsFragment extends Fragment {
	/**
	 * Handler message codes shared by every row: a pending CLICK_ON_WEBVIEW opens the action mode,
	 * and a CLICK_ON_URL received first cancels it.
	 */
	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;

	/**
	 * Prepended to comment HTML that contains images before it is loaded into a WebView, so the
	 * bundled asset styles it.
	 */
	private static final String STYLESHEET = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/comment_style.css\" />";

	private ListView list;
	private ProgressBar progress;
	private ImageView wheel;
	private TextView counter;

	private CommentsAdapter adapter;
	private Feed feed;
	private Post post;
	/**
	 * Yields the positions recorded by the last setupWheelIterator call, one per wheel tap, and is
	 * replaced each time that method runs.
	 */
	private Iterator<Integer> iter;
	/**
	 * Count of unvisited new comments shown in the counter view; set from the position count and
	 * decremented by refreshComment.
	 */
	private int newCommentsCounter;
	/**
	 * Filled only by setupUI and appended to on each call rather than cleared.
	 */
	List<Integer> newCommentPositions = new LinkedList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comments_fragment, container,
				false);
		list = (ListView) view.findViewById(R.id.list);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		wheel = (ImageView) view.findViewById(R.id.wheel);
		counter = (TextView) view.findViewById(R.id.counter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both arguments must be present, because feed and post are read by nearly every method
		// below.
		feed = (Feed) getArguments().getSerializable("feed");
		post = (Post) getArguments().getSerializable("post");

		getActivity().getActionBar().setTitle(feed.getTitle());
		setupUI(post.getComments());

		// Only a logged-in user gets the options menu with its new-comment item.
		if (Renmeto.isLoggedIn) {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * The animation repeats forever with a 500 ms period, but the runnable posted for the same 500
	 * ms clears it, so each tap yields about one turn.
	 */
	private void animateWheel() {
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(500);

		wheel.startAnimation(anim);
		wheel.postDelayed(new Runnable() {

			@Override
			public void run() {
				wheel.setAnimation(null);
			}
		}, 500);
	}

	/**
	 * Hides the progress bar and binds a new adapter to the given list, which later inserts
	 * extend. It then records each new comment's position in adapter order. For example, new
	 * comments at rows 2 and 5 make the wheel visit 2 and then 5, and the counter shows "2".
	 */
	public void setupUI(List<Comment> result) {
		progress.setVisibility(View.GONE);
		progress.setIndeterminate(false);
		if (isAdded() && result != null) {
			list.setVisibility(View.VISIBLE);

			adapter = new CommentsAdapter(getActivity(),
					R.layout.comment_item, result);
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			Comment c = adapter.getItem(i);
			if (c.isNew()) {
				newCommentPositions.add(i);
			}
		}
		setupWheelIterator(newCommentPositions);
		wheel.setVisibility(View.VISIBLE);
		counter.setVisibility(View.VISIBLE);

		// Each tap scrolls to the next unread row and marks it read; with no rows left, it asks
		// the server for newer comments instead.
		wheel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				animateWheel();
				if (iter != null && iter.hasNext()) {
					Integer position = iter.next();
					list.setSelection(position);
					refreshComment(position);
				} else {
					lookupNewComments();
				}
			}
		});

		// Opening the comments clears the feed's unread count.
		feed.setUnreadCommentsCount(0);
	}

	/**
	 * With an empty list the counter text is not touched, so it keeps whatever it last showed.
	 */
	private void setupWheelIterator(List<Integer> positions) {
		iter = positions.iterator();
		newCommentsCounter = positions.size();
		if (newCommentsCounter > 0) {
			counter.setText(newCommentsCounter+"");
		}
	}

	/**
	 * Runs 500 ms later, giving setSelection time to scroll the row on screen. The row view is the
	 * list child at position minus first visible position; for example, position 12 with row 10
	 * first on screen is child 2. Whichever body view is visible is repainted with the comment's
	 * new, non-new color.
	 */
	private void refreshComment(final Integer position) {
		list.postDelayed(new Runnable() {

			@Override
			public void run() {
				Comment comment = adapter.getItem(position);
				comment.setNew(false);
				View background;
				int visiblePosition = list.getFirstVisiblePosition();
				View v = list.getChildAt(position - visiblePosition);
				if (v.findViewById(R.id.content).getVisibility() == View.VISIBLE) {
					background = v.findViewById(R.id.content);
				} else {
					background = v.findViewById(R.id.web_content);
				}
				background.setBackgroundColor(getCommentColor(comment));
				newCommentsCounter--;
				// At zero the counter shows an empty string rather than "0".
				counter.setText(newCommentsCounter>0?newCommentsCounter+"":"");
			}
		}, 500);
	}

	/**
	 * The post's data timestamp limits the response to newer comments, and the "_" parameter takes
	 * the current time so no two request URLs match. The body is script text and is read one line
	 * at a time.
	 */
	private void lookupNewComments() {
		String url = feed.getUrl() + "/comments/get_new?timestamp="
				+ post.getDataTimestamp() + "&_=" + System.currentTimeMillis();
		RestTask task = new RestTask(getActivity(), RestType.GET, url);
		task.setTaskListener(new RestTaskListener() {

			@Override
			public void onTaskComplete(String result) {
				Scanner scanner = new Scanner(result);
				List<Comment> newComments = new LinkedList<Comment>();
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					// Lines that append a top-level comment, or a reply under an existing comment.
					// Escaped newlines and then backslashes are removed, and the rest is cut from
					// the append(" marker to three characters before the end. That leaves the
					// comment markup, in which getComment looks only for li.comment.
					if (line.startsWith("$('#shout_comments_")
							|| (line.startsWith("$('#comment_") && line
									.contains("reply_comments"))) {
						String s = line.replaceAll("\\\\n", "");
						s = s.replaceAll("\\\\", "");
						s = s.substring(s.indexOf("append(\""), s.length() - 3);
						newComments.add(getComment(s));
					}

					// This line carries the replacement timestamp as its second comma-separated
					// field, with parentheses stripped, so the next lookup starts after it. If
					// parsing throws, the trace is printed and the old timestamp stays.
					if (line.startsWith("$(\"#shout")
							&& line.contains("removeData(\"timestamp\")")) {
						try {
							String newTimestamp = line.split(",")[1].trim()
									.replaceAll("\\)", "").replaceAll("\\(", "");
							post.setDataTimestamp(newTimestamp);
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				}
				if (!newComments.isEmpty()) {
					List<Integer> positions = new LinkedList<Integer>();
					for (Comment newComment : newComments) {
						// Parent id 0 means a top-level comment, which goes at the end, as does a
						// reply whose parent is not in the list. A reply goes directly under its
						// parent, one level deeper, so several replies to one parent end up newest
						// first.
						if (newComment.getParentId() == 0 || getCommentById(newComment.getParentId()) == null) {
							int position = adapter.getCount();
							adapter.insert(newComment, position);
						} else {
							Comment parent = getCommentById(newComment
									.getParentId());
							int position = adapter.getPosition(parent) + 1;
							newComment.setLevel(parent.getLevel() + 1);
							adapter.insert(newComment, position);
						}
					}
					// Positions are read once all are in, as a reply moves the rows below it.
					for (Comment newComment : newComments) {
						positions.add(adapter.getPosition(newComment));
					}
					// Sorted so the wheel visits the inserted comments top to bottom, starting
					// with the one selected here.
					Collections.sort(positions);
					setupWheelIterator(positions);
					list.setSelection(positions.get(0));
				}
				// The feed's comment count becomes the list size, and everything fetched counts as
				// read.
				feed.setCommentsCount(adapter.getCount());
				feed.setUnreadCommentsCount(0);

			}
		});
		task.execute();
	}

	/**
	 * Linear scan returning the first comment with that id, or null when none matches.
	 */
	private Comment getCommentById(int id) {
		Comment item;
		for (int i = 0; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);
			if (item.getId() == id) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Builds a Comment from the first li.comment element. Its data-id must parse as an integer, or
	 * parseInt throws. A missing user link gives the author "Anonymous", and the comment is always
	 * marked new. A to_parent link that does not parse leaves the parent id unset, so the comment
	 * is treated as top-level. The reply_link div, when present, makes the comment replyable.
	 */
	private Comment getComment(String html) {
		Element commentElement = Jsoup.parse(html).select("li.comment").first();
		Comment comment = new Comment();
		comment.setId(Integer.parseInt(commentElement.attr("data-id")));

		Element user = commentElement.select("a.user").first();
		comment.setAuthor(user != null ? user.text() : "Anonymous");
		comment.setDate(commentElement.select("span.time").first().text());
		comment.setNew(true);
		comment.setText(commentElement.select("div.text").first().html());
		Element header = commentElement.select("div.comment_header").first();
		Element toParentLink = header.select("a.to_parent").first();
		if (toParentLink != null) {
			String parentId = toParentLink.attr("data-parent_id");
			try {
				comment.setParentId(Integer.parseInt(parentId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String votes = header.select("span.count").first().text();
		// An empty vote span counts as zero; for example, "" gives 0 and "3" gives 3.
		comment.setVotesCount(votes.length()>0?Integer.parseInt(votes):0);
		Element voteLink = header.select("a.vote").first();
		if (voteLink != null) {
			comment.setVoted(voteLink.hasClass("voted"));
			// The "abs:" prefix makes Jsoup resolve the link against the document's base URI.
			comment.setVoteUrl(voteLink.attr("abs:href"));
		}
		Element replyDiv = commentElement.select("div.reply_link").first();
		if (replyDiv != null) {
			comment.setReplyable(true);
		}
		Log.d("Renmeto", comment.toString());
		return comment;

	}

	/**
	 * Renders each comment row; the comments field is the list passed to the superclass, so
	 * getCount reflects inserts made through the adapter.
	 */
	public class CommentsAdapter extends ArrayAdapter<Comment> {

		private HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

		protected class ViewHolder {
			protected RelativeLayout root;
			protected TextView author;
			protected TextView date;
			protected TextView content;
			protected TextView votes;
			protected LinearLayout info;
			protected WebView webContent;
		}

		private Context context;
		private List<Comment> comments;

		public CommentsAdapter(Context context, int textViewResourceId,
				List<Comment> comments) {
			super(context, textViewResourceId, comments);
			this.context = context;
			this.comments = comments;
		}

		/**
		 * Returns zero for both a null list and an empty one.
		 */
		@Override
		public int getCount() {
			return comments != null && !comments.isEmpty() ? comments.size()
					: 0;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view tag. Each branch therefore
		 * resets both body visibilities, the vote icon and the left padding, so values from the
		 * comment a row showed before do not carry over.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.comment_item, null);
				holder = new ViewHolder();
				holder.root = (RelativeLayout) convertView
						.findViewById(R.id.comment_root);
				holder.info = (LinearLayout) convertView
						.findViewById(R.id.info);
				holder.author = (TextView) convertView
						.findViewById(R.id.author);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.votes = (TextView) convertView.findViewById(R.id.votes);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.webContent = (WebView) convertView
						.findViewById(R.id.web_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Comment comment = getItem(position);
			if (comment != null) {
				holder.author.setText(comment.getAuthor());
				holder.date.setText(comment.getDate());

				int color = getCommentColor(comment);

				holder.webContent.setVisibility(View.GONE);
				holder.content.setVisibility(View.GONE);

				String text = comment.getText();

				// Comments with images go to the styled WebView. Others become a Spanned whose
				// URLSpans are replaced by URLSpanConverter, and LinkMovementMethod makes those
				// links tappable.
				if (text.contains("<img")) {
					holder.webContent.setVisibility(View.VISIBLE);
					holder.webContent.loadDataWithBaseURL("", STYLESHEET
							+ text, "text/html", "UTF-8", null);
					holder.webContent.setBackgroundColor(color);

				} else {
					holder.content.setVisibility(View.VISIBLE);
					holder.content
							.setText(RichTextUtils
									.replaceAll(
											Html.fromHtml(comment.getText()),
											URLSpan.class, new URLSpanConverter()));
					holder.content.setMovementMethod(LinkMovementMethod
							.getInstance());
					holder.content.setBackgroundColor(color);
				}

				// The voted icon replaces the plain one set just before it; with zero votes the
				// text and icon are cleared.
				if (comment.getVotesCount() > 0) {
					holder.votes.setText("" + comment.getVotesCount());
					holder.votes.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.blue_vote_up, 0);
					if (comment.isVoted()) {
						holder.votes.setCompoundDrawablesWithIntrinsicBounds(0,
								0, R.drawable.blue_green_up, 0);
					}
				} else {
					holder.votes.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);
					holder.votes.setText("");
				}

				// Indent is 20 px per level, capped at level 7 (140 px). The cap is written back
				// into the comment itself.
				if (comment.getLevel() > 0) {
					if (comment.getLevel() > 7) {
						comment.setLevel(7);
					}
					holder.root.setPadding(comment.getLevel() * 20,
							holder.root.getPaddingTop(),
							holder.root.getPaddingRight(),
							holder.root.getPaddingBottom());
				} else {
					holder.root.setPadding(0, holder.root.getPaddingTop(),
							holder.root.getPaddingRight(),
							holder.root.getPaddingBottom());
				}
			}

			if (Renmeto.isLoggedIn) {
				// A tap opens the action mode after a delay, unless it turned out to be a link click
				Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (msg.what == CLICK_ON_URL) {
							removeMessages(CLICK_ON_WEBVIEW);
						}
						if (msg.what == CLICK_ON_WEBVIEW && isAdded()) {
							mMode = getActivity().startActionMode(
									new CommentsActionMode(comment));
						}
					}
				};

				// Both body views queue CLICK_ON_WEBVIEW 500 ms after the finger lifts. They
				// return false so the view still handles the touch itself, including link taps.
				holder.content.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId() == R.id.content) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								handler.sendEmptyMessageDelayed(
										CLICK_ON_WEBVIEW, 500);
							}
						}
						return false;
					}
				});

				holder.webContent.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId() == R.id.web_content) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								handler.sendEmptyMessageDelayed(
										CLICK_ON_WEBVIEW, 500);
							}
						}
						return false;
					}
				});

				// A link tap sends CLICK_ON_URL first, which cancels the pending action mode. http
				// and https links open in another activity; any other link is left for the WebView
				// to load.
				holder.webContent.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(
							WebView view,
							String url) {
						handler.sendEmptyMessage(CLICK_ON_URL);
						if (url != null
								&& (url.startsWith("http://") || url
										.startsWith("https://"))) {
							view.getContext().startActivity(
									new Intent(Intent.ACTION_VIEW, Uri
											.parse(url)));
							return true;
						}
						return false;
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * The action mode currently shown; cleared when it is destroyed.
	 */
	private ActionMode mMode;

	/**
	 * Action mode for a single comment: item 1 toggles the vote and item 2 opens the reply dialog.
	 */
	private final class CommentsActionMode implements ActionMode.Callback {
		private Comment comment;

		private CommentsActionMode(Comment comment) {
			this.comment = comment;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The icon shows the opposite of the current vote state.
			menu.add(
					Menu.NONE,
					1,
					1,
					R.string.menu_like)
					.setIcon(
							comment.isVoted() ? R.drawable.rating_bad
									: R.drawable.rating_good)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(
					Menu.NONE,
					2,
					2,
					R.string.menu_comment)
					.setIcon(
							R.drawable.content_edit)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case 1:
				// Comments with no vote link send nothing. Otherwise the state is flipped after
				// the POST completes, and the count moves by one the same way; for example, 4
				// votes not yet voted becomes 5 and voted.
				if (comment.getVoteUrl() != null) {
					RestTask task = new RestTask(getActivity(), RestType.POST,
							comment.getVoteUrl());
					task.setTaskListener(new RestTaskListener() {

						@Override
						public void onTaskComplete(String result) {
							comment.setVoted(!comment.isVoted());
							comment.setVotesCount(comment.isVoted() ? comment
									.getVotesCount() + 1 : comment
									.getVotesCount() - 1);
							if (isAdded()) {
								adapter.notifyDataSetChanged();
							}
						}
					});
					task.execute();
				}
				break;
			case 2:
				postComment(comment);
				break;

			default:
				break;
			}
			// The mode closes after either action, even while the vote request is still running.
			mMode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mMode = null;
		}
	};

	/**
	 * Adds the comments menu for a logged-in user only.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (Renmeto.isLoggedIn) {
			inflater.inflate(R.menu.comments, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Renmeto.isLoggedIn) {
			switch (item.getItemId()) {
			case R.id.menu_comment:
				postComment(null);
				break;

			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Later checks override earlier ones, so the user's own comment beats a new one, which beats
	 * the post author's. For example, a new comment by the post author gets the new-comment color.
	 * Anything else stays white.
	 */
	private int getCommentColor(Comment comment) {

		int color = Color.WHITE;

		if (comment.getAuthor().equals(post.getAuthor())
				&& !post.getAuthor().equals("Anonymous")) {
			color = Color.parseColor("#D3E0C9");
		}
		
		if (comment.isNew()) {
			color = Color.parseColor("#E7ECFF");
		}
		
		if (comment.getAuthor().equals(Settings.getString("login"))) {
			color = Color.parseColor("#FDF8E6");
		}

		return color;

	}

	/**
	 * Opens CommentDialog, which hands the typed text back in msg.obj; a null text sends nothing.
	 * A null parent posts a top-level comment with parent_id 0, and otherwise the parent's id is
	 * sent.
	 */
	private void postComment(final Comment parent) {
		CommentDialog dialog = new CommentDialog(new Handler() {
			@Override
			public void handleMessage(Message msg) {

				final Object commentText = msg.obj;
				if (commentText != null) {
					// The time in seconds is sent with the form and reused later for the local
					// copy's date.
					final long timestamp = System.currentTimeMillis() / 1000;
					String url = feed.getUrl() + "/comments";
					Map<String, String> params = new HashMap<String, String>();
					params.put("comment[parent_id]", parent == null ? "0"
							: "" + parent.getId());
					params.put("comment[text]", commentText.toString());
					params.put("timestamp", "" + timestamp);
					params.put("authenticity_token",
							post.getAuthenticityToken());
					params.put("utf8", "✓");

					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");

					HttpPostTask task = new HttpPostTask(getActivity(), url,
							params, headers);
					task.setTaskListener(new RestTaskListener() {

						@Override
						public void onTaskComplete(String result) {
							// The local copy is built from the sent text rather than the server
							// reply. It carries no id and is not marked new. It goes at the end,
							// or directly under its parent one level deeper.
							Comment c = new Comment();
							c.setAuthor(Settings.getString("login"));
							c.setText(commentText.toString().replaceAll("\n",
									"<br/>"));
							Date date = new Date(timestamp * 1000);
							c.setDate(new SimpleDateFormat("dd MMM yyyy")
									.format(date)
									+ " "
									+ new SimpleDateFormat("HH:mm")
											.format(date));
							c.setLevel(parent == null ? 0 : parent.getLevel()+1);
							adapter.insert(
									c,
									parent == null ? adapter.getCount()
											: adapter.getPosition(parent) + 1);
							adapter.notifyDataSetChanged();
							// The new rows are collected again, so the wheel restarts from the
							// first unread comment.
							List<Integer> positions = new LinkedList<Integer>();
							for (int i = 0; i < adapter.getCount(); i++) {
								Comment comment = adapter.getItem(i);
								if (comment.isNew()) {
									positions.add(i);
								}
							}
							setupWheelIterator(positions);
						}
					});
					task.execute();
				}
			}

		});
		dialog.show(getFragmentManager(), "comment");

	}
}
