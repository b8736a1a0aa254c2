/*
 * Robolectric tests of subscribing to a club from its posts screen while logged in. Subscribing
 * swaps the menu items, changes the site's subscriber set and turns the club's name on the clubs
 * tab from black to green. A second test makes the site's reply arrive only after the posts screen
 * is destroyed and checks that the toast still shows. A third checks the string helper that pulls
 * the subscription link out of the site's script reply.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.renmeto.ui.activities.PostsActivity;
import ru.renmeto.ui.fragments.main.FeedFragment;
import site.Site;

@RunWith(RobolectricTestRunner.class)
public class ClubSubscriptionTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    private static View clubsTab(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        // The wait is also on a club name, because the spinner can be gone before the list has its
        // rows.
        Driver.waitFor("the clubs tab", () -> Driver.shownPageLoaded(main, pager)
                && Driver.find(Driver.shownPage(main, pager), "Клуб Волга") != null);
        return Driver.shownPage(main, pager);
    }

    private static int colour(View clubs, String club) {
        // The clubs tab tells subscribed clubs apart only by their text colour.
        return Driver.find(clubs, club).getCurrentTextColor();
    }

    @Test
    public void subscribingFromAClubsPostsFlipsTheSiteTheMenuAndTheClubsColour() {
        Activity main = Driver.launchLoggedIn("ivan");
        View clubs = clubsTab(main);
        int green = main.getResources().getColor(R.color.green);
        assertEquals(green, colour(clubs, "Клуб Лада"));
        assertEquals(main.getResources().getColor(R.color.black), colour(clubs, "Клуб Волга"));

        Driver.tap(clubs, "Клуб Волга");
        Activity posts = Driver.startNext(main);
        Driver.waitFor("the club menu", () -> shadowOf(posts).getOptionsMenu() != null);
        Menu menu = shadowOf(posts).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_subscribe).isVisible());
        assertFalse(menu.findItem(R.id.menu_unsubscribe).isVisible());

        shadowOf(posts).clickMenuItem(R.id.menu_subscribe);
        Driver.waitFor("the unsubscribe item", () -> shadowOf(posts).getOptionsMenu().findItem(R.id.menu_unsubscribe).isVisible());
        assertFalse(shadowOf(posts).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible());
        assertTrue(Site.state().clubs.get("volga").subscribers.contains("ivan"));
        // A fresh launch reloads the clubs tab from the site, showing that the subscription is
        // stored there and not only in the open screen.
        assertEquals(green, colour(clubsTab(Driver.launchApp()), "Клуб Волга"));

        shadowOf(posts).clickMenuItem(R.id.menu_unsubscribe);
        Driver.waitFor("the subscribe item", () -> shadowOf(posts).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible());
        assertFalse(Site.state().clubs.get("volga").subscribers.contains("ivan"));
    }

    @Test
    public void aSubscriptionAnsweredAfterTheClubsScreenClosedIsStillToldToTheUser() {
        Activity main = Driver.launchLoggedIn("ivan");
        Driver.tap(clubsTab(main), "Клуб Волга");
        // Built with a controller instead of Driver.startNext, so the test can take the screen's
        // lifecycle all the way to destroy.
        ActivityController<PostsActivity> posts = Robolectric.buildActivity(PostsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Driver.waitFor("the club menu", () -> shadowOf(posts.get()).getOptionsMenu() != null);
        synchronized (Site.state()) {   // the site answers once the screen is gone
            // The click's request waits on the lock held here, so pause, stop and destroy all run
            // before the reply is handled.
            shadowOf(posts.get()).clickMenuItem(R.id.menu_subscribe);
            posts.pause().stop().destroy();
        }
        Driver.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is the app's string resource, and it must appear even with no screen left
        // to update.
        assertEquals(main.getString(R.string.club_subscribed), ShadowToast.getTextOfLatestToast());
        assertTrue(Site.state().clubs.get("volga").subscribers.contains("ivan"));
    }

    @Test
    public void theSubscriptionLinkIsReadFromBetweenTheEscapedQuotes() {
        FeedFragment feed = new FeedFragment();
        String reply = "$(\".subscribe_link\").html(\"<a href=\\\"http://renmeto.ru/clubs/volga/subscription\\\" data-method=\\\"delete\\\">\");";
        // The end marker is a single backslash, so the read stops at the escaped closing quote.
        assertEquals("http://renmeto.ru/clubs/volga/subscription", feed.substringBetween(reply, "href=\\\"", "\\"));
        // A missing start marker and a null input both give null rather than throwing.
        assertEquals(null, feed.substringBetween("no link here", "href=\\\"", "\\"));
        assertEquals(null, feed.substringBetween(null, "href=\\\"", "\\"));
    }
}
