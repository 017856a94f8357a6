/*
 * Being an IntentService, it runs saves one at a time on a worker thread. The map is flattened
 * into a pooled Parcel whose bytes become the file, replacing any earlier content.
 */
package com.garverex.youssef;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files directory, off the main thread,
 * and answers SAVED or ERROR to AudioCacheSaverReceiver. The file holds the map's own Parcel
 * form: it is plain strings and numbers, read back only by AudioCacheLoader of this app.
 */
public final class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // FILENAME is echoed in the result broadcast so the receiver can match it against the save
        // in flight.
        final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.example.audioapp.extra.AUDIO_CACHE");
        final Parcel parcel = Parcel.obtain();
        // The result stays SAVED unless opening or writing the file throws an IOException.
        String result = "SAVED";
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            // Recycled on both paths so the pooled Parcel is returned.
            parcel.recycle();
        }
        // NOT_EXPORTED receivers get only broadcasts addressed to this package.
        sendBroadcast(new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName())
                .putExtra("com.example.audioapp.extra.FILENAME", fileName));
    }
}
