/*
 * Hosts the posts list defined by the posts_activity layout. It sets the action-bar title from the
 * "title" extra and adds a loading banner ad under it.
 */
package ru.renmeto.ui.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.renmeto.R;

/**
 * Контейнер для постов.
 */
public class PostsActivity extends MenuDrawerActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras bundle must be present for this call.
        String title = getIntent().getExtras().getString("title");
        getActionBar().setTitle(title);
        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER, // Размер
                "YOUR_ADMOB_PUBLISHER_ID");
// Идентификатор издателя
        adsLayout.addView(adView);
        adView.loadAd(new AdRequest());
    }

    @Override
    protected int getContentViewId() {
        return R.layout.posts_activity;
    }
}
