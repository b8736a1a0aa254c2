/*
 * Exercises TrackerActivity opened from the drawer of a logged-in user. The @Before step resets
 * the site, opens the tracker and stores the activity, its pager and the list of the first page in
 * fields that every test reads. Tests act on rows through the list, its row checkboxes or the
 * contextual ActionMode, then read TrackerItem or Comment data back from the adapter and, where it
 * matters, compare it with Site.state().
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import ru.renmeto.data.Comment;
import ru.renmeto.data.TrackerItem;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.activities.TrackerActivity;
import site.Site;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Set anew before every test; it holds the tracker screen, its pager and the list of tracked
     * posts on page 0.
     */
    private Activity tracker;
    private ViewPager pager;
    private ListView list;

    @Before
    public void openTrackerFromTheDrawer() {
        Driver.freshSite();
        Activity main = Driver.launchLoggedIn("ivan");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        Driver.tapDrawer(main, "Трекер");
        // The count is looked up in the same drawer row as the label, through the label's parent,
        // and shows 2 for this user.
        assertEquals("2", ((TextView) ((View) Driver.find(drawer, "Трекер").getParent()).findViewById(R.id.count)).getText());
        tracker = Driver.startNext(main);
        assertTrue(tracker instanceof TrackerActivity);
        pager = (ViewPager) tracker.findViewById(R.id.pager);
        Driver.waitFor("the tracked posts", () -> Driver.shownPageLoaded(tracker, pager));
        list = (ListView) Driver.shownPage(tracker, pager).findViewById(R.id.list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Object item : Driver.items(list)) {
            TrackerItem tracked = (TrackerItem) item;
            // Formats a row as id:comments with "+new" only when a new count is set; "3:3+1" is
            // post 3 with three comments, one of them new.
            rows.add(tracked.getId() + ":" + tracked.getComments() + (tracked.getCommentsNew() != null ? "+" + tracked.getCommentsNew() : ""));
        }
        return rows;
    }

    private void check(int position) {
        list.setSelection(position);
        // ListView keeps views only for laid-out rows, so the child index is position minus the
        // first visible position; position 7 with row 4 first visible is child 3.
        Driver.waitFor("row " + position, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checked).performClick();
    }

    @Test
    public void checkedPostsAreClearedOrRemovedOnTheSite() {
        assertEquals(Arrays.asList("9:2", "8:0", "7:2", "6:0", "4:0", "3:3+1", "2:1", "1:7+2"), rows());
        // The fragment of pager page 0 is found by its tag, and its ActionMode is read from the
        // mMode field once a row is checked.
        Fragment posts = tracker.getFragmentManager().findFragmentByTag("pager:" + pager.getId() + ":0");

        check(7);
        ActionMode mode = ReflectionHelpers.getField(posts, "mMode");
        // Menu item 1 marks the checked post read: the row loses its "+2" and the site's unread
        // count for post 1 drops to 0.
        mode.getMenu().performIdentifierAction(1, 0);
        Driver.waitFor("post 1 read", () -> list.isShown() && rows().contains("1:7"));
        assertEquals(0, Site.state().unread("ivan", Site.state().post(1)));

        check(5);
        ((ActionMode) ReflectionHelpers.getField(posts, "mMode")).getMenu().performIdentifierAction(2, 0);
        Driver.waitFor("post 3 removed", () -> list.isShown() && !rows().contains("3:3+1"));
        assertEquals(Arrays.asList("9:2", "8:0", "7:2", "6:0", "4:0", "2:1", "1:7"), rows());

        // a recycled row shows the check of the post it now holds
        ListAdapter adapter = list.getAdapter();
        // getView with a null view builds a new row; passing that row back as the reused view for
        // position 1 must show item 1's own unchecked state, and back at position 0 the check
        // returns, so the check is kept per item, not in the view.
        View row = adapter.getView(0, null, list);
        row.findViewById(R.id.checked).performClick();
        View reused = adapter.getView(1, row, list);
        assertFalse(((CheckBox) reused.findViewById(R.id.checked)).isChecked());
        assertTrue(((CheckBox) adapter.getView(0, reused, list).findViewById(R.id.checked)).isChecked());
    }

    @Test
    public void aRowOpensThePostAndBackFromItsReadCommentsClearsTheNewCount() {
        // Row 5 holds post 3, which has one new comment.
        list.setSelection(5);
        Driver.waitFor("the row", () -> Driver.find(list, "Поездка на Валдай") != null);
        Driver.tap(list, "Поездка на Валдай");
        // The tracker starts the post for a result with fromTracker set to 1; the test starts
        // PostActivity itself from that Intent and later hands its result back by hand.
        ShadowActivity.IntentForResult open = shadowOf(tracker).getNextStartedActivityForResult();
        assertEquals(1, open.intent.getIntExtra("fromTracker", 0));
        Activity post = Driver.start(PostActivity.class, open.intent);
        ViewPager postPager = (ViewPager) post.findViewById(R.id.pager);
        Driver.waitFor("the post", () -> Driver.shownPageLoaded(post, postPager));
        postPager.setCurrentItem(1);
        // Only after the comments page has loaded does going back report them as read.
        Driver.waitFor("its comments", () -> Driver.shownPageLoaded(post, postPager));
        post.onBackPressed();
        shadowOf(tracker).receiveResult(open.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        // Once the result is handled, post 3's row keeps the "+" with no number after it.
        Driver.waitFor("the new count cleared", () -> rows().contains("3:3+"));
    }

    @Test
    public void theRepliesTabTintsTheUsersOwnComments() {
        pager.setCurrentItem(1);
        Driver.waitFor("the replies", () -> Driver.shownPageLoaded(tracker, pager));
        ListView replies = (ListView) Driver.shownPage(tracker, pager).findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (Object item : Driver.items(replies)) {
            rows.add(((Comment) item).getId() + ":" + ((Comment) item).getLevel() + ":" + ((Comment) item).getAuthor());
        }
        // Each of the user's own comments sits at level 0 and is followed by its reply at level 1.
        assertEquals(Arrays.asList("14:0:ivan", "15:1:anna", "12:0:ivan", "13:1:sergey", "8:0:ivan", "9:1:olga"), rows);
        Driver.waitFor("the rows", () -> replies.getChildCount() >= 2);
        // Row 0 is the user's own comment and gets the tint; the reply in row 1 stays transparent.
        assertEquals(Color.parseColor("#FDF8E6"), tint(replies.getChildAt(0)));
        assertEquals(Color.TRANSPARENT, tint(replies.getChildAt(1)));
    }

    /**
     * Reads the colour of the content view's background; any background other than a ColorDrawable
     * makes the cast fail.
     */
    private static int tint(View row) {
        return ((ColorDrawable) row.findViewById(R.id.content).getBackground()).getColor();
    }
}
