/*
 * Callback told the URI and its new status whenever a cache item's status changes.
 */
package com.garverex.youssef;

interface CacheListener {
    void onStatusChange(String fromUri, CacheStatus status);
}
