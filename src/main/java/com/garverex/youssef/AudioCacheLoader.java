/*
 * Being an IntentService, it handles requests one at a time on a worker thread. It reads the whole
 * file into memory, rebuilds a Parcel from those bytes and lets AudioCacheMap.CREATOR read the map
 * in the order writeToParcel wrote it.
 */
package com.garverex.youssef;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads back a map AudioCacheSaver wrote to FILENAME, off the main thread, and answers LOADED
 * with AUDIO_CACHE, or ERROR when the file is missing or unreadable, to AudioCacheLoaderReceiver.
 */
public final class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        final Parcel parcel = Parcel.obtain();
        AudioCacheMap cache = null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The file length sizes the buffer, and readFully fills it exactly or throws.
            final byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end; rewinding to 0 lets the read start at the
            // item count.
            parcel.setDataPosition(0);
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        } catch (Exception e) {
            // Missing file, or bytes that are not a map (the Parcel read throws).
        } finally {
            // The Parcel goes back to the pool on every path, after the map has been copied out of
            // it.
            parcel.recycle();
        }
        // FILENAME is always echoed so the receiver can match the load; on ERROR the AUDIO_CACHE
        // extra is null.
        sendBroadcast(new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName())
                .putExtra("com.example.audioapp.extra.FILENAME", fileName)
                .putExtra("com.example.audioapp.extra.AUDIO_CACHE", cache));
    }
}
