/*
 * Holds one URI's cache state as plain mutable fields that start at NONE, progress 0, an empty
 * path and not cached.
 */
package com.garverex.youssef;

/**
 * The cache state of one URI. AudioCacheMap reads and writes the fields directly.
 */
final class CacheItem {
    CacheStatus status = CacheStatus.NONE;
    int progress;
    String filePath = "";
    boolean cached;

    // A fresh item each time, so a caller changing it cannot alter what others get.
    static CacheItem empty() {
        return new CacheItem();
    }
}
