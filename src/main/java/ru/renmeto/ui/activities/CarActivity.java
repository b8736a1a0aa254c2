/*
 * Shows one car profile. onCreate reads the "carUrl" extra, starts a CarProfileTask that reports
 * back to this activity, and adds an ad banner. On success the spinner is replaced by the layout,
 * the title is set to the car's name and the tab pager is filled, but only for profiles that are
 * not private. On failure an error dialog either closes the screen or reruns the task for the same
 * URL.
 */
package ru.renmeto.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.renmeto.R;
import ru.renmeto.data.Car;
import ru.renmeto.tasks.jsoup.CarProfileTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.adapters.CarScreenAdapter;
import ru.renmeto.ui.dialog.ErrorDialog;

public class CarActivity extends MenuDrawerActivity implements
		TaskListener<Car> {

    private String carUrl;
    private ViewPager viewPager;
    private ProgressBar progress;
    private PagerTabStrip pagerTabStrip;
    private LinearLayout layout;
    private CarScreenAdapter carScreenAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = (ProgressBar) findViewById(R.id.progress);
        layout = (LinearLayout) findViewById(R.id.layout);
        viewPager = (ViewPager) findViewById(R.id.pager);  // контейнер для экранов
        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);  // свайп для табов

        // подгружаем машину
        carUrl = getIntent().getExtras().getString("carUrl");
        CarProfileTask task = new CarProfileTask(this);
        // Registering this activity before execute routes the result to onTaskComplete or
        // onTaskFailed below.
        task.setTaskListener(this);
        task.execute(carUrl);

        // рекламная тема
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
        adsLayout.addView(adView);

        adView.loadAd(new AdRequest());
    }

    @Override
    public void onTaskComplete(Car result) {

        // убираем прогрессбар, отображаем табы
        progress.setVisibility(View.GONE);
        // Turning off indeterminate mode stops the spinner animation even though the view is
        // already gone.
        progress.setIndeterminate(false);
        layout.setVisibility(View.VISIBLE);

        // устанавливаем имя
        getActionBar().setTitle(result.getName());

        pagerTabStrip.setTabIndicatorColorResource(R.color.blue);
        // The ViewPager keeps up to three pages on each side of the current one alive instead of
        // recreating them on swipe.
        viewPager.setOffscreenPageLimit(3);

        // вкладки показываем только для открытых профилей машин
        if (!result.isPrivate()) {
            // The adapter gets both the URL and the parsed car. For a private profile the layout
            // is still shown, but the pager has no adapter and stays empty.
            carScreenAdapter = new CarScreenAdapter(this, getFragmentManager(), carUrl, result);
            viewPager.setAdapter(carScreenAdapter);
        }

    }

    @Override
    public void onTaskFailed(Exception exception) {

        // The exception's message is the text the user sees.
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
                        // A new task is built for the retry because this listener is reused and
                        // the URL is still in the carUrl field.
                        CarProfileTask task = new CarProfileTask(CarActivity.this);
                        task.setTaskListener(CarActivity.this);
                        task.execute(carUrl);
                        break;
                    }
                }
            }
        });

        // The tag "car" identifies this dialog in the fragment manager.
        errorDialog.show(getFragmentManager(), "car");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.profile_activity;
    }
}
