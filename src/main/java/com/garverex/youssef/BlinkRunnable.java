/*
 * Each run toggles the current-time view between visible and invisible, flipping the shared
 * blinkShowTime flag so that runs alternate. While that view is null, a run does nothing.
 */
package com.garverex.youssef;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio150265 audio;

    BlinkRunnable(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.timeCurrentView != null) {
            if (this.audio.blinkShowTime) {
                this.audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkShowTime = !this.audio.blinkShowTime;
        }
    }
}
