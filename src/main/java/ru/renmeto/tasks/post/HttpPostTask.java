/*
 * Builds a form POST from either a name-to-value map or an array of "name:value" strings, adds any
 * headers, sends it through the inherited httpClient in the background and logs each parameter and
 * the response. If both parameter sources were set, the map is used and the array is ignored. Only
 * the four-argument constructor sets headers; the other two leave them null, so no extra headers
 * are sent.
 */
package ru.renmeto.tasks.post;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import ru.renmeto.tasks.HttpClientTask;

/**
 * POSTs form-encoded parameters and returns the response body, or null on IOException, which the
 * listener gets as a failure.
 */
public class HttpPostTask extends HttpClientTask {

    /**
     * Set only by the array constructor; each entry is split on ':' into a name and a value.
     */
    private String[] arrayParams;
    private Map<String, String> params;
    private Map<String, String> headers;

    public HttpPostTask(Context context, String url,
                        Map<String, String> params, Map<String, String> headers) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.headers = headers;
    }

    public HttpPostTask(Context context, String url,
                        Map<String, String> params) {
        this.context = context;
        this.url = url;
        this.params = params;
    }

    public HttpPostTask(Context context, String url,
                        String[] params) {
        this.context = context;
        this.url = url;
        this.arrayParams = params;
    }

    @Override
    protected String doInBackground(Object... objects) {
        // создаем объект запроса
        HttpPost httpPost = new HttpPost(url);

        Log.d("Renmeto", "Executing POST task....");
        Log.d("Renmeto", "POST  url = " + url);

        try {
            // добавляем параметры
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The else-if means the array is read only when no map was given; with neither, the
            // form body is empty.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    Log.d("Renmeto", "Param name = " + entry.getKey() + " param value = " + entry.getValue());
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            } else if (arrayParams != null) {

                // параметры в виде "имя:значение"
                for (String s : arrayParams) {

                    // A limit of -1 keeps trailing empty pieces, so "q:" gives name "q" and an
                    // empty value. Only the first two pieces are sent, so "a:b:c" posts a=b.
                    String[] paramNameValue = s.split(":", -1);

                    Log.d("Renmeto", "Param name = " + paramNameValue[0] + "| param value = " + paramNameValue[1]);

                    nameValuePairs.add(new BasicNameValuePair(paramNameValue[0], paramNameValue[1]));
                }

            }

            if (headers != null) {   // добавляем заголовок
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    Log.d("Renmeto", "header name = " + entry.getKey() + " header value = " + entry.getValue());
                    httpPost.addHeader(new BasicHeader(entry.getKey(), entry.getValue()));
                }
            }

            // Names and values are URL-encoded as UTF-8, which keeps non-ASCII text intact in the
            // form body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);

            // добрались до сюда — порядок
            String responseText = convertStreamToString(response.getEntity().getContent());

            Log.d("Renmeto", "POST task response = " + responseText);

            return responseText;

        } catch (IOException e) {
            // Kept in the inherited field together with the null return below.
            exception = e;
            e.printStackTrace();
        }

        return null;
    }
}
