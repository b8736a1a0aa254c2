/*
 * Watches every finished WebView page, starting with the login page, for the session cookie, and
 * hands off to MainActivity the first time that cookie appears with a value.
 */
package ru.renmeto.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.renmeto.R;
import ru.renmeto.util.Settings;

/**
 * Login runs on the site's own page in a WebView. Once a loaded page leaves the session cookie,
 * its value is stored for the tasks to send and the main screen starts anew, so its login check
 * finds the user.
 */
public class LoginActivity extends Activity {

    private static final String LOGIN_URL = "http://renmeto.ru/login";
    private static final String SESSION_COOKIE = "_atatabra_session=";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_page);

        WebView html = (WebView) findViewById(R.id.html);
        html.getSettings().setJavaScriptEnabled(true);
        html.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies == null) {
                    return;
                }
                // CookieManager returns all cookies as one "a=b; c=d" string, so it is split on
                // ';' and each part trimmed; e.g. "x=1; _atatabra_session=abc" yields "abc".
                for (String cookie : cookies.split(";")) {
                    cookie = cookie.trim();
                    // The length check skips a session cookie with an empty value, so only a real
                    // value ends the login.
                    if (cookie.startsWith(SESSION_COOKIE) && cookie.length() > SESSION_COOKIE.length()) {
                        Settings.setString("_atatabra_session_value", cookie.substring(SESSION_COOKIE.length()));
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK drops every activity of the old task, this one
                        // included, so Back cannot return to the login page or an earlier main
                        // screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }
            }
        });
        html.loadUrl(LOGIN_URL);
    }
}
