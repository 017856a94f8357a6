/*
 * Shares AudioCacheService's fields: savingFileName and saving describe the save in flight, and
 * pendingFileName a load asked for during it. The three branches differ only in which service
 * broadcast they send; each then clears the save state and only after that starts the queued load.
 */
package com.garverex.youssef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results only for the save in flight. Saved, cancelled or failed, the
 * save state is cleared and any load queued by queueLoad starts, so a failed save never blocks
 * switching files.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		final String act = intent.getAction();
		if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(act)) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			// A null name, or one for an earlier save, is ignored and leaves every field as it
			// was.
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastSaved(fileName);
				// The save state is cleared before loadCache runs, so the queued load starts with
				// no save marked in flight.
				service.saving = false;
				service.savingFileName = "";
				// Null and empty both mean no load is queued.
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// loadCache clears pendingFileName when it starts. Clearing here as well drops
					// a request that loadCache skipped because that file was already loading.
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
			// A cancelled save is reported with the service's cancelled broadcast, and the queued
			// load still runs.
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(act)) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
