/*
 * Shared helpers for the Robolectric tests. They reset the site and the app's stored session, run
 * the main looper until a condition holds, start activities the way the app asks for them, and
 * find, read and tap views by their text. Loads finish on other threads, so every check on the
 * screen goes through waitFor, which runs queued main looper work between polls. The pager helpers
 * rely on the pager adapter's fragment tags. The view walks skip anything not VISIBLE, so only
 * what a user could see is found or read.
 */
package ru.renmeto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.renmeto.data.Feed;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.util.Settings;
import site.Site;

/**
 * What the tests share: the site stand-in, waiting for the app's background loads, and starting
 * the activities the app asks for.
 */
public final class Driver {

    private Driver() {
    }

    /** Starts the site once, reseeds it and clears what an earlier test left in the app. */
    public static void freshSite() {
        Site.start();
        Site.reset();
        // isLoggedIn is a static flag that outlives a test in the same process, so it is reset
        // together with the stored session.
        Renmeto.isLoggedIn = false;
        Settings.setString("_atatabra_session_value", "");
    }

    /** Stores a session of the site for the user, as a login in the app does. */
    public static void logIn(String login) {
        // Uses the password "secret", the same one submitLoginForm uses for a successful login,
        // and stores the returned session under the key the app reads.
        Settings.setString("_atatabra_session_value", Site.login(login, "secret"));
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time, because background threads run in real time
        // while the looper's clock is moved on by hand.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass moves the main looper on 20 ms and runs whatever falls due, so posted
            // delays and callbacks from background work are handled before the condition is read.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The condition is read only after idling, so even a condition that already holds runs
            // the looper once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The sleep gives background threads real time to answer before the next poll.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and visible, so the activity is fully shown when
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    public static Activity launchApp() {
        // The launcher activity is read from the manifest, so the tests follow whichever activity
        // the app declares there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the drawer of a screen and taps its entry with the given text. */
    public static void tapDrawer(Activity activity, String entry) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Scrolls to the entry's position so its row gets a view, then waits for that row before
        // tapping it.
        drawer.setSelection(items(drawer).indexOf(entry));
        waitFor("the drawer", () -> find(drawer, entry) != null);
        tap(drawer, entry);
    }

    /** Logs the user in on the site, launches the app and waits for its first tab. */
    public static Activity launchLoggedIn(String login) {
        logIn(login);
        return launchToFirstTab();
    }

    /** Launches the app and waits for its first tab. */
    public static Activity launchToFirstTab() {
        Activity main = launchApp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        waitFor("the first tab", () -> shownPageLoaded(main, pager));
        return main;
    }

    /** Starts the activity that the given one asked for last, with the app's own Intent. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(Activity from) {
        // peek waits without taking the Intent; getNextStartedActivity then removes it from the
        // queue, so each call starts the next requested activity.
        waitFor("an activity started from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The Intent's own component class is started with that very Intent, so the new
            // activity sees the extras and flags the app set.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view of the pager's shown page (the pager adapter tags its pages by pager id and position). */
    public static View shownPage(Activity activity, ViewPager pager) {
        Fragment page = activity.getFragmentManager()
                .findFragmentByTag("pager:" + pager.getId() + ":" + pager.getCurrentItem());
        return page != null ? page.getView() : null;
    }

    /** True once the pager has pages and the shown one has no loading spinner showing. */
    public static boolean shownPageLoaded(Activity activity, ViewPager pager) {
        // A pager with no adapter has no pages yet, so it counts as not loaded.
        View page = pager.getAdapter() != null ? shownPage(activity, pager) : null;
        return page != null && !hasShownProgress(page);
    }

    private static boolean hasShownProgress(View view) {
        // Hidden views and everything under them are ignored, so a spinner inside a gone container
        // does not count.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only indeterminate bars count as loading; a determinate ProgressBar is treated as
        // content.
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasShownProgress(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the list holds only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Taps the shown text under root as a finger would: the nearest view that listens for clicks
     * gets it, or the row of the list holding it.
     */
    public static void tap(View root, String text) {
        // find returns the first shown TextView with exactly this text, searching depth first.
        View view = find(root, text);
        if (view == null) {
            fail("no \"" + text + "\" in " + texts(root));
        }
        while (view != null) {
            // The tap climbs from the text through its ancestors until one has a click listener.
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            // A view sitting directly inside an AdapterView is a row, so the tap becomes an item
            // click with that row's position and id, as the list itself would send.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            // The climb ends at the root, whose parent is not a View.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        fail("nothing takes a tap on \"" + text + "\"");
    }

    /** Waits for a shown dialog other than before, such as the error dialog of a failed load. */
    public static AlertDialog shownDialog(Dialog before) {
        // Comparing against before lets a caller wait for a new dialog even when one was shown
        // earlier; isShowing leaves out dismissed dialogs.
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items of the list's adapter, footers and headers left out. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> items(AdapterView<?> list) {
        List<T> items = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A ListView with headers or footers wraps its adapter, and unwrapping it leaves only the
        // items.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // A list with no adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add((T) adapter.getItem(i));
        }
        return items;
    }

    /** The titles of the pager's tabs. */
    public static List<String> tabs(ViewPager pager) {
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return tabs;
    }

    /** The ids of the posts a list of feeds shows, read from their addresses. */
    public static List<Integer> postIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (Object feed : items(list)) {
            String url = ((Feed) feed).getUrl();
            // The id is the last path segment; for example, ".../shouts/1" gives 1.
            ids.add(Integer.valueOf(url.substring(url.lastIndexOf('/') + 1)));
        }
        return ids;
    }

    /** Taps the page button for page n: a shown view tagged with that page number. */
    public static void tapPage(ListView list, int page) {
        // Scrolling to the last row brings the page buttons, which come after the items, into
        // view.
        list.setSelection(list.getCount() - 1);
        waitFor("the page buttons", () -> list.findViewWithTag(page) != null && list.findViewWithTag(page).isShown());
        // The page number is autoboxed to an Integer, and findViewWithTag compares with equals, so
        // only Integer tags of the same value match.
        list.findViewWithTag(page).performClick();
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    public static TextView find(View root, String text) {
        // A root that is not VISIBLE hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches only the exact text, compared as a plain string so spans make no difference.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
