/*
 * Default listener for REST calls: success does nothing, and any failure shows a short
 * generic-error toast through the application context. Callers override onTaskComplete.
 */
package ru.renmeto.tasks.rest;

import android.widget.Toast;

import ru.renmeto.R;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.activities.Renmeto;

public class RestTaskListener implements TaskListener<String> {

	@Override
	public void onTaskComplete(String result) {
	}

	@Override
	public void onTaskFailed(Exception exception) {
		Toast.makeText(Renmeto.context, R.string.something_wrong,
				Toast.LENGTH_SHORT).show();
	}
}
