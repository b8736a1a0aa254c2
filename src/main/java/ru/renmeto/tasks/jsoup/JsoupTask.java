/*
 * Base for background page scrapers. doInBackground fetches the first argument's URL with the
 * stored session cookie, copies the tracker and message counters from the page's user menu into
 * Renmeto, then hands the document to the subclass's parseDocument. Any fetch or parse exception
 * is kept in the exception field, and onPostExecute on the UI thread calls onTaskFailed when it is
 * set, onTaskComplete otherwise. setTaskListener has to be called before execution, because
 * onPostExecute uses the listener without a null check.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.util.Settings;

public abstract class JsoupTask<T> extends AsyncTask<Object, Void, T> {

    protected TaskListener taskListener;
    protected Context context;
    /**
     * Written on the worker thread and read in onPostExecute; subclasses set it too, and any
     * non-null value selects the failure callback.
     */
    protected Exception exception;

    protected JsoupTask() {
    }

    protected JsoupTask(Context context) {
        this.context = context;
    }

    /**
     * Fetches the document from the provided url and parses it.
     *
     * @param urls urls
     * @return parsed object
     */
    @Override
    protected T doInBackground(Object... urls) {
        Document document = null;

        // Only the first argument is read, through toString, so it may be a String or any object
        // whose text is the URL.
        String url = urls[0].toString();

        Log.d("Renmeto", "Execute JSOUP task " + url);

        try {
            String cookie = Settings.getString("_atatabra_session_value");
            // A 15-second timeout applies; if the fetch throws, document stays null, parsing is
            // skipped and the task ends with a null result and exception set.
            document = Jsoup.connect(url).cookie("_atatabra_session", cookie).timeout(15000).header("Connection", "close").get();
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
        }

        if (document != null) {
            // Counters are copied only when the menu and the matching links exist; otherwise the
            // earlier values in Renmeto remain.
            Element topMenuElement = document.select("ul.user_menu").first();
            Elements topMenuLinks = topMenuElement != null ? topMenuElement.select("a.count") : null;
            if (topMenuLinks != null) {
                Element trackerLink = topMenuLinks.select("a[href=/tracker].count").first();
                if (trackerLink != null) {
                    Renmeto.trackerCount = trackerLink.text();
                }
                Element messagesLink = topMenuLinks.select("a[href=/discussions].count").first();
                if (messagesLink != null) {
                    Renmeto.messagesCount = messagesLink.text();
                }
            }
            try {
                // A parse exception is caught so the worker returns null and the failure reaches
                // the listener through exception.
                return parseDocument(document);
            } catch (Exception e) {
                exception = e;
                exception.printStackTrace();
            }


        }

        return null;
    }

    protected abstract T parseDocument(Document document) throws Exception;

    @Override
    protected void onPostExecute(T parsedObject) {
        if (exception == null) {
            taskListener.onTaskComplete(parsedObject);
        } else {
            taskListener.onTaskFailed(exception);
        }
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }


}
