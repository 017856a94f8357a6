/*
 * Fetches a URI over HTTP into a file and reports the outcome as app-local broadcasts.
 * onStartCommand either marks a URI cancelled or starts a download thread. The thread checks the
 * response code and MIME type, broadcasts DOWNLOADING, copies the body while watching the
 * cancelled set, then broadcasts DOWNLOADED, CANCELLED or ERROR. The cancelled set is the only
 * state shared between the command thread and the download threads, which is why it is a
 * concurrent set.
 */
package com.garverex.youssef;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on a thread of its own per request, and answers with
 * broadcasts to AudioCacheService's FileDownloaderReceiver. OVERWRITE is not read: the cache
 * service starts a download only when the file has to be fetched, so TO_PATH is always replaced.
 * The service does not stop itself, since a CANCEL must reach the instance whose thread runs.
 */
public final class FileDownloader extends Service {
    private static final String EXTRA = "com.example.audioapp.extra.";

    // URIs asked to stop; the download thread looks between reads.
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(fromUri);
        } else {
            // A cancel that came after an earlier download ended must not stop this one.
            cancelled.remove(fromUri);
            // Each request gets its own thread, so downloads of different URIs run at the same
            // time.
            new Thread(() -> download(intent, fromUri)).start();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these requests.
        return START_NOT_STICKY;
    }

    private void download(Intent request, String fromUri) {
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        final File file = new File(toPath);
        String error;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                final int code = connection.getResponseCode();
                // The parameters (e.g. "; charset=utf-8") are not part of the MIME type.
                final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                // The status code is checked first, so a non-200 reply is reported by its code
                // even if its type is also unacceptable; neither of these cases opens the output
                // file.
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES").contains(type)) {
                    error = "Unacceptable MIME type " + type;
                } else {
                    // DOWNLOADING goes out only after both checks pass, and carries TO_PATH so the
                    // receiver can pass it on.
                    send(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        final byte[] buffer = new byte[8192];
                        int n;
                        // The cancelled set is checked after each read, so a cancel stops the copy
                        // with at most one buffer read but not written; a read of 0 or -1 also
                        // ends it.
                        while ((n = in.read(buffer)) > 0 && !cancelled.contains(fromUri)) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // remove both tests for a cancel and clears it, so it cannot stop a later
                    // download of the same URI; the streams are already closed when the file is
                    // deleted.
                    if (cancelled.remove(fromUri)) {
                        file.delete();
                        send(broadcast("CANCELLED", fromUri));
                    } else {
                        send(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
                    }
                    // Returning skips the ERROR broadcast below, while the finally block still
                    // disconnects.
                    return;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A partly written file must not pass for the track.
            file.delete();
            // toString gives the exception class and its message, which become the ERROR_MESSAGE
            // text.
            error = e.toString();
        }
        // Reached after a non-200 reply, a rejected MIME type or an IOException.
        send(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", error));
    }

    /**
     * The suffix picks one of the four action names FileDownloaderReceiver compares against; for
     * example, DOWNLOADED ends in broadcast.DOWNLOADED.
     */
    private static Intent broadcast(String what, String fromUri) {
        return new Intent("com.example.audioapp.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", fromUri);
    }

    // The receivers are registered NOT_EXPORTED, so only the app's own broadcasts reach them.
    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
