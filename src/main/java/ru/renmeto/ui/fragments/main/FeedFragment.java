/*
 * Shows a list of feed posts, either taken from a profile passed in the fragment arguments or
 * loaded by a FeedTask from a URL in the activity's intent extras. Load results arrive in
 * onTaskComplete or onTaskFailed, which rebuild the adapter and may add a footer of page buttons;
 * tapping a page rewrites feedsUrl with a page parameter and loads again. When a subscription URL
 * is present, the menu offers subscribe and unsubscribe through a RestTask; otherwise it offers a
 * search that opens SearchActivity. Tapping a row opens PostActivity for a result, and the
 * returned counters and flags are copied onto the matching list item.
 */
package ru.renmeto.ui.fragments.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.Feed;
import ru.renmeto.data.IProfile;
import ru.renmeto.tasks.jsoup.FeedTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.tasks.rest.RestTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.tasks.rest.RestType;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.activities.SearchActivity;
import ru.renmeto.ui.dialog.ErrorDialog;
import ru.renmeto.ui.fragments.TaskFragment;

public class FeedFragment extends TaskFragment implements TaskListener<List<Feed>> {

	/**
	 * Request code passed to startActivityForResult for a post and checked again in
	 * onActivityResult.
	 */
	private static int BACK_FROM_POST = 1;

