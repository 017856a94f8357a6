/*
 * Closes the track info dialog on OK and clears showingTrackInfo, matching what CancelAction does
 * when the dialog is cancelled.
 */
package com.garverex.youssef;

import android.content.DialogInterface;

// OK on the info dialog.
final class OkAction implements DialogInterface.OnClickListener {
    private final Audio150265 audio;

    OkAction(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removed, not only dismissed, so the activity does not bring it back after a rotation.
        audio.removeDialog(2);
        audio.showingTrackInfo = false;
    }
}
