/*
 * Declares Robolectric shadows for TabHost and TabHost.TabSpec with no methods of their own, so
 * the real framework code runs for both.
 */
package ru.renmeto;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and TabHost.TabSpec run their own code under Robolectric (robolectric.properties):
 * its default shadow keeps the tabs out of the view tree, so the clubs tab would show no tabs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
