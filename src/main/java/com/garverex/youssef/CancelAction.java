/*
 * Closes the track info dialog on cancel with the same two steps as OkAction, so showingTrackInfo
 * is cleared however the dialog goes away.
 */
package com.garverex.youssef;

import android.content.DialogInterface;

// Back on the info dialog.
final class CancelAction implements DialogInterface.OnCancelListener {
    private final Audio150265 audio;

    CancelAction(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audio.removeDialog(2);
        audio.showingTrackInfo = false;
    }
}
