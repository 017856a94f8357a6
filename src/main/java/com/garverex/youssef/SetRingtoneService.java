/*
 * Each call handles one request on the worker thread. It reads the track, asset folder and sound
 * type from extras and opens the asset or URL. It copies the bytes into the shared folder for that
 * type through MediaStore, then points the system default for that type at the new entry. The
 * default can only be set after the copy, because it names the MediaStore entry that store
 * returns. Exactly one outcome broadcast is always sent, whatever happened.
 */
package com.garverex.youssef;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an asset or remote track the default ringtone, notification or alarm sound. An
 * IntentService so the download and copy run off the main thread; the result goes back as a
 * RINGTONE_SET or ERROR broadcast.
 */
public final class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys read below and by the two result actions.
     */
    private static final String PREFIX = "com.garverex.youssef.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no AUDIO_ITEM extra, item is null; the NullPointerException on item.isAsset() is
        // caught as a RuntimeException, so the caller hears ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the phone ringtone is set; a value that is neither notification nor
        // alarm falls to the ringtones folder in directoryFor.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only once the default is set, so every early exit reports
        // failure.
        String result = PREFIX + "ERROR";
        // Assets are looked up as folder/uri in the app's assets; any other item is downloaded
        // from its uri. try-with-resources closes the stream after the copy.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
                : new URL(item.getUri()).openStream()) {
            // The file name is the last path segment of the uri; for example, a uri ending in
            // songs/bell.mp3 is stored as bell.mp3.
            Uri uri = store(in, new File(item.getUri()).getName(), describe(item, type), directoryFor(type));
            // No MediaStore entry means there is nothing the default could point at.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable asset or URL, full storage, MediaStore refusing the entry or a permission
            // not granted (SecurityException): the activity hears ERROR instead of the app crashing.
        }
        // Sent whether or not the work succeeded, so each request gets exactly one answer.
        Intent done = new Intent(result);
        // Every category on an intent must be listed in a receiver's filter, so receivers of this
        // broadcast must declare CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    // The system lists sounds from these shared folders, so the copy goes to the one for the type.
    private static String directoryFor(int type) {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    private static ContentValues describe(AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // The MIME type comes from the uri's extension; for example, mp3 gives audio/mpeg, and an
        // unknown or missing extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getUri())));
        values.put(MediaStore.Audio.Media.ARTIST, item.getArtist());
        // Exactly one of these three flags is true for a known type, and an unknown type sets none
        // of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    /**
     * Copies the track into the shared folder and registers it. From Android 10 an app may not
     * write shared folders or name a file's path itself: MediaStore places the file and the copy
     * is written through it. Before that the file is written and its path registered.
     */
    private Uri store(InputStream in, String name, ContentValues values, String dirType) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // DISPLAY_NAME and RELATIVE_PATH let MediaStore place the file itself; for example, a
            // ringtone lands under Ringtones.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert means no entry, so nothing is written and onHandleIntent reports
            // ERROR.
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // The result of mkdirs is not checked: if the folder is still missing,
            // FileOutputStream throws and the caller reports ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // Registered only after the copy has finished, so the entry's DATA path names a
            // complete file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Runs until read returns -1 at end of stream; closing out is left to the caller's
        // try-with-resources.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
