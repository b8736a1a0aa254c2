/*
 * Checks the logged-in feed: which post ids each page lists, what a row's counters and icons show,
 * paging, and how counts change after voting in an opened post and returning its result. Also
 * covers opening search from the action bar menu and favourites from the drawer. The helpers find
 * a row by its title text and wait until it exists. They then read the row's texts or the resource
 * id of the left drawable on one of its counters.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.activities.PostsActivity;
import ru.renmeto.ui.activities.SearchActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    /**
     * Reads the list inside whichever pager page is currently shown; after a logged-in launch that
     * page holds the feed.
     */
    private static ListView feedList(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (ListView) Driver.shownPage(main, pager).findViewById(R.id.list);
    }

    /** The texts of the row showing the title, and the drawable on the votes and favourites. */
    static List<String> row(ListView list, String title) {
        // The row may not be bound yet right after setSelection, so the wait comes before the
        // lookup; the row is the parent of the title's view.
        Driver.waitFor("the row " + title, () -> Driver.find(list, title) != null);
        return Driver.texts((View) Driver.find(list, title).getParent());
    }

    /**
     * Returns the resource id that the first (left) compound drawable of the counter was created
     * from. It does not wait, so call row() for the same title first.
     */
    static int leftIcon(ListView list, String title, int id) {
        TextView counter = (TextView) ((View) Driver.find(list, title).getParent()).findViewById(id);
        return shadowOf(counter.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void theFeedShowsCountsPagesAndTheCountsAPostChanged() {
        Activity main = Driver.launchLoggedIn("ivan");
        ListView list = feedList(main);
        // The first page holds five posts, highest id first; ids 2 and 1 come on page 2.
        assertEquals(Arrays.asList(8, 6, 5, 4, 3), Driver.postIds(list));
        // Scrolls so that the fifth row, post 3, is bound before it is read.
        list.setSelection(4);
        // containsAll ignores order and any other texts, so these values only have to appear
        // somewhere in the row.
        assertTrue(row(list, "Поездка на Валдай").containsAll(Arrays.asList("3", " +1", "1", "2")));
        assertEquals(R.drawable.blue_green_up, leftIcon(list, "Поездка на Валдай", R.id.votes));
        assertEquals(R.drawable.green_star, leftIcon(list, "Поездка на Валдай", R.id.favourites));

        Driver.tapPage(list, 2);
        // The same ListView is reused, so the wait is for it to list only posts 2 and 1.
        Driver.waitFor("page 2", () -> list.isShown() && Driver.postIds(list).equals(Arrays.asList(2, 1)));
        list.setSelection(0);
        assertTrue(row(list, "Замена ремня ГРМ на ВАЗ-2107").containsAll(Arrays.asList("7", "3", "0")));
        assertEquals(R.drawable.blue_vote_up, leftIcon(list, "Замена ремня ГРМ на ВАЗ-2107", R.id.votes));

        Driver.tap(list, "Замена ремня ГРМ на ВАЗ-2107");
        // The feed starts the post for a result; the intent is taken from Robolectric's record and
        // the activity is started by hand.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        Activity post = Driver.start(PostActivity.class, open.intent);
        ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
        Driver.waitFor("the post", () -> Driver.shownPageLoaded(post, pager));
        Driver.waitFor("the post menu", () -> shadowOf(post).getOptionsMenu() != null);
        shadowOf(post).clickMenuItem(R.id.menu_like);
        // The dislike item becoming visible shows that the like has been applied.
        Driver.waitFor("the vote", () -> shadowOf(post).getOptionsMenu().findItem(R.id.menu_dislike).isVisible());
        // The like reaches the site's own data, not only the screen.
        assertTrue(site.Site.state().post(1).votes.contains("ivan"));
        post.onBackPressed();
        // Robolectric does not deliver the result by itself, so it is handed back to main; after
        // this the row's vote count goes from 3 to 4.
        shadowOf(main).receiveResult(open.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        Driver.waitFor("the new counts", () -> row(list, "Замена ремня ГРМ на ВАЗ-2107").contains("4"));
        // The votes icon changes from blue_vote_up to blue_green_up, the same icon post 3 showed
        // earlier.
        assertEquals(R.drawable.blue_green_up, leftIcon(list, "Замена ремня ГРМ на ВАЗ-2107", R.id.votes));
    }

    @Test
    public void searchFromTheActionBarShowsTheSitesResults() {
        Activity main = Driver.launchLoggedIn("ivan");
        // The options menu must exist before its item can be clicked.
        Driver.waitFor("the search item", () -> shadowOf(main).getOptionsMenu() != null);
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Submitting the query starts the next activity, which startNext picks up.
        search.setQuery("Валдай", true);
        Activity results = Driver.startNext(main);
        assertTrue(results instanceof SearchActivity);
        assertEquals("Валдай", results.getActionBar().getTitle());
        ListView list = (ListView) results.findViewById(R.id.list);
        // Only post 3 matches the query.
        Driver.waitFor("the results", () -> list.isShown() && Driver.postIds(list).equals(Arrays.asList(3)));
    }

    @Test
    public void favouritesFromTheDrawerListTheUsersFavouritePosts() {
        Activity main = Driver.launchLoggedIn("ivan");
        Driver.tapDrawer(main, "Избранное");
        Activity favourites = Driver.startNext(main);
        assertTrue(favourites instanceof PostsActivity);
        assertEquals("Избранное", favourites.getActionBar().getTitle());
        ListView list = (ListView) favourites.findViewById(R.id.list);
        // The user's favourites are posts 7 and 3, in that order.
        Driver.waitFor("the favourites", () -> list.isShown() && Driver.postIds(list).equals(Arrays.asList(7, 3)));
    }
}
