/*
 * Subclasses supply the reactions to three ad events, and the ad field is shared with the listener
 * that raises them.
 */
package com.garverex.youssef;

/**
 * Owns an interstitial ad and hears its load and close events from InterstitialAdListener.
 */
abstract class AdCallbackOwner {
    // The SDK's ad object; the listener drops it once the ad closes or fails to load.
    Object interstitialAd;

    abstract void onClosed();

    abstract void onLoadFinished();

    abstract void onLoadFailed();
}
