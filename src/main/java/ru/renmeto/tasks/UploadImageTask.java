/*
 * Uploads one image file as a multipart POST to a fixed URL and hands the thumbnail URL from the
 * JSON reply to a TaskListener. The constructor builds a dedicated HTTP client and onPreExecute
 * can show a progress dialog. doInBackground sends the file, whose path is the first execute
 * argument, and parses the reply. onPostExecute calls onTaskComplete or onTaskFailed depending on
 * whether exception was set.
 */
package ru.renmeto.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ru.renmeto.tasks.jsoup.TaskListener;

/**
 * Task to upload photo to the server
 */
public class UploadImageTask extends AsyncTask<Object, Void, String> {

    private static final String URL = "http://uploads.ru/api";

    private DefaultHttpClient httpClient = null;
    private TaskListener taskListener;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute on the UI
     * thread; null means success.
     */
    private Exception exception = null;

    protected Context context;
    protected ProgressDialog progressDialog;

    public UploadImageTask(Context context) {

        this.context = context;
        // The connect and socket-read timeouts are both 60000 ms, so an upload that stalls for a
        // minute fails instead of waiting indefinitely.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the plain "http" scheme on port 80 is registered with this client's connection
        // manager.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(connectionManager, params);

    }

    @Override
    protected void onPreExecute() {

        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

    }

    @Override
    protected String doInBackground(Object... objects) {
        String result = null;

        // Precondition: execute must receive the path, or any object whose toString is the path,
        // as its first argument; with no arguments this line throws before the try block, so the
        // failure never reaches the listener.
        String path = objects[0].toString();
        File file = new File(path);
        try {
            HttpPost httppost = new HttpPost(URL);
            MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            String contentType = getContentType(file);
            // The file goes in the "upload" field with a MIME type from getContentType, next to a
            // "format" field set to json, matching the JSON parsing of the reply below.
            FormBodyPart uploadPart = new FormBodyPart("upload", new FileBody(new File(path), contentType));

            FormBodyPart formatBody = new FormBodyPart("format", new StringBody("json", MIME.DEFAULT_CHARSET));

            mpEntity.addPart(formatBody);
            mpEntity.addPart(uploadPart);
            httppost.setEntity(mpEntity);
            Log.d("Renmeto", "executing request " + httppost.getRequestLine());
            HttpResponse response = httpClient.execute(httppost);

            int responseCode = response.getStatusLine().getStatusCode();
            Log.d("Renmeto", "response code = " + responseCode);

            if (responseCode == HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();

                // A 200 reply with no body leaves result null and exception unset, so the listener
                // gets onTaskComplete(null).
                if (resEntity != null) {
                    String responseBody = EntityUtils.toString(resEntity);
                    // A body that is not JSON, or that lacks "data" or its "thumb_url", makes
                    // org.json throw, and the catch below reports that as a failure.
                    JSONObject resp = new JSONObject(responseBody);
                    JSONObject data = resp.getJSONObject("data");
                    if (data != null) {
                        result = data.getString("thumb_url");
                    }
                }
            } else {
                // Any status other than 200, including other 2xx codes, is reported as a failure
                // carrying the code.
                exception = new Exception("response code = " + responseCode);
            }

        } catch (Exception e) {
            exception = e;
            Log.d("Renmeto", "Image upload Error " + e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("Renmeto", "Result = " + result);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (exception == null) {
            taskListener.onTaskComplete(result);
        } else {
            taskListener.onTaskFailed(exception);
        }

    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Chooses the MIME type from the lower-cased extension: "Photo.JPG" gives image/jpeg and
     * "a.png" gives image/png. Every other name, for example "a.bmp", falls back to image/gif.
     */
    private String getContentType(File file) {
        String fileName = file.getName().toLowerCase();

        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        }

        if (fileName.endsWith(".png")) {
            return "image/png";
        }

        return "image/gif";
    }

}
