/*
 * Closes the activity's dialog with id 3 and shows a long toast, built from the item's title,
 * saying its track cannot be read.
 */
package com.garverex.youssef;

import android.widget.Toast;

// The asset of a track could not be opened: no info dialog, a toast instead.
final class AssetErrorAction implements Runnable {
    private final Audio150265 audio;
    private final AudioItem item;

    AssetErrorAction(Audio150265 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, audio.getString(R.string.metadata_cannot_read_track, item.getTitle()),
                Toast.LENGTH_LONG).show();
    }
}
