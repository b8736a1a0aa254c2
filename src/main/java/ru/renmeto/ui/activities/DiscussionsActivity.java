/*
 * Lists the user's message discussions. onCreate sets up the views and an ad banner and starts a
 * DiscussionsTask on the discussions page. On success the list gets a DiscussionsAdapter; on
 * failure an error dialog offers to close the screen or try again. Each row shows the other
 * person's avatar, name, message count and last-update text. Tapping the avatar opens their
 * profile, tapping the row opens the messages, and the delete button asks for confirmation, sends
 * a REST DELETE and removes the row once the call completes.
 */
package ru.renmeto.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.renmeto.R;
import ru.renmeto.data.messages.Discussion;
import ru.renmeto.tasks.jsoup.DiscussionsTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.tasks.rest.RestTask;
import ru.renmeto.tasks.rest.RestTaskListener;
import ru.renmeto.tasks.rest.RestType;
import ru.renmeto.ui.dialog.ErrorDialog;

public class DiscussionsActivity extends MenuDrawerActivity implements
		TaskListener<List<Discussion>> {

	private LayoutInflater inflater;
	private DiscussionsAdapter adapter;

	private ListView list;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		list = (ListView) findViewById(R.id.list);
		progress = (ProgressBar) findViewById(R.id.progress);
		inflater = LayoutInflater.from(this);

		getActionBar().setTitle(R.string.messages);

		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.add);
		AdView adView = new AdView(this, AdSize.SMART_BANNER,
				"YOUR_AD_UNIT_ID");
		adsLayout.addView(adView);

		adView.loadAd(new AdRequest());

		// загрузка диалогов
		DiscussionsTask discussionsTask = new DiscussionsTask(this);
		discussionsTask.setTaskListener(this);
		// The result comes back through onTaskComplete or onTaskFailed because this activity was
		// registered as the listener just above.
		discussionsTask.execute("http://renmeto.ru/discussions");
	}

	/**
	 * задача закончена, создаем адаптер
	 */
	@Override
	public void onTaskComplete(List<Discussion> result) {

		progress.setVisibility(View.GONE);
		progress.setIndeterminate(false);
		list.setVisibility(View.VISIBLE);

		// создаем адаптер
		adapter = new DiscussionsAdapter(this, R.layout.user_item, result);
		list.setAdapter(adapter);
		// The adapter is new and already holds the list, so this call just forces the first draw.
		adapter.notifyDataSetChanged();
	}

	/**
	 * задача упала, показываем диалог
	 */
	@Override
	public void onTaskFailed(Exception exception) {
		// показываем сообщение об ошибке
		final ErrorDialog errorDialog = new ErrorDialog(exception.getMessage());

		errorDialog.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int choice) {
				switch (choice) {
				// закрываем экран
				case DialogInterface.BUTTON_NEGATIVE: {
					finish();
					break;
				}
				// пробуем загрузить ещё раз
				case DialogInterface.BUTTON_POSITIVE: {
					DiscussionsTask discussionsTask = new DiscussionsTask(
							DiscussionsActivity.this);
					discussionsTask.setTaskListener(DiscussionsActivity.this);
					discussionsTask.execute("http://renmeto.ru/discussions");
					break;
				}
				}
			}
		});

		// The tag "users" names this dialog in the fragment manager.
		errorDialog.show(getFragmentManager(), "users");
	}

	@Override
	protected int getContentViewId() {
		return R.layout.discussions_activity;
	}

	/**
	 * собственный адаптер для списка диалогов
	 */
	public class DiscussionsAdapter extends ArrayAdapter<Discussion> {

		/**
		 * Kept only to create the inflater below.
		 */
		private Context context;
		private LayoutInflater layoutInflater;

		public DiscussionsAdapter(Context context, int textViewResourceId,
				List<Discussion> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			layoutInflater = LayoutInflater.from(this.context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// шаблон задан на res/layout/user_item.xml
			if (convertView == null) {
				// Inflating with a null parent ignores any layout params set on the root of the
				// row layout.
				convertView = layoutInflater.inflate(R.layout.user_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.city = (TextView) convertView.findViewById(R.id.city);
				viewHolder.mileage = (TextView) convertView
						.findViewById(R.id.mileage);

				viewHolder.deleteImage = (ImageButton) convertView
						.findViewById(R.id.delete);

				// Storing the holder on the view lets recycled rows skip the findViewById calls in
				// the else branch.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// получаем диалог
			final Discussion discussion = getItem(position);

			// заполняем шаблон информацией
			if (discussion != null) {

				// аватар собеседника
				viewHolder.avatar.setVisibility(View.VISIBLE);
				// Listeners are set again on every bind because recycled rows would otherwise
				// still act on the discussion they showed before.
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DiscussionsActivity.this,
								ProfileActivity.class);
						intent.putExtra("profileUrl", discussion
								.getInterlocutor().getUrl());
						// If a ProfileActivity is already on the back stack, the activities above
						// it are cleared and that instance gets the intent.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				// Visibility is set explicitly because a recycled view keeps whatever state it had
				// last.
				viewHolder.deleteImage.setVisibility(View.VISIBLE);
				
				// пробег не показываем
				viewHolder.mileage.setVisibility(View.GONE);

				// аватар
				ImageLoader.getInstance().displayImage(
						discussion.getInterlocutor().getAvatar(),
						viewHolder.avatar);

				// имя, количество сообщений выделяем цветом через спан
				viewHolder.name
						.setText(Html
								.fromHtml(discussion.getInterlocutor()
										.getName()
										+ " <span style='color:#5DAB00;'>"
										+ discussion.getCount() + "</span>"));

				// обновление
				String[] dateStringArray = discussion.getLastUpdate().split(
						"\\s");
				// The city field is reused for the date, given a 0.2 weight and a wrap_content
				// width.
				viewHolder.city.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 0.2f));
				// Only the first two whitespace-separated words are shown, so "a b c" becomes "a
				// b". With a single word, index 1 throws and the catch shows the whole string.
				try {
					viewHolder.city.setText(dateStringArray[0] + " "
							+ dateStringArray[1]);
				} catch (Exception e) {
					viewHolder.city.setText(discussion.getLastUpdate());
				}

				// кнопка удаления диалога
				viewHolder.deleteImage
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										DiscussionsActivity.this)
										.setTitle(R.string.are_you_sure)
										.setPositiveButton(
												R.string.yes,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														// The two-argument constructor is used, so this task
														// has no context. The discussion id is appended to
														// the collection URL.
														RestTask restTask = new RestTask(
																RestType.DELETE,
																"http://renmeto.ru/discussions/"
																		+ discussion
																				.getId());
														// Only success is overridden. A failed delete falls
														// back to the inherited toast and leaves the row in
														// place.
														restTask.setTaskListener(new RestTaskListener() {
															@Override
															public void onTaskComplete(
																	String r) {
																// remove also changes the list the adapter was built
																// from, because the adapter holds that list.
																adapter.remove(discussion);
																adapter.notifyDataSetChanged();
															}
														});
														// No arguments are needed because the method and URL
														// were set in the constructor.
														restTask.execute();
													}
												})
										.setNegativeButton(R.string.no, null);
								builder.create().show();
							}
						});
			}

			// тап по строке
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DiscussionsActivity.this,
							MessagesActivity.class);
					// This putExtra overload compiles only because Discussion is Serializable or
					// Parcelable. MessagesActivity reads the extra back under the key
					// "discussion".
					intent.putExtra("discussion", discussion);
					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * элементы шаблона
		 */
		protected class ViewHolder {
			/**
			 * The four views below are looked up once per inflated row and reused when the row is
			 * recycled.
			 */
			protected ImageView avatar;
			protected TextView name;
			protected TextView city;
			protected TextView mileage;

			protected ImageButton deleteImage;

		}
	}
}