	private ListView list;
	/**
	 * Replaced by a new adapter on each completed load; stays null in profile mode when the
	 * arguments carry no profile.
	 */
	private FeedAdapter adapter;
	private ProgressBar progress;
	/**
	 * Address fetched by each load; page taps rewrite it, so later loads and retries use the
	 * rewritten address.
	 */
	private String feedsUrl;
	/**
	 * A non-null value switches the menu to the subscribe/unsubscribe pair; each successful
	 * subscription response replaces it.
	 */
	private String subscrUrl;
	private boolean isSubscribed;
	private LayoutInflater inflater;
	private SearchView search;
	/**
	 * Page that the pagination footer marks as current; starts at 1 and takes the tag of the last
	 * tapped page button.
	 */
	private int currentPage = 1;
	/**
	 * Both footers are kept in fields so a later load or page tap can remove them from the list.
	 */
	private LinearLayout pagination;
	private LinearLayout loadMore;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feed_fragment, container, false);

		list = (ListView) view.findViewById(R.id.list);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		// Kept because list rows and footer buttons are inflated later, outside this method.
		this.inflater = inflater;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Arguments mean profile mode, where the posts are already at hand and no URL comes from
		// the intent.
		Bundle arguments = getArguments();
		if (arguments != null) {
			Serializable profile = arguments.getSerializable("profile");

			// No fetch is shown in this branch, so the spinner is hidden and the list shown at
			// once.
			progress.setVisibility(View.GONE);
			progress.setIndeterminate(false);
			list.setVisibility(View.VISIBLE);
			if (profile != null) adapter = new FeedAdapter(getActivity(), R.layout.feed_item, ((IProfile) profile).getPosts());
			// The load-more footer and feedsUrl are set only when the profile has at least five
			// posts. Without a profile there is no adapter, and the list stays empty.
			if (adapter != null && adapter.getCount() >= 5) {
				feedsUrl = arguments.getString("url");
				list.addFooterView(getLoadMoreLayout());
			}

			list.setAdapter(adapter);
			setTaskFired(true);
		} else {
			// Without arguments the URL comes from the activity's intent; with no extras the
			// default feed address is loaded.
			Bundle extras = getActivity().getIntent().getExtras();
			feedsUrl = "http://renmeto.ru/feed";

			if (extras != null) {
				feedsUrl = extras.getString("url");
				subscrUrl = extras.getString("subscrUrl");
				isSubscribed = extras.getBoolean("isSubscribed", false);
			}
		}

		setHasOptionsMenu(true);

		// The fields above are assigned before this base class call, so anything it runs already
		// sees them.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void fireTask() {
		// Results come back to onTaskComplete or onTaskFailed on this fragment.
		FeedTask task = new FeedTask(getActivity());
		task.setTaskListener(this);
		task.execute(feedsUrl);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Matches onCreateOptionsMenu, which inflates the main menu with the search item only when
		// subscrUrl is null.
		if (subscrUrl == null) {
			final MenuItem searchItem = menu.findItem(R.id.action_search);
			search = (SearchView) searchItem.getActionView();
			search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean queryTextFocused) {
					// Losing focus collapses the view and clears the query, so the next expansion
					// starts empty.
					if (!queryTextFocused) {
						searchItem.collapseActionView();
						search.setQuery("", false);
					}
				}
			});
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (subscrUrl != null) {
			inflater.inflate(R.menu.club, menu);

			// Exactly one of the two items is visible, chosen by the current subscription state.
			menu.findItem(R.id.menu_subscribe).setVisible(! isSubscribed);
			menu.findItem(R.id.menu_unsubscribe).setVisible(isSubscribed);
		} else {
			inflater.inflate(R.menu.main, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		if (subscrUrl != null && (item.getItemId() == R.id.menu_subscribe || item.getItemId() == R.id.menu_unsubscribe)) {
			// Subscribe sends POST and unsubscribe sends DELETE, both to the current subscrUrl.
			RestType type = item.getItemId() == R.id.menu_subscribe ? RestType.POST : RestType.DELETE;
			RestTask restTask = new RestTask(type, subscrUrl);
			restTask.setTaskListener(new RestTaskListener() {
				@Override
				public void onTaskComplete(String result) {
					// A null response leaves the URL, the state and the menu unchanged.
					if (result != null) {
						// The response carries the link for the opposite subscription action
						subscrUrl = substringBetween(result, "href=\\\"", "\\");
						isSubscribed = ! isSubscribed;
						// The response may arrive after the fragment has been detached, so the toast
						// uses the application context.
						Toast.makeText(Renmeto.context, isSubscribed?R.string.club_subscribed:R.string.club_unsubscribed, Toast.LENGTH_SHORT).show();

						// Invalidating runs onCreateOptionsMenu again, which swaps the visible
						// item to match the flipped state.
						if (isAdded()) {
							getActivity().invalidateOptionsMenu();
						}
					}
				}
			});
			restTask.execute();
			handled = true;
		} else if (item.getItemId() == R.id.action_search) {
			// The submit listener is attached when the search item is selected; it opens
			// SearchActivity with the encoded query in the URL and the raw query as title.
			search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					String q = null;
					try {
						// UTF-8 is a charset every Java platform must support, so the catch is not
						// expected to run.
						q = URLEncoder.encode(s, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					intent.putExtra("url", "http://renmeto.ru/search?q=" + q);
					intent.putExtra("title", s);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					item.collapseActionView();
					// Returning false leaves the SearchView's own submit handling in place.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					return false;
				}
			});

			// Search settings come from the searchable info of the host activity's component.
			SearchManager searchManager =  (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}
		// The base class is consulted only when this method did not handle the item.
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Returns the text between the first open marker and the next close marker after it, or null
	 * if any argument is null or either marker is absent. Example: for the text a href=\"/c/5\" b
	 * with open href=\" and close a single backslash, the search starts after the 7-character open
	 * marker and stops at the next backslash, giving /c/5.
	 */
	public String substringBetween(String str, String open, String close) {
		String result = null;
		if (!(str == null || open == null || close == null)) {

			int start = str.indexOf(open);
			if (start != -1) {
				int end = str.indexOf(close, start + open.length());
				if (end != -1) {
					result = str.substring(start + open.length(), end);
				}
			}
		}
		return result;
	}

	@Override
	public void onTaskComplete(List<Feed> result) {
		// Spinner and list are reset even when the fragment is detached; the rest needs the
		// activity.
		progress.setVisibility(View.GONE);
		progress.setIndeterminate(false);
		list.setVisibility(View.VISIBLE);

		if (isAdded()) {
			// The load-more footer is removed once any load finishes; removing a footer that is
			// not present does nothing.
			list.removeFooterView(loadMore);

			// The first feed carrying a page list supplies the page numbers; the break keeps it to
			// a single footer.
			for (Feed feed : result) {
				if (feed.getPagination() != null) {
					list.addFooterView(getPaginationLayout(feed.getPagination()));
					break;
				}
			}

			// A new adapter replaces the old one, so the list shows only the latest result rather
			// than appending to it.
			adapter = new FeedAdapter(getActivity(), R.layout.feed_item, result);
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onTaskFailed(Exception ex) {
		// The positive button retries the same address through refresh; the negative one finishes
		// the host activity.
		ErrorDialog errorDialog = new ErrorDialog(ex.getMessage());
		errorDialog.setClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						refresh();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						if (isAdded()) {
							getActivity().finish();
						}
						break;
				}
			}
		});
		// The dialog is shown only while attached, since it needs a fragment manager.
		if (isAdded()) {
			errorDialog.show(getFragmentManager(), "feed");
		}
	}

	/**
	 * Reloads feedsUrl with this fragment as listener, only while it is attached to an activity.
	 */
	private void refresh() {
		FeedTask task = new FeedTask(getActivity());
		task.setTaskListener(this);

		if (isAdded()) {
			task.execute(feedsUrl);
		}
	}

	/**
	 * Shared by every non-current page button; the button's tag holds its page number.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Integer page = (Integer) view.getTag();
			currentPage = page;
			// The list stays hidden behind the spinner until onTaskComplete shows it again.
			list.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			FeedTask task = new FeedTask(getActivity());
			task.setTaskListener(FeedFragment.this);
			// The page replaces the one an earlier tap put on the address.
			feedsUrl = feedsUrl.replaceAll("[?&]page=\\d+$", "");
			feedsUrl += feedsUrl.contains("?")?"&":"?";
			feedsUrl += "page=" + page;
			task.execute(feedsUrl);

			// The old page buttons go at once; the next result builds a fresh footer.
			if (pagination != null) list.removeFooterView(pagination);
		}
	};


	/**
	 * Builds a footer with a single button that reloads feedsUrl, and stores it in loadMore so
	 * onTaskComplete can remove it.
	 */
	private LinearLayout getLoadMoreLayout() {
		loadMore = new LinearLayout(getActivity());
		loadMore.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		loadMore.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// Inflated without a parent, so its sizing comes from the layout params added below.
		TextView button = (TextView) inflater.inflate(R.layout.pagination_item, null);
		button.setText(getResources().getString(R.string.load_more));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				list.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				FeedTask task = new FeedTask(getActivity());
				task.setTaskListener(FeedFragment.this);
				task.execute(feedsUrl);
			}
		});
		button.setBackgroundResource(R.color.blue);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 10, 10);

		loadMore.addView(button, lp);
		return loadMore;
	}

	/**
	 * Builds one button per page number and stores the row in pagination so a page tap can remove
	 * it.
	 */
	private LinearLayout getPaginationLayout(List<Integer> pages) {
		pagination = new LinearLayout(getActivity());
		pagination.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		pagination.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		for (Integer page : pages) {
			TextView button = (TextView) inflater.inflate(R.layout.pagination_item, null);
			button.setText(page + "");
			// currentPage is an int, so page is unboxed and compared by value; the current page
			// gets a highlight and no click listener.
			if (currentPage != page) {
				button.setOnClickListener(listener);
			} else {
				button.setBackgroundResource(R.color.blue);
			}
			button.setTag(page);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 10, 10);

			pagination.addView(button, lp);
		}
		return pagination;
	}

	/**
	 * Binds each Feed to a recycled row; getCount treats a null list as empty.
	 */
	public class FeedAdapter extends ArrayAdapter<Feed> {
		private List<Feed> feeds;

		public FeedAdapter(Context context, int textViewResourceId, List<Feed> feeds) {
			super(context, textViewResourceId, feeds);

			this.feeds = feeds;
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of a NullPointerException.
			if (feeds == null || feeds.isEmpty()) return 0;
			return feeds.size();
		}

		protected class ViewHolder {
			protected TextView title;
			protected TextView date;
			protected ImageView image;
			protected TextView comments;
			protected TextView unreadComments;
			protected TextView votes;
			protected TextView favourites;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A new row gets its child views looked up once and cached in a ViewHolder tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.feed_item, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.date = (TextView) convertView.findViewById(R.id.date);
				viewHolder.comments = (TextView) convertView.findViewById(R.id.comments);
				viewHolder.unreadComments = (TextView) convertView.findViewById(R.id.unread_comments);
				viewHolder.votes = (TextView) convertView.findViewById(R.id.votes);
				viewHolder.favourites = (TextView) convertView.findViewById(R.id.favourites);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Captured as final so the row's click listener opens this exact item.
			final Feed feed = feeds.get(position);

			if (feed != null) {
				viewHolder.title.setText(feed.getTitle());
				viewHolder.date.setText(feed.getDate());
				ImageLoader.getInstance().displayImage(feed.getImageUrl(), viewHolder.image);
				viewHolder.comments.setText(feed.getCommentsCount() + "");
				// Cleared when there are no unread comments, since a recycled row may still show
				// an earlier count.
				if (feed.getUnreadCommentsCount() > 0) {
					viewHolder.unreadComments.setText(" +" + feed.getUnreadCommentsCount());
				} else {
					viewHolder.unreadComments.setText("");
				}
				viewHolder.votes.setText(feed.getVotesCount() + "");
				viewHolder.favourites.setText(feed.getFavouritesCount() + "");

				// Both icons are set in each branch so a recycled row never keeps another item's
				// state.
				if (feed.isVoted()) {
					viewHolder.votes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_green_up, 0, 0, 0);
				} else {
					viewHolder.votes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_vote_up, 0, 0, 0);
				}

				if (feed.isFavourite()) {
					viewHolder.favourites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_star, 0, 0, 0);
				} else {
					viewHolder.favourites.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_star, 0, 0, 0);
				}
			}

			// Set on each bind so the listener always refers to the item currently shown in the
			// row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), PostActivity.class);
					intent.putExtra("feed", feed);
					startActivityForResult(intent, BACK_FROM_POST);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data from a post screen is handled.
		if (requestCode == BACK_FROM_POST && resultCode == Activity.RESULT_OK && data != null) {
			Serializable f = data.getSerializableExtra("feed");
			// The instanceof check also rejects a missing extra.
			if (f instanceof Feed) {
				Feed feed = (Feed) f;
				// The matching item is updated in place and the list redrawn, so no reload is
				// needed.
				Feed fromAdapter = getFeedByUrl(feed.getUrl());
				if (fromAdapter != null) {
					fromAdapter.setVoted(feed.isVoted());
					fromAdapter.setFavourite(feed.isFavourite());
					fromAdapter.setVotesCount(feed.getVotesCount());
					fromAdapter.setFavouritesCount(feed.getFavouritesCount());
					fromAdapter.setUnreadCommentsCount(feed.getUnreadCommentsCount());
					fromAdapter.setCommentsCount(feed.getCommentsCount());
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Linear scan returning the first item whose URL equals the given one, or null if none
	 * matches.
	 */
	private Feed getFeedByUrl(String url) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Feed item = adapter.getItem(i);
			if (item.getUrl().equals(url)) return item;
		}
		return null;
	}
}
