/*
 * Reads a stream server's status page on a background thread and parses its seven comma-separated
 * fields into TrackMetadata. The result goes to MetadataCallback on the main thread. Any read or
 * parse failure yields null, which the callback handles.
 */
package com.garverex.youssef;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Fetches a live stream's status page, 7.html on the stream's own server.
final class MetadataAsyncTask extends AsyncTask<String, Void, TrackMetadata> implements MetadataTask {
    private final MetadataCallback callback;

    MetadataAsyncTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Only protocol, host and port are kept, so a stream at host:8000/live gives
            // host:8000/7.html; without an explicit port, getPort() is -1, which keeps the
            // protocol's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast answers 7.html only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Read by hand: readAllBytes and try-with-resources are newer than minSdkVersion 14.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // "currentlisteners,status,peak,max,unique,bitrate,song title", possibly inside <body>;
    // the title may hold commas, so it takes the rest.
    private static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The lowercase copy only locates the tags, so <BODY> matches too; the text is cut from
        // the original page, skipping the six characters of <body>, and without both tags the
        // whole page is parsed.
        String body = start >= 0 && end > start ? page.substring(start + 6, end) : page;
        // Limit 7 keeps later commas in the title: the page 5,1,9,32,4,128,A, B gives the title A,
        // B.
        String[] f = body.trim().split(",", 7);
        return new TrackMetadata(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
    }

    // Not called once cancelled, so a closed activity is never reached.
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
