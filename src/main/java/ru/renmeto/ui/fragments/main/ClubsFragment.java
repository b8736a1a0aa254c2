/*
 * Loads club types from the site's clubs page and shows each type as a tab listing its clubs with
 * post and subscriber counts. TaskFragment triggers fireTask. onTaskComplete stores each type's
 * clubs in a map keyed by type name and adds a tab tagged with that name. The TabHost then calls
 * createTabContent with a tab's tag when it needs that page, and the list is looked up under the
 * same tag. Tapping a club opens PostsActivity for it.
 */
package ru.renmeto.ui.fragments.main;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.renmeto.R;
import ru.renmeto.data.Club;
import ru.renmeto.data.ClubType;
import ru.renmeto.tasks.jsoup.ClubsTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.activities.PostsActivity;
import ru.renmeto.ui.dialog.ErrorDialog;
import ru.renmeto.ui.fragments.TaskFragment;

public class ClubsFragment extends TaskFragment implements TaskListener<List<ClubType>>,
        TabHost.TabContentFactory {
    private ProgressBar progress;
    private TabHost mTabHost;
    /**
     * Clubs per type name; a repeated name overwrites the earlier list, so every tab with that
     * name shows the later clubs.
     */
    private Map<String, List<Club>> clubs;
    private TabHost.TabSpec tab;
    private LayoutInflater inflater;

    public ClubsFragment() {
        clubs = new HashMap<String, List<Club>>();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Restores standard action-bar mode when this page shows, undoing the list navigation
        // CarsFragment installs. A pager can give the hint before the page is attached, when there
        // is no activity yet.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflater is kept because createTabContent runs later, once tabs exist, and needs it
        // to build the list views.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.clubs_fragment, container, false);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, since this TabHost comes from a layout rather
        // than from a TabActivity.
        mTabHost.setup();
        return view;
    }

    /**
     * Only defers to TaskFragment, which starts the clubs load here when the page is visible or no
     * hint has come.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void fireTask() {
        ClubsTask task = new ClubsTask(getActivity());
        task.setTaskListener(this);

        task.execute("http://renmeto.ru/clubs");
    }

    @Override
    public void onTaskComplete(List<ClubType> result) {
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        mTabHost.setVisibility(View.VISIBLE);
        if (isAdded()) {
            clubs.clear();
            for (ClubType ct : result) {
                clubs.put(ct.getName(), ct.getClubs());

                // Each tab's tag and indicator are the type name, and this fragment supplies the
                // content as the TabContentFactory.
                tab = mTabHost.newTabSpec(ct.getName());
                tab.setIndicator(ct.getName());
                tab.setContent(this);
                mTabHost.addTab(tab);
            }

            // Styling runs after every tab exists: each indicator loses its padding, and its title
            // TextView takes the TabText style.
            for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                View indicator = mTabHost.getTabWidget().getChildAt(i);
                indicator.setPadding(0, 0, 0, 0);

                TextView tv = (TextView) indicator.findViewById(android.R.id.title);
                tv.setTextAppearance(getActivity(), R.style.TabText);
            }
        }
    }

    /**
     * Works like the cars page's error dialog, here tagged "clubs". The positive button reruns the
     * clubs load and the negative button finishes the activity; nothing is shown once detached.
     */
    @Override
    public void onTaskFailed(Exception e) {
        ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
        errorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ClubsTask task = new ClubsTask(getActivity());
                    task.setTaskListener(ClubsFragment.this);
                    if (isAdded()) {
                        task.execute("http://renmeto.ru/clubs");
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (isAdded()) {
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
                }
            }
        });
        if (isAdded()) {
            errorDialog.show(getFragmentManager(), "clubs");
        }
    }

    /**
     * Builds a tab's page: a list of the clubs stored under that tab's tag, each row bound by
     * ClubsAdapter.
     */
    @Override
    public View createTabContent(String tag) {
        View view = inflater.inflate(R.layout.club_type, null);
        ListView list = (ListView) view.findViewById(R.id.club_list);
        list.setAdapter(new ClubsAdapter(getActivity(), R.layout.club_item, clubs.get(tag)));
        return view;
    }

    /**
     * An ArrayAdapter over the clubs of one type; getView fills the name, post count, subscriber
     * count and name colour.
     */
    public class ClubsAdapter extends ArrayAdapter<Club> {
        private LayoutInflater mInflater;

        public ClubsAdapter(Context context, int textViewResourceId, List<Club> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClubsAdapter.ViewHolder holder;
            // The holder caches the row's text views in its tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.club_item, null);
                holder = new ClubsAdapter.ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.posts = (TextView) convertView.findViewById(R.id.posts);
                holder.subscribers = (TextView) convertView.findViewById(R.id.subscribers);
                convertView.setTag(holder);
            } else {
                holder = (ClubsAdapter.ViewHolder) convertView.getTag();
            }

            final Club club = getItem(position);
            // Counts are concatenated into strings because setText with an int would look up a
            // string resource by that id.
            holder.posts.setText("" + club.getPostsCount());
            holder.subscribers.setText("" + club.getSubscribersCount());

            // Subscribed clubs show their name in green, others in black.
            holder.name.setTextColor(club.isSubscribed() ?
                    getResources().getColor(R.color.green) : getResources().getColor(R.color.black));

            holder.name.setText(club.getName());

            // The listener is set on every bind, so a recycled row opens the club now at its
            // position and passes its URL, name, subscription state and subscribe URL to
            // PostsActivity.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PostsActivity.class);
                    intent.putExtra("url", club.getUrl());
                    intent.putExtra("title", club.getName());
                    intent.putExtra("isSubscribed", club.isSubscribed());
                    intent.putExtra("subscrUrl", club.getSubscribeUrl());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Holds a row's text views, looked up once when the row is inflated.
         */
        protected class ViewHolder {
            protected TextView name;
            protected TextView posts;
            protected TextView subscribers;
            protected TextView updated;
        }
    }
}
