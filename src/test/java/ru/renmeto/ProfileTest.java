/*
 * Drives ProfileActivity through Driver against a freshly reset site: each test starts the screen
 * with a profileUrl extra, waits for the ViewPager's shown page, then reads its texts, list items
 * and the Intents it queues. The first test walks the pages in order (details 0, garage 1, posts
 * 2, comments 3), so each step rests on the pager move made just before it. The second checks that
 * a hidden profile shows only its login.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.data.Comment;
import ru.renmeto.data.Feed;
import ru.renmeto.ui.activities.CarActivity;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.activities.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Every test starts from the same site state, so the ids and counts asserted below hold for
     * each run.
     */
    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    @Test
    public void aProfileShowsItsDetailsGaragePostsAndCommentsPageByPage() {
        Activity profile = Driver.start(ProfileActivity.class, new Intent().putExtra("profileUrl", "http://renmeto.ru/users/ivan"));
        ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        Driver.waitFor("the profile", () -> Driver.shownPageLoaded(profile, pager));
        assertEquals("ivan", profile.getActionBar().getTitle());
        List<String> details = Driver.texts(Driver.shownPage(profile, pager));
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Иван Петров", "На сайте")));

        pager.setCurrentItem(1);
        // After setCurrentItem the garage page may not exist yet, so the wait checks for the page
        // before looking for the car inside it.
        Driver.waitFor("the garage", () -> Driver.shownPage(profile, pager) != null && Driver.find(Driver.shownPage(profile, pager), "ВАЗ-2107") != null);
        Driver.tap(Driver.shownPage(profile, pager), "ВАЗ-2107");
        // The tap does not run CarActivity; it only queues its Intent, which is read here to check
        // the target class and its carUrl extra.
        Intent car = shadowOf(profile).getNextStartedActivity();
        assertEquals(CarActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("http://renmeto.ru/auto/lada/2107", car.getStringExtra("carUrl"));

        pager.setCurrentItem(2);
        Driver.waitFor("the posts", () -> Driver.shownPage(profile, pager) != null);
        ListView posts = (ListView) Driver.shownPage(profile, pager).findViewById(R.id.list);
        // Posts come newest id first, and exactly one footer view is attached to the list.
        assertEquals(Arrays.asList(8, 6, 4, 2, 1), Driver.postIds(posts));
        assertEquals(1, posts.getFooterViewsCount());

        pager.setCurrentItem(3);
        Driver.waitFor("the comments", () -> Driver.shownPageLoaded(profile, pager));
        ListView comments = (ListView) Driver.shownPage(profile, pager).findViewById(R.id.list);
        assertEquals(Arrays.asList(14, 12, 8), commentIds(comments));
        // Asking for page 2 reloads the same ListView, so the wait needs the list shown again and
        // the ids of page 2 (6, 2) in place of page 1's (14, 12, 8).
        Driver.tapPage(comments, 2);
        Driver.waitFor("page 2", () -> comments.isShown() && commentIds(comments).equals(Arrays.asList(6, 2)));

        // Scrolling to the top lays out the row holding the post title, so find can reach it
        // before the tap.
        comments.setSelection(0);
        Driver.waitFor("the post titles", () -> Driver.find(comments, "Замена ремня ГРМ на ВАЗ-2107") != null);
        Driver.tap(comments, "Замена ремня ГРМ на ВАЗ-2107");
        Intent post = shadowOf(profile).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The post screen gets a serialized Feed, not a URL string; its URL is that of the post
        // the comment belongs to.
        assertEquals("http://renmeto.ru/shouts/1", ((Feed) post.getSerializableExtra("feed")).getUrl());
    }

    @Test
    public void aHiddenProfileShowsItsLoginAndNothingElse() {
        Activity profile = Driver.start(ProfileActivity.class, new Intent().putExtra("profileUrl", "http://renmeto.ru/users/petr"));
        ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        Driver.waitFor("the profile", () -> Driver.shownPageLoaded(profile, pager));
        assertEquals("petr", profile.getActionBar().getTitle());
        View details = Driver.shownPage(profile, pager);
        // The full name is not among the details page's texts, while the action bar still shows
        // the login.
        assertFalse(Driver.texts(details).contains("Пётр Сидоров"));
    }

    /**
     * Collects the ids of the adapter's items in list order; every item must be a Comment, or the
     * cast fails.
     */
    static List<Integer> commentIds(ListView list) {
        List<Integer> ids = new java.util.ArrayList<>();
        for (Object comment : Driver.items(list)) {
            ids.add(((Comment) comment).getId());
        }
        return ids;
    }
}
