/*
 * Checks the screen shown at launch with nobody logged in: its three tabs, the texts on the clubs
 * page and the drawer items. A second test calls setUserVisibleHint(true) on two page fragments
 * that were never attached. It passes as long as neither call throws.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.ui.activities.MainActivity;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.fragments.main.ClubsFragment;
import ru.renmeto.ui.fragments.main.UsersFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    @Test
    public void launchShowsTheAnonymousMainScreenWithTheSitesClubs() {
        Activity activity = Driver.launchApp();
        assertTrue(activity instanceof MainActivity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Waits for the first tab's page to load before any texts are read.
        Driver.waitFor("the clubs tab", () -> Driver.shownPageLoaded(activity, pager));

        // Reads the static flag directly, so the launch must not have logged anyone in.
        assertFalse(Renmeto.isLoggedIn);
        assertEquals(Arrays.asList("Клубы", "Люди", "Машины"), Driver.tabs(pager));
        List<String> shown = Driver.texts(Driver.shownPage(activity, pager));
        // Passing the list as the message prints every text found on the page when the check
        // fails.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Марки", "Регионы", "Клуб Лада", "Клуб Волга")));

        // The anonymous drawer has a login entry and no messages or favourites.
        assertEquals(Arrays.asList("Главная", "Вход", "ПДД", "Знаки", "КоАП"),
                Driver.items((ListView) activity.findViewById(R.id.left_drawer)));
    }

    @Test
    public void pagesToldTheyAreShownBeforeTheyAreAttachedLeaveTheActionBarAlone() {
        // No assertions: the test fails only if one of these calls throws.
        new ClubsFragment().setUserVisibleHint(true);
        new UsersFragment().setUserVisibleHint(true);
    }
}
