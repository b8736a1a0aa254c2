/*
 * Robolectric test that goes from the clubs tab through a club type and a club's posts, page by
 * page, to opening one post. The club type buttons replace the list inside the same page view, so
 * the test keeps a single reference to that page throughout.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import ru.renmeto.data.Feed;
import ru.renmeto.ui.activities.PostActivity;
import ru.renmeto.ui.activities.PostsActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClubsTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    @Test
    public void aClubTypeTabListsItsClubsAndAClubOpensItsPostsPageByPage() {
        Activity main = Driver.launchToFirstTab();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        View clubs = Driver.shownPage(main, pager);

        Driver.tap(clubs, "Регионы");
        Driver.waitFor("the regions tab", () -> Driver.find(clubs, "Москва") != null);
        // The regions list must not hold the brand clubs, which shows the list was replaced and
        // not appended to.
        assertFalse(Driver.texts(clubs).contains("Клуб Лада"));
        Driver.tap(clubs, "Марки");
        Driver.waitFor("the brands tab", () -> Driver.find(clubs, "Клуб Лада") != null);
        // Reading from the name's parent gives the row's texts: the name followed by its two
        // counts.
        List<String> lada = Driver.texts((View) Driver.find(clubs, "Клуб Лада").getParent());
        assertEquals(Arrays.asList("Клуб Лада", "6", "3"), lada);

        Driver.tap(clubs, "Клуб Лада");
        Activity posts = Driver.startNext(main);
        assertTrue(posts instanceof PostsActivity);
        assertEquals("Клуб Лада", posts.getActionBar().getTitle());
        ListView list = (ListView) posts.findViewById(R.id.list);
        Driver.waitFor("the club's posts", () -> list.isShown() && Driver.find(list, "Зимние шины: итоги сезона") != null);
        // The first page holds five posts, newest first, and page 2 holds the one left.
        assertEquals(Arrays.asList(6, 5, 4, 3, 2), Driver.postIds(list));

        Driver.tapPage(list, 2);
        Driver.waitFor("page 2", () -> list.isShown() && Driver.find(list, "Замена ремня ГРМ на ВАЗ-2107") != null);
        assertEquals(Arrays.asList(1), Driver.postIds(list));

        Driver.tap(list, "Замена ремня ГРМ на ВАЗ-2107");
        // Posts are opened for a result, so the Intent is read from the for-result record instead
        // of being started.
        Intent open = shadowOf(posts).getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://renmeto.ru/shouts/1", ((Feed) open.getSerializableExtra("feed")).getUrl());
    }
}
