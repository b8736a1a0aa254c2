/*
 * Stand-in for the old AdMob SDK's AdRequest (an ad service, not rebuilt): carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
