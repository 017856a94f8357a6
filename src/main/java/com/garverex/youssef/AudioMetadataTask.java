package com.garverex.youssef;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tag metadata from an asset on a background thread. The result is delivered on the main
 * thread unless the task was cancelled.
 */
public final class AudioMetadataTask extends AsyncTask implements MetadataTask {
    private MetadataListener metadataListener;

    public AudioMetadataTask(MetadataListener listener) {
        this.metadataListener = listener;
    }

    /**
     * Only params[0] is read. A null descriptor, or a retriever failure, yields
     * AudioMetadata.empty() rather than null.
     */
    private static AudioMetadata loadMetadata(AssetFileDescriptor... params) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            if (params[0] != null) {
                try {
                    AssetFileDescriptor assetFileDescriptor = params[0];
                    metadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    // Keys: 7 title, 2 artist (13 album artist as fallback), 1 album, 8 year, 9 duration, 6 genre
                    return new AudioMetadataBuilder().title(metadataRetriever.extractMetadata(7)).artist(metadataRetriever.extractMetadata(2) != null ? metadataRetriever.extractMetadata(2) : metadataRetriever.extractMetadata(13)).album(metadataRetriever.extractMetadata(1)).year(metadataRetriever.extractMetadata(8)).duration(metadataRetriever.extractMetadata(9)).genre(metadataRetriever.extractMetadata(6)).build();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException e2) {
                    e2.printStackTrace();
                } finally {
                    // Runs on every path after the data source is tried, including the successful
                    // return.
                    metadataRetriever.release();
                }
            } else {
                metadataRetriever.release();
            }
            return AudioMetadata.empty();
        } catch (Throwable th) {
            // Any other throwable propagates unchanged. An empty params array ends up here as
            // well.
            throw sneakyThrow(th);
        }
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return loadMetadata((AssetFileDescriptor[]) objArr);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means a cancelled task never reports back and no longer references
        // it.
        this.metadataListener = null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        AudioMetadata metadata = (AudioMetadata) obj;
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
