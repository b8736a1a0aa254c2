/*
 * Stand-in for the old AdMob SDK's AdView: the ad service is not rebuilt and no registry serves
 * the library. It is a View that shows nothing, and loadAd does nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    /**
     * adSize and adUnitId are ignored, unlike in the SDK's AdView.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setVisibility(GONE);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
