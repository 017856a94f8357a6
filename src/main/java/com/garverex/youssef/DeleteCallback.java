/*
 * Brings the cache entry in line with a file that has just been deleted, then tells listeners of
 * the deletion.
 */
package com.garverex.youssef;

/**
 * Run by FileDeleteTask on the main thread once the file is gone.
 */
final class DeleteCallback implements Runnable {
    private final AudioCacheService service;
    private final String fromUri, filePath;

    DeleteCallback(AudioCacheService service, String fromUri, String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        // The flag is cleared before the status change and the broadcast, so both follow an item
        // already marked uncached.
        service.setCached(fromUri, false);
        service.setStatus(fromUri, CacheStatus.READY);
        service.broadcastDeleted(fromUri, filePath);
    }
}
