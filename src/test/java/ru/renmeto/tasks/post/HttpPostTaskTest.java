/*
 * Sends a form field given as "q:", a name with nothing after the colon, to the site's search and
 * expects doInBackground to give a non-null result.
 */
package ru.renmeto.tasks.post;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmeto.Driver;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTaskTest {

    @Test
    public void aNameWithAnEmptyValueIsSent() {
        Driver.freshSite();
        assertNotNull(new HttpPostTask(null, "http://renmeto.ru/search", new String[]{"q:"}).doInBackground());
    }
}
