/*
 * Saves a registered cache map to internal storage, one request at a time on the IntentService's
 * worker thread. onHandleIntent looks the map up in AudioCacheService by the FILENAME extra and
 * writes it under that same name. It answers with a local SAVED or ERROR broadcast that carries
 * the name back.
 */
package com.dorsatro.qasidah.nasidaria;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a cache file name to that file in internal storage.
 * Started as a foreground service by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.dorsatro.qasidah.nasidaria.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCacheSaver.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.dorsatro.qasidah.nasidaria.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the services that write cache files, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground status is taken once, at creation, before the first intent is handled;
		// AudioCacheUpdater uses the same notification id.
		startForeground(R.id.audio_cache_file_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String action = BROADCAST_ERROR;
		// If no map is registered under the name, the action stays ERROR and nothing is written,
		// so an existing file is left as it was.
		if (map != null) {
			try {
				map.save(this, fileName);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
