/*
 * Forwards every status change reported by the cache map to AudioCacheService, passing the uri and
 * status unchanged to broadcastStatusChange.
 */
package com.garverex.youssef;

/**
 * Attached by AudioCacheService.onCreate to the map it starts with.
 */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
