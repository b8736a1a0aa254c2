/*
 * Shows a single post passed in through the fragment arguments, together with its feed entry's
 * counters, and lets a logged-in user vote in polls, like the post, mark it as a favourite or
 * share it. The layout views are bound in onCreateView, and onActivityCreated then reads the
 * arguments and fills them through setupUI, which builds one poll view per poll with setupPoll.
 * The Feed object is the shared state: refreshPostMetadata draws its counters,
 * onPrepareOptionsMenu picks menu items from its flags, and the like and favourite task callbacks
 * flip those flags and redraw both.
 */
package ru.renmeto.ui.fragments.post;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.renmeto.R;
import ru.renmeto.data.Feed;
import ru.renmeto.data.Poll;
import ru.renmeto.data.Post;
import ru.renmeto.tasks.post.HttpPostTask;
import ru.renmeto.tasks.rest.RestTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.tasks.rest.RestType;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.activities.GalleryActivity;
import ru.renmeto.ui.activities.ProfileActivity;

public class PostFragment extends Fragment {
	
	/**
	 * Prepended to the post HTML so that the WebView loads the bundled stylesheet and script from
	 * the app's assets.
	 */
	private static final String STYLESHEET = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\" />";
	private static final String JS = "<script type=\"text/javascript\" src=\"file:///android_asset/functions.js\"></script>";
	
