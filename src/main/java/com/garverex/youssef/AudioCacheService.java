/*
 * Keeps an in-memory store of audio cache entries keyed by source URI, and starts separate
 * services that save it to a file, load it from a file and download audio files into it, with
 * results reported as broadcasts. Started intents are sent by action in onStartCommand to
 * saveCache, loadCache, startDownload or deleteCache, while bound clients call the same CacheStore
 * methods through the binder. Most of those methods pass straight to the wrapped cache and return
 * empty fallbacks once onDestroy has set it to null. Receivers registered in onCreate take events
 * back from the worker services. The saving/loading names stop the same save or load from starting
 * twice, and pendingFileName holds a load that waits for the current cache to be saved.
 */
package com.garverex.youssef;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private final Handler handler = new Handler();
	
	/**
	 * These start null, are created and registered once in onCreate, and are unregistered and set
	 * back to null in onDestroy, so each registration is matched by exactly one unregister.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set to true when saveCache or loadCache starts a worker; onCreate and onDestroy reset them
	 * to false.
	 */
	boolean saving, loading;
	CacheListener listener;
	/**
	 * Name passed to the most recent save or load; a request for the same name is ignored until
	 * this is reset, while the initial null value lets the first request through.
	 */
	String savingFileName, loadingFileName;
	/**
	 * cacheFileName starts empty; while it is empty, queueLoad loads at once and the save in
	 * onDestroy does nothing, because saveCache rejects empty names.
	 */
	String cacheFileName = "", pendingFileName = ""; // pendingFileName is a cache requested for loading while the current
												// cache is being saved
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33 (Tiramisu) on and
	 * keeps other apps from sending to these receivers; older versions have only the two-argument
	 * form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Hands the whole cache to the saver service as an intent extra, so the save works on what the
	 * cache holds when startService is called. It skips a null or empty name, a destroyed cache,
	 * or a name equal to the save already started: calling saveCache("a.dat") twice starts one
	 * save.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			final Intent service = new Intent(this, AudioCacheSaver.class);
			// The cast requires the live cache to be an AudioCacheMap, which is the only type
			// assigned to it in this class.
			service.putExtra("com.example.audioapp.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			service.putExtra("com.example.audioapp.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			this.startService(service);
		}
	}
	
	@Override
	public final CacheItem getItem(String fileName) {
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The cache reports its changes to a ServiceCacheListener bound to this service, which is
		// separate from the client listener stored by setListener.
		cache.setListener(new ServiceCacheListener(this));
		// The static context is set before any download or delete can run, because both call
		// NetworkChecker.isAvailable.
		NetworkChecker.context = getApplicationContext();
		
		// broadcasting
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver , filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver , filter);
				// A fresh registration means no save is in progress yet, so stale names from a
				// previous instance cannot block the first save.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver , filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered and the saving name cleared before the final saveCache, so that
	 * save is never blocked by an earlier one with the same name, and its completion broadcast no
	 * longer reaches this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(cacheFileName);
		// The listener is detached before the cache is dropped, so no further change callbacks
		// reach this service.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Kept on the service itself, not forwarded to the cache, whose listener is fixed in onCreate.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
		if (cache != null) cache.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) cache.setFilePath(fromUri, filePath);
	}

	@Override
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final void setCached(String fromUri, boolean cached) {
		if (cache != null) cache.setCached(fromUri, cached);
	}

	@Override
	public final CacheStatus getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getTempPath(String fromUri) {
		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	/**
	 * Routes each action string to a worker method; START and SET_ITEM do nothing beyond starting
	 * the service. START_NOT_STICKY means the system will not recreate the service on its own
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String act = intent.getAction();
		if (act.equals("com.example.audioapp.AudioCache.action.START")) {

		} else if (act.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			// A missing or empty file name falls back to one fixed default file for both save and
			// load.
			if (fileName == null || fileName.length() == 0) fileName = "com.example.audioapp_cache.dat";
			saveCache(fileName);
		} else if (act.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "com.example.audioapp_cache.dat";
			loadCache(fileName);
		} else if (act.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
			
		} else if (act.equals("com.garverex.youssef.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.garverex.youssef.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garverex.youssef.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoplay);
		} else if (act.equals("com.garverex.youssef.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.garverex.youssef.extra.FROM_URI");
			deleteCache(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Only starts the loader with a file name and marks loading; a repeated request for the name
	 * already loading is ignored. Starting the pending file clears pendingFileName.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			final Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.example.audioapp.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(service);
			if (fileName.equals(pendingFileName)) pendingFileName = "";
		}
	}
	
	/**
	 * With no current cache file the load starts at once. For a different file, say current
	 * "a.dat" and request "b.dat", it records "b.dat" as pending and saves "a.dat" first. A
	 * request for the current file drops any pending one.
	 */
	public final void queueLoad(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(cacheFileName)) { // so just remember the pending request
				pendingFileName = fileName;
				saveCache(cacheFileName);
			} else {
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Only an entry whose status is DOWNLOADING leads to a CANCEL request; a QUEUED or finished
	 * entry is left as it is.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheStatus status = cache.getStatus(fromUri);
			// only a running download can be cancelled
			if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
				Intent service = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				service.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
				startService(service);
			}
		}
	}
	
	/**
	 * Returns true whenever the entry is marked cached and the network is reported available, even
	 * if its path is empty and nothing is done. So true means a delete was started or the entry
	 * was reset, not that the file is already gone.
	 */
	public final boolean deleteCache(String fromUri) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				if (cache.isCached(fromUri)) {
					result = true;
					final String filePath = cache.getFilePath(fromUri);
					if (filePath != null && filePath.length() > 0) {
						final File f = new File(filePath);
						if (f.exists()) {
							// An existing file is removed off the calling thread, and
							// DeleteCallback receives the URI and path for the follow-up.
							new FileDeleteTask(new DeleteCallback(this, fromUri, filePath)).execute(filePath);
						} else {
							// A file that is already missing needs no task, so the entry is reset
							// at once to not cached and READY.
							cache.setCached(fromUri, false);
							cache.setStatus(fromUri, CacheStatus.READY);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A download starts when overwrite is set, the entry is not cached, or its file is missing,
	 * and only if the network is available; otherwise it returns false and leaves the status
	 * unchanged. A cached entry whose file exists needs no network and is confirmed through
	 * ALREADY_IN_CACHE.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists()) {
				if (NetworkChecker.isAvailable()) {
					cache.setStatus(fromUri, CacheStatus.QUEUED);
					// prepare output location name
					new File(cache.getCacheDirectory()).mkdirs();
					String filePath = cache.getFileName(fromUri);
					cache.setFilePath(fromUri, filePath);
					Intent service = new Intent(this, FileDownloader.class);
					service.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
					service.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(fromUri));
					service.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
					service.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
					service.putExtra("com.example.audioapp.extra.OVERWRITE", overwrite);
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					// text/html goes into the list of MIME types passed to the downloader as
					// unacceptable.
					unacceptableMimeTypes.add("text/html");
					service.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					this.startService(service);
					result = true;
				}
			} else { // File has already been cached and exists, so confirm it to play
				cache.setStatus(fromUri, CacheStatus.READY);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
				final String filePath = cache.getFilePath(fromUri);
				broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
				broadcastIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Fetches a URI this cache already holds once more, replacing its file. Downloads always run
	 * from the start, so position (the caller passes 0) is not used. A URI never queued (an asset
	 * or a live stream) is left alone.
	 */
	public final void restartDownload(String fromUri, int position) {
		if (contains(fromUri)) startDownload(fromUri, true, false);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures not tied to a file.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * All three error broadcasts share the ERROR action, so receivers tell them apart only by
	 * which extras are present.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.audioapp.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILE", file);
		sendBroadcast(intent);
	}	

	/**
	 * The status travels as its enum name, so a receiver can rebuild it with CacheStatus.valueOf;
	 * status must not be null.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
		intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	/**
	 * CANCELLED, SAVED and LOADED carry only the cache file name under FILENAME.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * The autoplay flag given to startDownload is passed back here, so a receiver can start
	 * playback once the file is in place.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Carries no progress value, only the source URI and target path.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		sendBroadcast(intent);		
	}

	/**
	 * Carries the source URI and the path of the removed file.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		sendBroadcast(intent);		
	}
}
