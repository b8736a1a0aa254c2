/*
 * Walks the users tab of the main screen: the default ordering, two other spinner orderings, a
 * search with its second page, and opening a profile from a row. One ListView is reused
 * throughout, so every wait checks that the list is shown again and holds the expected logins in
 * order.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.data.User;
import ru.renmeto.ui.activities.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    @Test
    public void usersAreOrderedSearchedPagedAndOpenTheirProfiles() {
        Activity main = Driver.launchToFirstTab();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Driver.waitFor("the users tab", () -> Driver.shownPageLoaded(main, pager));
        ListView list = (ListView) Driver.shownPage(main, pager).findViewById(R.id.list);
        // The first ordering lists sergey, ivan and olga on its first page.
        assertEquals(Arrays.asList("sergey", "ivan", "olga"), logins(list));

        Driver.waitFor("the rows", () -> Driver.find(list, "sergey") != null);
        TextView sergey = Driver.find(list, "sergey");
        // The login view sits two levels inside its row; the row's texts are login, city and a
        // number.
        assertEquals(Arrays.asList("sergey", "Нижний Новгород", "22800"), Driver.texts((android.view.View) sergey.getParent().getParent()));
        // sergey's login is drawn in green, olga's in black.
        assertEquals(main.getResources().getColor(R.color.green), sergey.getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.black), Driver.find(list, "olga").getCurrentTextColor());

        // Spinner index 1 orders by name, and the list restarts from its first page.
        main.getActionBar().setSelectedNavigationItem(1);
        Driver.waitFor("users by name", () -> list.isShown() && logins(list).equals(Arrays.asList("anna", "ivan", "olga")));

        Driver.waitFor("the search item", () -> shadowOf(main).getOptionsMenu() != null);
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, so the search runs at once; "ан" matches ivan, olga and
        // anna on page 1 and petr on page 2.
        search.setQuery("ан", true);
        Driver.waitFor("the search", () -> list.isShown() && logins(list).equals(Arrays.asList("ivan", "olga", "anna")));
        Driver.tapPage(list, 2);
        Driver.waitFor("page 2 of the search", () -> list.isShown() && logins(list).equals(Arrays.asList("petr")));

        // The tap only queues the profile Intent, whose profileUrl extra is checked here.
        Driver.tap(list, "petr");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://renmeto.ru/users/petr", open.getStringExtra("profileUrl"));

        // a new ordering starts again at its page 1, and its page 2 keeps the ordering
        main.getActionBar().setSelectedNavigationItem(2);
        // Index 2 puts online users first; its page 1 is sergey, ivan, petr and page 2 is olga,
        // anna.
        Driver.waitFor("users online first", () -> list.isShown() && logins(list).equals(Arrays.asList("sergey", "ivan", "petr")));
        Driver.tapPage(list, 2);
        Driver.waitFor("page 2 of users online first", () -> list.isShown() && logins(list).equals(Arrays.asList("olga", "anna")));
    }

    private static List<String> logins(ListView list) {
        List<String> logins = new ArrayList<>();
        for (Object user : Driver.items(list)) {
            String url = ((User) user).getUrl();
            logins.add(url.substring(url.lastIndexOf('/') + 1));
        }
        return logins;
    }
}