	private LayoutInflater inflater;
	private ScrollView postLayout;
	private ProgressBar progress;
	private ImageView avatar;
	private TextView author;
	private TextView title;
	private TextView date;
	private TextView comments;
	private TextView unreadComments;
	private TextView votes;
	private TextView favourites;
	private WebView text;
	private LinearLayout pollLayout;
	private LinearLayout galleryLayout;
	/**
	 * Holds the counters and the voted and favourite flags. The menu handlers change it in place,
	 * so it stays the one source for the metadata row and the menu.
	 */
	private Feed feed;
	private Post post;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.post_fragment, container, false);
		postLayout = (ScrollView)view.findViewById(R.id.post_layout);
		progress = (ProgressBar)view.findViewById(R.id.progress);

		avatar = (ImageView)view.findViewById(R.id.avatar);
		author = (TextView)view.findViewById(R.id.author);
		title = (TextView)view.findViewById(R.id.title);
		date = (TextView)view.findViewById(R.id.date);
		text = (WebView)view.findViewById(R.id.text);
		comments = (TextView)view.findViewById(R.id.comments);
		unreadComments = (TextView)view.findViewById(R.id.unread_comments);
		votes = (TextView)view.findViewById(R.id.votes);
		favourites = (TextView)view.findViewById(R.id.favourites);
		pollLayout = (LinearLayout)view.findViewById(R.id.poll_layout);
		galleryLayout = (LinearLayout)view.findViewById(R.id.gallery);

		return view;
	}

	/**
	 * The arguments must hold a Serializable "feed" and "post", and the activity must have an
	 * action bar. Otherwise the casts or the title call fail before any UI is drawn.
	 */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		feed = (Feed)getArguments().getSerializable("feed");
		post = (Post)getArguments().getSerializable("post");
		getActivity().getActionBar().setTitle(feed.getTitle());
		setHasOptionsMenu(true);
		setupUI(post);
	}
	
	/**
	 * With a null post nothing is shown and the progress bar stays visible. The isAdded check
	 * keeps view setup from running once the fragment is detached from its activity.
	 */
	public void setupUI(final Post post) {
		if (post != null) {
			progress.setVisibility(View.GONE);
			progress.setIndeterminate(false);
			if (isAdded()) {
				if (post.getAvatarUrl() != null) {
					ImageLoader.getInstance().displayImage(post.getAvatarUrl(), avatar);
				}
				
				avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Authors named exactly "Anonymous", and posts with no avatar URL, leave
						// the tap inert, so no profile screen opens for them.
						if (post.getAvatarUrl() != null && !post.getAuthor().equals("Anonymous")) {
							Intent intent = new Intent(getActivity(), ProfileActivity.class).
									putExtra("profileUrl", post.getProfileUrl());
							startActivity(intent);
						}
					}
				});

				author.setText(post.getAuthor());
				title.setText(post.getTitle());
				date.setText(post.getDate());
				
				refreshPostMetadata();
				
				text.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				text.getSettings().setJavaScriptEnabled(true);
				text.getSettings().setDomStorageEnabled(true);
				// A WebChromeClient is set alongside enabling JavaScript so that the bundled
				// script and any page dialogs run in the WebView.
				text.setWebChromeClient(new WebChromeClient());
				text.loadDataWithBaseURL("", STYLESHEET + JS + post.getText(), "text/html", "UTF-8", null);
				
				if (post.isHasGallery()) {
					// Only the thumbnail inside the gallery layout is filled. The gallery always
					// opens at position 0 and reuses the current action bar title.
					ImageView thumbnail = (ImageView)galleryLayout.findViewById(R.id.thumbnail);
					ImageLoader.getInstance().displayImage(post.getGalleryThumbnail(), thumbnail);
					thumbnail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(getActivity(), GalleryActivity.class)
									.putStringArrayListExtra("images", new ArrayList<String>(post.getGalleryImages()))
									.putExtra("position", 0)
									.putExtra("title", getActivity().getActionBar().getTitle());
							startActivity(intent);
						}
					});
					galleryLayout.setVisibility(View.VISIBLE);
				}
				
				List<Poll> polls = post.getPolls();
				// The post must be flagged as a poll and must also carry a non-empty poll list.
				// Each poll gets its own inflated view, appended in list order.
				if (post.isPoll() && polls != null && !polls.isEmpty()) {
					for (Poll poll : polls) {
						pollLayout.addView(setupPoll(post, poll));
					}
					pollLayout.setVisibility(View.VISIBLE);
				}
				postLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds one poll card that holds two panes sharing the same space: the answer radio group
	 * with a vote button, and the result rows. Which pane starts visible depends on canVote. The
	 * final flags let the click listeners swap the panes later.
	 */
	private LinearLayout setupPoll(final Post post, Poll poll) {
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.poll_layout, null);

		TextView pollTitle = (TextView)view.findViewById(R.id.poll_title);
		final LinearLayout voteButtons = (LinearLayout)view.findViewById(R.id.vote_buttons);
		final RadioGroup answers = (RadioGroup)view.findViewById(R.id.answers);
		final LinearLayout results = (LinearLayout)view.findViewById(R.id.results);
		final Button buttonVote = (Button)view.findViewById(R.id.vote_button);
		final Button buttonSwitch = (Button)view.findViewById(R.id.switch_button);
		
		buttonSwitch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The vote button's visibility marks which pane is showing. If it is visible, the
				// tap hides the answers and shows the results, and the other way round.
				boolean isVisible = buttonVote.getVisibility() == View.VISIBLE;
				
				buttonVote.setVisibility(isVisible ? View.GONE : View.VISIBLE);
				buttonSwitch.setText(isVisible ? R.string.vote : R.string.switch_);
				answers.setVisibility(isVisible ? View.GONE : View.VISIBLE);
				results.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		});
		
		pollTitle.setText(poll.getTitle());
		
		// Voting is offered only to a logged-in user who has not voted in this poll yet. In every
		// other case no radio buttons are built and only results show.
		final boolean canVote = Renmeto.isLoggedIn && !poll.isVoted();
		if (canVote) {
			for (final Poll.Answer answer : poll.getAnswers()) {
				RadioButton radioButton = new RadioButton(getActivity());
				// The radio buttons are built in code, so they need unique ids for RadioGroup to
				// track the checked one. The answer's value is kept in the tag and sent as
				// answer_id.
				radioButton.setId(generateViewId());
				radioButton.setText(answer.getTitle());
				radioButton.setTag(answer.getValue());
				radioButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						buttonVote.setEnabled(true);
					}
				});
				answers.addView(radioButton);
			}
			
			voteButtons.setVisibility(View.VISIBLE);
			
			answers.setVisibility(View.VISIBLE);
			
			buttonVote.setVisibility(View.VISIBLE);
			buttonSwitch.setVisibility(View.VISIBLE);
			buttonVote.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = "http://renmeto.ru/poll_responses";
					Map<String,String> params = new HashMap<String,String>();
					// If nothing is checked, getCheckedRadioButtonId gives -1, findViewById finds
					// no view, the tag stays null and the user sees a toast instead of a request.
					int radioButtonID = answers.getCheckedRadioButtonId();
					View radioButton = answers.findViewById(radioButtonID);
					Object tag = radioButton != null ? radioButton.getTag() : null;
					if (tag != null) {
						params.put("answer_id", tag.toString());
						params.put("authenticity_token", post.getAuthenticityToken());
						params.put("utf8", "\u2713");
						HttpPostTask task = new HttpPostTask(getActivity(), url, params);
						task.setTaskListener(new RestTaskListener() {
							@Override
							public void onTaskComplete(String response) {
								// On completion the card switches for good to the results pane and
								// hides both buttons. The result rows are not rebuilt, so they
								// keep the counts from before the vote.
								buttonVote.setVisibility(View.GONE);
								buttonSwitch.setVisibility(View.GONE);
								answers.setVisibility(View.GONE);
								results.setVisibility(View.VISIBLE);
							}
						});
						task.execute();
					} else {
						Toast.makeText(getActivity(), R.string.choose_answer, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		results.setVisibility(canVote ? View.GONE : View.VISIBLE);
		// Every result row has its own voted_total view, but the loop keeps only the last one. For
		// three answers, only the third row shows the total line. If there are no answers, it
		// stays null.
		TextView votedTotal = null;
		for (Poll.Answer answer : poll.getAnswers()) {
			View result = inflater.inflate(R.layout.poll_result_item, null);
			TextView answerTitle = (TextView)result.findViewById(R.id.title);
			TextView percent = (TextView)result.findViewById(R.id.percent);
			TextView voted = (TextView)result.findViewById(R.id.voted);
			votedTotal = (TextView)result.findViewById(R.id.voted_total);
			ProgressBar votesBar = (ProgressBar)result.findViewById(R.id.progressbar);
			answerTitle.setText(answer.getTitle());
			percent.setText(answer.getPercent());
			voted.setText(answer.getVotesCount());
			try {
				// The bar's maximum is the poll total and its progress is the answer's parsed
				// count. For example, a total of 40 and a count of "10" fill a quarter of the bar.
				// A count that cannot be parsed is logged and leaves that bar unset.
				votesBar.setMax(poll.getTotalVotes());
				votesBar.setProgress(Integer.parseInt(answer.getVotesCount()));  
			} catch (Exception e) {
				e.printStackTrace();
			}
			results.addView(result);
		}
		// getActivity is checked because the string resource is read through the activity, which
		// is null once the fragment is detached.
		if (votedTotal != null && getActivity() != null) {
			votedTotal.setVisibility(View.VISIBLE);
			votedTotal.setText(getActivity().getResources().getString(R.string.total_voted) + poll.getTotalVotes());
		}
		return view;
	}

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 * @return A generated ID value
	 */
	public static int generateViewId() {
		int result;
		int newValue;
		do {
			result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			// This is up to 2^24 values.
			newValue = result + 1;
			// For example, when the counter holds 0x00ffffff, that value is returned and the
			// counter wraps to 1. The compareAndSet loop retries if another thread moved the
			// counter in between.
			if (newValue > 0x00ffffff) newValue = 1; // Roll over to 1, not 0.
		} while (!sNextGeneratedId.compareAndSet(result, newValue));
		return result;
	}
	
	/**
	 * Redraws the metadata row from the feed alone. The unread count shows as " +N" only when it
	 * is positive. The vote and star icons switch between their filled and plain drawables
	 * according to the feed flags.
	 */
	private void refreshPostMetadata() {
		comments.setText(feed.getCommentsCount() + "");
		if (feed.getUnreadCommentsCount() > 0) {
			unreadComments.setText(" +" + feed.getUnreadCommentsCount()); 
		} else {
			unreadComments.setText("");
		}
		votes.setText(feed.getVotesCount() + "");
		favourites.setText(feed.getFavouritesCount() + "");
		
		if (feed.isVoted()) {
			votes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_green_up, 0, 0, 0);
		} else {
			votes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_vote_up, 0, 0, 0);
		}
		if (feed.isFavourite()) {
			favourites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_star, 0, 0, 0);
		} else {
			favourites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_star, 0, 0, 0);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.post, menu);
	}
	
	/**
	 * Only one of each like/dislike and favourite/unfavourite pair is shown, chosen from the feed
	 * flags. When logged out, the items keep the visibility set in the menu resource.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (Renmeto.isLoggedIn) {
			menu.findItem(R.id.menu_like).setVisible(!feed.isVoted());
			menu.findItem(R.id.menu_dislike).setVisible(feed.isVoted());
			
			menu.findItem(R.id.menu_favourite).setVisible(!feed.isFavourite());
			menu.findItem(R.id.menu_unfavourite).setVisible(feed.isFavourite());
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_like:
				/* falls through */
			case R.id.menu_dislike:
				// Like and dislike post to the same vote URL, so the server is taken to toggle the
				// vote. Nothing happens when the feed has no vote URL.
				if (feed.getVoteUrl() != null) {
					RestTask task = new RestTask(getActivity(), RestType.POST, feed.getVoteUrl());
					task.setTaskListener(new RestTaskListener() {
						@Override
						public void onTaskComplete(String result) {
							// The toggle changes local state only after the request completes. For
							// example, with 5 votes and no prior vote, the flag becomes true and
							// the count becomes 6. Undoing it returns the count to 5.
							feed.setVoted(!feed.isVoted());
							feed.setVotesCount(feed.isVoted() ? feed.getVotesCount() + 1 : feed.getVotesCount() - 1);
							// When the fragment is still attached, the menu is rebuilt so that
							// onPrepareOptionsMenu swaps the visible items, and the counters are
							// redrawn.
							if (isAdded()) {
								getActivity().invalidateOptionsMenu();
								refreshPostMetadata();
							}
						}
					});
					task.execute();
				}
				break;
			case R.id.menu_share:
				String shareText = feed.getTitle() + " " + feed.getUrl();
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The share text is the feed title and URL separated by a space, offered through a
				// chooser titled with the share menu string.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share)));
				break;
			case R.id.menu_unfavourite:
				/* falls through */
			case R.id.menu_favourite:
				// Unlike voting, favouriting is sent without checking that the URL is non-null. As
				// with the vote, the flag and count are flipped by one only in the completion
				// callback.
				RestTask task = new RestTask(getActivity(), RestType.POST, feed.getFavouriteUrl());
				task.setTaskListener(new RestTaskListener() {
					@Override
					public void onTaskComplete(String result) {
						feed.setFavourite(!feed.isFavourite());
						feed.setFavouritesCount(feed.isFavourite() ? feed.getFavouritesCount() + 1 : feed.getFavouritesCount() - 1);
						if (isAdded()) {
							getActivity().invalidateOptionsMenu();
							refreshPostMetadata();
						}
					}
				});
				task.execute();
				break;
			default:
				break;
		}
		// True is returned for every item, including unknown ones, so no menu selection is passed
		// on to other handlers.
		return true;
	}
}
