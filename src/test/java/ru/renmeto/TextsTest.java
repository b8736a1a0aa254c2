package ru.renmeto;

import static org.junit.Assert.assertEquals;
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

import ru.renmeto.ui.activities.PddActivity;
import ru.renmeto.ui.activities.TextListActivity;

/**
 * The traffic rules, road signs and KoAP articles, read offline from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class TextsTest {

    private Activity main;

    @Before
    public void launch() {
        Driver.freshSite();
        main = Driver.launchApp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Driver.waitFor("the main screen", () -> Driver.shownPageLoaded(main, pager));
    }

    /** Opens the drawer entry, taps the category and gives the rows the chosen text shows. */
    private List<String> open(String entry, String category) {
        Driver.tapDrawer(main, entry);
        Activity categories = Driver.startNext(main);
        assertTrue(categories instanceof TextListActivity);
        ListView list = (ListView) categories.findViewById(R.id.list);
        Driver.waitFor("the categories", () -> Driver.find(list, category) != null);
        Driver.tap(list, category);
        Activity text = Driver.startNext(categories);
        assertTrue(text instanceof PddActivity);
        ListView rows = (ListView) text.findViewById(R.id.list);
        Driver.waitFor("the text", () -> rows.getChildCount() > 0);
        return Driver.texts(rows);
    }

    @Test
    public void aRulesChapterShowsItsArticles() {
        assertEquals(Arrays.asList("2.1", "Водитель возит с собой водительское удостоверение и документы на машину и передаёт их для проверки по требованию инспектора."),
                open("ПДД", "Обязанности водителей").subList(0, 2));
    }

    @Test
    public void aSignsCategoryShowsItsSigns() {
        assertEquals("1.1 Опасный поворот — впереди крутой поворот с плохой видимостью.",
                open("Знаки", "Предупреждающие знаки").get(0));
    }

    @Test
    public void aKoapArticleWithoutPartsShowsAsOneRow() {
        assertEquals(Arrays.asList("12.3", "Водитель, у которого при себе нет водительского удостоверения или документов на машину, получает предупреждение или штраф."),
                open("КоАП", "Статья 12.3. Управление без документов"));
    }
}
