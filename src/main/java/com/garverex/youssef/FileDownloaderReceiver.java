/*
 * Turns the downloader's four result broadcasts into cache status changes and service broadcasts.
 * Each branch reads FROM_URI and checks it against the cache. It writes the new state straight to
 * service.cache and then asks the service to broadcast. The action strings all differ, so at most
 * one branch runs per intent.
 */
package com.garverex.youssef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status and rebroadcasts them as AudioCache actions.
 * Broadcasts with an empty uri, or a uri not in the cache, are ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		final String act = intent.getAction();
		if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(act)) {
			final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					// The status is written before the service broadcasts, so a listener that
					// reads the cache on hearing it finds DOWNLOADING.
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
		}
		if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
			final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					// The item counts as cached only once DOWNLOADED arrives. From then on
					// startDownload skips it while its file exists, unless overwrite is set.
					service.cache.setCached(fromUri, true);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					// AUTOPLAY defaults to false when the downloader sent none; FileDownloader
					// copies it from the original request.
					boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}
		} else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(act)) {
			final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.contains(fromUri)) {
					// A cancellation is only recorded; no AudioCache broadcast follows.
					service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			}
		} else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(act)) {
			final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.contains(fromUri)) {
					// The status becomes ERROR whether or not a message came with the broadcast.
					service.cache.setStatus(fromUri, CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The downloader's message travels in the FILE extra of the AudioCache
						// ERROR broadcast. Without a message, a generic error with an empty FILE
						// is sent.
						service.broadcastFileError(errorMessage);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
