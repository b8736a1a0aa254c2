/*
 * Tracker screen whose sections are pages of a ViewPager supplied by TrackerScreensAdapter, with a
 * tab strip above and a banner ad below. It needs no extras; the title comes from
 * R.string.tracker.
 */
package ru.renmeto.ui.activities;

import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.renmeto.R;
import ru.renmeto.ui.adapters.TrackerScreensAdapter;

/**
 * Экран группы трэкера
 * Визуально состоит из частей, показываемых как страницы ViewPager
 */
public class TrackerActivity extends MenuDrawerActivity {
    private PagerTabStrip pagerTabStrip;
    private ViewPager viewPager;

    private TrackerScreensAdapter screensAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.blue);
        // Keeps two pages on each side of the current one alive, so they are not rebuilt when the
        // user swipes.
        viewPager.setOffscreenPageLimit(2);

        screensAdapter = new TrackerScreensAdapter(this, getFragmentManager());
        // The adapter is set straight away here, unlike the post and profile screens, which wait
        // for loaded data first.
        viewPager.setAdapter(screensAdapter);

        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER, // Размер
                "YOUR_ADMOB_PUBLISHER_ID");
// Идентификатор издателя
        adsLayout.addView(adView);
        adView.loadAd(new AdRequest());

        getActionBar().setTitle(R.string.tracker);

    }

    @Override
    protected int getContentViewId() {
        return R.layout.tracker_activity;
    }
}
