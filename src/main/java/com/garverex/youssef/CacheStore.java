/*
 * Declares per-URI cache reads and writes of status, progress, file path and the cached flag, plus
 * lookups of whether a URI is known or cached and of its file name and temporary path. setListener
 * attaches the CacheListener told of status changes.
 */
package com.garverex.youssef;

/**
 * The cache operations AudioCacheService offers and forwards to its AudioCacheMap.
 */
interface CacheStore {
    CacheItem getItem(String fileName);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setFilePath(String fromUri, String filePath);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    void setCached(String fromUri, boolean cached);

    CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String getFileName(String fromUri);
}
