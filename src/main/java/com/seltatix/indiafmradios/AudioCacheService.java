/*
 * Runs a background service that keeps a map of downloaded audio items and the state of each item,
 * and hands the slow work to other services: a file downloader, a cache saver, a cache loader and
 * an updater. Commands arrive through onStartCommand or through bound calls. Each job is started
 * with an intent, and its outcome comes back as a local broadcast to one of the four inner
 * receivers, which update the map and re-broadcast AudioCache events to the app. A static registry
 * maps cache file names to maps so a map can be found by name when switching or merging.
 * lastChangeTime and lastSaveTime decide whether a save is due, and foregroundCount keeps the
 * download notification up until the last counted download ends.
 */
package com.seltatix.indiafmradios;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service {
	/**
	 * Counts downloads that raised the foreground notification and have not yet ended. When it
	 * drops to zero, the receivers save the cache if it changed and call stopForeground; it is
	 * clamped so it never goes below zero.
	 */
	private int foregroundCount;
	/**
	 * Cache file name of the active map, empty until a name is set. Downloads are tagged with it
	 * so the receivers can tell whether a result belongs to the active map.
	 */
	private String currentFilename = "";
	/**
	 * Name whose save is in flight, or "" when none. startSave drops a second save of the same
	 * name, and the saver receiver only acts on broadcasts that match this name.
	 */
	private String savingFilename;
	/**
	 * Name whose load is in flight, or "" when none. startLoader uses it to drop a duplicate load,
	 * and the loader receiver uses it to ignore stale cancel and error broadcasts.
	 */
	private String loadingFilename;
	/**
	 * Name to load once the running save finishes. Every saver outcome starts its loader and then
	 * clears it.
	 */
	private String pendingFilename = "";
	/**
	 * Set to saveStartTime, not to the time of receipt, when a save is acknowledged.
	 * hasChangesSinceSave compares it with lastChangeTime.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Reports the map's own deletions as DELETED or ERROR broadcasts. It is also attached to any
	 * map adopted from the registry, so deletions keep being reported after a switch or a merge.
	 */
	private AudioCacheMap.CacheDeleteListener cacheDeleteCallback = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onDeleted(String source, String item, boolean success) {
			if (success) {
				broadcastDeleted(source, item);
			}
			else {
				broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, item));
			}
		}
	};
	/**
	 * The field initialiser creates a map before onCreate runs. onCreate replaces it only if it is
	 * null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);
	/**
	 * Every status change stamps lastChangeTime, which makes hasChangesSinceSave true until a
	 * later save is acknowledged. The change is then broadcast and passed to the optional
	 * listener.
	 */
	private AudioCacheMap.StatusListener statusListener = new AudioCacheMap.StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			AudioCacheService.this.broadcastStatusChange(filename, status);

			if (listener != null)
				listener.onStatusChanged(filename, status);
		}
	};
	/**
	 * Sources whose downloads are tracked by this service. The set is reset to null whenever it
	 * empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional second status listener. Status changes are passed to it only when it is non-null.
	 */
	private AudioCacheMap.StatusListener listener;
	android.support.v4.content.LocalBroadcastManager localBroadcaster;

	/**
	 * Every counted download shares one notification id. Repeated calls therefore replace the same
	 * notification instead of stacking new ones.
	 */
	private void showForegroundNotification(Notification notification) {
		++foregroundCount;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Size argument passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	public AudioCacheService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive this service through the binder and call its public methods
		// directly, for example download or setCurrentFilename.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialised here because download asks NetworkState.isConnected before it starts a job.
		NetworkState.init(this);

		// LocalBroadcastManager
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8.0 on. The builder posts to
		// "audio_cache", so the channel must exist before the first download notification. Low
		// importance, hidden on the lock screen, and no badge, lights or vibration keep progress
		// updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// create first cache
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);
		}

		// Attach the listener so that status changes mark the map as changed and are broadcast.
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a repeated onCreate on the
		// same instance cannot register it twice. All four go through LocalBroadcastManager, so
		// only broadcasts sent inside this process reach them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.seltatix.indiafmradios.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.seltatix.indiafmradios.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.seltatix.indiafmradios.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.seltatix.indiafmradios.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);

				// A fresh registration starts with no save in flight, so the first startSave is
				// not blocked.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);

				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed before saveIfChanged runs. The SAVED broadcast for that last
		// save therefore never reaches this instance.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		// Detach the service's listeners from the map. The map may stay in the static registry
		// after the service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system never restarts this service with a null intent. Every
		// start intent is expected to carry an action, because equals is called on it directly.
		String action = intent.getAction();

		if (action.equals("com.seltatix.indiafmradios.AudioCache.action.START")) {
			// nothing to do for this action
		}
		else if (action.equals("com.seltatix.indiafmradios.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

			// With no FILENAME extra, the save falls back to currentFilename. If both are empty,
			// startSave returns without doing anything.
			if ((filename == null || filename.length() == 0) && currentFilename != null
					&& currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, the save runs only after an unacknowledged change. For
			// example, lastChangeTime 500 and lastSaveTime 400 saves, while 500 and 500 skips.
			if (!intent.getBooleanExtra("com.seltatix.indiafmradios.extra.ONLY_IF_CHANGED", false)
					|| hasChangesSinceSave()) {
				startSave(filename, cache);
			}
		}
		else if (action.equals("com.seltatix.indiafmradios.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null
					&& currentFilename.length() > 0) {
				filename = currentFilename;
			}

			startLoader(filename);
		}
		else if (action.equals("com.seltatix.indiafmradios.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		}
		else if (action.equals("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD")) {
			// The boolean result is dropped here. A failed start leaves no trace, and a started
			// job reports back through broadcasts.
			download(intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI"),
					intent.getBooleanExtra("com.seltatix.indiafmradios.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.seltatix.indiafmradios.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI"));
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind on the next bind instead of onBind.
		return true;
	}

	/**
	 * Static registry shared across service instances and created lazily. ConcurrentHashMap does
	 * not accept null values, which is why registerCache removes the entry instead of storing
	 * null.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * A null map removes the name's entry, and an empty or null name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}

		if (cacheRegistry != null) {
			if (cache != null) {
				cacheRegistry.put(filename, cache);
			}
			else {
				cacheRegistry.remove(filename);
			}
		}
	}

	public static AudioCacheMap findCache(String filename) {
		return (filename == null || filename.length() <= 0 || cacheRegistry == null)
				? null : cacheRegistry.get(filename);
	}

	/**
	 * The flag lives in the private preferences file "AudioCacheService" under the key "notfound_"
	 * plus the file name. markNotFound sets it after a merge-and-delete load, so loadAndMerge
	 * skips that name from then on.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean("notfound_" + filename, false);
	}

	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSave(currentFilename, cache);
		}
	}

	/**
	 * A save of the same name as the running one is dropped. A save of a different name replaces
	 * savingFilename, so only the newest save is matched when its result arrives. The map is
	 * registered first so that findCache returns it under that name, and the start time is taken
	 * before the service starts.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null
				|| filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		AudioCacheService.registerCache(filename, cache);

		intent.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);

		savingFilename = filename;

		saveStartTime = System.currentTimeMillis();

		// On Android 8.0 and later, ContextCompat starts it as a foreground service, and that
		// service must then call startForeground promptly.
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * The same name does nothing. When the map has no name yet, its items are merged into whatever
	 * map is registered under the new name. Otherwise the current map is saved first and the
	 * switch replaces it without merging. The filename must be non-null.
	 */
	public final void setCurrentFilename(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		if (cache != null) {
			if (filename.equals(currentFilename)) {
				return;
			}

			if (currentFilename == null || currentFilename.length() <= 0) {
				switchCache(filename, true);
				return;
			}

			saveCurrentCache();
		}

		switchCache(filename, false);
	}

	/**
	 * When no map is registered under the name, an empty map is registered and the file is loaded.
	 * The LOADED broadcast then calls switchCache again, and that call adopts whatever map is
	 * registered under the name at that time.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = findCache(filename);

		if (newCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteCallback);

			cache.statusListener = statusListener;

			AudioCacheService.registerCache(filename, cache);

			startLoader(filename);
		}
		else {
			newCache.deleteListener = cacheDeleteCallback;
			newCache.statusListener = statusListener;

			// Carry the items of the previous map into the adopted one, unless both are already
			// the same object.
			if (merge && cache != null && newCache != cache) {
				newCache.merge(cache);
			}

			cache = newCache;
		}

		currentFilename = filename;
	}

	/**
	 * Register the map under its current name before saving, so that it stays findable after
	 * switchCache replaces the cache field.
	 */
	private void saveCurrentCache() {
		AudioCacheService.registerCache(currentFilename, cache);

		startSave(currentFilename, cache);
	}

	/**
	 * A second load of the name already loading is dropped. A match with pendingFilename clears
	 * it, so the load is not started again after the next save finishes.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);

		loadingFilename = filename;

		startService(intent);

		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Loads another cache file in order to fold it into the active map and then delete it. Empty
	 * names, names flagged as not found, and the current name are skipped. loadingFilename is not
	 * set here; the receivers recognise the result by its MERGE_AND_DELETE extra.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() <= 0 || isMarkedNotFound(this, filename) || filename.equals(currentFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);
		intent.putExtra("com.seltatix.indiafmradios.extra.MERGE_AND_DELETE", true);

		startService(intent);
	}

	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * This is true only if a status change or a load happened after the start of the last
	 * acknowledged save. Example: change at 1000, save started at 1100 and SAVED at 1200 gives
	 * false; a further change at 1150 gives true.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	final boolean isPendingDownload(String source) {
		if (pendingDownloads != null && source != null && pendingDownloads.contains(source)) {
			return true;
		}
		return false;
	}

	/**
	 * The builder is built once and reused. Progress updates then change only the text and the
	 * progress bar, while the ongoing, alert-once setup stays in place.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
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

	/**
	 * Created lazily, because the receivers set it back to null whenever it empties.
	 */
	private void addPendingDownload(String source) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(source);
	}

	public final boolean requestDownload(String source) {
		return download(source, false, false, null);
	}

	/**
	 * Returns true when the download is already pending, the file is already on disk, or a job was
	 * started. Returns false when there is no map, the URL is null or empty, or the device is
	 * offline.
	 */
	public final boolean download(String sourceUrl, boolean overwriteExisting, boolean autoplay,
			PendingIntent onComplete) {
		if (isPendingDownload(sourceUrl)) {
			return true;
		}

		if (cache == null || sourceUrl == null || sourceUrl.length() <= 0) {
			return false;
		}

		// If the map says the source is cached and the file exists, the item is marked READY and
		// ALREADY_IN_CACHE is broadcast without using the network. If the file is gone, the code
		// falls through and downloads it again.
		if (!overwriteExisting && cache.isCached(sourceUrl)) {
			String localPath = cache.getPath(sourceUrl);
			File f = new File(localPath);

			if (f.exists()) {
				cache.setStatus(sourceUrl, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(sourceUrl, localPath);

				return true;
			}
		}

		if (!NetworkState.isConnected()) {
			return false;
		}

		// Each started job raises foregroundCount by one. This is balanced by the decrement in the
		// DOWNLOADED, CANCELLED and ERROR handlers, or in the updater handlers.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		cache.setStatus(sourceUrl, CacheItem.CacheState.QUEUED);

		File cacheDir = new File(cache.getDirectory());

		// The result of mkdirs is ignored; it returns false when the directory already exists.
		cacheDir.mkdirs();

		// The new file name is stored in the item before getPath is read for TO_PATH.
		String filename = cache.createFileName(sourceUrl);

		cache.setFileName(sourceUrl, filename);

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", sourceUrl);
		intent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", cache.getPath(sourceUrl));
		intent.putExtra("com.seltatix.indiafmradios.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", autoplay);
		// Tag the job with the active cache name. If the active cache changes before the job ends,
		// the download receiver routes the result through AudioCacheUpdater instead of the active
		// map.
		intent.putExtra("com.seltatix.indiafmradios.extra.AUDIO_CACHE_FILENAME",
				currentFilename);
		intent.putExtra("com.seltatix.indiafmradios.extra.TIMESTAMP", System.currentTimeMillis());

		if (onComplete != null) {
			intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", onComplete);
		}

		// overwriteExisting only decides whether the cache check above is skipped. The downloader
		// always receives false.
		intent.putExtra("com.seltatix.indiafmradios.extra.OVERWRITE", false);

		ArrayList<String> errorMimeTypes = new ArrayList<String>();
		// HTML responses are listed as unacceptable, so the downloader can tell an error page
		// apart from audio.
		errorMimeTypes.add("text/html");

		intent.putStringArrayListExtra("com.seltatix.indiafmradios.extra.UNACCEPTABLE_MIME_TYPES",
				errorMimeTypes);

		startService(intent);

		// The source is added only after the service has started. A repeated call for the same
		// source returns true at the first check.
		addPendingDownload(sourceUrl);

		return true;
	}

	public final void cancelDownload(String source) {
		if (cache != null && source != null && source.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(source);

			// A cancel is sent only while the item is QUEUED or DOWNLOADING. The outcome arrives
			// later as a CANCELLED broadcast.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.seltatix.indiafmradios.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);

				intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", source);
				intent.putExtra("com.seltatix.indiafmradios.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.seltatix.indiafmradios.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(intent);
			}
		}
	}

	public final void setItemStatus(String source, CacheItem.CacheState status) {
		if (cache == null) {
			return;
		}

		cache.setStatus(source, status);
	}

	public final void setItemProgressStatus(String source, int progress, CacheItem.CacheState status) {
		if (cache == null) {
			return;
		}

		cache.setProgress(source, progress, status);
	}

	public final void setItemProgress(String source, int progress) {
		if (cache == null) {
			return;
		}

		cache.setProgress(source, progress);
	}

	/**
	 * Returns true for any cached source, even though the file is deleted asynchronously and the
	 * result is broadcast later. If the file is already missing, the item is reset at once with no
	 * broadcast. An empty path returns true and changes nothing.
	 */
	public final boolean deleteCached(String source) {
		if (cache == null || source == null || source.length() <= 0
				|| !cache.isCached(source)) {
			return false;
		}

		final String cachedPath = cache.getPath(source);

		if (cachedPath != null && cachedPath.length() > 0) {
			File f = new File(cachedPath);

			if (f.exists()) {
				// The callback reads the cache field when the result arrives, so it updates
				// whichever map is active at that time.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onResult(boolean success) {
						if (success) {
							cache.setDownloaded(source, false);
							cache.setStatus(source, CacheItem.CacheState.READY);

							broadcastDeleted(source, cachedPath);
						} else {
							broadcastErrorMessage(source,
									getString(R.string.unable_to_delete_file, cachedPath));
						}
					}
				});
				task.execute(cachedPath);
			} else {
				cache.setDownloaded(source, false);
				cache.setStatus(source, CacheItem.CacheState.READY);
			}
		}

		return true;
	}

	private void broadcastStatusChange(String source, CacheItem.CacheState status) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string.
		intent.putExtra("com.seltatix.indiafmradios.extra.STATUS", status.name());
		intent.putExtra("com.seltatix.indiafmradios.extra.FILE", source);

		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String source, String path) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", source);
		intent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", path);

		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);

		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String source, String path) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", source);
		intent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", path);

		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);

		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra.
		intent.putExtra("com.seltatix.indiafmradios.extra.FILE", "");

		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String source, String message) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.seltatix.indiafmradios.extra.FILE", source);

		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String source, String path) {
		Intent intent = new Intent();

		intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", source);
		intent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", path);

		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * This getter and the ones after it return an empty or false value once onDestroy has cleared
	 * the map.
	 */
	public final String getCachedPath(String source) {
		if (cache == null) {
			return "";
		}

		return cache.getPath(source);
	}

	public final String getCacheDirectory() {
		if (cache == null) {
			return "";
		}

		return cache.getDirectory();
	}

	public final boolean isCachedFile(String path) {
		if (cache == null) {
			return false;
		}

		return cache.isCached(path);
	}

	public final String getItemFileName(String source) {
		if (cache == null) {
			return "";
		}

		return cache.getFileName(source);
	}

	public final boolean hasItem(String source) {
		if (cache == null) {
			return false;
		}

		return cache.hasItem(source);
	}

	public final CacheItem getCacheItem(String source) {
		if (cache == null) {
			return CacheItem.empty();
		}

		return cache.getItem(source);
	}

	public final void setItemFlag(String filename, boolean flag) {
		if (cache == null) {
			return;
		}

		cache.setDownloaded(filename, flag);
	}

	/**
	 * Handles two kinds of load results, told apart by the MERGE_AND_DELETE extra: ordinary loads
	 * started by startLoader, and merge loads started by loadAndMerge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// 새 캐시가 정상적으로 로드된 경우
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				if (filename == null || filename.length() <= 0) {
					return;
				}

				// Merge load: the loaded map adopts the active items and becomes the active map
				// under currentFilename. The source file is then deleted, flagged as not found,
				// and dropped from the registry. For example, with current "a" and a merge of "b",
				// b's map gains a's items and is registered as "a", and "b" disappears.
				if (intent.getBooleanExtra("com.seltatix.indiafmradios.extra.MERGE_AND_DELETE", false)) {
					if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
						return;
					}

					AudioCacheMap item = AudioCacheService.findCache(filename);

					if (item == null) {
						return;
					}

					if (item != null) {
						item.deleteListener = cacheDeleteCallback;
						item.statusListener = statusListener;

						if (item != cache && cache != null) {
							item.merge(cache);
						}

						cache = item;

						// 全体のキャッシュを更新
						AudioCacheService.registerCache(currentFilename, cache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory. The result of the deletion is ignored.
					File audio = getFileStreamPath(filename);
					final String audioPath = audio.getAbsolutePath();

					if (audio.exists()) {
						FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.DeleteResultListener() {
									@Override
									public final void onResult(boolean success) {
									}
								});
						task.execute(audioPath);
					}

					// 削除したファイルをprefsに記録
					AudioCacheService.markNotFound(AudioCacheService.this, filename);

					if (filename != null && filename.length() > 0 && cacheRegistry != null) {
						cacheRegistry.remove(filename);
					}

					// Mark the map as changed, so that the merged contents are written by the next
					// save.
					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(filename);
				}
				else if (filename.equals(currentFilename)) {
					switchCache(filename, true);

					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}

					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(filename);

					loadingFilename = "";
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				// A cancel is reported only for the load this service is waiting on.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				// A missing file during a merge is only flagged, so loadAndMerge does not try that
				// name again; no error is broadcast.
				if (intent.getBooleanExtra("com.seltatix.indiafmradios.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();

					loadingFilename = "";
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				// Errors from merge loads are not reported.
				if (!intent.getBooleanExtra("com.seltatix.indiafmradios.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Every save outcome whose name matches savingFilename clears it and then starts any pending
	 * load. A load queued during a save therefore waits until the file has been written.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seltatix.indiafmradios.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = saveStartTime;

					Intent intent2 = new Intent();

					intent2.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.seltatix.indiafmradios.extra.FILENAME", filename);

					localBroadcaster.sendBroadcast(intent2);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);

						pendingFilename = "";
					}
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);

						pendingFilename = "";
					}
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);

						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * isCurrent is true when the job was tagged with the active cache name. Results are applied to
	 * the active map when isCurrent is true or when the map already holds the source.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.seltatix.indiafmradios.extra.AUDIO_CACHE_FILENAME");

			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.seltatix.indiafmradios.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String sourceUrl = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");

				if (sourceUrl == null || sourceUrl.length() <= 0) {
					return;
				}

				if (!isCurrent && !cache.hasItem(sourceUrl)) {
					return;
				}

				String destPath = intent.getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");

				cache.setStatus(sourceUrl, CacheItem.CacheState.DOWNLOADING);

				// A DOWNLOADING broadcast adds the source to pendingDownloads but does not change
				// foregroundCount.
				addPendingDownload(sourceUrl);
				broadcastDownloadStarted(sourceUrl, destPath);
			}

			if ("com.seltatix.indiafmradios.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String sourceUrl = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");

				if (sourceUrl == null || sourceUrl.length() <= 0) {
					return;
				}

				if (isCurrent || cache.hasItem(sourceUrl)) {
					String destPath = intent.getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");
					boolean removeNotify = false;

					// Mark the item as downloaded, then fire the caller's autoplay intent if one
					// was sent. An intent that has already been cancelled is silently skipped.
					cache.setDownloaded(sourceUrl, true);

					cache.setStatus(sourceUrl, CacheItem.CacheState.DOWNLOADED);

					boolean playAfterDownload = intent.getBooleanExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
							false);

					if (playAfterDownload) {
						PendingIntent onComplete = intent
								.getParcelableExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT");

						if (onComplete != null) {
							try {
								onComplete.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// This is checked before the source is removed below, because
					// isPendingDownload returns false afterwards.
					if (isCurrent || isPendingDownload(sourceUrl)) {
						removeNotify = true;
					}

					if (pendingDownloads != null) {
						pendingDownloads.remove(sourceUrl);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(sourceUrl, destPath);

					if (removeNotify) {
						--foregroundCount;

						// Once the last counted download ends, the cache is saved if it changed
						// and the notification is removed.
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}

				// The result was tagged with a different cache file. AudioCacheUpdater receives
				// all the original extras plus KEY and PATH so it can record the download in that
				// file. Its outcome comes back to AudioCacheUpdaterReceiver.
				if (!isCurrent) {
					String destPath = intent.getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");

					if (filename != null && filename.length() > 0 &&
							sourceUrl != null && sourceUrl.length() > 0 &&
							destPath != null && destPath.length() > 0) {
						Intent intent2 = new Intent("com.seltatix.indiafmradios.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);

						if (intent != null) {
							intent2.putExtras(intent.getExtras());
						}

						intent2.putExtra("com.seltatix.indiafmradios.extra.AUDIO_CACHE_FILENAME", filename);
						intent2.putExtra("com.seltatix.indiafmradios.extra.KEY", sourceUrl);
						intent2.putExtra("com.seltatix.indiafmradios.extra.PATH", destPath);

						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
					}
				}
			}
			else if ("com.seltatix.indiafmradios.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String sourceUrl = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");

				if (sourceUrl == null || sourceUrl.length() <= 0) {
					return;
				}

				if (isCurrent || cache.hasItem(sourceUrl)) {
					long bytesReceived = intent.getLongExtra("com.seltatix.indiafmradios.extra.PROGRESS_BYTES", 0);
					long bytesExpected = intent.getLongExtra("com.seltatix.indiafmradios.extra.TOTAL_BYTES", 0);

					String summary = intent.getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");

					// Only the file name is shown: "/dir/track.mp3" becomes "track.mp3".
					// Backslashes are used only when there is no slash, and a name with neither is
					// kept whole.
					if (summary == null) {
						summary = "";
					}
					else {
						// keep only the file name part of the path
						int index = summary.lastIndexOf('/');

						if (index < 0) {
							index = summary.lastIndexOf('\\');
						}

						if (index >= 0) {
							summary = summary.substring(index + 1);
						}
					}

					// Same builder and id as the foreground notification, so the existing
					// notification is updated in place.
					Notification notification = getNotificationBuilder()
							.setContentText(summary)
							.setProgress((int) bytesExpected, (int) bytesReceived, false)
							.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.seltatix.indiafmradios.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String sourceUrl = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");

				if (sourceUrl == null || sourceUrl.length() <= 0) {
					return;
				}

				if (isCurrent || cache.hasItem(sourceUrl)) {
					cache.setStatus(sourceUrl, CacheItem.CacheState.CANCELLED);

					// Release one foreground slot only for downloads this service counted,
					// matching the DOWNLOADED path.
					if (isCurrent || isPendingDownload(sourceUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUrl);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--foregroundCount;

						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if ("com.seltatix.indiafmradios.FileDownloader.broadcast.ERROR".equals(action)) {
				String sourceUrl = intent.getStringExtra("com.seltatix.indiafmradios.extra.FROM_URI");

				if (sourceUrl == null || sourceUrl.length() <= 0) {
					return;
				}

				if (isCurrent || cache.hasItem(sourceUrl)) {
					cache.setStatus(sourceUrl, CacheItem.CacheState.ERROR);

					String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						// The one-argument helper of this receiver puts the message in the FILE
						// extra rather than in ERROR_MESSAGE.
						broadcastErrorMessage(message);
					}
					else {
						broadcastError();
					}

					if (isCurrent || isPendingDownload(sourceUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUrl);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--foregroundCount;

						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}

		private void broadcastDownloadStarted(String source, String path) {
			Intent intent = new Intent();

			intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", source);
			intent.putExtra("com.seltatix.indiafmradios.extra.TO_PATH", path);

			localBroadcaster.sendBroadcast(intent);
		}

		private void broadcastErrorMessage(String message) {
			Intent intent = new Intent();

			intent.setAction("com.seltatix.indiafmradios.AudioCache.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.seltatix.indiafmradios.extra.FILE", message);

			localBroadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Handles the outcome of writing a download into a non-active cache file. SAVED fires the
	 * autoplay intent and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all release a
	 * foreground slot when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.seltatix.indiafmradios.extra.KEY");

				if (key == null || key.length() <= 0) {
					return;
				}

				String path = intent.getStringExtra("com.seltatix.indiafmradios.extra.PATH");

				boolean playAfterDownload = intent.getBooleanExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);

				if (playAfterDownload) {
					PendingIntent onComplete = intent
							.getParcelableExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT");

					if (onComplete != null) {
						try {
							onComplete.send();
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// Only a key still pending holds a foreground slot, so only such a key lowers
				// foregroundCount. DOWNLOADED is broadcast either way.
				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(key, path);

					--foregroundCount;

					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.seltatix.indiafmradios.extra.KEY");

				if (key == null || key.length() <= 0) {
					return;
				}

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--foregroundCount;

					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
			else if ("com.seltatix.indiafmradios.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.seltatix.indiafmradios.extra.KEY");

				if (key == null || key.length() <= 0) {
					return;
				}

				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--foregroundCount;

					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}
}
