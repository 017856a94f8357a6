/*
 * Tracks in static fields whether audio was paused for an ad and what to resume. onAdFinished
 * clears only the paused flag, leaves audioItemToResume and resumePending set, and does not read
 * its context.
 */
package com.garverex.youssef;

import android.content.Context;

/**
 * State shared between showing an interstitial and its close: static because the listener that
 * hears the close is not the object that showed the ad.
 */
abstract class InterstitialHelperBase {
    static Context adContext;
    static boolean pausedAudioForAd;
    static AudioItem audioItemToResume;
    static boolean resumePending;

    // The ad no longer holds the audio; the caller decides whether to resume it.
    static void onAdFinished(Context context) {
        pausedAudioForAd = false;
    }
}
