/*
 * Checks the dialog shown when a screen fails to load, under Robolectric, on two screens: the
 * profile of a user who is not yet in Site.state(), and a car address the site has no entry for.
 * Answering yes after the user has been added to the site reloads the profile. Answering no
 * finishes the car screen.
 */
package ru.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.ui.activities.CarActivity;
import ru.renmeto.ui.activities.ProfileActivity;
import site.Site;
import site.State;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

    @Before
    public void freshSite() {
        // Called before every test, so both tests start from the same site data.
        Driver.freshSite();
    }

    @Test
    public void aFailedLoadAsksToRetryYesLoadsAgain() {
        Activity profile = Driver.start(ProfileActivity.class, new Intent().putExtra("profileUrl", "http://renmeto.ru/users/lena"));
        AlertDialog dialog = Driver.shownDialog(null);
        // startsWith rather than equals, so any extra text after the question does not break the
        // match.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Не удалось загрузить. Повторить?"));

        State.User lena = new State.User();
        lena.login = "lena";
        lena.name = "Елена Орлова";
        lena.city = "Тверь";
        lena.bio = "Новенькая";
        // The user is written under the site state's own lock, and before the retry click, so the
        // second load can find them.
        synchronized (Site.state()) {
            Site.state().users.put("lena", lena);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        Driver.waitFor("the profile", () -> Driver.shownPageLoaded(profile, pager));
        // The profile's title is the user's login, not the display name.
        assertEquals("lena", profile.getActionBar().getTitle());
    }

    @Test
    public void aFailedLoadAsksToRetryNoClosesTheScreen() {
        Activity car = Driver.start(CarActivity.class, new Intent().putExtra("carUrl", "http://renmeto.ru/auto/lada/nope"));
        Driver.shownDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Driver.waitFor("the screen to close", car::isFinishing);
    }
}
