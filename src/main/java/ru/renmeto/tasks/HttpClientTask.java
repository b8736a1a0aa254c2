/*
 * Base for background HTTP requests whose String result is handed to a TaskListener on the UI
 * thread. Before a subclass's doInBackground runs, onPreExecute can show an indeterminate progress
 * dialog and always puts a session cookie, read from Settings, into the cookie store used by the
 * shared httpClient. Subclasses make the request in doInBackground, can read the body with
 * convertStreamToString, and signal failure by setting exception. onPostExecute then closes the
 * dialog and calls exactly one of the listener's two callbacks.
 */
package ru.renmeto.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.util.Settings;

/**
 * Abstract task to send http request
 */
public abstract class HttpClientTask extends AsyncTask<Object, Void, String> {

    protected TaskListener<String> taskListener;

    protected Context context;
    protected String url;

    protected DefaultHttpClient httpClient = new DefaultHttpClient();
    protected CookieStore cookieStore = new BasicCookieStore();

    protected ProgressDialog progressDialog;

    /**
     * Set by a request that failed, which then reaches the listener as a failure.
     */
    protected Exception exception;

    @Override
    protected void onPreExecute() {

        // The dialog is optional: with a null context no dialog is created, and the null check in
        // onPostExecute then skips dismissal.
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        // The cookie is built on each execution, so the value in Settings when the task starts is
        // the one sent; path "/" makes it apply to every request path on its domain.
        BasicClientCookie cookie = new BasicClientCookie("_atatabra_session", Settings.getString("_atatabra_session_value"));
        cookie.setPath("/");
        cookie.setDomain("renmeto.ru");

        cookieStore.addCookie(cookie);
        httpClient.setCookieStore(cookieStore);

    }

    @Override
    protected abstract String doInBackground(Object... objects);

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Precondition: setTaskListener must be called before the task finishes, because the
        // listener is used here without a null check.
        if (exception == null) {
            taskListener.onTaskComplete(result);
        } else {
            taskListener.onTaskFailed(exception);
        }
    }

    public void setTaskListener(TaskListener<String> taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Reads the whole stream line by line and rejoins the lines with "\n", so "a\r\nb" becomes
     * "a\nb\n"; a null stream gives null. The stream is always closed here, and after a read error
     * the text read so far is still returned.
     */
    protected String convertStreamToString(InputStream inputStream) {

        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                // A body cut off midway is reported as a failed request.
                exception = e;
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

}
