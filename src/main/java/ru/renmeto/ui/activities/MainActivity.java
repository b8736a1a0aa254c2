/*
 * Home screen. onCreate adds the ad banner and runs an IsLoggedInTask. The drawer and the tab
 * pager are built only after that check completes, so they see the login state it leaves. The
 * activity uses the raw TaskListener type, so the result arrives as an Object and is ignored. If
 * the check fails, an error dialog either repeats the check or closes the app.
 */
package ru.renmeto.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.renmeto.R;
import ru.renmeto.tasks.jsoup.IsLoggedInTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.adapters.MainScreensAdapter;
import ru.renmeto.ui.dialog.ErrorDialog;

public class MainActivity extends MenuDrawerActivity implements TaskListener {

	private ViewPager viewPager;
	private MainScreensAdapter mainScreensAdapter;
	private PagerTabStrip pagerTabStrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// рекламная тема
		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.add);
		AdView adView = new AdView(this, AdSize.SMART_BANNER,
				"YOUR_AD_UNIT_ID");
		adsLayout.addView(adView);

		adView.loadAd(new AdRequest());

		// проверяем, выполнен ли вход
		IsLoggedInTask task = new IsLoggedInTask();
		task.setTaskListener(this);
		// Nothing else is set up until this task reports back to onTaskComplete.
		task.execute();
	}

	/**
	 * проверка входа завершена, строим экраны
	 */
	@Override
	public void onTaskComplete(Object result) {

		// показываем выдвижное меню
		setupDrawer();

		// показываем страницы
		viewPager = (ViewPager) findViewById(R.id.pager); // контейнер для экранов
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip); // свайп для табов

		// задаем цвета табов
		pagerTabStrip.setTabIndicatorColorResource(R.color.blue);
		// Reads the global login flag after the check, keeping four offscreen pages on each side
		// when logged in and three otherwise.
		viewPager.setOffscreenPageLimit(Renmeto.isLoggedIn ? 4 : 3);

		// задаем адаптер с нашими экранами
		mainScreensAdapter = new MainScreensAdapter(this, getFragmentManager());
		viewPager.setAdapter(mainScreensAdapter);

	}

	/**
	 * The check could not reach the site: No closes the app, Yes checks again.
	 */
	@Override
	public void onTaskFailed(Exception exception) {
		ErrorDialog errorDialog = new ErrorDialog(exception.getMessage());
		errorDialog.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int choice) {
				// Any choice other than the positive button closes the activity.
				if (choice == DialogInterface.BUTTON_POSITIVE) {
					IsLoggedInTask task = new IsLoggedInTask();
					task.setTaskListener(MainActivity.this);
					task.execute();
				} else {
					finish();
				}
			}
		});
		// The tag "login" names this dialog in the fragment manager.
		errorDialog.show(getFragmentManager(), "login");
	}

	@Override
	protected int getContentViewId() {
		return R.layout.main_activity;
	}

}
