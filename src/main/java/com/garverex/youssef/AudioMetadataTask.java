/*
 * Reads tags from an asset audio file on a background thread and hands the result to a listener on
 * the main thread. The background step points a MediaMetadataRetriever at the first descriptor's
 * byte range and builds AudioMetadata from title, artist, album, year, duration and genre. If the
 * descriptor is null or reading throws a RuntimeException, it returns AudioMetadata.empty()
 * instead. Cancelling the task clears the listener, so no result is delivered afterwards.
 */
package com.garverex.youssef;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AudioMetadataTask extends AsyncTask implements MetadataTask {
    /**
     * Set to null on cancel. A result is delivered only while this is non-null and the task is not
     * cancelled.
     */
    private MetadataListener metadataListener;

    public AudioMetadataTask(MetadataListener listener) {
        this.metadataListener = listener;
    }

    private static AudioMetadata loadMetadata(AssetFileDescriptor... params) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            // A null first descriptor releases the retriever at once and gives empty metadata. An
            // empty params array throws out of bounds, which the outer catch rethrows.
            if (params[0] != null) {
                try {
                    AssetFileDescriptor assetFileDescriptor = params[0];
                    // Passing the start offset and length limits reading to this asset's bytes
                    // within the descriptor's file.
                    metadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    // The album artist stands in for a missing artist.
                    return new AudioMetadataBuilder().title(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
                } catch (IllegalArgumentException e) {
                    // A source the retriever rejects is logged, then control falls through to the
                    // empty-metadata return after the finally block releases the retriever.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path after the data source is tried, including the successful
                    // return.
                    metadataRetriever.release();
                }
            } else {
                metadataRetriever.release();
            }
            // Reached only after a caught RuntimeException or a null descriptor.
            return AudioMetadata.empty();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The caller must pass AssetFileDescriptor values, and only the first one is used.
        return loadMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onCancelled() {
        this.metadataListener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        AudioMetadata metadata = (AudioMetadata) result;
        // Both checks are needed: the listener may be cleared by cancellation, and a null listener
        // passed to the constructor must also be skipped.
        if (!isCancelled() && this.metadataListener != null) {
            this.metadataListener.onMetadataLoaded(metadata);
        }
    }

    // Rethrows unchanged; release() declares a checked IOException on newer SDKs.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
