package ru.renmeto.tasks.rest;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

import ru.renmeto.tasks.HttpClientTask;

/**
 * Sends one GET, POST or DELETE with no body and returns the response text, or null on
 * IOException, which the listener gets as a failure. Every request carries X-Requested-With:
 * XMLHttpRequest, the usual AJAX marker.
 */
public class RestTask extends HttpClientTask {

	private RestType restType;

	public RestTask(Context context, RestType restType, String url) {
		this.context = context;
		this.restType = restType;
		this.url = url;
	}

	/**
	 * Leaves context unset, for callers that have no Context at hand.
	 */
	public RestTask(RestType restType, String url) {
		this.restType = restType;
		this.url = url;
	}

	@Override
	protected String doInBackground(Object... objects) {

		HttpRequestBase httpRequest = null;

		Log.d("Renmeto", "Executing REST task....");
		Log.d("Renmeto", "URL = " + url);
		Log.d("Renmeto", "TYPE = " + restType);
		// restType must be one of the three values. With null, httpRequest stays null and
		// addHeader throws a NullPointerException.
		try {

			// в зависимости от типа выбираем запрос
			if (restType == RestType.GET)
				httpRequest = new HttpGet(url);
			if (restType == RestType.POST)
				httpRequest = new HttpPost(url);
			if (restType == RestType.DELETE)
				httpRequest = new HttpDelete(url);

			// добавляем заголовок
			httpRequest.addHeader(new BasicHeader("X-Requested-With",
					"XMLHttpRequest"));

			Log.d("Renmeto", "Request = " + httpRequest);
			// выполняем запрос
			HttpResponse response = httpClient.execute(httpRequest);
			Log.d("Renmeto", "RESPONSE CODE = "
					+ response.getStatusLine().getStatusCode());

			// добрались до сюда — порядок
			String responseText = convertStreamToString(response.getEntity().getContent());

			Log.d("Renmeto", "RESPONSE  TEXT = " + responseText);

			// The body is returned for any status code, including error codes.
			return responseText;

		} catch (IOException e) {
			exception = e;
			e.printStackTrace();
		}

		return null;
	}
}
