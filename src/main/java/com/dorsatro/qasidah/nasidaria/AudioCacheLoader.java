/*
 * Loads a saved cache map in the background and announces the outcome as a local broadcast. It
 * reads the file named by the FILENAME extra and registers the map with AudioCacheService only
 * after the whole file has been read. The answer's action is LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.dorsatro.qasidah.nasidaria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from internal storage and registers its map under the file's name with
 * AudioCacheService; the MERGE_AND_DELETE extra is echoed in the answer.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.dorsatro.qasidah.nasidaria.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dorsatro.qasidah.nasidaria.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// Starts as ERROR, so any failure other than a missing file keeps that action.
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
			broadcast.setAction(BROADCAST_LOADED);
		} catch (FileNotFoundException e) {
			// This catch must stay ahead of the IOException one, since FileNotFoundException is an
			// IOException.
			broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
		} catch (IOException | IllegalArgumentException e) {
			// An unknown state name in the file makes valueOf in AudioCacheMap.load throw
			// IllegalArgumentException.
			e.printStackTrace();
		}
		// Receivers must list CATEGORY_DEFAULT in their filter to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
