/*
 * Stand-in for the old AdMob SDK's AdSize (an ad service, not rebuilt): only the size the app asks
 * for.
 */
package com.google.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
