/*
 * Opens posts the way the feed does, with a Feed carrying only an address and a title, and checks
 * the rendered post. That covers the author, the HTML given to the WebView, the gallery thumbnail,
 * the comment tree and a poll seen by an anonymous reader. Nobody logs in here. The pager's first
 * page shows the post and its second page the comments.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.data.Comment;
import ru.renmeto.data.Feed;
import ru.renmeto.ui.activities.GalleryActivity;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.activities.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    /**
     * Package-visible helper: starts PostActivity with a bare Feed and returns once the shown
     * pager page has loaded.
     */
    static Activity openPost(int id, String title) {
        Feed feed = new Feed();
        feed.setUrl("http://renmeto.ru/shouts/" + id);
        feed.setTitle(title);
        Activity post = Driver.start(PostActivity.class, new Intent().putExtra("feed", feed));
        ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
        Driver.waitFor("the post", () -> Driver.shownPageLoaded(post, pager));
        return post;
    }

    @Test
    public void thePostTabShowsTheRewrittenTextAndTheAvatarOpensTheAuthor() {
        Activity post = openPost(3, "Поездка на Валдай");
        View page = Driver.shownPage(post, (ViewPager) post.findViewById(R.id.pager));
        List<String> texts = Driver.texts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("olga", "Поездка на Валдай")));
        // Reads the HTML last passed to loadDataWithBaseURL. It must begin with a stylesheet link
        // into the app's assets, give spoiler blocks numbered ids with onclick handlers, and show
        // the video as a plain link.
        String html = shadowOf((WebView) page.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\" />"));
        assertTrue(html, html.contains("onclick=\"toggleSpoiler('spoiler-body0');\""));
        assertTrue(html, html.contains("id=\"spoiler-body0\""));
        assertTrue(html, html.contains("<a href=\"http://www.youtube.com/watch?v=Xk3vB7qLm2Q\">"));

        page.findViewById(R.id.avatar).performClick();
        Intent author = shadowOf(post).getNextStartedActivity();
        // Tapping the author's avatar starts ProfileActivity with the author's profile address.
        assertEquals(ProfileActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("http://renmeto.ru/users/olga", author.getStringExtra("profileUrl"));
    }

    @Test
    public void theGalleryThumbnailOpensTheGalleryAndCommentsShowTheirLevelsAndColours() {
        Activity post = openPost(1, "Замена ремня ГРМ на ВАЗ-2107");
        ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
        Driver.shownPage(post, pager).findViewById(R.id.thumbnail).performClick();
        Activity gallery = Driver.startNext(post);
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals("Замена ремня ГРМ на ВАЗ-2107", gallery.getActionBar().getTitle());
        // The gallery for post 1 has three pages and takes the post's title.
        assertEquals(3, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());

        // Switches to the comments page, then waits for it to load.
        pager.setCurrentItem(1);
        Driver.waitFor("the comments", () -> Driver.shownPageLoaded(post, pager));
        ListView list = (ListView) Driver.shownPage(post, pager).findViewById(R.id.list);
        List<Integer> levels = new ArrayList<>();
        for (Object comment : Driver.items(list)) {
            levels.add(((Comment) comment).getLevel());
        }
        // Levels in display order: each 0 starts a new top-level comment, and the first one nests
        // replies two deep.
        assertEquals(Arrays.asList(0, 1, 2, 0, 0, 1, 0), levels);
        Driver.waitFor("the rows", () -> list.getChildCount() >= 3);
        // Indentation follows the level: no padding for level 0, and 40 for the level-2 row at
        // position 2.
        assertEquals(0, list.getChildAt(0).findViewById(R.id.comment_root).getPaddingLeft());
        assertEquals(40, list.getChildAt(2).findViewById(R.id.comment_root).getPaddingLeft());
        // comment 2 is the post author's (ivan), comment 1 olga's
        assertEquals(Color.parseColor("#D3E0C9"), background(list.getChildAt(1)));
        // The first comment, olga's, has a white background.
        assertEquals(Color.parseColor("#FFFFFF"), background(list.getChildAt(0)));
    }

    @Test
    public void aPollShowsItsResultsToAnAnonymousReader() {
        Activity post = openPost(2, "Опрос: какое масло лить зимой");
        View poll = Driver.shownPage(post, (ViewPager) post.findViewById(R.id.pager)).findViewById(R.id.poll_layout);
        List<String> texts = Driver.texts(poll);
        // An anonymous reader sees percentages and the total: 67% for the leading answer, with 3
        // voters in all.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Какое масло вы льёте зимой?",
                "Синтетика 5W-30", "67%", "Минеральное", "Всего проголосовало: 3")));
        // No vote button text appears, because nobody is logged in.
        assertTrue(texts.toString(), !texts.contains("Голосовать"));
    }

    /**
     * Colour of the row's content background; the background must be a ColorDrawable, or the cast
     * fails.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.content).getBackground()).getColor();
    }
}
