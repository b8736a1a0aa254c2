/*
 * Checks whether the stored session cookie still opens the feed page and records the answer in
 * Renmeto.isLoggedIn, caching the user's login and profile link when the page shows them. It
 * replaces the base fetch-and-parse path, so the listener always receives null and hears only of
 * network errors through onTaskFailed.
 */
package ru.renmeto.tasks.jsoup;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.util.Settings;

public class IsLoggedInTask extends JsoupTask<String> {

    private static final String FEED_URL = "http://renmeto.ru/feed";

    @Override
    protected String parseDocument(Document document) throws Exception {

        return null;
    }

    @Override
    protected String doInBackground(Object... params) {

        try {
            String cookie = Settings.getString("_atatabra_session_value");
            Connection.Response resp = Jsoup.connect(FEED_URL).cookie("_atatabra_session", cookie)
                    .timeout(10000).execute();
            // Jsoup's execute throws HttpStatusException for error statuses by default, so control
            // reaches here on success responses, and only exactly 200 counts as logged in.
            Renmeto.isLoggedIn = 200 == resp.statusCode();

            Document document = resp.parse();
            Element userLink = document.select("a.username").first();
            // Without an a.username link, the previously stored login and profile link are kept;
            // abs:href resolves the link against the feed URL.
            if (userLink != null) {
                Settings.setString("login", userLink.text());
                Settings.setString("profileLink", userLink.attr("abs:href"));
            }
        } catch (IOException e) {
            Renmeto.isLoggedIn = false;
            // Only the site's refusal ends the session; a network failure keeps it and is reported.
            if (e instanceof HttpStatusException) {
                Settings.setString("_atatabra_session_value", null);
            } else {
                exception = e;
            }
        }

        // The result is always null; the outcome lives in Renmeto.isLoggedIn and Settings.
        return null;
    }
}
