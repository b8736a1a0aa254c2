/*
 * Shows a user profile. onCreate runs ProfileTask on the URL from the "profileUrl" extra. On
 * success the progress bar is hidden, the login becomes the title, and the profile and URL go to a
 * ProfileScreenAdapter on the ViewPager. On failure an error dialog offers to close the screen or
 * retry the same URL.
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
import ru.renmeto.data.Profile;
import ru.renmeto.tasks.jsoup.ProfileTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.adapters.ProfileScreenAdapter;
import ru.renmeto.ui.dialog.ErrorDialog;

/**
 * Экран профиля пользователя.
 */
public class ProfileActivity extends MenuDrawerActivity implements TaskListener<Profile> {

    private ProgressBar progress;
    private LinearLayout layout;
    private PagerTabStrip pagerTabStrip;
    private ProfileScreenAdapter profileScreenAdapter;
    private ViewPager viewPager;

    /**
     * Read once in onCreate. It is reused by the retry in onTaskFailed and passed to the pager
     * adapter.
     */
    private String profileUrl;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = (ProgressBar) findViewById(R.id.progress);
        layout = (LinearLayout) findViewById(R.id.layout);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);

        // The extras bundle must be present for this call.
        profileUrl = getIntent().getExtras().getString("profileUrl");
        ProfileTask task = new ProfileTask(this);
        task.setTaskListener(this);
        // The task runs before the banner is set up; its result reaches onTaskComplete or
        // onTaskFailed on this activity.
        task.execute(profileUrl);

        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER, // Размер
                "YOUR_ADMOB_PUBLISHER_ID");
// Идентификатор издателя
        adsLayout.addView(adView);
        adView.loadAd(new AdRequest());

    }

    @Override
    public void onTaskComplete(Profile profile) {
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        layout.setVisibility(View.VISIBLE);

        // The action-bar title becomes the login parsed from the profile page.
        getActionBar().setTitle(profile.getLogin());
        pagerTabStrip.setTabIndicatorColorResource(R.color.blue);
        // Keeps four pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(4);

        profileScreenAdapter = new ProfileScreenAdapter(ProfileActivity.this, getFragmentManager(), profileUrl, profile);

        // Setting the adapter is posted to the pager's message queue, so it runs on the UI thread
        // after this callback returns.
        viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setAdapter(profileScreenAdapter);
                    }
                });
    }

    @Override
    public void onTaskFailed(Exception e) {
        ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
        errorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Negative closes the screen. Positive reruns ProfileTask with the same URL and
                // listener, so the outcome flows through these same callbacks again.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        ProfileTask task = new ProfileTask(ProfileActivity.this);
                        task.setTaskListener(ProfileActivity.this);
                        task.execute(profileUrl);
                        break;
                }
            }
        });
        errorDialog.show(getFragmentManager(), "profile");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.profile_activity;
    }
}
