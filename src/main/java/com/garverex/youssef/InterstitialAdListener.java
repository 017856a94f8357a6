/*
 * Handles Google Mobile Ads events for an interstitial held by an AdCallbackOwner. On close, it
 * drops the ad, resumes any audio paused for it by sending PLAY_IF_PAUSED to AudioService, clears
 * the shared ad context and notifies the owner. On load, success or failure both call
 * onLoadFinished.
 */
package com.garverex.youssef;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
    final AdCallbackOwner owner;

    InterstitialAdListener(AdCallbackOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdClosed() {
        this.owner.interstitialAd = null;
        Context context = InterstitialHelperBase.adContext;
        // Audio is resumed only when a context was saved and audio was paused for this ad.
        // Otherwise the resume fields are left untouched.
        if (context != null && InterstitialHelperBase.pausedAudioForAd) {
            InterstitialHelperBase.onAdFinished(context);
            if (InterstitialHelperBase.audioItemToResume != null) {
                Intent playIfPausedIntent = new Intent("com.garverex.youssef.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                playIfPausedIntent.putExtra("com.garverex.youssef.extra.AUDIO_ITEM", InterstitialHelperBase.audioItemToResume);
                context.startService(playIfPausedIntent);
                // Cleared so that a later close does not resend the same item.
                InterstitialHelperBase.audioItemToResume = null;
            } else {
                // When nothing is left to resume, the pending-resume flag is dropped.
                InterstitialHelperBase.resumePending = false;
            }
        }
        // Cleared on every close, whether or not audio was resumed.
        InterstitialHelperBase.adContext = null;
        this.owner.onClosed();
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        // onLoadFinished runs first, then the failed ad is dropped, and only then is onLoadFailed
        // called.
        this.owner.onLoadFinished();
        this.owner.interstitialAd = null;
        this.owner.onLoadFailed();
    }

    @Override
    public final void onAdLoaded() {
        this.owner.onLoadFinished();
    }
}
