/*
 * Runnable that removes dialog 3, copies the item and stream metadata into Audio150265's info
 * fields, marks the info as showing and opens dialog 2.
 */
package com.garverex.youssef;

final class ShowTrackInfoAction implements Runnable {
    final Audio150265 audio;
    final AudioItem item;
    final TrackMetadata metadata;

    ShowTrackInfoAction(Audio150265 audio, AudioItem item, TrackMetadata metadata) {
        this.audio = audio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog rather than only hiding it, so dialog 3 is
        // built anew next time.
        this.audio.removeDialog(3);
        this.audio.fillTrackInfo(this.item, this.metadata);
        // Set before showDialog, so the flag is already true while the dialog is being prepared.
        this.audio.showingTrackInfo = true;
        // showDialog runs onPrepareDialog(2), which puts the fields into the dialog's views.
        this.audio.showDialog(2);
    }
}
