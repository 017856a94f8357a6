// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (Play services ads):
// only the callbacks InterstitialAdListener overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
