/*
 * Serves as the base for activities that share a left navigation drawer. onCreate sets the
 * subclass's layout from getContentViewId, loads preference defaults, and then setupDrawer fills
 * the drawer list from one of two string arrays, chosen by the static isLoggedIn flag. MenuAdapter
 * draws each row with an icon picked by position. For a logged-in user it also shows tracker and
 * messages counters read from static fields. DrawerItemClickListener closes the drawer and, 200 ms
 * later, starts the activity bound to the clicked position, using the same flag to choose between
 * two position maps. The drawer toggle is tied to the action-bar home button and is kept in sync
 * in onPostCreate and onConfigurationChanged.
 */
package ru.renmeto.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.renmeto.R;
import ru.renmeto.util.Settings;

/**
 * Subclasses must supply a layout with views whose ids are drawer_layout and left_drawer, because
 * setupDrawer looks both up and uses them without null checks. The activity also needs an action
 * bar, since getActionBar() is dereferenced directly.
 */
public abstract class MenuDrawerActivity extends Activity {

    private DrawerLayout mDrawerLayout;
    /**
     * Protected so subclasses can reach the drawer's list. The click listener passes this view to
     * closeDrawer to shut the drawer.
     */
    protected ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private MenuAdapter adapter;

    /**
     * Row labels of the drawer. MenuAdapter and DrawerItemClickListener both act on row positions,
     * so their switch cases follow the order of whichever array is stored here.
     */
    private String[] menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before setupDrawer runs, because that method finds the
        // drawer views inside it.
        setContentView(getContentViewId());
        // With readAgain set to false, the defaults from preferences.xml are applied only if they
        // have never been applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setupDrawer();
    }

    /**
     * Layout resource passed to setContentView. It must contain the drawer layout and list views
     * that setupDrawer looks up.
     */
    protected abstract int getContentViewId();

    protected void setupDrawer() {
        // The anonymous menu is the default, and it is replaced by the full menu when the login
        // flag is set. The labels are picked only here, while getView and the click listener read
        // the flag again each time they run.
        menu =  getResources().getStringArray(R.array.left_menu_anonymous);

        if (Renmeto.isLoggedIn) {
            menu = getResources().getStringArray(R.array.left_menu);
        }

        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        adapter = new MenuAdapter(this, R.layout.drawer_list_item, menu);
        mDrawerList.setAdapter(adapter);
        // Each tap on a row goes to a new DrawerItemClickListener, which maps the row position to
        // a screen.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Together these two calls make the home button clickable and show it as up, so its clicks
        // reach onOptionsItemSelected, where the toggle handles them.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The toggle draws ic_drawer as the home indicator and uses the two strings as content
        // descriptions for the open and closed states.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                // Asks the action bar to rebuild its options menu whenever the drawer finishes
                // closing.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                // Redrawing the rows on each open makes getView read the login flag and the static
                // tracker and messages counts again, so the counters shown are current whenever
                // the drawer appears.
                invalidateOptionsMenu();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Registering the toggle as the drawer listener delivers the drawer's slide, open and
        // close events to it, including the two callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims home-button presses and opens or closes the drawer. Other items fall
        // through to the superclass, so a subclass override that calls super keeps the drawer
        // handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the running-activity count of the first task, among at most ten recent ones, whose
     * base activity is MainActivity. It returns 0 when no such task is found. For example,
     * MainActivity with this activity on top gives 2, the depth at which the home row simply
     * finishes this activity.
     */
    private int getActivityDepth() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks returns at most the requested ten tasks, most recent first.
        List<ActivityManager.RunningTaskInfo> tasks= manager.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity.getClassName().equals(MainActivity.class.getName())) {
                int numRunning = task.numRunning;
                Log.d("Renmeto", "Depth = " + numRunning);
                return numRunning;
            }
        }

        return 0;
    }

    /**
     * Row views come from drawer_list_item. Each row's icon depends on both its position and the
     * login flag, so the icon cases must line up with the menu array and the click cases.
     */
    public class MenuAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater inflater;

        public MenuAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A row is inflated only when there is no view to recycle. The holder caches the three
            // child views in the row's tag, so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_list_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (Renmeto.isLoggedIn) {
                // Logged-in positions 0 to 8 correspond to the nine logged-in cases in
                // DrawerItemClickListener, ending with logout at 8.
                switch (position)
                {
                    case 0:
                        holder.image.setImageResource(R.drawable.ic_action_ic_menu_home);
                        break;
                    case 1:
                        holder.image.setImageResource(R.drawable.ic_action_social_person);
                        break;
                    case 2:
                        holder.image.setImageResource(R.drawable.ic_action_collections_cloud);
                        break;
                    case 3:
                        holder.image.setImageResource(R.drawable.content_email);
                        break;
                    case 4:
                        holder.image.setImageResource(R.drawable.ic_action_rating_important);
                        break;
                    case 5:
                        holder.image.setImageResource(R.drawable.ic_action_collections_view_as_list);
                        break;
                    case 6:
                        holder.image.setImageResource(R.drawable.ic_action_alerts_and_states_warning);
                        break;
                    case 7:
                        holder.image.setImageResource(R.drawable.ic_action_device_access_storage_1);
                        break;
                    case 8:
                        holder.image.setImageResource(R.drawable.ic_action_social_reply);
                        break;
                }
            } else {
                // Anonymous positions 0 to 4 line up with the anonymous click cases: home, login,
                // then the three TextListActivity categories.
                switch (position)
                {
                    case 0:
                        holder.image.setImageResource(R.drawable.ic_action_ic_menu_home);
                        break;
                    case 1:
                        holder.image.setImageResource(R.drawable.ic_action_social_forward);
                        break;
                    case 2:
                        holder.image.setImageResource(R.drawable.ic_action_collections_view_as_list);
                        break;
                    case 3:
                        holder.image.setImageResource(R.drawable.ic_action_alerts_and_states_warning);
                        break;
                    case 4:
                        holder.image.setImageResource(R.drawable.ic_action_device_access_storage_1);
                        break;
                }
            }
            // The label is the menu string at this position, read from the array passed to the
            // constructor.
            holder.title.setText(getItem(position));
            // Only the logged-in tracker row (2) and messages row (3) set a count; a recycled row
            // loses the one it showed.
            holder.count.setText("");
            if (Renmeto.isLoggedIn && position == 2) {
                holder.count.setText(Renmeto.trackerCount);
            }
            if (Renmeto.isLoggedIn && position == 3) {
                holder.count.setText(Renmeto.messagesCount);
            }

            return convertView;
        }

        /**
         * Child views found once per inflated row and kept as the row's tag.
         */
        protected class ViewHolder {
            protected  TextView title;
            protected  TextView count;
            protected  ImageView image;
        }
    }

    /* The click listener for ListView in the navigation drawer */
    protected class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * position is final so the delayed runnable can still read it after onItemClick has
         * returned.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // The drawer starts closing at once. The navigation itself runs in a runnable posted
            // on the drawer layout with a 200 ms delay, so it happens after the click rather than
            // inside it.
            mDrawerLayout.closeDrawer(mDrawerList);

            mDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The intents need the outer activity as their context, because this inside
                    // the runnable refers to the Runnable.
                    Context context = MenuDrawerActivity.this;

                    // The login flag is read when the runnable runs, not at click time, so a
                    // change during the delay picks the other position map.
                    if (Renmeto.isLoggedIn) {
                        switch (position)
                        {
                            case 0:
                                // Home does nothing in MainActivity itself. At depth 2
                                // (MainActivity plus this one), finishing uncovers MainActivity.
                                // At any other depth, MainActivity is started with
                                // FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an
                                // existing instance in the task.
                                if (!(MenuDrawerActivity.this instanceof MainActivity)) {
                                    if (getActivityDepth() == 2) {
                                        finish();
                                    } else {
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }
                                break;
                            case 1:
                                // The profile address comes from the stored profileLink setting.
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("profileUrl", Settings.getString("profileLink"));
                                // If the target is already in the task, FLAG_ACTIVITY_CLEAR_TOP
                                // removes the activities above it instead of stacking a second
                                // copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 2:
                                // intent, declared in case 1, is reused by the later cases because
                                // all cases share the switch's scope.
                                intent = new Intent(context, TrackerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 3:
                                intent = new Intent(context, DiscussionsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 4:
                                intent = new Intent(context, PostsActivity.class);
                                intent.putExtra("url", " http://renmeto.ru/shouts/favorites");
                                intent.putExtra("title", getResources().getString(R.string.favourites));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 5:
                                // The three text-list rows differ only in the title string and the
                                // category constant passed to TextListActivity.
                                intent = new Intent(context, TextListActivity.class);
                                intent.putExtra("title", getResources().getString(R.string.pdds));
                                intent.putExtra("type", TextListActivity.CATEGORY_PDD);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 6:
                                intent = new Intent(context, TextListActivity.class);
                                intent.putExtra("title", getResources().getString(R.string.signs));
                                intent.putExtra("type", TextListActivity.CATEGORY_SIGNS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 7:
                                intent = new Intent(context, TextListActivity.class);
                                intent.putExtra("title", getResources().getString(R.string.koaps));
                                intent.putExtra("type", TextListActivity.CATEGORY_KOAP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 8:
                                // Logout removes all WebView cookies, blanks the stored session
                                // value and clears the static login flag before any screen is
                                // restarted.
                                CookieSyncManager.createInstance(context);
                                CookieManager.getInstance().removeAllCookie();
                                Settings.setString("_atatabra_session_value", "");
                                Renmeto.isLoggedIn = false;
                                // This activity finishes, and MainActivity starts as the root of a
                                // fresh task. FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK
                                // clears every activity in the task first, so Back cannot return
                                // to a logged-in screen.
                                finish();
                                intent = new Intent(context, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;
                        }
                    } else {
                        // One TextListActivity intent is built up front for cases 2 to 4. Case 1
                        // replaces it with a login intent, and case 0 builds its own.
                        Intent intent = new Intent(context, TextListActivity.class);
                        switch (position)
                        {
                            case 0:
                                if (!(MenuDrawerActivity.this instanceof MainActivity)) {
                                    if (getActivityDepth() == 2) {
                                        finish();
                                    } else {
                                        Intent mainIntent = new Intent(context, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mainIntent);
                                    }
                                }
                                break;
                            case 1:
                                // Login starts without FLAG_ACTIVITY_CLEAR_TOP, so it stacks on
                                // top of the current activity.
                                intent = new Intent(context, LoginActivity.class);
                                startActivity(intent);
                                break;
                            case 2:
                                intent.putExtra("title", getResources().getString(R.string.pdds));
                                intent.putExtra("type", TextListActivity.CATEGORY_PDD);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 3:
                                intent.putExtra("title", getResources().getString(R.string.signs));
                                intent.putExtra("type", TextListActivity.CATEGORY_SIGNS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                            case 4:
                                intent.putExtra("title", getResources().getString(R.string.koaps));
                                intent.putExtra("type", TextListActivity.CATEGORY_KOAP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                break;
                        }
                    }
                }
            }, 200);

        }
    }

    /**
     * syncState, called once state is restored, sets the indicator to match whether the drawer is
     * open. The null check covers a subclass that overrides setupDrawer without creating a toggle.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Passes configuration changes on to the toggle so it can update its indicator.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }
}
