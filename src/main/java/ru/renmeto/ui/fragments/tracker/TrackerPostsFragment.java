/*
 * Loads the tracker list with a TrackerTask and shows it in a ListView, swapping a progress
 * spinner for the list once the result arrives. Checking a row's box opens an action mode whose
 * two buttons post a clear or delete form for every checked item, and a successful post fetches
 * the tracker again. Tapping a row opens PostActivity for a result. If that activity returns a
 * Feed with zero unread comments, the matching row's new-comments text is blanked. The adapter,
 * mMode and the progress and list views are shared by the fragment, its action mode and its
 * adapter.
 */
package ru.renmeto.ui.fragments.tracker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.Feed;
import ru.renmeto.data.TrackerItem;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.tasks.jsoup.TrackerTask;
import ru.renmeto.tasks.post.HttpPostTask;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.dialog.ErrorDialog;

public class TrackerPostsFragment extends Fragment implements TaskListener<List<TrackerItem>> {

    /**
     * Request code that lets onActivityResult recognise returns from the PostActivity launches
     * made by row clicks.
     */
    private static int BACK_FROM_POST = 1;

    /**
     * Kept from onCreateView because TrackerAdapter.getView inflates its rows with it.
     */
    private LayoutInflater inflater;
    private ListView list;
    private ProgressBar progress;
    private TrackerAdapter adapter;
    /**
     * Non-null while the selection action mode is open. onDestroyActionMode resets it, so the next
     * checkbox change opens a new mode instead of reusing a finished one.
     */
    private ActionMode mMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.tracker_posts_fragment, container, false);
        list = (ListView)v.findViewById(R.id.list);
        progress = (ProgressBar)v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts once the activity exists, because onTaskComplete builds the adapter from
        // getActivity().
        TrackerTask task = new TrackerTask();
        task.setTaskListener(this);

        task.execute("http://renmeto.ru/tracker");
    }

    @Override
    public void onTaskComplete(List<TrackerItem> result) {
        // Hides the spinner and shows the list. A reload after a clear or delete reverses this
        // before fetching again.
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        list.setVisibility(View.VISIBLE);

        // Each load builds a new adapter over the new items, so checked flags and locally blanked
        // comment counts from an earlier load are dropped with the old items.
        adapter = new TrackerAdapter(getActivity(), R.layout.tracker_item, result);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskFailed(Exception e) {
        // The positive button retries the same fetch and the negative button closes the host
        // activity. The isAdded checks skip that work, and showing the dialog, once the fragment
        // is no longer attached.
        ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
        errorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        TrackerTask task = new TrackerTask();
                        task.setTaskListener(TrackerPostsFragment.this);
                        if (isAdded()) {
                            task.execute("http://renmeto.ru/tracker");
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (isAdded()) {
                            getActivity().finish();
                        }
                        break;
                }
            }
        });
        if (isAdded()) {
            errorDialog.show(getFragmentManager(), "car");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only PostActivity launches from this fragment, ending with RESULT_OK and a Feed under
        // "feed", are handled. Other results are ignored.
        if (requestCode == BACK_FROM_POST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Serializable f = data.getSerializableExtra("feed");
                if (f instanceof Feed) {
                    Feed feed = (Feed) f;
                    // A post that comes back with 0 unread comments has its row's new-comments
                    // text set to empty and redrawn by notifyDataSetChanged. Any nonzero count
                    // leaves the row untouched.
                    if (feed.getUnreadCommentsCount() == 0) {
                        TrackerItem fromAdapter = getItemByUrl(feed.getUrl());
                        if (fromAdapter != null) {
                            fromAdapter.setCommentsNew("");
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search over the adapter's items that returns the first one whose URL equals the given
     * one, or null if none does.
     */
    private TrackerItem getItemByUrl(String url) {
        for (int i = 0; i < adapter.getCount(); i ++) {
            TrackerItem item = adapter.getItem(i);
            if (item.getUrl().equals(url)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Selection mode with two buttons, id 1 for clear and id 2 for remove. The clicked id picks
     * the action flag sent in the form.
     */
    private final class TrackerActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            menu.add(Menu.NONE, 1, 1, R.string.tracker_clear)
                    .setIcon(R.drawable.navigation_accept)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, 2, 2, R.string.tracker_remove)
                    .setIcon(R.drawable.content_discard)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Builds form fields as "name:value" strings for HttpPostTask: one shout_ids[] entry
            // per checked item, the action flag, the token taken from the first checked item, and
            // a utf8 field. For example, two checked items with ids 5 and 9 and a tap on id 1 give
            // five entries: shout_ids[]:5, shout_ids[]:9, clear:true, the token, and utf8.
            List<TrackerItem> checkedItems = getCheckedItems();
            if (!checkedItems.isEmpty()) {
                List<String> stringList = new LinkedList<String>();
                for (TrackerItem checkedItem : checkedItems) {
                    stringList.add("shout_ids[]:" + checkedItem.getId());
                }
                // Id 1 sends clear and any other id sends delete.
                stringList.add(menuItem.getItemId() == 1 ? "clear:true" : "delete:true");
                stringList.add("authenticity_token:" + checkedItems.get(0).getAuthenticityToken());
                stringList.add("utf8:✓");

                HttpPostTask task = new HttpPostTask(TrackerPostsFragment.this.getActivity(),
                        "http://renmeto.ru/tracker",
                        stringList.toArray(new String[stringList.size()]));

                task.setTaskListener(new TaskListener<String>() {
                    @Override
                    public void onTaskComplete(String result) {
                        // On success the list is hidden behind the spinner and the tracker is
                        // fetched again. onTaskComplete then replaces the adapter.
                        progress.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                        TrackerTask task = new TrackerTask();
                        task.setTaskListener(TrackerPostsFragment.this);
                        task.execute("http://renmeto.ru/tracker");
                    }

                    @Override
                    public void onTaskFailed(Exception e) {

                    }
                });

                task.execute();
            }
            // The mode closes whether or not anything was checked, and onDestroyActionMode then
            // clears mMode.
            mMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mMode = null;
        }
    }

    /**
     * Returns the items whose checked flag is set, in adapter order, logging each title.
     */
    private List<TrackerItem> getCheckedItems() {
        List<TrackerItem> checkedList = new LinkedList<TrackerItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TrackerItem item = adapter.getItem(i);
            if (item.isChecked()) {
                checkedList.add(item);
                Log.d("Renmeto", "Checked = " + item.getTitle());
            }
        }
        return checkedList;
    }

    /**
     * Recycles row views through ViewHolder tags and binds each row's checkbox to its item and
     * each row click to opening that item's post.
     */
    public class TrackerAdapter extends ArrayAdapter<TrackerItem> {

        private Context context;

        public TrackerAdapter(Context context, int textViewResourceId, List<TrackerItem> items) {
            super(context, textViewResourceId, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                // A row view is only inflated when there is no recycled view to reuse. Its child
                // views are looked up once and cached in the tag.
                v = inflater.inflate(R.layout.tracker_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.title);
                holder.comments = (TextView) v.findViewById(R.id.comments);
                holder.commentsNew = (TextView) v.findViewById(R.id.comments_new);
                holder.checked = (CheckBox) v.findViewById(R.id.checked);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final TrackerItem item = getItem(position);
            if (item != null) {
                holder.title.setText(item.getTitle());
                holder.comments.setText(item.getComments());
                holder.commentsNew.setText(item.getCommentsNew());
                // Rebound on every getView because rows are recycled. A stale listener would
                // update the item previously shown in this row, so it goes before the box takes
                // this item's state.
                holder.checked.setOnCheckedChangeListener(null);
                holder.checked.setChecked(item.isChecked());
                holder.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        item.setChecked(isChecked);
                        // Any checkbox change, checking or unchecking, opens the action mode if
                        // none is open. Later changes only update the item's flag.
                        if (mMode == null) {
                            mMode = getActivity().startActionMode(new TrackerActionMode());
                        }
                    }
                });
            }
            // The Feed carries only the title and URL. The URL is what getItemByUrl matches
            // against when PostActivity returns it.
            final Feed feed = new Feed();
            feed.setTitle(item.getTitle());
            feed.setUrl(item.getUrl());
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PostActivity.class);
                    intent.putExtra("feed", feed);
                    intent.putExtra("fromTracker", 1);
                    // Starting the activity from the fragment sends the result to this fragment's
                    // onActivityResult with BACK_FROM_POST.
                    startActivityForResult(intent, BACK_FROM_POST);
                }
            });
            return v;
        }

        /**
         * Holds one row view's four child views, so recycled rows skip the findViewById lookups.
         */
        protected class ViewHolder {
            protected TextView title;
            protected TextView comments;
            protected TextView commentsNew;
            protected CheckBox checked;
        }
    }

}
