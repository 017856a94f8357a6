package com.garverex.youssef;

final class BlinkRunnable implements Runnable {
    final Audio150265 audio;

    BlinkRunnable(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Applies the state chosen by blinkShowTime, then inverts the flag so successive runs
        // alternate. Nothing happens while the view is null.
        boolean next;
        if (this.audio.timeCurrentView != null) {
            if (this.audio.blinkShowTime) {
                this.audio.timeCurrentView.setVisibility(0);
            } else {
                this.audio.timeCurrentView.setVisibility(4);
            }
            if (!this.audio.blinkShowTime) {
                next = true;
            } else {
                next = false;
            }
            this.audio.blinkShowTime = next;
        }
    }
}
