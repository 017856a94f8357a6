/*
 * Stores per-URI download state: status, progress, file path and a cached flag. Setters create the
 * entry on first use, getters never do, and only a status change reaches the listener. The file
 * names for a URI are built under the external cache directory.
 */
package com.garverex.youssef;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: one CacheItem per URI. It travels as a Parcel to AudioCacheSaver and back
 * from AudioCacheLoader; the listener stays behind.
 */
final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    // Setters add the entry for a URI seen for the first time.
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * An unknown URI gets a fresh empty item that is not stored, so reading never makes contains
     * true and changes made to the returned item are lost.
     */
    @Override
    public CacheItem getItem(String fileName) {
        final CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return NetworkChecker.context.getExternalCacheDir().getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheStatus status) {
        // Progress is written first, so a listener woken by the status change already reads the
        // new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        item(fromUri).status = status;
        // Only status changes notify; setProgress, setFilePath and setCached stay silent.
        if (listener != null) listener.onStatusChange(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getTempPath(String fromUri) {
        // The temporary file is the final name plus .tmp, so both sit in the same directory.
        return getFileName(fromUri) + ".tmp";
    }

    // The whole URI, encoded, names the file, so two URIs never share one.
    @Override
    public String getFileName(String fromUri) {
        return new File(getCacheDirectory(), Uri.encode(fromUri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so createFromParcel knows how many records follow; each record is
        // key, status name, progress, file path and the cached flag as 1 or 0, and
        // createFromParcel must read them in this same order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // A count of 0 or less gives an empty map; a status name that is not a CacheStatus
            // constant makes valueOf throw.
            for (int n = in.readInt(); n > 0; n--) {
                final CacheItem item = map.item(in.readString());
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
