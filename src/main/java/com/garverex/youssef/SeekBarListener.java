/*
 * Seeks playback and updates the time label when the user drags the seek bar.
 */
package com.garverex.youssef;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio150265 audio;

    SeekBarListener(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only touch-driven changes act, so the setProgress calls made by ProgressUpdater do not
        // trigger a seek.
        if (fromTouch && this.audio.audioService != null) {
            if (this.audio.isPlayingCurrentPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            // The label follows the thumb even when no seek happens because another playlist is
            // playing.
            this.audio.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
