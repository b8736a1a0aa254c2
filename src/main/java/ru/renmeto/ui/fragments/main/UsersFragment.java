/*
 * Shows the site's user list, which a UsersTask fetches. An ordering choice sits in the action
 * bar's list navigation, a search field in the options menu, and a footer row of page buttons
 * under the list. Each load (fireTask, a search submit, an ordering choice, a page click or a
 * retry) starts a new UsersTask on the shared url field with this fragment as listener. Searches,
 * ordering choices and page clicks also hide the list behind the progress bar. onTaskComplete
 * reverses that, rebuilds the adapter and adds a fresh pagination footer. currentPage is reset to
 * 1 by searches and ordering choices, set by page clicks, and read when the footer is built.
 */
package ru.renmeto.ui.fragments.main;

import android.app.ActionBar;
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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.User;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.tasks.jsoup.UsersTask;
import ru.renmeto.ui.activities.ProfileActivity;
import ru.renmeto.ui.dialog.ErrorDialog;
import ru.renmeto.ui.fragments.TaskFragment;

public class UsersFragment extends TaskFragment implements TaskListener<List<User>>,
        ActionBar.OnNavigationListener {
    private ListView list;
    private ProgressBar progress;
    private String url;
    /**
     * Gate for onNavigationItemSelected: false until the navigation list has delivered its setup
     * selection.
     */
    private boolean fireReady;
    private SearchView search;
    private UsersAdapter adapter;
    private String query;
    /**
     * Footer built for the last result, kept so the next load can remove it before onTaskComplete
     * adds a new one.
     */
    private LinearLayout pagination;
    /**
     * Kept from onCreateView so getPaginationLayout can inflate page buttons long after view
     * creation.
     */
    private LayoutInflater inflater;
    /**
     * Page whose button is drawn highlighted and unclickable in the next footer.
     */
    private int currentPage = 1;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible the navigation callbacks are installed again, which
        // again produces a setup selection, so the gate must be closed first.
        fireReady = false;

        // A pager can give the hint before the page is attached, when there is no activity yet.
        if (isVisibleToUser && isAdded()) {
            // Labels only; onNavigationItemSelected reads users_order_values by the same position,
            // so both arrays must stay in the same order.
            String[] array = getActivity().getResources().getStringArray(R.array.users_order);
            ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, array);

            navAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            getActivity().getActionBar()
                    .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getActivity().getActionBar().setListNavigationCallbacks(navAdapter, this);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for page buttons built later.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.users_fragment, container, false);
        list = (ListView) view.findViewById(R.id.list);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle extras = getActivity().getIntent().getExtras();
        // The launching intent's "url" extra, when extras exist, replaces this default list
        // address.
        url = "http://renmeto.ru/users";

        if (extras != null) {
            url = extras.getString("url");
        }

        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void fireTask() {
        // Loads whatever url currently holds; unlike the other load paths it leaves the progress
        // and list visibility alone.
        UsersTask task = new UsersTask(getActivity());
        task.setTaskListener(this);

        task.execute(url);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Stored so onOptionsItemSelected can attach the submit listener to the same view.
        search = (SearchView) searchItem.getActionView();
        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Losing focus collapses the field and clears its text, so the next open starts
                // empty.
                if (!queryTextFocused) {
                    searchItem.collapseActionView();
                    search.setQuery("", false);
                }
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // The submit listener is installed only once the search item has been tapped.
                search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        try {
                            // Encoded for the query string, for example "a b" becomes "a+b".
                            query = URLEncoder.encode(s, "UTF-8");

                            // Empty input gives a null query, which loads the unfiltered list
                            // below.
                            if (query.trim().length() == 0) {
                                query = null;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        url = query == null ? "http://renmeto.ru/users"
                                : "http://renmeto.ru/users?q=" + query;
                        // A new search starts at page 1, so that page's button is highlighted in
                        // the new footer.
                        currentPage = 1;
                        UsersTask task = new UsersTask(getActivity());
                        task.setTaskListener(UsersFragment.this);
                        task.execute(url);
                        // Without this the old footer would stay, and the result's footer would be
                        // added below it.
                        if (pagination != null) {
                            list.removeFooterView(pagination);
                        }

                        progress.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                        item.collapseActionView();

                        // Returning false lets the SearchView also run its default submit
                        // handling.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        return false;
                    }
                });

                // Binds the host activity's searchable configuration to the view.
                SearchManager searchManager =
                        (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                break;
        }

        // Reports every item as handled, including ids this switch does not match.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The first selection arrives when the navigation list is set up and is skipped
        if (fireReady) {
            String[] usersUrls = getResources().getStringArray(R.array.users_order_values);
            // For example, position 2 in the labels picks the address at index 2 of
            // users_order_values.
            url = usersUrls[itemPosition];
            // A new ordering starts at page 1.
            currentPage = 1;

            UsersTask task = new UsersTask(getActivity());
            task.setTaskListener(this);
            task.execute(url);

            list.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            if (pagination != null) {
                list.removeFooterView(pagination);
            }
        } else {
            fireReady = true;
        }

        return false;
    }

    @Override
    public void onTaskComplete(List<User> result) {
        // Undoes the loading state that the load paths set.
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        list.setVisibility(View.VISIBLE);

        // The result can arrive after the fragment is detached, when getActivity() is null, so
        // rows are built only while it is added.
        if (isAdded()) {
            // Only the first user carrying pagination data supplies the footer; the break keeps it
            // to a single footer.
            for (User user : result) {
                if (user.getPagination() != null) {
                    list.addFooterView(getPaginationLayout(user.getPagination()));

                    break;
                }
            }

            // A new adapter for each result replaces the previous rows rather than appending to
            // them.
            adapter = new UsersAdapter(getActivity(), R.layout.user_item, result);

            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTaskFailed(Exception e) {
        // The positive button retries the same url; the negative button closes the host activity.
        ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
        errorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        UsersTask task = new UsersTask(getActivity());
                        task.setTaskListener(UsersFragment.this);

                        // The click can come after the fragment is detached; the load starts only
                        // while it is added.
                        if (isAdded()) {
                            task.execute(url);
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

        // Showing needs the fragment manager of an attached fragment.
        if (isAdded()) {
            errorDialog.show(getFragmentManager(), "users");
        }
    }

    /**
     * Shared by every page button except the current one; the button's tag holds its page number.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is set in getPaginationLayout.
            Integer page = (Integer) view.getTag();
            currentPage = page;
            list.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            // The page goes on the address of the shown list, in place of its last page, so the
            // active search or ordering is kept: page 3 with query "abc" gives "users?q=abc&page=3".
            url = url.replaceAll("[?&]page=\\d+$", "");
            url += (url.contains("?") ? "&" : "?") + "page=" + page;

            UsersTask task = new UsersTask(getActivity());
            task.setTaskListener(UsersFragment.this);
            task.execute(url);

            if (pagination != null) {
                list.removeFooterView(pagination);
            }
        }
    };

    /**
     * Builds a centred row with one button per page number and stores it in pagination. For pages
     * [1, 2, 3] with currentPage 2, buttons 1 and 3 get the click listener and button 2 is blue
     * with no listener.
     */
    private LinearLayout getPaginationLayout(List<Integer> pages) {
        pagination = new LinearLayout(getActivity());
        pagination.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pagination.setGravity(Gravity.CENTER);

        for (Integer page : pages) {
            TextView button = (TextView) inflater.inflate(R.layout.pagination_item, null);
            button.setText(page + "");

            // page is unboxed here, so this compares the numbers, not the objects.
            if (currentPage != page) {
                button.setOnClickListener(listener);
            } else {
                button.setBackgroundResource(R.color.blue);
            }

            button.setTag(page);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so the spacing does not scale with screen
            // density.
            params.setMargins(10, 10, 10, 10);

            pagination.addView(button, params);
        }

        return pagination;
    }

    /**
     * Keeps its own reference to the result list and reads rows from it in getCount and getView.
     */
    public class UsersAdapter extends ArrayAdapter<User> {
        private LayoutInflater layoutInflater;
        private List<User> users;
        private Context context;

        public UsersAdapter(Context context, int textViewResourceId, List<User> users) {
            super(context, textViewResourceId, users);
            this.context = context;
            this.users = users;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null or empty list shows no rows.
            if (users == null || users.isEmpty()) {
                return 0;
            }

            return users.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row view is inflated and its child views looked up once; recycled rows reuse
            // the holder stored in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.user_item, null);

                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.city = (TextView) convertView.findViewById(R.id.city);
                holder.mileage = (TextView) convertView.findViewById(R.id.mileage);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final User user = users.get(position);

            // A null entry leaves the row's views unfilled.
            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.name.setText(user.getName());
                // Online users are shown in green, others in black.
                holder.name.setTextColor(user.isOnline() ?
                        getResources().getColor(R.color.green) : getResources().getColor(R.color.black));
                holder.city.setText(user.getCity());
                holder.mileage.setText(user.getMileage());
            }

            // Set on every bind so a recycled row opens the profile of the user it now shows,
            // passing that user's url as "profileUrl".
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("profileUrl", user.getUrl());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        protected class ViewHolder {
            protected ImageView avatar;
            protected TextView name;
            protected TextView mileage;
            protected TextView city;
        }
    }
}
