/*
 * Keeps an AudioCacheMap of downloaded audio keyed by source URI, starts downloads and deletions,
 * and persists the map to named cache files. Requests arrive as onStartCommand intents or through
 * the AudioCacheApi methods of the bound service. The FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services do the downloading, saving, loading and
 * updating, and their results return as local broadcasts to the four inner receivers. Maps live in
 * a static registry keyed by cache file name, and currentFileName names the one this instance
 * uses. A foreground notification is held while downloads counted by activeDownloads are in
 * flight, and releasing the last one saves the map when lastActivityTime is newer than
 * lastSaveTime.
 */
package com.dorsatro.qasidah.nasidaria;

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

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM have empty branches
	 * there, so sending them only brings the service up.
	 */
	private static final String ACTION_START = "com.dorsatro.qasidah.nasidaria.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.dorsatro.qasidah.nasidaria.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.dorsatro.qasidah.nasidaria.AudioCache.action.DELETE";
	private static final String ACTION_SAVE_CACHE = "com.dorsatro.qasidah.nasidaria.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.dorsatro.qasidah.nasidaria.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.dorsatro.qasidah.nasidaria.AudioCache.action.SET_ITEM";

	// Outgoing service actions:
	private static final String ACTION_SET_DOWNLOADED = "com.dorsatro.qasidah.nasidaria.AudioCacheUpdater.action.SET_DOWNLOADED";
	/**
	 * Sent to FileDownloader by cancelDownload; the outcome comes back as
	 * FILE_DOWNLOADER_CANCELLED.
	 */
	private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.dorsatro.qasidah.nasidaria.FileDownloader.action.CANCEL";

	// Intent extras:
	private static final String EXTRA_FILENAME = "com.dorsatro.qasidah.nasidaria.extra.FILENAME";
	/**
	 * Carries the cache key, which is the source URI of a download.
	 */
	static final String EXTRA_FROM_URI = "com.dorsatro.qasidah.nasidaria.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.dorsatro.qasidah.nasidaria.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.dorsatro.qasidah.nasidaria.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorsatro.qasidah.nasidaria.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "com.dorsatro.qasidah.nasidaria.extra.TIMESTAMP";
	private static final String EXTRA_AUTOPLAY = "com.dorsatro.qasidah.nasidaria.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.dorsatro.qasidah.nasidaria.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorsatro.qasidah.nasidaria.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_OVERWRITE = "com.dorsatro.qasidah.nasidaria.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.dorsatro.qasidah.nasidaria.extra.ERROR_MESSAGE";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.dorsatro.qasidah.nasidaria.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_KEY = "com.dorsatro.qasidah.nasidaria.extra.KEY";
	private static final String EXTRA_PATH = "com.dorsatro.qasidah.nasidaria.extra.PATH";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dorsatro.qasidah.nasidaria.extra.MERGE_AND_DELETE";
	static final String EXTRA_STATUS = "com.dorsatro.qasidah.nasidaria.extra.STATUS";
	static final String EXTRA_FILE = "com.dorsatro.qasidah.nasidaria.extra.FILE";
	/**
	 * Read as longs and cast to int when drawn into the notification's progress bar.
	 */
	private static final String EXTRA_PROGRESS_BYTES = "com.dorsatro.qasidah.nasidaria.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.dorsatro.qasidah.nasidaria.extra.TOTAL_BYTES";

	// Outgoing Broadcast Actions:
	private static final String BROADCAST_DOWNLOADING = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app process see them.
	 */
	static final String BROADCAST_DOWNLOADED = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DELETED = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_CANCELLED = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_STATUS_CHANGE = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_LOADED = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_SAVED = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.SAVED";

	// Incoming Broadcast Actions:
	private static final String SAVER_BROADCAST_SAVED = "com.dorsatro.qasidah.nasidaria.AudioCacheSaver.broadcast.SAVED";
	/**
	 * Results from the saver, loader, updater and downloader services; onCreate registers one
	 * receiver per group.
	 */
	private static final String SAVER_BROADCAST_CANCELLED = "com.dorsatro.qasidah.nasidaria.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCacheSaver.broadcast.ERROR";
	private static final String LOADER_BROADCAST_LOADED = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.ERROR";
	private static final String UPDATER_BROADCAST_SAVED = "com.dorsatro.qasidah.nasidaria.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.dorsatro.qasidah.nasidaria.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCacheUpdater.broadcast.ERROR";
	private static final String FILE_DOWNLOADER_DOWNLOADING = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.DOWNLOADING";
	private static final String FILE_DOWNLOADER_DOWNLOADED = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.DOWNLOADED";
	private static final String FILE_DOWNLOADER_ERROR = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.ERROR";
	private static final String FILE_DOWNLOADER_CANCELLED = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.CANCELLED";
	private static final String FILE_DOWNLOADER_PROGRESS = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.PROGRESS";


	/**
	 * SharedPreferences file holding notfound_<name> flags for cache files that must not be loaded
	 * again.
	 */
	private static final String PREFNAME = "AudioCacheService";

	private static final int DEFAULT_CACHE_SIZE = 1024;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is in flight, or "" when none; a second save under the
	 * same name is dropped while it is set.
	 */
	private String saverFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose plain load is in flight, or "" when none; loader results are
	 * matched against it.
	 */
	private String loaderFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;

	/**
	 * Counts downloads holding the foreground notification. Every completion, cancel or error for
	 * a pending key lowers it, and so does a request that starts no download. At zero the cache is
	 * saved if modified and the notification is removed. It is clamped to zero so that extra
	 * results cannot leave it negative.
	 */
	private int activeDownloads;
	/**
	 * Keys whose download results count against activeDownloads; it is set to null whenever it
	 * empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file whose map is in cache; "" means none has been selected yet, which
	 * switchCacheFile treats as a first selection that keeps the present items.
	 */
	private String currentFileName = "";
	/**
	 * A load waiting for the in-flight save to finish; each saver result starts it and clears it.
	 */
	private String queuedFileName = "";
	/**
	 * isCacheModified compares these two: status changes and loads stamp lastActivityTime, and
	 * only a matching successful save stamps lastSaveTime.
	 */
	private long lastActivityTime;
	private long lastSaveTime;

	private AudioCacheMap cache;
	/**
	 * Optional second listener that cacheStatusListener forwards every change to.
	 */
	private AudioCacheApi.StatusListener statusListener;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so settings from earlier builds carry over.
	 */
	private NotificationCompat.Builder notificationBuilder;

	// Shared between service instances
	private static Map<String, AudioCacheMap> cacheMaps;

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call raises activeDownloads by one. stopForegroundNotification lowers it, for each
	 * result of a download and for a request that starts no download; stopForeground runs only
	 * when it reaches zero.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: two downloads started give 2; the first result gives 1 and keeps the notification,
	 * the second gives 0, saves the cache if modified and removes the notification. A result
	 * arriving at 0 gives -1, which is reset to 0.
	 */
	private void stopForegroundNotification()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	/**
	 * Registers map under key in the static registry shared by all instances, creating the
	 * ConcurrentHashMap on first use; a null map removes the entry and a null or empty key is
	 * ignored.
	 */
	public static void putCacheMap(String key, AudioCacheMap map)
	{
		if (key == null || key.length() == 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null)
		{
			if (map != null)
			{
				cacheMaps.put(key, map);
			}
			else
			{
				cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before anything was registered, or when nothing is
	 * registered under key.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if (key != null && key.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(key);
		}

		return null;
	}

	/**
	 * Stores notfound_<key> as true, which makes loadCacheIfNeeded skip that name; apply() updates
	 * the in-memory preferences at once and writes to disk in the background. Example: key "a" is
	 * stored as notfound_a.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key == null || key.length() == 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		String lookupKey = "notfound_" + key;

		editor.putBoolean(lookupKey, true);

		editor.apply();
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
	 * file other than the current one. A key not marked pending leaves the foreground count alone.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key == null || key.length() == 0)
					return;

				String path = intent.getStringExtra(EXTRA_PATH);

				// Fires the autoplay PendingIntent when the broadcast asks for it; a cancelled
				// PendingIntent throws, and that is ignored.
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
				{
					PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

					if (pi != null)
					{
						try
						{
							pi.send();
						}
						catch (PendingIntent.CanceledException ce)
						{

						}
					}
				}

				// Both branches broadcast DOWNLOADED; only a pending key also releases its share
				// of the foreground count.
				if (isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);

					stopForegroundNotification();
				}
				else
				{
					broadcastDownloaded(key, path);
				}
			}
			else if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				// Cancel and error send no broadcast of their own; they only release a pending
				// key's foreground hold.
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key == null || key.length() == 0)
					return;

				if (isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					stopForegroundNotification();
				}
			}
			else if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key == null || key.length() == 0)
					return;

				if (isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					stopForegroundNotification();
				}
			}
		}
	}

	/**
	 * Called by the map when it drops an item; wasDeleted tells whether its file went away, and a
	 * failure is reported as an error naming the path.
	 */
	private AudioCacheMap.CacheRemovalListener removalListener = new AudioCacheMap.CacheRemovalListener()
	{
		@Override
		public void onRemoved(String keyRemoved, String keyPath, boolean wasDeleted)
		{
			if (wasDeleted)
			{
				broadcastDeleted(keyRemoved, keyPath);
			}
			else
			{
				broadcastErrorMessage(keyRemoved, getString(R.string.unable_to_delete_file, keyPath));
			}
		}
	};

    /**
     * Instance field initializers, removalListener included, run before this body, so the map is
     * built with a non-null listener. onCreate replaces the map only if it is null or the EMPTY
     * map.
     */
    public AudioCacheService ()
    {
        super();

		cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
    }

    /**
     * Every state change stamps lastActivityTime, which keeps isCacheModified true until the next
     * successful save, and is re-broadcast as STATUS_CHANGE with the state's enum name and the
     * key.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState state)
        {
            lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any receiver or listener runs, since all of them send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channel id "audio_cache" matches the one getNotificationBuilder uses; low importance, no
		// badge, lights or vibration, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			String channelId = "audio_cache";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);

		// Without this, status changes would not be re-broadcast or mark the cache modified.
		cache.statusListener = cacheStatusListener;

		// Each receiver is registered at most once per instance. Each filter lists
		// CATEGORY_DEFAULT because an intent is delivered only when all of its categories are in
		// the filter.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);
			filter.addAction(FILE_DOWNLOADER_DOWNLOADING);
			filter.addAction(FILE_DOWNLOADER_PROGRESS);
			filter.addAction(FILE_DOWNLOADER_CANCELLED);
			filter.addAction(FILE_DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				saverFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

    @Override
    public void onDestroy ()
    {
		// Receivers are removed first so that no late result touches the map after it is detached
		// below.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        // Saves only if activity is newer than the last successful save.
        saveCurrentCache();

		// The map may still be held in the static registry, so its listeners are cleared to stop
		// it calling into this destroyed instance.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.removalListener = null;
		}

		cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory();
    }

    /**
     * Every branch relies on intent.getAction(), so the intent must carry an action.
     * START_NOT_STICKY means the service is not recreated after being killed unless start intents
     * are pending.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
		String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing or empty name falls back to currentFileName; if both are empty,
            // startSaving and startCacheLoader ignore the request.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

			// With onlyIfChanged set, nothing is saved unless lastActivityTime is newer than
			// lastSaveTime.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			if (!onlyIfChanged || isCacheModified())
				saveCacheFile(fileName);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

			startCacheLoader(fileName);
        }
        else
        if (action.equals(ACTION_SET_ITEM))
        {
        }
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			// A key that is already pending is not started again; see requestDownload.
			requestDownload(fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromURI);
		}

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * key must be non-null. With no current file, the new one is selected with save set, so the
	 * present items carry into it. Otherwise the current map is first registered and saved under
	 * its own name, and the new file starts without those items. Example: current "a", key "b":
	 * the map is saved as "a", then "b" is looked up or loaded.
	 */
	public void switchCacheFile(String key)
	{
		if (key.length() > 0)
		{
			if (cache != null)
			{
				if (key.equals(currentFileName))
					return;

				if (currentFileName == null || currentFileName.length() <= 0)
				{
					selectCacheFile(key, true);
					return;
				}

				putCacheMap(currentFileName, cache);
				saveCacheFile(currentFileName);
			}

			selectCacheFile(key, false);
		}
	}

	/**
	 * Loads fileName with the merge-and-delete flag. The loader receiver then merges the current
	 * items into the loaded map, adopts it, deletes the file and marks it not found. Cancel and
	 * error results for this load are matched against loaderFileName, which this call does not
	 * set. Example: "a" is skipped once notfound_a is true.
	 */
	public void loadCacheIfNeeded(String fileName)
	{
		if (fileName.length() > 0)
        {
			// Skip files that are already known not to exist

            boolean tryLoading = true;

			SharedPreferences prefs = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);

			if (prefs != null)
			{
				String key = "notfound_" + fileName;
				boolean notfound = prefs.getBoolean(key, false);

				if (notfound)
					tryLoading = false;
			}

			if (tryLoading && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * A null key or a null set counts as not pending.
	 */
	boolean isPendingDownload(String key)
	{
		return (pendingDownloads != null &&
				key != null &&
				pendingDownloads.contains(key))
		;
	}

	/**
	 * Raises the foreground count first; every later return either keeps that hold by adding key
	 * to pendingDownloads or releases it with stopForegroundNotification. A key already pending
	 * returns true without a second hold. Returns false when the map is missing, the key is empty,
	 * or NetworkUtils.getStatus() is false and the cached copy was not used.
	 */
	public boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(key))
		{
			return true;
		}

		Notification notification =
				getNotificationBuilder()
						.setContentText("")
						.build()
		;

		startForegroundNotification(notification);

		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				if (!overwrite)
				{
					// A cached entry counts only if its file still exists; otherwise it is
					// downloaded again.
					if (cache.isInCache(key))
					{
						// Make sure the path exists

						String path = cache.getKeyPath(key);
						File file = new File(path);

						if (file.exists())
						{
							cache.setItemState(key, CacheItem.CacheItemState.READY);

							broadcastAlreadyInCache(key, path);
							stopForegroundNotification();
							return true;
						}
					}
				}

				if (NetworkUtils.getStatus())
				{
					// The key is marked QUEUED and gets a fresh path from generateNextPath; the
					// downloader's target is read back through getKeyPath after setQueuedPath
					// stores it.
					cache.setItemState(key, CacheItem.CacheItemState.QUEUED);

					File cacheDir = new File(cache.getPath());
					cacheDir.mkdirs();

					String path = cache.generateNextPath(key);
					cache.setQueuedPath(key, path);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, key);
					intent.putExtra(EXTRA_TO_PATH, cache.getKeyPath(key));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// The current cache file name lets the downloader receiver tell whether the
					// result still belongs to the map in use when it arrives.
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

					if (autoplayIntent != null)
					{
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}

					// overwrite only decides whether the cached copy above is checked; the
					// downloader is always told false.
					intent.putExtra(EXTRA_OVERWRITE, false);

					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

					startService(intent);

					// The receiver's DOWNLOADING branch adds the key again, which the set absorbs.
					addPendingDownload(key);

					return true;
				}
			}
		}

		stopForegroundNotification();
		return false;
	}

	@Override
	public boolean downloadFile(String fromURI)
    {
        return requestDownload(fromURI, false, false, null);
    }

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
	 * sets CANCELLED and releases the foreground hold.
	 */
	@Override
    public void cancelDownload(String key)
    {
        if (cache != null)
        {
            if (key != null && key.length() > 0)
            {
                CacheItem.CacheItemState itemState = cache.getItemState(key);

                if (itemState == CacheItem.CacheItemState.QUEUED ||
                        itemState == CacheItem.CacheItemState.DOWNLOADING)
                {
                    Intent intent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Acts only when NetworkUtils.getStatus() is true and key is cached. Returns true whenever the
     * key is cached, even if the path is empty or the delete still runs later in FileDeleteTask;
     * the real outcome arrives as DELETED or ERROR. A cached key whose file is already gone is
     * unflagged at once, with no broadcast.
     */
    @Override
	public boolean deleteCachedFile(final String key)
    {
        if (cache != null)
        {
            if (key != null && key.length() > 0)
            {
				if (NetworkUtils.getStatus())
				{
					if (cache.isInCache(key))
					{
						final String path = cache.getKeyPath(key);

						if (path != null && path.length() > 0)
						{
							File file = new File(path);

							if (file.exists())
							{
								// The item is only marked as not cached once the file is gone
								new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener()
                                        {
                                            @Override
                                            public void onResult(boolean deleted)
                                            {
                                                if (deleted)
                                                {
                                                    cache.changeCachedFlag(key, false);
                                                    cache.setItemState(key, CacheItem.CacheItemState.READY);
                                                    broadcastDeleted(key, path);
                                                }
                                                else
                                                {
                                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }
                                ).execute(path);
							}
							else
							{
								cache.changeCachedFlag(key, false);
								cache.setItemState(key, CacheItem.CacheItemState.READY);
							}
						}

						return true;
					}
				}
			}
        }

        return false;
    }

	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

    /**
     * These accessors forward to the current map; cache is null only after onDestroy, when they
     * return an empty item, false or "".
     */
    @Override
    public CacheItem getCacheItem(String key)
    {
		if (cache != null)
			return cache.getItem(key);

		return CacheItem.getEmptyItem();
    }

    @Override
    public boolean hasItem(String key)
    {
		if (cache != null)
			return cache.hasItem(key);

		return false;
    }

    @Override
    public boolean isItemCached(String key)
    {
		if (cache != null)
			return cache.isInCache(key);

		return false;
    }

    @Override
    public void setItemFlag(String key, boolean isCached)
    {
		if (cache != null)
			cache.changeCachedFlag(key, isCached);
    }

    @Override
    public String getItemPath(String key)
    {
		if (cache != null)
			return cache.getKeyPath(key);

		return "";
    }

	@Override
	public String getItemStoragePath(String key)
	{
		if (cache != null)
			return cache.getKeyStoragePath(key);

		return "";
	}

    @Override
    public void setItemState(String key, CacheItem.CacheItemState state)
    {
		if (cache != null)
			cache.setItemState(key, state);
    }

	public String getCacheDirectory()
	{
		String path = "";

		if (cache != null)
		{
			path = cache.getPath();
		}

		return path;
	}

    @Override
    public void setItemSize(String key, int size)
    {
		if (cache != null)
			cache.setKeySize(key, size);
    }

    @Override
    public void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state)
    {
		if (cache != null)
			cache.setKeySizeAndState(key, size, state);
    }

    private void broadcastDownloading (String fromURI, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
	}

    void broadcastDownloaded (String fromURI, String path)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
	}

    /**
     * Sends an empty EXTRA_FILE and no message, so listeners cannot tell which key failed.
     */
    void broadcastError ()
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
	}

    void broadcastErrorMessage (String key, String text)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, text);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
	}

    void broadcastDeleted (String fromURI, String path)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
	}

    void broadcastLoaded (String fileName)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

    /**
     * The key goes under EXTRA_FILENAME, not under EXTRA_FROM_URI as in the download broadcasts.
     */
    void broadcastCancelled (String key)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastAlreadyInCache (String fromURI, String path)
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles FileDownloader results. EXTRA_AUDIO_CACHE_FILENAME names the cache file that was
	 * current when the download was requested. A result is applied to the map when that file is
	 * still current or the map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			boolean forCurrentFile = (filename != null && filename.equals(currentFileName));

            if (FILE_DOWNLOADER_DOWNLOADING.equals(action))
			{
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentFile || cache.hasItem(fromURI))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						cache.setItemState(fromURI, CacheItem.CacheItemState.DOWNLOADING);

						// A download seen here becomes pending even if this instance did not start
						// it, so its later result releases a foreground hold.
						addPendingDownload(fromURI);

						broadcastDownloading(fromURI, path);
					}
				}
			}

            if (FILE_DOWNLOADER_DOWNLOADED.equals(action))
			{
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentFile || cache.hasItem(fromURI))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.changeCachedFlag(fromURI, true);
                        cache.setItemState(fromURI, CacheItem.CacheItemState.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (PendingIntent.CanceledException ce)
								{

								}
							}
						}

						// Only downloads started by this service count towards the foreground state
						boolean forQueue = (forCurrentFile || isPendingDownload(fromURI));

						// forQueue is computed before the key is removed here, since removal would
						// make isPendingDownload return false.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromURI);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

                        broadcastDownloaded(fromURI, path);

						if (forQueue)
						{
							stopForegroundNotification();
						}
					}

					// Downloads for another cache file are recorded by the updater service
					if (!forCurrentFile)
					{
						// Example: a download requested while "a" was current finishes after a
						// switch to "b". filename "a" differs, so AudioCacheUpdater gets every
						// original extra plus the cache name, key and stored path, and its SAVED
						// broadcast returns to the updater receiver.
						String fileStoragePath = intent.getStringExtra(EXTRA_TO_PATH);

						if (filename != null && filename.length() > 0 &&
								fromURI != null && fromURI.length() > 0 &&
								fileStoragePath != null && fileStoragePath.length() > 0
								)
						{
							Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null,
									getApplicationContext(), AudioCacheUpdater.class
							);

							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updaterIntent.putExtra(EXTRA_KEY, fromURI);
							updaterIntent.putExtra(EXTRA_PATH, fileStoragePath);

							// Started as a foreground service, so on API 26 and later the updater
							// has to call startForeground shortly after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if (FILE_DOWNLOADER_PROGRESS.equals(action))
			{
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length() > 0)
				{
					if ((forCurrentFile || cache.hasItem(fromURI)))
					{
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Example: path "/d/c/f1" becomes "f1"; a path with no slash falls back to
						// the last backslash, and a path with neither is shown whole.
						String fileName = "";

						if (path != null)
						{
							fileName = path;

							int index = fileName.lastIndexOf('/');
							if (index < 0)
								index = fileName.lastIndexOf('\\');

							if (index >= 0)
								fileName = fileName.substring(index + 1);
						}

						// The notification id matches the one given to startForeground, so this
						// updates the same notification instead of adding one.
						Notification notification =
								getNotificationBuilder()
										.setContentText(fileName)
										.setProgress((int) totalBytes, (int) progressBytes, false)
										.build()
						;

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if (FILE_DOWNLOADER_CANCELLED.equals(action))
			{
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentFile || cache.hasItem(fromURI))
					{
						cache.setItemState(fromURI, CacheItem.CacheItemState.CANCELLED);

						// A cancel releases a hold only for the current file or a pending key.
						if (forCurrentFile || isPendingDownload(fromURI))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromURI);

								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							stopForegroundNotification();
						}
					}
				}
			}
			else if (FILE_DOWNLOADER_ERROR.equals(action))
			{
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentFile || cache.hasItem(fromURI))
					{
						cache.setItemState(fromURI, CacheItem.CacheItemState.ERROR);
						// The key is sent under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE,
						// as broadcastErrorMessage does.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

						if (message != null && message.length() > 0)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_ERROR);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_FILE, fromURI);
							i.putExtra(EXTRA_ERROR_MESSAGE, message);
							broadcastManager.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}

						if (forCurrentFile || isPendingDownload(fromURI))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromURI);

								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							stopForegroundNotification();
						}
					}
				}
			}
		}
	}

	/**
	 * If no map is registered for key, a fresh map is registered and the file is loaded into it,
	 * with the result applied by the loader receiver; when save is true, the fresh map first takes
	 * the current map's items. If a map is registered, it is rewired to this service's listeners
	 * and, when save is true, merged with the current map. currentFileName changes last.
	 */
	private void selectCacheFile(String key, boolean save)
    {
        AudioCacheMap possibleCache = getCacheMap(key);

        if (possibleCache == null)
        {
            AudioCacheMap gathered = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
            if (save && gathered != null)
                cache.merge(gathered);
            cache.statusListener = cacheStatusListener;
            putCacheMap(key, cache);
            startCacheLoader(key);
        }
        else
        {
            possibleCache.removalListener = removalListener;
            possibleCache.statusListener = cacheStatusListener;

			if (save && cache != null && possibleCache != cache)
                possibleCache.merge(cache);
            cache = possibleCache;
        }

        currentFileName = key;
    }

    /**
     * Runs when the last download result arrives and from onDestroy.
     */
    private void saveCurrentCache()
    {
		if (isCacheModified())
			saveCacheFile(currentFileName);
    }

    /**
     * Saves the current map whatever fileName is, and registers it under that name.
     */
    private void saveCacheFile(String fileName)
    {
		startSaving(fileName, cache);
    }

	/**
	 * Handles AudioCacheSaver results; only the reply for saverFileName is used, so a reply for
	 * any other name is dropped. Each handled result clears saverFileName and starts any load
	 * waiting in queuedFileName. Only success stamps lastSaveTime, so after a cancel or error the
	 * cache still counts as modified.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.equals(saverFileName))
                {
                    lastSaveTime = System.currentTimeMillis();

					Intent i = new Intent();
					i.setAction(BROADCAST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, key);
					broadcastManager.sendBroadcast(i);

                    saverFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startCacheLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.equals(saverFileName))
                {
                    broadcastCancelled(key);

                    saverFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startCacheLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if (SAVER_BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FILENAME);

                if (key != null && key.equals(saverFileName))
                {
                    broadcastError();

                    saverFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startCacheLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

	/**
	 * Drops the request for an empty name, a null map, or the name already being saved. The intent
	 * carries only the name; the map is placed in the static registry under that name first.
	 */
	private void startSaving(String key, AudioCacheMap cachemap)
	{
		if (key != null && key.length() > 0 && cachemap != null)
		{
			if (!key.equals(saverFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(key, cachemap);
				intent.putExtra(EXTRA_FILENAME, key);

				saverFileName = key;

				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. With the merge-and-delete flag, set by loadCacheIfNeeded,
	 * a loaded file other than the current one is merged into the current cache and then
	 * discarded. Without the flag, only a load of currentFileName is applied.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0)
                {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// Merge the loaded file into the current cache, then drop it

                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName))
                        {
                            // The loaded map is looked up in the registry under its file name.
                            AudioCacheMap loadedMap = getCacheMap(fileName);

                            if (loadedMap != null)
                            {
                                loadedMap.removalListener = removalListener;
                                loadedMap.statusListener = cacheStatusListener;

                                // The current items are merged into the loaded map, which then
                                // replaces cache and is registered under currentFileName; an empty
                                // currentFileName leaves it unregistered.
                                if (loadedMap != cache && cache != null)
                                    loadedMap.merge(cache);

                                cache = loadedMap;
                                putCacheMap(currentFileName, cache);

                                // we just delete the file from internal storage
                                File f = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String path = f.getAbsolutePath();

                                if (f.exists())
                                    new FileDeleteTask(
                                            new CacheDeleteListener(AudioCacheService.this, path)
                                    ).execute(path);

                                // Don't try to load this file again
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0)
                                {
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }

                                // Stamping activity makes the merged map count as modified for the
                                // next save.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }

                    }
                    else
                    if (fileName.equals(currentFileName))
                    {
                        // Re-selecting with save set rewires the registered map to this instance's
                        // listeners. If the registry holds a map other than cache, the current
                        // items are merged into it.
                        selectCacheFile(fileName, true);

                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
                        loaderFileName = "";
                    }
                }
            }
            else
            if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null)
                {
                    if (fileName.equals(loaderFileName))
                    {
						broadcastCancelled(fileName);
                        loaderFileName = "";
                    }
                }
            }
            else
			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				// With the merge flag, a missing file is marked so that loadCacheIfNeeded never
				// asks for it again; otherwise an error is broadcast only for the load in flight.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
					markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null && fileName.equals(loaderFileName))
                    {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
			}
            else
            if (LOADER_BROADCAST_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Errors from merge loads are dropped.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (fileName != null && fileName.equals(loaderFileName))
					{
						broadcastError();
						loaderFileName = "";
					}
				}
            }
		}
	}

    /**
     * Skips an empty key and the load already in flight. It sets loaderFileName so the result can
     * be matched, and clears queuedFileName if that names the same file.
     */
    void startCacheLoader(String key)
    {
        if (key != null && key.length() > 0)
        {
            if (!key.equals(loaderFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, key);

                loaderFileName = key;

                startService(intent);

                if (key.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

	/**
	 * Example: a status change at 5000 ms after a save at 4000 ms gives true; a matching save
	 * finishing later brings it back to false.
	 */
	private boolean isCacheModified()
	{
		return (lastActivityTime > lastSaveTime);
	}

	/**
	 * Every caller changes the same builder, so a progress bar set by the progress branch stays on
	 * it and shows in later builds, such as the one requestDownload makes.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}

		return notificationBuilder;
	}
}
