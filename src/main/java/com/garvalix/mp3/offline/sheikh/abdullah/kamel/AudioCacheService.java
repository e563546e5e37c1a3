/*
 * Runs the app's audio cache as an Android service. It keeps one current in-memory AudioCacheMap
 * of items keyed by source URI, plus a static registry of maps keyed by cache filename. Callers
 * use the AudioCacheApi methods through the binder, or send intents to onStartCommand. Either way
 * the service updates the current map and starts worker services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) with intents. Four inner receivers handle those workers'
 * result broadcasts: they update the map, the pending-download set and the foreground
 * notification, then re-broadcast the outcome locally. The map's dirty state is tracked by
 * comparing lastChangeTime with lastSavedTime, and onCreate must register the receivers before any
 * worker result can be handled.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this same instance through ServiceBinder, so the public final API methods
 * below act directly on the service's fields and current map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file whose map is held in cache; empty until setCurrentFile is first
	 * called. Save and load intents fall back to it when they carry no filename, and each download
	 * is tagged with it so results can be matched to the map that was current at that time.
	 */
	private String currentFile = "";

	LocalBroadcastManager localBroadcast;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Guards that stop a second save or load of the same file from starting while one is running.
	 * Each is reset to "" when the matching result broadcast arrives, and also when the receivers
	 * are registered or unregistered.
	 */
	private String savingFile;
	private String loadingFile;

	/**
	 * When set, receives every status change right after the local STATUS_CHANGE broadcast has
	 * been sent.
	 */
	private AudioCacheApi.StatusCallback externalListener;

	/**
	 * Dirty tracking: lastChangeTime moves on every status change and after loads or merges.
	 * lastSavedTime is set to the start time of a save once that save is confirmed. Using the
	 * start time keeps changes made during a save counted as unsaved. Example: a save starts at
	 * 1000, an item changes at 1500, SAVED arrives at 2000; lastSavedTime becomes 1000, which is
	 * below 1500, so the map is still dirty.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	private long savingStartTime;

	// Keeping track of ongoing downloads so that we can show a system notification and dismiss the service
	// when we're done.
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads that hold the foreground notification. enqueueDownload increments it.
	 * Finished, cancelled or failed results decrement it and clamp it at 0. Reaching 0 triggers a
	 * save-if-changed and stopForeground.
	 */
	private int activeDownloads;

	/**
	 * The builder is created once and reused, so every progress update rewrites the same
	 * notification instead of creating a new one.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// in-memory caches, by cache filename
	private static Map<String, AudioCacheMap> cacheMaps;

	// Used to send callbacks indicating changes of the items' cache status
	private StatusCallback statusCallback = new StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * File waiting to be loaded. When it is non-empty, the saver receiver starts loading it after
	 * any save result. startLoading and the loader receiver clear it once that file is loading or
	 * loaded.
	 */
	private String queuedFile = "";

	// Notified when cached files are deleted
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String name, String path, boolean success) {
			if (success) {
				broadcastDeleted(name, path);
			} else {
				broadcastErrorFor(name, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created at construction so the API has a map even before onCreate runs. onCreate replaces it
	 * when it is null or the shared EMPTY_CACHE placeholder.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	
	// --- Service lifecycle overrides
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a fresh binder wrapping this service.
		return new ServiceBinder<AudioCacheApi>(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Sets up local broadcasting and the notification channel, makes sure a usable map exists, and
	 * registers the four worker receivers. Each registration is guarded by a null check so a
	 * receiver is never registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
		// From Android 8 notifications need a channel. This one has low importance, is hidden on
		// the lock screen, and has no badge, lights or vibration, so frequent progress updates
		// stay quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// onDestroy sets cache to null, so a recreated instance needs a fresh map. The status
		// callback is attached so that item changes get broadcast.
		if (cache==null || cache==AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.statusCallback = statusCallback;

		// An IntentFilter only matches intents whose categories it all contains, so
		// CATEGORY_DEFAULT is added to let results that carry that category through.
		if (downloaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver!=null) {
				localBroadcast.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				localBroadcast.registerReceiver(saverReceiver, filter);
				// The save guard starts cleared together with the receiver that clears it.
				savingFile = "";
			}
		}

		if (loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				localBroadcast.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null) {
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver!=null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver!=null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver!=null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver!=null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCacheIfChanged();

		if (this.cache!=null) {
			this.cache.statusCallback = null;
			this.cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}

	/**
	 * Null or empty filenames are ignored. A null map removes the entry for that name. Example:
	 * registerCache("a", null) drops "a" from the registry. The registry map is created on the
	 * first use.
	 */
	public static void registerCache(String filename, AudioCacheMap audioCache) {
		if (filename!=null && filename.length()>0) {
			if (cacheMaps==null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps!=null) {
				if (audioCache!=null) {
					cacheMaps.put(filename, audioCache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		return filename!=null && filename.length()>0 && cacheMaps!=null ? cacheMaps.get(filename) : null;
	}

	/**
	 * Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system does
	 * not recreate the service just to redeliver after killing it. Unrecognised actions are simply
	 * ignored.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// If it's just to get the service started up
			return Service.START_NOT_STICKY;
		}

		if (action.equals(ACTION_SAVE_CACHE)) {
			// To save the audio cache entry state to file
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename falls back to currentFile. If both are empty, startSaving ignores
			// the request.
			if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
				filename = currentFile;
			}

			// With EXTRA_ONLY_IF_CHANGED set, the save is skipped whenever lastChangeTime is not
			// later than lastSavedTime.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}

			return Service.START_NOT_STICKY;
		}

		if (action.equals(ACTION_LOAD_CACHE)) {
			// To load the audio cache entry state from file
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
				filename = currentFile;
			}

			// startLoading ignores an empty name, and also a name that is already being loaded.
			startLoading(filename);

			return Service.START_NOT_STICKY;
		}

		if (action.equals(ACTION_SET_ITEM)) {
			return Service.START_NOT_STICKY;
		}

		if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwriteIfThere = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// May be null; it is only forwarded to the downloader when present.
			PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			enqueueDownload(fromUri, overwriteIfThere, autoplay, pendingAutoplayIntent);

			return Service.START_NOT_STICKY;
		}

		if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			// The boolean result of deleteItem is not used on this path.
			deleteItem(fromUri);

			return Service.START_NOT_STICKY;
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * False at start, since both times are 0. It becomes true after any status change or load that
	 * happens later than the start of the last confirmed save.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSavedTime;
	}

	// --- API functions ---

	private void switchToFile(String filename, boolean mergeFromFile) {
		// Makes the map for filename the current one. If a registered map exists, that map is
		// reused and the callbacks are re-attached, because they may have been cleared in
		// onDestroy. With mergeFromFile set, the current entries are copied into it, but only when
		// it is a different object from the current map.
		AudioCacheMap audioCache = getCache(filename);

		// With no registered map, a fresh one is started and filled from the file. Until the load
		// finishes, lookups see an empty map, or the merged entries when merging.
		if (audioCache==null) {
			// no registered map for this file: start a new one and load it from the file
			AudioCacheMap previousCache = this.cache;
			// The new map is registered before the load starts. When LOADED for this file later
			// arrives, switchToFile runs again and finds this same map in the registry, taking the
			// else branch instead of creating another map and starting another load.
			this.cache = new AudioCacheMap(this.deleteCallback);
			if (mergeFromFile && previousCache!=null) {
				this.cache.mergeFrom(previousCache);
			}
			this.cache.statusCallback = statusCallback;
			registerCache(filename, this.cache);
			startLoading(filename);
		} else {
			audioCache.deleteCallback = deleteCallback;
			audioCache.statusCallback = statusCallback;
			if (mergeFromFile && this.cache!=null && audioCache!=this.cache) {
				audioCache.mergeFrom(this.cache);	// merge our current entries into the registered map
			}
			this.cache = audioCache;
		}

		// Set last in both branches; downloads queued afterwards are tagged with this name.
		currentFile = filename;
	}

	/**
	 * Empty names are ignored, and the same name returns early. When no file has been chosen yet,
	 * the new file's map absorbs the entries gathered so far. Example: currentFile "" and filename
	 * "a" leads to switchToFile("a", true). Otherwise the outgoing map is registered and saved
	 * under the old name, and the switch runs without merging. Without a current map, it switches
	 * directly.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length()>0) {
			if (this.cache!=null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile==null || currentFile.length()<=0) {
					switchToFile(filename, true);
					return;
				}
				// keep the previous cache registered and save it before switching
				registerCache(currentFile, this.cache);
				saveCache(currentFile);
			}
			switchToFile(filename, false);
		}
	}

	/**
	 * Skips null or empty names, a null map, and a file that is already being saved. The map is
	 * registered under filename before the saver starts, so it can be found by name.
	 * ContextCompat.startForegroundService uses startForegroundService on Android 8 and later, and
	 * startService below that.
	 */
	private void startSaving(String filename, AudioCacheMap audioCache) {
		if (filename!=null && filename.length()>0 && audioCache!=null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			registerCache(filename, audioCache);

			intent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			// Recorded now and copied to lastSavedTime only when SAVED arrives, so changes made
			// during the save stay dirty.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Always saves the current map, under whatever name the caller passes.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cache);
	}

	final void startLoading(String filename) {
		// Loading uses a plain startService, unlike saving. Its result is handled by
		// AudioCacheLoaderReceiver, which clears loadingFile again.
		if (filename!=null && filename.length()>0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;

			startService(intent);

			// Clearing the queued name here stops the saver receiver from starting the same load a
			// second time.
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	/**
	 * The item setters below delegate to the current map and do nothing while it is null, as
	 * happens after onDestroy.
	 */
	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (this.cache!=null) {
			this.cache.setStatus(key, state);
		}
	}

	public final void setItemSaved(String key, boolean saved) {
		if (this.cache!=null) {
			this.cache.setSaved(key, saved);
		}
	}

	public final void updateProgress(String key, int progress) {
		if (this.cache!=null) {
			this.cache.setProgress(key, progress);
		}
	}

	public final CacheItem getItem(String key) {
		// Returns an empty item instead of null when there is no map.
		return this.cache!=null ? this.cache.getItem(key) : CacheItem.empty();
	}

	public final boolean isItemAvailable(String key) {
		return this.cache!=null ? this.cache.isAvailable(key) : false;
	}

	public final boolean isItemCached(String key) {
		return this.cache!=null ? this.cache.isCached(key) : false;
	}

	public final String getItemPath(String key) {
		// Joins the map's folder path with the key itself. Returns "" when there is no map or the
		// key is empty.
		return this.cache!=null && key!=null && key.length()>0 ? new File(this.cache.getFolderPath(), key).getAbsolutePath() : "";
	}

	public final boolean downloadItem(String fromUri) {
		// Plain download: no overwrite, no autoplay and no autoplay intent.
		return enqueueDownload(fromUri, false, false, null);
	}

	public final boolean enqueueDownload(
		final String fromUri,
		boolean overwriteIfExists,   // if true, download again even if the file is already cached
		boolean autoplay,  // if true, then will start playing when done
		PendingIntent pendingAutoplayIntent
	) {
		// A repeated request for a URI that is still pending returns true without starting a
		// second download or incrementing activeDownloads again.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		// if we're not overwriting, check if it's there already
		if (this.cache!=null && fromUri!=null && fromUri.length()>0) {

			// The cached flag alone is not enough: the file must also exist on disk. Otherwise the
			// method goes on to download again.
			if (!overwriteIfExists && this.cache.isCached(fromUri)) {
				final String path = this.cache.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					// file already there... nothing to do
					this.cache.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra(EXTRA_FROM_URI, fromUri);
					intentResult.putExtra(EXTRA_TO_PATH, path);
					localBroadcast.sendBroadcast(intentResult);

					return true;
				}
			}

			// queue the download
			if (CachePreferences.isCacheEnabled()) {
				this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// create the cache folder, if needed
				File dirPath = new File(this.cache.getFolderPath());
				dirPath.mkdirs();

				// pick the file name to download to
				String nextRandomFilename = this.cache.createFilename(fromUri);
				this.cache.setFilename(fromUri, nextRandomFilename);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, this.cache.getPath(fromUri));
				intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the request with the cache file current at enqueue time.
				// FileDownloaderReceiver compares this tag with currentFile to compute
				// storeInCache.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (pendingAutoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingAutoplayIntent);
				}
				intent.putExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.OVERWRITE", false);

				// reject HTML responses
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// start a system notification
				Notification notification = getDownloadNotification().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				startService(intent);
				// Marked as pending only after the downloader was started. Repeated requests are
				// deduplicated from here on.
				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	public final void cancelDownload(String fromUri) {
		// A cancel is only sent for items that are QUEUED or DOWNLOADING. The state change and the
		// counter update happen later, when the CANCELLED broadcast arrives.
		if (this.cache!=null && fromUri!=null && fromUri.length()>0) {
			CacheItem.CacheState state = this.cache.getStatus(fromUri);
			if (state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(FileDownloader.class.getCanonicalName() + ".action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	/*
	 * Loads the given cache file to merge it into the current cache; the file is deleted afterwards.
	 * Files marked as not found are skipped.
	 */
	public final void mergeAndDeleteCache(String filename) {
		// The not-found flag is read from the same preferences file and "notfound_" key prefix
		// that markNotFound writes, so a file already merged or found missing is not loaded again.
		// The current file is never merged into itself. The loader's result is handled in the
		// merge branch of AudioCacheLoaderReceiver.
		if (filename.length()>0) {
			if (filename.length()>0 ) {
				boolean notFound = filename.length()>0 &&
					getSharedPreferences("AudioCacheService", MODE_PRIVATE)!=null &&
					getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false);
				if (!notFound && !filename.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);

					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever the item was cached, even if its path is empty or the asynchronous
	 * delete is still running. Returns false when the cache is disabled, there is no map, the URI
	 * is empty, or the item is not cached.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (this.cache!=null && fromUri!=null && fromUri.length()>0) {
			if (CachePreferences.isCacheEnabled()) {
				if (this.cache.isCached(fromUri)) {
					// delete the item from the cache
					final String path = this.cache.getPath(fromUri);
					if (path!=null && path.length()>0) {
						File file = new File(path);

						// An existing file is deleted in a FileDeleteTask, and the map is updated
						// in its callback. A file that is already missing is reset in the map at
						// once, with no DELETED broadcast.
						if (file.exists()) {
							new FileDeleteTask(success -> {
								if (success) {
									this.cache.setSaved(fromUri, false);
									this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						} else {
							this.cache.setSaved(fromUri, false);
							this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	// --- Checking pending downloads and notifications ---

	private void addPendingDownload(String fromUri) {
		// The set is created on first use. ArraySet ignores repeated adds, which the DOWNLOADING
		// handler relies on.
		if (pendingDownloads == null) {
			pendingDownloads  = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	private void removePendingDownloadEntry(String fromUri) {
		// Dropping the empty set back to null keeps isPendingDownload false without a lookup.
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Built once and shared, so callers must set the content text each time. The channel id
	 * matches the one created in onCreate. setOnlyAlertOnce keeps progress updates silent, and
	 * setOngoing stops the notification from being swiped away.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// --- Parsing and processing results of background services ---

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * The action checks are independent if statements, and each intent carries one action, so
		 * only one branch does work. Where storeInCache is false, the current map is still updated
		 * for URIs it already knows, checked with isAvailable. Example: a download was queued
		 * under file "a", then the current file became "b"; the result updates "b"'s map only if
		 * "b" has that URI.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// if we have a cached item in memory, then we're storing the results in the cache map.
			// if we're not storing in memory, then we're just updating the results on file.
			final boolean storeInCache = audioCacheFilename!=null && audioCacheFilename.equals(currentFile);

			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri!=null && fromUri.length()>0 && (storeInCache || cache.isAvailable(fromUri))) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					// if we're downloading, then we're no longer queued
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// already pending, but in order to make sure...
					addPendingDownload(fromUri);

					// now, broadcast that the file is being downloaded
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_ACTION_DOWNLOADING);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra(EXTRA_FROM_URI, fromUri);
					intentResult.putExtra(EXTRA_TO_PATH, path);
					localBroadcast.sendBroadcast(intentResult);
				}
			}

			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri!=null && fromUri.length()>0) {
					// Both this block and the !storeInCache block below can run for one result:
					// when the map is not current but knows the URI, the map is updated here and
					// the file is also updated through AudioCacheUpdater.
					if (storeInCache || cache.isAvailable(fromUri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						AudioCacheService.this.cache.setSaved(fromUri, true);
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// if it's supposed to be played, then play it
						boolean doRelease = storeInCache || isPendingDownload(fromUri);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									// we'll ignore the result of this
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// there was an error sending this, but we can ignore it
								}
							}
						}

						// done with this operation
						removePendingDownloadEntry(fromUri);

						// broadcast that the file is done, successfully
						broadcastDownloaded(fromUri, path);

						// we'll terminate the foreground service if we're done with downloads
						if (doRelease) {
							// When the last active download ends, the map is saved if dirty and
							// the service leaves the foreground; passing true also removes the
							// notification.
							activeDownloads--;
							if (activeDownloads<=0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}

					// When the download belongs to a cache file that is not current,
					// AudioCacheUpdater records the result in that file instead. All the original
					// extras are copied across, so the autoplay flag and intent come back in its
					// SAVED broadcast, which AudioCacheUpdaterReceiver handles.
					if (!storeInCache) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename!=null && !audioCacheFilename.isEmpty() && fromUri!=null &&
							!fromUri.isEmpty() && path!=null && !path.isEmpty()
						) {
							Intent intentResult = new Intent("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								intentResult.putExtras(intent.getExtras());
							}
							intentResult.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							intentResult.putExtra(EXTRA_KEY, fromUri);
							intentResult.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, intentResult);
						}
					}
				}
			}

			// Progress of a download
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri!=null && fromUri.length()>0 && (storeInCache || cache.isAvailable(fromUri))) {
					// Missing extras default to 0.
					long progressInBytes = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PROGRESS_BYTES", 0);
					long totalFileSize = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					// Keeps only the last path segment for the notification text. "/x/y/a.mp3"
					// gives "a.mp3", a path with no separator is used whole, and a null path gives
					// "".
					String filename = "";
					if (path != null) {
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}
						if (index < 0) {
							filename = path;
						} else {
							filename = path.substring(index + 1);
						}
					}

					// update the notification
					Notification notification = getDownloadNotification().setContentText(filename)
						.setProgress((int) totalFileSize, (int) progressInBytes, false).build();
					// Reposts under the same id that startForeground used, which replaces the
					// foreground notification's content.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri!=null && fromUri.length()>0) {
					// The state is only changed in a map that owns the item. The counter is
					// released only for requests this instance is tracking.
					if (storeInCache || cache.isAvailable(fromUri)) {
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}

					// done with the operation
					if (storeInCache || isPendingDownload(fromUri)) {
						removePendingDownloadEntry(fromUri);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri!=null && fromUri.length()>0) {
					if (storeInCache || cache.isAvailable(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					}
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// if there was an error message, broadcast it. otherwise, broadcast a generic one
					if (message!=null && message.length()>0) {
						Intent intentResult = new Intent();
						intentResult.setAction(BROADCAST_ACTION_ERROR);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						intentResult.putExtra(EXTRA_ERROR_MESSAGE, message);
						intentResult.putExtra(EXTRA_FILE, fromUri);
						localBroadcast.sendBroadcast(intentResult);
					} else {
						broadcastError();
					}

					// either we were storing in cache or we have this in pending downloads
					if (storeInCache || isPendingDownload(fromUri)) {
						removePendingDownloadEntry(fromUri);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Only results for the name in savingFile are handled; others are ignored. Each handled
		 * result clears the guard and then starts any queued load, so a queued load always waits
		 * for the running save to end, whether it succeeded or not.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the result for the file currently being saved is handled. lastSavedTime is
				// updated on success only, to the time the save started.
				if (filename!=null && filename.equals(savingFile)) {
					lastSavedTime = savingStartTime;
					broadcastSaved(filename);
					savingFile = "";

					// Check if we've got anything on the queue
					if (queuedFile!=null && queuedFile.length()>0) {
						// Start to load cache
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename!=null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					// Check if we've got anything on the queue
					if (queuedFile!=null && queuedFile.length()>0) {
						// Start to load cache
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename!=null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					// Check if we've got anything on the queue
					if (queuedFile!=null && queuedFile.length()>0) {
						// Start to load cache
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	private void saveCacheIfChanged() {
		// Always saves under currentFile. When currentFile is empty, startSaving ignores the
		// request.
		if (hasUnsavedChanges()) {
			saveCache(currentFile);
		}
	}

	// Marks a cache file as not found, so that it isn't loaded for merging again.
	private static void markNotFound(Context context, String mergedCacheFile) {
		// The flag is stored in SharedPreferences, so it survives restarts. apply writes it in the
		// background.
		if (mergedCacheFile!=null && mergedCacheFile.length()>0 &&
			context.getSharedPreferences("AudioCacheService", MODE_PRIVATE)!=null
		) {
			SharedPreferences.Editor editor = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE)
				.edit();
			if (editor!=null) {
				editor.putBoolean("notfound_" + mergedCacheFile, true);
				editor.apply();
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED has two paths. With the merge flag, the map registered for another file takes
		 * over as the current map. Without it, only a result for currentFile is applied; results
		 * for files that are no longer current are dropped.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// Example: currentFile is "b" and "a" was merged in. The map registered
						// for "a" receives b's entries, becomes cache, and is registered under
						// "b". Then a's file is deleted, flagged as not found, and removed from
						// the registry, while currentFile stays "b". If no map is registered for
						// "a", nothing happens.
						if (!filename.equals(currentFile)) {
							// we're merging the results to a different audio cache map. we no longer
							// need this one on file.

							// merge only if the loaded map was registered
							AudioCacheMap newAudioCacheMap = getCache(filename);
							if (newAudioCacheMap!=null) {
								if (newAudioCacheMap != null) {
									// updates the current audio cache map
									newAudioCacheMap.deleteCallback = deleteCallback;
									newAudioCacheMap.statusCallback = statusCallback;

									if (newAudioCacheMap != cache) {
										// merge only if we're not using the same object
										if (cache != null) {
											newAudioCacheMap.mergeFrom(cache);
										}
										cache = newAudioCacheMap;
									}
									registerCache(currentFile, cache);
								}

								// delete the merged cache file
								File audioCacheFile = getFileStreamPath(filename);
								final String path = audioCacheFile.getAbsolutePath();
								if (audioCacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(success -> {
										// result not needed
									});
									task.execute(path);
								}

								// Flagging the file stops mergeAndDeleteCache from loading it
								// again, even if the asynchronous delete fails.
								markNotFound(AudioCacheService.this, filename);

								if (filename!=null && filename.length()>0 && cacheMaps!=null) {
									cacheMaps.remove(filename);
								}

								// only now are we changing the state
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
					} else if (filename.equals(currentFile)) {
						// the current cache file was loaded: switch to its map, keeping the file

						// Updates the audio cache map
						switchToFile(filename, true);

						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}

						// only do this once we've updated the state
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// loadingFile is cleared only on this path. Merge loads never set it.
						loadingFile = "";
					}
				}
			}
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Cancellation is reported only for the load in progress.
				if (filename!=null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			// when merging, remember that the file is missing. otherwise report an error for the
			// file being loaded
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file during a merge is only flagged, so later merges skip it. A
				// missing file for a normal load becomes an error broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// we're merging to another audio cache
					markNotFound(AudioCacheService.this, filename);
				} else {
					// we're loading a cache file that we want to stay in use. let's emit the error...
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}

			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are not reported.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// we're loading something to be used - say, current audio map or an update
					if (filename!=null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles the results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
		 * cache files that are not current. On SAVED, the autoplay intent is sent if present, and
		 * a DOWNLOADED broadcast goes out in both branches. The foreground counter is released
		 * only when this instance was tracking the key.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key!=null && key.length()>0) {
					// done with the operation
					String path = intent.getStringExtra(EXTRA_PATH);

					// if it's supposed to be played, then play it
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent!=null) {
							try {
								// we'll ignore the result of this
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// there was an error sending this, but we can ignore it
							}
						}
					}

					if (isPendingDownload(key)) {
						removePendingDownloadEntry(key);

						// broadcast that the file is done, successfully
						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates only release the pending entry and the counter;
				// nothing is broadcast for them.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key!=null && key.length()>0) {
					if (isPendingDownload(key)) {
						removePendingDownloadEntry(key);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key!=null && key.length()>0) {
					if (isPendingDownload(key)) {
						removePendingDownloadEntry(key);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The helpers below send app-local broadcasts, each carrying CATEGORY_DEFAULT.
	 */
	void broadcastSaved(String filename) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_SAVED);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intentResult);
	}

	final void broadcastCancelled(String filename) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_CANCELLED);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intentResult);
	}

	final void broadcastLoaded(String filename) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_LOADED);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intentResult);
	}

	final void broadcastError() {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_ERROR);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic errors carry an empty EXTRA_FILE, which tells receivers apart from
		// broadcastErrorFor, where EXTRA_FILE holds the item key.
		intentResult.putExtra(EXTRA_FILE, "");
		localBroadcast.sendBroadcast(intentResult);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_DOWNLOADED);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_FROM_URI, key);
		intentResult.putExtra(EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intentResult);
	}

	final void broadcastErrorFor(String key, String message) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_ERROR);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_ERROR_MESSAGE, message);
		intentResult.putExtra(EXTRA_FILE, key);
		localBroadcast.sendBroadcast(intentResult);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_DELETED);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_FROM_URI, key);
		intentResult.putExtra(EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intentResult);
	}

	void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_STATUS_CHANGE);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, a string.
		intentResult.putExtra(EXTRA_STATUS, status.name());
		intentResult.putExtra(EXTRA_FILE, key);
		localBroadcast.sendBroadcast(intentResult);
	}

	/**
	 * Actions that onStartCommand checks for.
	 */
	final public static String ACTION_DOWNLOAD = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DOWNLOAD";
	final public static String ACTION_SAVE_CACHE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.SAVE_CACHE";
	final public static String ACTION_LOAD_CACHE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.LOAD_CACHE";
	final public static String ACTION_START = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.START";
	final public static String ACTION_SET_ITEM = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.SET_ITEM";
	final public static String ACTION_DELETE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.action.DELETE";

	/**
	 * Extra keys shared by the intents this service sends and receives.
	 */
	final public static String EXTRA_ERROR_MESSAGE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ERROR_MESSAGE";
	final public static String EXTRA_FROM_URI = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FROM_URI";
	final public static String EXTRA_MERGE_AND_DELETE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.MERGE_AND_DELETE";
	final public static String EXTRA_KEY = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.KEY";
	final public static String EXTRA_PATH = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.PATH";
	final public static String EXTRA_OVERWRITE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.OVERWRITE";
	final public static String EXTRA_AUDIO_CACHE_FILENAME = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUDIO_CACHE_FILENAME";
	final public static String EXTRA_AUTOPLAY_INTENT = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY_INTENT";

	final public static String EXTRA_STATUS = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.STATUS";

	/**
	 * Actions of the results this service broadcasts locally.
	 */
	final public static String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.ALREADY_IN_CACHE";
	final public static String BROADCAST_ACTION_DOWNLOADED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.DOWNLOADED";
	final public static String BROADCAST_ACTION_DOWNLOADING = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.DOWNLOADING";
	final public static String BROADCAST_ACTION_DELETED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.DELETED";
	final public static String BROADCAST_ACTION_STATUS_CHANGE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.STATUS_CHANGE";
	final public static String BROADCAST_ACTION_ERROR = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.ERROR";
	final public static String BROADCAST_ACTION_SAVED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.SAVED";
	final public static String BROADCAST_ACTION_CANCELLED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.CANCELLED";
	final public static String BROADCAST_ACTION_LOADED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.AudioCache.broadcast.LOADED";
	final public static String EXTRA_FILE = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FILE";
	final public static String EXTRA_FILENAME = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.FILENAME";
	final public static String EXTRA_AUTOPLAY = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.AUTOPLAY";
	final public static String EXTRA_TO_PATH = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TO_PATH";
	final static public String EXTRA_ONLY_IF_CHANGED = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.ONLY_IF_CHANGED";
	final static public String EXTRA_TIMESTAMP = "com.garvalix.mp3.offline.sheikh.abdullah.kamel.extra.TIMESTAMP";
}
