/*
 * Updates the seek bar and current-time label from the service's position. It then reposts the
 * screen's progressRunnable every 1000 ms while playing, so the loop ends by itself once playback
 * stops.
 */
package com.garverex.youssef;

final class ProgressUpdater implements Runnable {
    final Audio150265 audio;

    ProgressUpdater(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // With no service, it returns without reposting, which ends the update loop.
        if (this.audio.audioService == null) {
            return;
        }
        if (this.audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();
            if (position != -1) {
                this.audio.seekBar.setProgress(position);
                this.audio.setTimeCurrent(TimeFormatter.format(position));
            } else {
                this.audio.seekBar.setProgress(position);
                this.audio.setTimeCurrent("0:00");
            }
            if (this.audio.audioService.isPlaying()) {
                this.audio.seekBar.postDelayed(this.audio.progressRunnable, 1000L);
            }
        } else {
            Audio150265.logPlayerState();
        }
    }
}
