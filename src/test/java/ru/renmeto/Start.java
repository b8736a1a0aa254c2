/*
 * Resets the site, launches the app, waits for its first page, then prints the action bar title,
 * the tab titles with the current one in brackets and the shown page's texts, and finally draws
 * the window into target/screen.png. The drawing gives real pixels because the class runs in
 * NATIVE graphics mode.
 */
package ru.renmeto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the host's part only. Robolectric creates the application and
 * launches the manifest's launcher activity against the site stand-in; this prints what the screen
 * shows and writes target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void show() throws Exception {
        Driver.freshSite();
        // launchApp starts the launcher activity, so the screen shown is the one the app opens on.
        Activity activity = Driver.launchApp();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Printing earlier would show an empty page, as the first tab fills only after loading.
        Driver.waitFor("the login check and the first tab's load", () -> Driver.shownPageLoaded(activity, pager));

        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Each title gets two leading spaces, except the current one, which is wrapped as "
            // [title]"; with three tabs and the first current, "Tabs:" is followed by " [A]  B
            // C".
            tabs.append(i == pager.getCurrentItem() ? " [" : "  ").append(pager.getAdapter().getPageTitle(i))
                    .append(i == pager.getCurrentItem() ? "]" : "");
        }
        System.out.println("Tabs:" + tabs);
        System.out.println("Shown page:");
        for (String text : Driver.texts(Driver.shownPage(activity, pager))) {
            System.out.println("  " + text);
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; a window not yet laid out would
        // have zero width or height, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist, or it throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
