/*
 * Marks one downloaded key as cached in a named cache map and writes that map back to internal
 * storage. It uses the map that AudioCacheService has registered under the name, or else loads the
 * file, or else starts an empty map. A map it loads or creates is not registered and is dropped
 * after saving.
 */
package com.dorsatro.qasidah.nasidaria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was asked for, when that is no longer
 * AudioCacheService's current file, and saves that file. The answer carries the request's
 * extras (key, path, autoplay). Started as a foreground service by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST_SAVED = "com.dorsatro.qasidah.nasidaria.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorsatro.qasidah.nasidaria.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.dorsatro.qasidah.nasidaria.extra.KEY";
	private static final String EXTRA_PATH = "com.dorsatro.qasidah.nasidaria.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file is not an error; the map simply starts empty with the default
					// capacity.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// setQueuedPath may add the key, which can trim the oldest entries past capacity and
			// delete their files.
			map.setQueuedPath(key, intent.getStringExtra(EXTRA_PATH));
			map.changeCachedFlag(key, true);
			// A loaded map has no status listener, so this notifies no one; a registered map's
			// listener hears of it only if the state changed.
			map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
			map.save(this, fileName);
			broadcast.setAction(BROADCAST_SAVED);
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
