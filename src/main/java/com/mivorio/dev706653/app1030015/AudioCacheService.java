/*
 * Tracks per-URL download state for audio files in a map tied to a named cache file, and
 * coordinates the helper services that download files, save and load maps, and record downloads
 * into maps that are not current. Public calls such as download, cancelDownload and
 * deleteCachedFile change the current map and start FileDownloader. The inner receivers take that
 * service's local broadcasts back, update statuses and re-broadcast AudioCache events to the rest
 * of the app. A count of active downloads keeps the service in the foreground; when it falls to
 * zero, the current map is saved if it changed and the notification is removed. A static registry
 * of maps by filename is where a map is put before the saver starts and where a loaded map is
 * looked up after LOADED arrives.
 */
package com.mivorio.dev706653.app1030015;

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

/**
 * Bound clients get a ServiceBinder wrapping this instance; started clients drive it through the
 * action strings handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheInfoLoader {
	/**
	 * Shared by every instance and reachable from other components through getCacheMap; created on
	 * the first registration, so lookups return null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty filename is ignored, a null map removes the entry, and any other map
	 * replaces what was stored under that name.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or for a name with no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
			return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Assigned in onCreate; every event this service sends or receives goes through this
	 * in-process LocalBroadcastManager.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each download call that passes the pending check adds one, and each path that ends such a
	 * download takes one away; it is clamped at 0 so extra releases cannot push it negative.
	 */
	private int activeCount;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URLs handed to FileDownloader or reported as DOWNLOADING; reset to null whenever it empties,
	 * so isPending can stop at the null check.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the file whose map is held in cache; empty until switchFile or a load sets it, and
	 * used as the owner tag on every download intent.
	 */
	private String currentFile = "";

	/**
	 * Name of the file a saver run is working on, or empty; startSaver refuses a second run for
	 * the same name until the saver receiver clears it.
	 */
	private String savingFile;

	/**
	 * Name of the file a loader run is working on, or empty; it stops startLoader from starting
	 * the same file twice.
	 */
	private String loadingFile;

	/**
	 * A non-empty value is loaded by the saver receiver as soon as the running save ends in any
	 * way; startLoader clears it when it starts that file directly.
	 */
	private String nextFile = "";

	/**
	 * Stamped on every status change, deletion and successful load; isChanged compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Stamped when the saver confirms SAVED. Example: a change at 1000 and a confirmation at 1500
	 * mean nothing is unsaved; another change at 1600 makes isChanged true again.
	 */
	private long lastSaveTime;

	/**
	 * Attached to every map that becomes current, so deletions reported by that map turn into
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String url, String filename, boolean success) {
			if (success)
				broadcastDeleted(url, filename);
			else
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
		}
	};

	/**
	 * Replaced by setCurrentFile and by the merging load, and set to null in onDestroy; its status
	 * listener is attached only in onCreate.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);

	/**
	 * Stores a "notfound_" flag for the filename in the service's private preferences;
	 * loadAndMerge reads it and skips any file so flagged, so a file already merged or missing is
	 * not requested again. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences settings = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Optional second receiver of status changes, called after the broadcast whenever it is
	 * non-null.
	 */
	private CacheInfoLoader.StatusListener listener;

	/**
	 * Installed on the current map. Each change stamps lastChangeTime, which marks the map as
	 * unsaved for saveCurrent, then sends STATUS_CHANGE with the status name and the URL.
	 */
	private CacheInfoLoader.StatusListener statusListener = new CacheInfoLoader.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev706653.app1030015.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILE", url);
			broadcaster.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(url, status);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for each bind, each wrapping this same instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Built once and reused, so later progress updates change the same notification instead of
	 * creating new ones; the "audio_cache" channel it names is created in onCreate on Android O
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache").setContentTitle(
							getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
									android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * True only when a status change or a deletion happened after the last SAVED confirmation. Both
	 * values start at 0, so a fresh service reports no changes.
	 */
	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Writes the current map only when something changed since the last confirmed save; it runs
	 * whenever the active count reaches zero and in onDestroy.
	 */
	private void saveCurrent() {
		if (isChanged()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * The map is registered under the filename before the saver starts, so the saver can fetch it
	 * with getCacheMap. A request for the file already being saved is dropped; savingFile stays
	 * set until the saver receiver hears SAVED, CANCELLED or ERROR for it.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0) && (map != null)
				&& !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, map);
			intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
			savingFile = filename;
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A request for the file already loading is dropped. Starting the file named in nextFile
	 * clears it, so the saver receiver does not start the same load again.
	 */
	final void startLoader(String filename) {
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(nextFile))
				nextFile = "";
		}
	}

	/**
	 * Always saves the object held in cache, whatever name is given; a SAVE_CACHE intent with
	 * another filename stores the current map under that name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * A map already registered under the name is reused; otherwise a fresh empty map is registered
	 * and a load is started. When LOADED later arrives for this file, the receiver calls this
	 * method again with merge true, so statuses recorded in the interim map are passed to merge on
	 * the registered one instead of being lost.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cache = new AudioCacheMap(cacheListener);
			cache.statusListener = statusListener;
			registerCacheMap(filename, cache);
			startLoader(filename);
		} else {
			map.deleteCallback = cacheListener;
			map.statusListener = statusListener;
			// Merging only happens on request and only between distinct objects; a map is never
			// merged into itself.
			if (merge && (cache != null) && (map != cache))
				map.merge(cache);
			cache = map;
		}
		currentFile = filename;
	}

	/**
	 * The set is created on first use; adding a URL that is already there changes nothing.
	 */
	private void addPending(String url) {
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(url);
	}

	final boolean isPending(String url) {
		return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
	}

	/**
	 * A plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean enqueueDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * An URL that is already pending returns true at once and leaves activeCount unchanged.
	 * Otherwise the service enters the foreground first, and each counted download is released in
	 * the receivers below; a URL that is not handed to FileDownloader releases its slot here.
	 * Returns true when the file is already cached on disk or the download was handed to
	 * FileDownloader. Returns false when there is no cache, the URL is empty, or storage is not
	 * writable.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Each URL is released once by the broadcasts that end it, so counting a second request
		// for a pending URL would leave a slot that nothing releases and keep the service in the
		// foreground.
		if (isPending(url))
			return true;

		// The service enters the foreground before any check, so even a call that returns false
		// posts the notification until the release below removes it.
		Notification notification = getNotificationBuilder().setContentText("")
				.build();
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);

		if ((cache != null) && (url != null) && (url.length() > 0)) {
			// An entry flagged cached whose file is gone on disk falls through and is downloaded
			// again, the same as an overwrite.
			if (!overwrite && cache.isCached(url)) {
				String filename = cache.getFilePath(url);
				if (new File(filename).exists()) {
					cache.setStatus(url, CacheItem.Status.READY);
					Intent cachedIntent = new Intent();
					cachedIntent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", url);
					cachedIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TO_PATH", filename);
					broadcaster.sendBroadcast(cachedIntent);
					// Nothing is downloaded, so the slot counted above is released at once.
					--activeCount;
					if (activeCount <= 0) {
						activeCount = 0;
						saveCurrent();
						stopForeground(true);
					}
					return true;
				}
			}
			// Order matters: QUEUED goes out through the status listener first, then the directory
			// is made and a filename generated and stored, so getFilePath returns the new target
			// that is sent as TO_PATH.
			if (CacheSettings.isStorageWritable()) {
				cache.setStatus(url, CacheItem.Status.QUEUED);
				new File(cache.getDirectoryPath()).mkdirs();
				String filename = cache.generateFilename(url);
				cache.setFilename(url, filename);

				// Создаем intent для обработки файла
				Intent nextIntent = new Intent(this, FileDownloader.class);
				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", url);
				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TO_PATH", cache.getFilePath(url));
				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.ACCEPT_HEADER", "audio/*");
				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", autoplay);
				// Tags the download with the file that was current when it started, so the
				// receiver can still route the result after switchFile has changed the current
				// file.
				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUDIO_CACHE_FILENAME", currentFile);
				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					// Запоминаем intent, который нужно запустить в случае
					// успешной
					// загрузки файла
					nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				nextIntent.putExtra("com.mivorio.dev706653.app1030015.extra.OVERWRITE", overwrite);

				// Создаем массив недопустимых mimetypes
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");

				nextIntent.putStringArrayListExtra(
						"com.mivorio.dev706653.app1030015.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(nextIntent);

				// Recorded only after FileDownloader is started; a later DOWNLOADED, CANCELLED or
				// ERROR for this URL then releases the slot counted above.
				addPending(url);

				return true;
			}
		}

		// No download was started, so the slot counted above is released at once.
		--activeCount;
		// Clamping keeps the count at 0 even if releases outnumber requests.
		if (activeCount <= 0) {
			activeCount = 0;
			saveCurrent();
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled; any other status is ignored without a
	 * broadcast. The outcome comes back as a FileDownloader CANCELLED broadcast, which sets the
	 * status and releases the slot.
	 */
	public final void cancelDownload(String url) {
		if ((cache != null) && (url != null) && (url.length() > 0)) {
			CacheItem.Status status = cache.getStatus(url);
			if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
				Intent intent = new Intent("com.mivorio.dev706653.app1030015.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev706653.app1030015.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev706653.app1030015.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the URL is cached in the map, even before an asynchronous delete finishes;
	 * the listener then clears the cached flag, sets READY, stamps a change and broadcasts DELETED
	 * or an error. Returns false with no map, an empty URL, unwritable storage or an entry that is
	 * not cached.
	 */
	public final boolean deleteCachedFile(final String url) {
		if ((cache != null) && (url != null) && (url.length() > 0)
				&& CacheSettings.isStorageWritable()) {
			if (cache.isCached(url)) {
				final String path = cache.getFilePath(url);
				if ((path != null) && (path.length() > 0)) {
					boolean exists = new File(path).exists();
					if (exists) {
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									cache.setCached(url, false);
									cache.setStatus(url, CacheItem.Status.READY);
									lastChangeTime = System.currentTimeMillis();
									broadcastDeleted(url, path);
								} else
									broadcastErrorMessage(url,
											getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
						return true;
					}
					// The file is already gone, so the entry is reset right away and no DELETED
					// broadcast is sent.
					cache.setCached(url, false);
					cache.setStatus(url, CacheItem.Status.READY);
					lastChangeTime = System.currentTimeMillis();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * After onDestroy sets cache to null, callers get CacheItem.empty() instead of an item.
	 */
	public final CacheItem getItem(String url) {
		if (cache != null)
			return cache.getItem(url);
		else
			return CacheItem.empty();
	}

	/**
	 * This and the accessors below answer false or "" and the setters do nothing once cache is
	 * null.
	 */
	public final boolean isTracked(String url) {
		return (cache != null) ? cache.contains(url) : false;
	}

	public final boolean isCached(String url) {
		return (cache != null) ? cache.isCached(url) : false;
	}

	public final String getFilePath(String url) {
		return (cache != null) ? cache.getFilePath(url) : "";
	}

	public final void setProgress(String url, int percent) {
		if (cache != null)
			cache.setProgress(url, percent);
	}

	public final void setPlaybackPosition(String url, int position) {
		if (cache != null)
			cache.setPlaybackPosition(url, position);
	}

	/**
	 * Sets the map's cached flag directly; no file on disk is checked or touched.
	 */
	public final void setAvailable(String url, boolean flag) {
		if (cache != null)
			cache.setCached(url, flag);
	}

	public final void setStatus(String url, CacheItem.Status status) {
		if (cache != null)
			cache.setStatus(url, status);
	}

	/**
	 * Sends ERROR with an empty FILE and no message, so listeners cannot tell which URL or file
	 * failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILE", url);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * These broadcasts repeat FileDownloader's field names (FROM_URI, TO_PATH) so listeners read
	 * both kinds of event the same way.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev706653.app1030015.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Switching to the current file does nothing. With a current file, its map is registered and a
	 * save is started whether or not it changed, then the new file becomes current without
	 * merging. Example: current "a", switchFile("b") saves "a" and reuses the map registered for
	 * "b", or loads "b". With no current file, entries gathered before any file was chosen are
	 * merged into the new file's map.
	 */
	public final void switchFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile))
					return;

				if ((currentFile != null) && (currentFile.length() > 0)) {
					registerCacheMap(currentFile, cache);
					saveCache(currentFile);
				} else {
					setCurrentFile(filename, true);
					return;
				}
			}

			setCurrentFile(filename, false);
		}
	}

	/**
	 * Files flagged by markNotFound and the current file are skipped. The load carries
	 * MERGE_AND_DELETE, so the LOADED handler merges it into the current map, deletes the file and
	 * flags it; loadingFile is not set, so such loads are not limited to one at a time.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null) {
					notFound = settings.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev706653.app1030015.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The broadcaster is fetched first because every receiver below registers with it. The channel
	 * must exist before startForeground posts a notification on "audio_cache"; it uses low
	 * importance, stays hidden on the lock screen and has no badge, lights or vibration.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing or EMPTY map is replaced, then the status listener is attached so status
		// changes are broadcast from the start.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap(cacheListener);
		cache.statusListener = statusListener;

		// Each receiver is created and registered once per instance; savingFile and loadingFile
		// are reset as the matching receivers are registered, since no run is in progress yet.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless
	 * start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev706653.app1030015.AudioCache.action.START")) {
			// nothing to do on start
		} else if (action.equals("com.mivorio.dev706653.app1030015.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file; if there is none,
			// saveCache and startLoader ignore the empty name.
			if (((filename == null) || (filename.length() == 0)) && (currentFile != null)
					&& (currentFile.length() > 0))
				filename = currentFile;
			boolean needSave = true;
			// With ONLY_IF_CHANGED set, the save runs only when isChanged is true; without it, the
			// map is always written.
			if (intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.ONLY_IF_CHANGED", false))
				needSave = isChanged();
			if (needSave)
				saveCache(filename);
		} else if (action.equals("com.mivorio.dev706653.app1030015.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFile != null)
					&& (currentFile.length() > 0))
				filename = currentFile;
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev706653.app1030015.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.mivorio.dev706653.app1030015.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev706653.app1030015.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
			deleteCachedFile(url);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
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
	 * Receivers are unregistered before anything else so no broadcast arrives during teardown;
	 * savingFile is cleared on the way, so the final saveCurrent is not blocked by a save recorded
	 * earlier.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();

		// The listeners are detached because the map may still be held by the static registry and
		// must not call into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Applies FileDownloader's broadcasts to the current map. An event counts when the download
	 * was started for the current file or when the current map tracks its URL; only one of the
	 * action checks below can match.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String downloadCacheFile = intent.getStringExtra(
					"com.mivorio.dev706653.app1030015.extra.AUDIO_CACHE_FILENAME");

			// whether the download belongs to the currently open cache file
			boolean current = (downloadCacheFile != null)
					&& downloadCacheFile.equals(currentFile);

			// Marks the URL DOWNLOADING and pending (adding it again does nothing if download
			// already did), then re-broadcasts it as an AudioCache DOWNLOADING event.
			if ("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)
						&& (current || cache.contains(url))) {
					String filename = intent.getStringExtra(
							"com.mivorio.dev706653.app1030015.extra.TO_PATH");
					cache.setStatus(url, CacheItem.Status.DOWNLOADING);
					addPending(url);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.mivorio.dev706653.app1030015.extra.TO_PATH", filename);
					broadcaster.sendBroadcast(downloadingIntent);
				}
			}

			// Sets the cached flag and DOWNLOADED, and fires the autoplay PendingIntent if
			// requested; a cancelled target is ignored.
			if ("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (current || cache.contains(url))) {
					String filename = intent.getStringExtra(
							"com.mivorio.dev706653.app1030015.extra.TO_PATH");
					cache.setCached(url, true);
					cache.setStatus(url, CacheItem.Status.DOWNLOADED);
					if (intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.mivorio.dev706653.app1030015.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone
							}
						}
					}
					// Если кеш относится к текущему или из очереди, то
					// завершаем
					// загрузку файла
					boolean counted = (current || isPending(url));
					// counted was read before this removal, because afterwards isPending returns
					// false and the slot taken by download would never be released.
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(url, filename);
					if (counted) {
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}

				// A download tagged with another file is also handed to AudioCacheUpdater, even
				// when the block above already applied it because the current map tracks the URL.
				// All extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied, and the
				// updater's SAVED broadcast then fires autoplay and releases the slot.
				if (!current) {
					// the download belongs to another cache file: let
					// AudioCacheUpdater record it there
					String filename = intent.getStringExtra(
							"com.mivorio.dev706653.app1030015.extra.TO_PATH");
					if ((downloadCacheFile != null)
							&& !downloadCacheFile.isEmpty()
							&& (url != null)
							&& !url.isEmpty()
							&& (filename != null)
							&& !filename.isEmpty()) {
						Intent updateIntent = new Intent("com.mivorio.dev706653.app1030015.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra(
								"com.mivorio.dev706653.app1030015.extra.AUDIO_CACHE_FILENAME", downloadCacheFile);
						updateIntent.putExtra("com.mivorio.dev706653.app1030015.extra.KEY", url);
						updateIntent.putExtra("com.mivorio.dev706653.app1030015.extra.PATH", filename);
						android.support.v4.content.ContextCompat.startForegroundService(
								AudioCacheService.this, updateIntent);
					}
				}

			}
			// Only the file name is shown: the text after the last '/' or, failing that, the last
			// '\'. Example: "/data/audio/x.mp3" becomes "x.mp3".
			if ("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)
						&& (current || cache.contains(url))) {
					long progress = intent.getLongExtra("com.mivorio.dev706653.app1030015.extra.PROGRESS_BYTES",
							0);
					long total = intent.getLongExtra("com.mivorio.dev706653.app1030015.extra.TOTAL_BYTES", 0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev706653.app1030015.extra.TO_PATH");
					if (filename == null)
						filename = "";
					else {
						int i = filename.lastIndexOf('/');
						if (i < 0)
							i = filename.lastIndexOf('\\');
						if (i >= 0)
							filename = filename.substring(i + 1);
					}
					// When TOTAL_BYTES is missing both values read as 0, and setProgress(0, 0,
					// false) shows no progress bar.
					Notification notification = getNotificationBuilder()
							.setContentText(filename).setProgress((int) total, (int) progress,
									false).build();
					// Uses the id given to startForeground, so this replaces the foreground
					// notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);

				}
			}
			// The status always becomes CANCELLED, but a slot is released only for a download that
			// was counted, as for DOWNLOADED.
			if ("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)
						&& (current || cache.contains(url))) {
					cache.setStatus(url, CacheItem.Status.CANCELLED);
					boolean counted = current || isPending(url);
					if (counted) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			// Uses the downloader's message when it has one; otherwise the generic ERROR with no
			// message and an empty FILE is sent.
			if ("com.mivorio.dev706653.app1030015.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)
						&& (current || cache.contains(url))) {
					cache.setStatus(url, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev706653.app1030015.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FILE", url);
						broadcaster.sendBroadcast(errorIntent);
					} else
						broadcastError();
					boolean counted = current || isPending(url);
					if (counted) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only broadcasts for the file in savingFile are acted on, so outcomes of an earlier run are
	 * ignored. Each of the three outcomes clears savingFile and then starts the load queued in
	 * nextFile, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					// After this stamp isChanged is false until the next status change, deletion
					// or load.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev706653.app1030015.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev706653.app1030015.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles both kinds of load: a normal load of the current file and a MERGE_AND_DELETE load
	 * from loadAndMerge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					boolean merge = intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.MERGE_AND_DELETE",
							false);
					boolean loaded = false;
					// The loaded file's registered map absorbs the current map and becomes current
					// under the current name. Example: current "a", merging "old" makes the
					// combined map the one registered as "a", deletes "old" from the app's files
					// directory, flags it and drops it from the registry.
					if (merge) {
						if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
							AudioCacheMap map = getCacheMap(filename);
							// With no map registered under the name, nothing changes and no LOADED
							// broadcast is sent.
							if (map != null) {
								if (map != null) {
									map.deleteCallback = cacheListener;
									map.statusListener = statusListener;
									if ((map != cache) && (cache != null))
										map.merge(cache);
									cache = map;
									registerCacheMap(currentFile, cache);
								}
								File file = getFileStreamPath(
										filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean result) {
											// the outcome is not needed here
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0)
										&& (cacheMaps != null))
									cacheMaps.remove(filename);
								loaded = true;
							}
						}
					} else if (filename.equals(currentFile)) {
						setCurrentFile(filename, true);
						if (filename.equals(nextFile))
							nextFile = "";
						loaded = true;
						loadingFile = "";
					}
					// The change stamp makes the next saveCurrent write the loaded or merged
					// state.
					if (loaded) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				if (intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else if ((filename != null) && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.MERGE_AND_DELETE",
						false);
				if (!merge && (filename != null) && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Receives the outcome of downloads recorded into another file's map. SAVED always fires
	 * autoplay when requested and broadcasts DOWNLOADED; in every branch a slot is released only
	 * for a key still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev706653.app1030015.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.mivorio.dev706653.app1030015.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						--activeCount;
						if (activeCount <= 0) {
							activeCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.KEY");
				if ((key != null) && (key.length() > 0)
						&& isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeCount;
					if (activeCount <= 0) {
						activeCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev706653.app1030015.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev706653.app1030015.extra.KEY");
				if ((key != null) && (key.length() > 0)
						&& isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeCount;
					if (activeCount <= 0) {
						activeCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}
}
