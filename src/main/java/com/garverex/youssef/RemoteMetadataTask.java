/*
 * Reads the title, artist, album and year of a remote audio file with MediaMetadataRetriever on a
 * background thread, then hands them to a MetadataListener on the main thread. The URL is the
 * first argument given to execute. Any runtime failure yields empty metadata rather than an error,
 * and the retriever is released on every path.
 */
package com.garverex.youssef;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote file from its URL on a background thread.
final class RemoteMetadataTask extends AsyncTask<String, Void, AudioMetadata> implements MetadataTask {
    private final MetadataListener listener;

    RemoteMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends the request with no extra headers; a tag the file lacks
            // comes back as null from extractMetadata.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new AudioMetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // An unreachable or unreadable file still gets the dialog, with the item's own texts.
            return AudioMetadata.empty();
        } finally {
            try {
                // release is declared to throw IOException; it is swallowed so a failed release
                // cannot replace the result already being returned.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    // Not called once cancelled, so a closed activity is never reached.
    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
