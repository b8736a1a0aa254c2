/*
 * Opens the text screens from the drawer and checks their rows. categories() taps a drawer entry
 * and waits for a TextListActivity of categories, open() taps a category and waits for a
 * PddActivity, and select() switches its action-bar spinner and waits for the new rows; each
 * helper runs on the screen the previous one returned. Every step waits for list children, since
 * rows appear only after loading.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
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

    @Before
    public void freshSite() {
        Driver.freshSite();
    }

    /** Opens the drawer entry and gives the list of its categories. */
    private static TextListActivity categories(Activity main, String entry) {
        // The tap queues an Intent on main; startNext gives the activity it starts, which must be
        // the category list.
        Driver.tapDrawer(main, entry);
        Activity categories = Driver.startNext(main);
        assertTrue(categories instanceof TextListActivity);
        ListView list = (ListView) categories.findViewById(R.id.list);
        Driver.waitFor("the categories", () -> list.getChildCount() > 0);
        return (TextListActivity) categories;
    }

    /** Taps the category and gives the screen of its text, once its rows show. */
    private static PddActivity open(TextListActivity categories, String category) {
        Driver.tap(categories.findViewById(R.id.list), category);
        // Same pattern as in categories(): the started screen must be a PddActivity, and the
        // method returns only once its list has rows.
        Activity text = Driver.startNext(categories);
        assertTrue(text instanceof PddActivity);
        ListView rows = (ListView) text.findViewById(R.id.list);
        Driver.waitFor("the text", () -> rows.getChildCount() > 0);
        return (PddActivity) text;
    }

    /** Picks the spinner entry at position and gives the rows it loads. */
    private static ListView select(PddActivity text, int position) {
        ListView rows = (ListView) text.findViewById(R.id.list);
        // The old adapter is kept so the wait can tell the new entry's rows from those still
        // shown; without it a non-empty old list would pass at once.
        ListAdapter before = rows.getAdapter();
        text.getActionBar().setSelectedNavigationItem(position);
        Driver.waitFor("entry " + position, () -> rows.getAdapter() != before && rows.getChildCount() > 0);
        return rows;
    }

    /** Every entry of the spinner, which holds the whole list, loads rows of its own. */
    private static void eachEntryLoads(PddActivity text, int entries) {
        ActionBar bar = text.getActionBar();
        assertEquals(entries, bar.getNavigationItemCount());
        // The entry already shown is skipped, because select waits for a new adapter, which
        // reselecting the same entry need not bring.
        int shown = bar.getSelectedNavigationIndex();
        for (int position = 0; position < entries; position++) {
            if (position != shown) {
                select(text, position);
            }
        }
    }

    @Test
    public void rulesChaptersAreNumberedAndEachLoadsItsArticles() {
        TextListActivity categories = categories(Driver.launchToFirstTab(), "ПДД");
        // Category rows give two texts each, the number and then the title, so the first four
        // texts cover chapters 1 and 2.
        assertEquals(Arrays.asList("1", "Общие положения", "2", "Общие обязанности водителей"),
                Driver.texts(categories.findViewById(R.id.list)).subList(0, 4));
        PddActivity text = open(categories, "Общие обязанности водителей");
        // Opening the second chapter selects spinner index 1, so spinner positions are zero-based
        // chapter positions.
        assertEquals(1, text.getActionBar().getSelectedNavigationIndex());
        assertEquals(Arrays.asList("2.1", "Водитель возит с собой водительское удостоверение и документы на машину и передаёт их для проверки по требованию инспектора."),
                Driver.texts(text.findViewById(R.id.list)).subList(0, 2));
        // The spinner holds all 25 chapters, and each is switched to in turn.
        eachEntryLoads(text, 25);
    }

    /** A rotation recreates the screen with the Intent that the list built; each chapter keeps one number. */
    @Test
    public void rulesChaptersAreNumberedOnceAfterARotation() {
        PddActivity text = open(categories(Driver.launchToFirstTab(), "ПДД"), "Общие обязанности водителей");
        // Starting a fresh PddActivity from the first one's Intent does what a rotation does: the
        // new screen is built from that Intent alone.
        PddActivity rotated = Driver.start(PddActivity.class, text.getIntent());
        List<String> shown = Driver.texts(rotated.getWindow().getDecorView());
        // The chapter must read as number, two spaces, title, with the number appearing once.
        assertTrue(shown.toString(), shown.contains("2  Общие обязанности водителей"));
    }

    @Test
    public void signGroupsAreNumberedAndEachLoadsItsSigns() {
        TextListActivity categories = categories(Driver.launchToFirstTab(), "Знаки");
        assertEquals(Arrays.asList("1", "Предупреждающие знаки"),
                Driver.texts(categories.findViewById(R.id.list)).subList(0, 2));
        PddActivity text = open(categories, "Предупреждающие знаки");
        assertEquals("1.1 Железнодорожный переезд со шлагбаумом — впереди переезд, закрываемый шлагбаумом.",
                Driver.texts(text.findViewById(R.id.list)).get(0));
        eachEntryLoads(text, 8);
    }

    /** The logged-in drawer holds the same entries further down. */
    @Test
    public void koapArticlesShowTheirPartsAndEachLoads() {
        // The KoAP list starts at article 12.1, and an opened article shows its parts as number
        // rows followed by their text.
        TextListActivity categories = categories(Driver.launchLoggedIn("ivan"), "КоАП");
        assertEquals("Статья 12.1. Управление незарегистрированным транспортным средством",
                Driver.texts(categories.findViewById(R.id.list)).get(0));
        PddActivity text = open(categories, "Статья 12.2. Нарушение правил установки номерных знаков");
        assertEquals(Arrays.asList("1.", "Езда с плохо читаемыми или неправильно установленными номерами наказывается предупреждением или штрафом.", "2."),
                Driver.texts(text.findViewById(R.id.list)).subList(0, 3));
        // 41 articles are reachable from the spinner.
        eachEntryLoads(text, 41);
    }

    /**
     * The sub-articles 12.21.1, 12.21.2 and 12.36.1 break the straight numbering of the files. The
     * articles read there have no parts, so the one row's number is the article that was read.
     */
    @Test
    public void koapPositionsAroundTheSubArticlesReadTheirOwnFiles() {
        PddActivity text = open(categories(Driver.launchToFirstTab(), "КоАП"), "Статья 12.1. Управление незарегистрированным транспортным средством");
        List<String> read = new ArrayList<>();
        // Positions 19 to 23 lie around 12.21 and positions 36 to 40 around 12.36, where the
        // sub-articles sit.
        for (int position : new int[] {19, 20, 21, 22, 23, 36, 37, 38, 39, 40}) {
            read.add(Driver.texts(select(text, position)).get(0));
        }
        // Before the first sub-article position n reads 12.(n+1), so 19 reads 12.20; positions 20
        // and 21 read 12.21.1 and 12.21.2, and 22 reads 12.21 itself. The same happens at 37
        // (12.36.1) and 38 (12.36), after which 39 and 40 read 12.37 and 12.38.
        assertEquals(Arrays.asList("12.20", "12.21.1", "12.21.2", "12.21", "12.22", "12.35", "12.36.1", "12.36", "12.37", "12.38"), read);
    }
}
