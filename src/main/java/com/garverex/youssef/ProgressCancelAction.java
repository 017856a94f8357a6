/*
 * Cancel handler for the metadata fetch: it stops any running task and forgets the pending track,
 * leaving both shared fields of Audio150265 null.
 */
package com.garverex.youssef;

import android.content.DialogInterface;

// Back on the progress dialog: the fetch is abandoned and never opens the info dialog.
final class ProgressCancelAction implements DialogInterface.OnCancelListener {
    private final Audio150265 audio;

    ProgressCancelAction(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (audio.pendingMetadataTask != null) {
            audio.pendingMetadataTask.cancel(true);
            // Cleared so a later fetch or cancel never sees a stale task.
            audio.pendingMetadataTask = null;
        }
        audio.pendingTrackItem = null;
    }
}
