/*
 * Works on AudioCacheService's fields directly: loadingFileName and loading describe the load in
 * flight, cacheFileName and cache the cache in use, and pendingFileName a load waiting for a save.
 * A stale result, or one without FILENAME, changes none of them.
 */
package com.garverex.youssef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results only when FILENAME matches the load in flight. Every handled
 * result clears the loading state so another load can start.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		final String act = intent.getAction();
		if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(act)) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.cacheFileName = fileName;
				// The loaded map replaces the live cache wholesale and gets a LoadedCacheListener
				// instead of the ServiceCacheListener.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.example.audioapp.extra.AUDIO_CACHE");
				// if we have just loaded the same cache as pendingFileName then don't keep it as pending
				if (fileName.equals(service.pendingFileName)) service.pendingFileName = "";
				// The listener is attached here because the Parcel form carries no listener;
				// AudioCacheLoader sends LOADED only with a non-null map, so the call has a
				// target.
				service.cache.setListener(new LoadedCacheListener(this));
				// Listeners hear of the load while loading is still true; the flags are cleared
				// just after.
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				// A cancelled load leaves cache and cacheFileName as they were.
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(act)) {
			final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
