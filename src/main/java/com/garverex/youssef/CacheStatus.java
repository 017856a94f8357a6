/*
 * Each cache item's stage; the downloader receiver sets the download stages, and a finished
 * deletion sets READY.
 */
package com.garverex.youssef;

enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
