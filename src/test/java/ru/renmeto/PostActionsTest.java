/*
 * Checks actions on an opened post for the logged-in user: toggling the vote and favourite through
 * the options menu, sharing, and voting in a poll. Posts are opened the way the tracker does, with
 * only an address, a title and the fromTracker extra, so the counts come from the loaded page.
 * After each menu click the test waits for the opposite menu item to show. It then checks both
 * Site.state() and the counter on the page.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.data.Feed;
import ru.renmeto.ui.activities.PostActivity;
import site.Site;

@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    @Before
    public void loggedIn() {
        Driver.freshSite();
        // The launch logs the user in; its activity is not kept, because each test starts its own
        // post screen.
        Driver.launchLoggedIn("ivan");
    }

    /** Opens a post as the tracker and a profile's comments do: a bare feed, counts from the page. */
    private static Activity openFromTracker(int id, String title) {
        Feed feed = new Feed();
        feed.setUrl("http://renmeto.ru/shouts/" + id);
        feed.setTitle(title);
        Activity post = Driver.start(PostActivity.class, new Intent().putExtra("feed", feed).putExtra("fromTracker", 1));
        ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
        Driver.waitFor("the post", () -> Driver.shownPageLoaded(post, pager));
        Driver.waitFor("the post menu", () -> shadowOf(post).getOptionsMenu() != null);
        return post;
    }

    /**
     * Reads a counter's text by view id from the pager page currently shown.
     */
    private static String counter(Activity post, int id) {
        View page = Driver.shownPage(post, (ViewPager) post.findViewById(R.id.pager));
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void votesAndFavouritesToggleOnTheSiteAndInTheCountsAndMenu() {
        Activity post = openFromTracker(3, "Поездка на Валдай");
        Menu menu = shadowOf(post).getOptionsMenu();
        // The user has already voted for and favourited post 3, so only the undo items are
        // visible.
        assertTrue(menu.findItem(R.id.menu_dislike).isVisible());
        assertFalse(menu.findItem(R.id.menu_like).isVisible());
        assertTrue(menu.findItem(R.id.menu_unfavourite).isVisible());
        assertFalse(menu.findItem(R.id.menu_favourite).isVisible());
        // Starting counts: 1 vote and 2 favourites.
        assertEquals("1", counter(post, R.id.votes));
        assertEquals("2", counter(post, R.id.favourites));

        shadowOf(post).clickMenuItem(R.id.menu_dislike);
        Driver.waitFor("the like item", () -> shadowOf(post).getOptionsMenu().findItem(R.id.menu_like).isVisible());
        assertFalse(Site.state().post(3).votes.contains("ivan"));
        // Each toggle moves its counter by one: votes 1 to 0 here, favourites 2 to 1 below, then
        // votes back to 1.
        assertEquals("0", counter(post, R.id.votes));

        shadowOf(post).clickMenuItem(R.id.menu_unfavourite);
        Driver.waitFor("the favourite item", () -> shadowOf(post).getOptionsMenu().findItem(R.id.menu_favourite).isVisible());
        assertFalse(Site.state().post(3).favorites.contains("ivan"));
        assertEquals("1", counter(post, R.id.favourites));

        shadowOf(post).clickMenuItem(R.id.menu_like);
        Driver.waitFor("the dislike item", () -> shadowOf(post).getOptionsMenu().findItem(R.id.menu_dislike).isVisible());
        assertTrue(Site.state().post(3).votes.contains("ivan"));
        assertEquals("1", counter(post, R.id.votes));
    }

    @Test
    public void shareSendsTheTitleAndAddressThroughAChooser() {
        Activity post = openFromTracker(3, "Поездка на Валдай");
        shadowOf(post).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a space, then the post's address.
        assertEquals("Поездка на Валдай http://renmeto.ru/shouts/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPollOfferedToTheUserVotesOnTheSiteAndThenShowsResults() {
        Activity post = openFromTracker(2, "Опрос: какое масло лить зимой");
        View poll = Driver.shownPage(post, (ViewPager) post.findViewById(R.id.pager)).findViewById(R.id.poll_layout);
        View vote = poll.findViewById(R.id.vote_button);
        // The user has not voted yet, so the vote button shows and the results do not.
        assertTrue(vote.isShown());
        assertFalse(poll.findViewById(R.id.results).isShown());
        ((RadioButton) Driver.find(poll, "Минеральное")).performClick();
        // Picking an answer enables the vote button.
        assertTrue(vote.isEnabled());
        vote.performClick();
        Driver.waitFor("the results", () -> poll.findViewById(R.id.results).isShown());
        // After voting, the button hides and the results take its place.
        assertFalse(vote.isShown());
        // Answer index 2 on the site is the one picked, Минеральное.
        assertTrue(Site.state().post(2).poll.answers.get(2).voters.contains("ivan"));
    }
}
