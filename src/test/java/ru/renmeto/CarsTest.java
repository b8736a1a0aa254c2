/*
 * Robolectric tests of the cars screens. They cover the brand filter on the main screen's third
 * tab, a car's profile, photo and post tabs with the gallery opened from a photo, and a car whose
 * pager gets no adapter. The brand spinner is driven through the action bar's navigation, so it is
 * found by walking the whole window's view tree rather than the tab's page.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.ui.activities.CarActivity;
import ru.renmeto.ui.activities.GalleryActivity;

@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    @Test
    public void brandSpinnerPutsTheLoadedBrandFirstThenAllThenTheOthers() {
        Activity main = Driver.launchToFirstTab();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Index 2 is the third of the anonymous tabs.
        pager.setCurrentItem(2);
        Driver.waitFor("the cars tab", () -> Driver.shownPageLoaded(main, pager));
        GridView grid = (GridView) Driver.shownPage(main, pager).findViewById(R.id.grid);
        // The spinner is looked up again on every check, because it may not exist yet and may be
        // replaced later.
        Driver.waitFor("the brand spinner", () -> spinner(main) != null && spinner(main).isShown());
        assertEquals(Arrays.asList("Все", "Лада", "Волга"), Driver.items(spinner(main)));
        assertEquals(4, grid.getAdapter().getCount());

        // Navigation item 1 is the first brand: the grid narrows from 4 cars to 2, and the spinner
        // is rebuilt with that brand first and the "all" entry second.
        main.getActionBar().setSelectedNavigationItem(1);
        Driver.waitFor("the Lada cars", () -> grid.isShown() && grid.getAdapter().getCount() == 2);
        Driver.waitFor("the new spinner", () -> Driver.items(spinner(main)).equals(Arrays.asList("Лада", "Все", "Волга")));

        // In the rebuilt spinner, index 1 is now the "all" entry, so the same index brings back
        // all 4 cars and the original order.
        main.getActionBar().setSelectedNavigationItem(1);
        Driver.waitFor("all cars again", () -> grid.isShown() && grid.getAdapter().getCount() == 4);
        Driver.waitFor("the spinner for all", () -> Driver.items(spinner(main)).equals(Arrays.asList("Все", "Лада", "Волга")));

        // Cells are waited for separately, because the adapter count can be right before the grid
        // has laid out its rows.
        Driver.waitFor("the car cells", () -> Driver.find(grid, "ВАЗ-2107") != null);
        Driver.tap(grid, "ВАЗ-2107");
        Activity car = Driver.startNext(main);
        assertTrue(car instanceof CarActivity);
    }

    @Test
    public void aCarShowsItsProfilePhotosAndPostsAndAPhotoOpensTheGallery() {
        Activity car = Driver.start(CarActivity.class, new Intent().putExtra("carUrl", "http://renmeto.ru/auto/lada/2107"));
        ViewPager pager = (ViewPager) car.findViewById(R.id.pager);
        Driver.waitFor("the car", () -> Driver.shownPageLoaded(car, pager));
        assertEquals("ВАЗ-2107", car.getActionBar().getTitle());
        // The description's leading space is kept, because the collected texts are compared
        // exactly.
        assertEquals(Arrays.asList("2005", "2010", "1.6 л", "75 л.с.", " Белая «семёрка», карбюратор заменён на инжектор."),
                Driver.texts(Driver.shownPage(car, pager)));

        pager.setCurrentItem(1);
        Driver.waitFor("the photos", () -> Driver.shownPage(car, pager) != null
                && ((GridView) Driver.shownPage(car, pager).findViewById(R.id.grid)).getChildCount() == 3);
        GridView photos = (GridView) Driver.shownPage(car, pager).findViewById(R.id.grid);
        // Clicking photo 1 must open the gallery at that same index, with all 3 photos in its
        // pager.
        photos.performItemClick(photos.getChildAt(1), 1, 0);
        Activity gallery = Driver.startNext(car);
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals("ВАЗ-2107", gallery.getActionBar().getTitle());
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());

        pager.setCurrentItem(2);
        Driver.waitFor("the car's posts", () -> Driver.shownPage(car, pager) != null);
        ListView posts = (ListView) Driver.shownPage(car, pager).findViewById(R.id.list);
        // Post ids come from the end of each feed's address, here the newest first.
        assertEquals(Arrays.asList(4, 1), Driver.postIds(posts));
    }

    @Test
    public void aPrivateCarShowsNoTabs() {
        Activity car = Driver.start(CarActivity.class, new Intent().putExtra("carUrl", "http://renmeto.ru/auto/volga/gaz24"));
        // This waits on the layout becoming shown, because the pager of this car never gets an
        // adapter to wait for.
        Driver.waitFor("the car", () -> car.findViewById(R.id.layout).isShown());
        assertNull(((ViewPager) car.findViewById(R.id.pager)).getAdapter());
    }

    /**
     * Searches the window depth first and returns the first Spinner found, or null.
     */
    private static Spinner spinner(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Unlike Driver.find, this does not check visibility, so a hidden spinner is returned too;
     * callers check isShown themselves.
     */
    private static Spinner find(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Spinner found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
