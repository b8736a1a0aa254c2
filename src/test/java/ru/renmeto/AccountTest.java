/*
 * Robolectric tests of signing in and out. They cover the drawer login path through LoginActivity
 * back to a logged-in MainActivity and out again, a startup login check made while the site is
 * down, and a rejected password. Each test starts from Driver.freshSite and an empty cookie store.
 * submitLoginForm posts the form to the site directly and hands the resulting page to the
 * WebView's client, and that call is what drives the app's own reaction.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.ui.activities.LoginActivity;
import ru.renmeto.ui.activities.MainActivity;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.util.Settings;
import site.Site;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void freshSite() {
        Driver.freshSite();
        // Cookies live in the process-wide CookieManager, not in Settings, so they must be cleared
        // here too or an earlier test's session cookie would remain.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Plays the browser's part, which Robolectric's WebView does not: submits the site's login
     * form, keeps the cookie the site sets and reports the page as loaded.
     */
    private static void submitLoginForm(Activity login, String user, String password) throws IOException {
        WebView html = (WebView) login.findViewById(R.id.html);
        // Checks that the activity really pointed its WebView at the login page before the form is
        // posted on its behalf.
        assertEquals("http://renmeto.ru/login", shadowOf(html).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://renmeto.ru/login").openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable. A 302
        // makes the reported page the redirect target, and any other status reports the login page
        // itself.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String cookie = connection.getHeaderField("Set-Cookie");
        String page = connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : "http://renmeto.ru/login";
        if (cookie != null) {
            // The cookie is stored under the reported page's address, as a browser would do when
            // taking that response.
            CookieManager.getInstance().setCookie(page, cookie);
        }
        // This call is what the app's WebViewClient reacts to: given the redirect target it moves
        // on, and given the login page again the activity stays, as the wrong-password test
        // checks.
        shadowOf(html).getWebViewClient().onPageFinished(html, page);
    }

    private static List<String> tabs(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The tab titles exist only once the pager has an adapter, so this waits for the shown
        // page to finish loading first.
        Driver.waitFor("the tabs", () -> Driver.shownPageLoaded(main, pager));
        return Driver.tabs(pager);
    }

    @Test
    public void loggingInFromTheDrawerComesBackLoggedInAndLogoutReturnsToTheAnonymousScreen() throws IOException {
        Activity main = Driver.launchApp();
        assertEquals(Arrays.asList("Клубы", "Люди", "Машины"), tabs(main));
        Driver.tapDrawer(main, "Вход");
        Activity login = Driver.startNext(main);
        assertTrue(login instanceof LoginActivity);

        submitLoginForm(login, "ivan", "secret");
        Activity loggedIn = Driver.startNext(login);
        assertTrue(loggedIn instanceof MainActivity);
        assertTrue(login.isFinishing());
        // Once logged in, a fourth tab comes first, ahead of the three anonymous ones.
        assertEquals(Arrays.asList("Лента", "Клубы", "Люди", "Машины"), tabs(loggedIn));
        assertTrue(Renmeto.isLoggedIn);
        assertEquals("ivan", Settings.getString("login"));
        assertEquals("http://renmeto.ru/users/ivan", Settings.getString("profileLink"));
        ListView drawer = (ListView) loggedIn.findViewById(R.id.left_drawer);
        assertEquals(Arrays.asList("Главная", "Профиль", "Трекер", "Сообщения", "Избранное", "ПДД", "Знаки", "КоАП", "Выход"),
                Driver.items(drawer));
        ListAdapter menu = drawer.getAdapter();
        // Position 2 is the tracker entry; its row is built straight from the adapter, not read
        // from the drawer's laid-out children.
        View tracker = menu.getView(2, null, drawer);
        assertEquals("2", ((TextView) tracker.findViewById(R.id.count)).getText().toString());
        // Passing the tracker row as convertView for position 5 checks that the adapter resets the
        // count text rather than keeping the old "2".
        assertEquals("", ((TextView) menu.getView(5, tracker, drawer).findViewById(R.id.count)).getText().toString());

        Driver.tapDrawer(loggedIn, "Выход");
        Activity loggedOut = Driver.startNext(loggedIn);
        assertTrue(loggedOut instanceof MainActivity);
        // Masking keeps only the two flags, so other flags on the intent don't affect the check;
        // both must be set for the logged-in task to be cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                loggedOut.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(Arrays.asList("Клубы", "Люди", "Машины"), tabs(loggedOut));
        assertFalse(Renmeto.isLoggedIn);
        // No cookie left for the site shows that logout also cleared the session cookie.
        assertNull(CookieManager.getInstance().getCookie("http://renmeto.ru/feed"));
    }

    @Test
    public void aLoginCheckThatCantReachTheSiteKeepsTheSessionAndYesChecksAgain() {
        Driver.logIn("ivan");
        String session = Settings.getString("_atatabra_session_value");
        // The site is down only for the launch and the wait for its dialog; the finally restarts
        // it even if that wait fails, so later tests find it running.
        Site.stop();
        Activity main;
        try {
            main = Driver.launchApp();
            Driver.shownDialog(null);
        } finally {
            Site.start();
        }
        // The failed check must leave the stored session untouched.
        assertEquals(session, Settings.getString("_atatabra_session_value"));
        // The positive button checks again, and with the site back the logged-in tabs appear.
        Driver.shownDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Лента", "Клубы", "Люди", "Машины"), tabs(main));
    }

    @Test
    public void aWrongPasswordLeavesTheUserLoggedOut() throws IOException {
        Activity login = Driver.start(LoginActivity.class, new Intent());
        submitLoginForm(login, "ivan", "wrong");
        // A condition that is always true just runs the main looper once, letting work posted by
        // the page-finished call happen before the asserts.
        Driver.waitFor("the page to settle", () -> true);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", Settings.getString("_atatabra_session_value"));
    }
}
