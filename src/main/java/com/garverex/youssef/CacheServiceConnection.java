/*
 * On connect, it takes the AudioCacheService from the binder, marks it bound and queues a load of
 * "Audio150265_cache.dat". On disconnect, it clears the bound flag and tells the screen the cache
 * service is lost.
 */
package com.garverex.youssef;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio150265 audio;

    CacheServiceConnection(Audio150265 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheServiceBound = true;
        this.audio.audioCacheService.queueLoad("Audio150265_cache.dat");
        Audio150265.getPlaybackSetting();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.cacheServiceBound = false;
        this.audio.onCacheServiceLost();
        Audio150265.getPlaybackSetting();
    }
}
