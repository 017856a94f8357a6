/*
 * Forwards each status change of a loaded cache map to the service as a broadcast, reading the
 * service from the receiver at each call.
 */
package com.garverex.youssef;

/**
 * Attached by AudioCacheLoaderReceiver to each map it loads; reaches the service through it.
 */
final class LoadedCacheListener implements CacheListener {
    private final AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
