/*
 * Shows one page of a profile's comments and lets the user move between pages. fireTask loads the
 * page at url with ProfileCommentsTask, and onTaskComplete fills the list through
 * ProfileCommentsAdapter. It also adds a footer of page buttons, built from the first comment that
 * carries pagination values. Tapping a page button rewrites the page query parameter of url and
 * loads again, so url, currentPage and pagination are shared between loads. Each row shows the
 * comment's HTML in a WebView when it has images, and as styled text otherwise. For logged-in
 * users, a tap on a comment opens CommentsActionMode after a delay, and the vote item there posts
 * a vote and toggles the local vote state.
 */
package ru.renmeto.ui.fragments.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.Comment;
import ru.renmeto.data.Feed;
import ru.renmeto.tasks.jsoup.ProfileCommentsTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.tasks.rest.RestTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.tasks.rest.RestType;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.dialog.ErrorDialog;
import ru.renmeto.ui.fragments.TaskFragment;
import ru.renmeto.util.RichTextUtils;
import ru.renmeto.util.Settings;
import ru.renmeto.util.URLSpanConverter;

public class ProfileCommentsFragment extends TaskFragment implements TaskListener<List<Comment>> {

  /**
   * Message codes for the row handler: CLICK_ON_WEBVIEW opens the action mode, and CLICK_ON_URL
   * cancels one that is still pending.
   */
  private static final int CLICK_ON_WEBVIEW = 1;
  private static final int CLICK_ON_URL = 2;
  /**
   * Put in front of the HTML loaded into the WebView, so comments with images are styled by the
   * CSS file in the app's assets.
   */
  private static final String STYLESHEET = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/comment_style.css\" />";
  private ListView list;
  /**
   * Comes from the "url" argument and is rewritten by page taps, so a retry after a failure
   * reloads the page last requested.
   */
  private String url;
  /**
   * The page whose button is highlighted; it starts at 1, so the first load marks page 1 as
   * current.
   */
  private int currentPage = 1;
  /**
   * The open action mode, or null when there is none.
   */
  private ActionMode mMode;
  private ProfileCommentsAdapter adapter;
  /**
   * Footer made by the last getPaginationLayout call; it is removed before another page is
   * requested.
   */
  private LinearLayout pagination;
  private ProgressBar progress;
  private LayoutInflater inflater;
  View.OnClickListener listener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The page number was stored as the button's tag in getPaginationLayout.
      Integer paginationValue = (Integer) v.getTag();
      currentPage = paginationValue;
      // The list stays hidden and the spinner shows until onTaskComplete.
      list.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
      ProfileCommentsTask task = new ProfileCommentsTask(getActivity());
      task.setTaskListener(ProfileCommentsFragment.this);
      // The page replaces the one an earlier tap put on the address.
      url = url.replaceAll("[?&]page=\\d+$", "");
      // Example: "/comments?user=a&page=2" with page 3 tapped loses "&page=2", still contains "?",
      // and becomes "/comments?user=a&page=3"; "/comments" with no query becomes
      // "/comments?page=3".
      url += (url.contains("?")) ? "&" : "?";
      url += "page=" + paginationValue;
      task.execute(url);
      // Removing the old footer stops the next result's footer from being added below it.
      if (pagination != null)
        list.removeFooterView(pagination);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Kept so getPaginationLayout can inflate the page buttons.
    this.inflater = inflater;
    View view = inflater.inflate(R.layout.comments_fragment, container, false);
    list = (ListView) view.findViewById(R.id.list);
    progress = (ProgressBar) view.findViewById(R.id.progress);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Without arguments url stays null, and fireTask requests nothing.
    Bundle args = getArguments();
    if (args != null) {
      url = args.getString("url");
      if (Renmeto.isLoggedIn)
        setHasOptionsMenu(true);
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  protected void fireTask() {
    ProfileCommentsTask task = new ProfileCommentsTask(getActivity());
    task.setTaskListener(this);
    if (url != null)
      task.execute(url);
  }

  @Override
  public void onTaskComplete(List<Comment> comments) {
    // The spinner is hidden even when the fragment is detached or the result is null; in those
    // cases the list stays hidden.
    progress.setVisibility(View.GONE);
    progress.setIndeterminate(false);
    if (!isAdded() || comments == null)
      return;
    list.setVisibility(View.VISIBLE);
    // Only the first comment with pagination values adds a footer, so each load adds at most one.
    for (Comment comment : comments) {
      if (comment.getPagination() != null) {
        list.addFooterView(getPaginationLayout(comment.getPagination()));
        break;
      }
    }
    // Each load gets a new adapter, which replaces the rows of the previous page.
    adapter = new ProfileCommentsAdapter(getActivity(), R.layout.profile_comment_item, comments);
    list.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onTaskFailed(Exception e) {
    // The negative button closes the activity, and the positive button retries the current url.
    ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
    errorDialog.setClickListener(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            if (isAdded())
              getActivity().finish();
            break;
          case DialogInterface.BUTTON_POSITIVE:
            ProfileCommentsTask task = new ProfileCommentsTask(getActivity());
            task.setTaskListener(ProfileCommentsFragment.this);
            // The retry is skipped when the fragment is no longer attached.
            if (url != null && isAdded())
              task.execute(url);
            break;
          default:
            break;
        }
      }
    });
    if (isAdded())
      errorDialog.show(getFragmentManager(), "profileComments");
  }

  /**
   * Builds a centered row of buttons, one per page number, and stores it in pagination. Every page
   * except currentPage gets the click listener; the current page gets a blue background instead.
   * Example: pages [1, 2, 3] with currentPage 2 give clickable 1 and 3, and a highlighted 2.
   */
  private LinearLayout getPaginationLayout(List<Integer> pageValues) {
    pagination = new LinearLayout(getActivity());
    pagination.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.MATCH_PARENT));
    pagination.setGravity(Gravity.CENTER);
    for (Integer page : pageValues) {
      TextView button = (TextView) inflater.inflate(R.layout.pagination_item, null);
      button.setText("" + page);
      // Integer page is unboxed, so pages are compared by value.
      if (currentPage != page)
        button.setOnClickListener(listener);
      else
        button.setBackgroundResource(R.color.blue);
      button.setTag(page);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(10, 10, 10, 10);
      pagination.addView(button, params);
    }
    return pagination;
  }

  private void setBackgroundColor(View v, Comment comment) {
    // Comments written by the saved login get a pale yellow background, but only while url is the
    // replies tracker. Any other row gets an explicit transparent background, which also clears
    // the color on a recycled row.
    if (comment.getAuthor().equals(Settings.getString("login")) &&
        url.contains("http://renmeto.ru/tracker/replays"))
      v.setBackgroundColor(Color.parseColor("#FDF8E6"));
    else
      v.setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * Contextual action bar for a single comment, with a vote item and a comment item.
   */
  private final class CommentsActionMode implements ActionMode.Callback {
    private Comment comment;

    private CommentsActionMode(Comment comment) {
      this.comment = comment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The vote icon depends on the comment's current vote state.
      int voteIcon = (comment.isVoted()) ? R.drawable.rating_bad : R.drawable.rating_good;
      // The items get ids Menu.NONE + 1 and Menu.NONE + 2, which onActionItemClicked matches.
      menu.add(Menu.NONE, Menu.NONE + 1, Menu.NONE + 1, R.string.menu_like)
          .setIcon(voteIcon)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      menu.add(Menu.NONE, Menu.NONE + 2, Menu.NONE + 2, R.string.menu_comment)
          .setIcon(R.drawable.content_edit)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false reports that the menu is not changed after it is created.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case Menu.NONE + 1:
          // When the comment has no vote URL nothing is sent, but the mode still closes below.
          if (comment.getVoteUrl() != null) {
            RestTask task = new RestTask(getActivity(), RestType.POST, comment.getVoteUrl());
            task.setTaskListener(new RestTaskListener() {
              @Override
              public void onTaskComplete(String html) {
                // On success the vote flag flips first, and then the count moves by the new state:
                // for example, 4 votes and not voted becomes voted with 5, and voted with 5
                // becomes unvoted with 4.
                comment.setVoted((comment.isVoted()) ? false : true);
                comment.setVotesCount((comment.isVoted()) ? comment.getVotesCount() + 1 : comment
                    .getVotesCount() - 1);
                if (isAdded())
                  adapter.notifyDataSetChanged();
              }
            });
            task.execute();
          }
          break;
        case Menu.NONE + 2:
          // The comment item does nothing except close the mode.
          break;
      }
      // mMode was set by the row handler when it started this mode.
      mMode.finish();
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      mMode = null;
    }

  }

  /**
   * Binds each loaded comment to a row and reuses rows through the ViewHolder stored in the view's
   * tag.
   */
  public class ProfileCommentsAdapter extends ArrayAdapter<Comment> {
    private Context context;
    private List<Comment> comments;

    public ProfileCommentsAdapter(Context context, int textViewResourceId,
                                  List<Comment> values) {
      super(context, textViewResourceId, values);
      this.context = context;
      this.comments = values;
    }

    @Override
    public int getCount() {
      // A null or empty list gives zero rows.
      return (comments == null || comments.isEmpty()) ? 0 : comments.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      // Child views are looked up once for each newly inflated row; a recycled row takes its
      // holder from the tag.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.profile_comment_item, null);
        holder = new ViewHolder();
        holder.root = (RelativeLayout) convertView.findViewById(R.id.comment_root);
        holder.info = (LinearLayout) convertView.findViewById(R.id.info);
        holder.author = (TextView) convertView.findViewById(R.id.author);
        holder.date = (TextView) convertView.findViewById(R.id.date);
        holder.votes = (TextView) convertView.findViewById(R.id.votes);
        holder.content = (TextView) convertView.findViewById(R.id.content);
        holder.webContent = (WebView) convertView.findViewById(R.id.web_content);
        holder.postTitle = (TextView) convertView.findViewById(R.id.post_title);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      final Comment comment = getItem(position);
      if (comment != null) {
        holder.author.setText(comment.getAuthor());
        holder.date.setText(comment.getDate());
        holder.postTitle.setText(comment.getPostTitle());
        // The title opens PostActivity with a Feed holding the post's title and URL, plus a
        // "fromTracker" extra of 1.
        holder.postTitle.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PostActivity.class);
            Feed feed = new Feed();
            feed.setTitle(comment.getPostTitle());
            feed.setUrl(comment.getPostUrl());
            intent.putExtra("feed", feed);
            intent.putExtra("fromTracker", 1);
            startActivity(intent);
          }
        });
        // Both views are hidden first, so a recycled row shows only the one chosen below.
        holder.webContent.setVisibility(View.GONE);
        holder.content.setVisibility(View.GONE);
        String commentText = comment.getText();
        // Text containing "<img" is loaded into the WebView with the stylesheet. Other HTML is
        // parsed into spans, its URLSpans are converted by URLSpanConverter, and links are made
        // clickable with LinkMovementMethod.
        if (commentText.contains("<img")) {
          holder.webContent.setVisibility(View.VISIBLE);
          holder.webContent.loadDataWithBaseURL("", STYLESHEET + commentText, "text/html", "UTF-8",
              null);
          setBackgroundColor(holder.webContent, comment);
        } else {
          holder.content.setVisibility(View.VISIBLE);
          holder.content.setText(RichTextUtils.replaceAll(Html.fromHtml(comment.getText()),
              URLSpan.class, new URLSpanConverter()));
          holder.content.setMovementMethod(LinkMovementMethod.getInstance());
          setBackgroundColor(holder.content, comment);
        }
        // The count is shown only when it is positive, with blue_green_up if the user voted and
        // blue_vote_up if not. Otherwise the text and icon are cleared, so a recycled row keeps no
        // old count.
        if (comment.getVotesCount() > 0) {
          holder.votes.setText(comment.getVotesCount() + "");
          holder.votes.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blue_vote_up, 0);
          if (comment.isVoted())
            holder.votes.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blue_green_up, 0);
        } else {
          holder.votes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          holder.votes.setText("");
        }
        // Each nesting level indents the row by 20 px, up to level 7 (140 px); level 3 gives 60.
        // Capping the level also changes the stored comment.
        if (comment.getLevel() > 0) {
          if (comment.getLevel() > 7)
            comment.setLevel(7);
          holder.root.setPadding(comment.getLevel() * 20, holder.root.getPaddingTop(),
              holder.root.getPaddingRight(), holder.root.getPaddingBottom());
        } else
          holder.root.setPadding(0, holder.root.getPaddingTop(), holder.root.getPaddingRight(),
              holder.root.getPaddingBottom());
      }
      // A new handler and new listeners are attached on every bind, and they capture this row's
      // comment.
      if (Renmeto.isLoggedIn) {
        // A tap on a link cancels the delayed action mode started by a tap on the comment
        final Handler handler = new Handler() {

          @Override
          public void handleMessage(Message message) {
            // A link click cancels any CLICK_ON_WEBVIEW still queued on this handler, so a link
            // tap within 500 ms of lifting the finger opens no action mode.
            if (message.what == CLICK_ON_URL)
              removeMessages(CLICK_ON_WEBVIEW);
            if (message.what == CLICK_ON_WEBVIEW && isAdded())
              mMode = getActivity().startActionMode(new CommentsActionMode(comment));
          }
        };
        holder.webContent.setWebViewClient(new WebViewClient() {

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The cancel message is sent before the scheme check, so a link of any scheme cancels
            // the pending action mode.
            handler.sendEmptyMessage(CLICK_ON_URL);
            // http and https links open through an ACTION_VIEW intent, and returning true keeps
            // the WebView on its page; for other schemes, returning false lets the WebView load
            // them.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
              view.getContext().startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
              return true;
            } else
              return false;
          }
        });
        holder.webContent.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.web_content) {
              if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger schedules the action mode 500 ms later; returning false still
                // lets the WebView handle the touch, so links get their chance to cancel it.
                handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
              }
            }
            return false;
          }
        });
        holder.content.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.content)
              if (event.getAction() == MotionEvent.ACTION_UP)
                handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
            // Returning false leaves the touch to the TextView's own handling, including its link
            // movement method.
            return false;
          }
        });
      }

      return convertView;
    }

    /**
     * The child views of one row, looked up once when the row is inflated.
     */
    protected class ViewHolder {
      protected RelativeLayout root;
      protected LinearLayout info;
      protected TextView author;
      protected TextView date;
      protected TextView votes;
      protected TextView content;
      protected WebView webContent;
      protected TextView postTitle;
    }
  }

}
