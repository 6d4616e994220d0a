package com.dorsatro.qasidah.nasidaria;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps cache keys (source URLs) to CacheItems, oldest first. Past its capacity it drops its oldest
 * entries, deletes their files and tells removalListener. Every state change reaches
 * statusListener. Its methods may be called from the cache services' worker threads.
 */
final class AudioCacheMap {
	/** Removed entries: the key, its file, and whether that file is gone. */
	interface CacheRemovalListener {
		void onRemoved(String keyRemoved, String keyPath, boolean wasDeleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String DIRECTORY = "audio_cache";

	volatile AudioCacheApi.StatusListener statusListener;
	volatile CacheRemovalListener removalListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	private int nextFileNumber;

	AudioCacheMap(int capacity, CacheRemovalListener removalListener) {
		this.capacity = capacity;
		this.removalListener = removalListener;
	}

	/** The folder the cached files are written to. */
	String getPath() {
		return new File(NasidariaApplication.getContext().getCacheDir(), DIRECTORY).getPath();
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.getEmptyItem();
	}

	synchronized CacheItem.CacheItemState getItemState(String key) {
		return getItem(key).state;
	}

	void setItemState(String key, CacheItem.CacheItemState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.state != state;
			item.state = state;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	synchronized void changeCachedFlag(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	/** The item's file, cached or not yet; "" for an unknown key. */
	synchronized String getKeyPath(String key) {
		return getItem(key).path;
	}

	/** The item's file while it is cached, else "". */
	synchronized String getKeyStoragePath(String key) {
		CacheItem item = getItem(key);
		return item.cached ? item.path : "";
	}

	/** A file in getPath() that no item and no existing file uses, named after the key's type. */
	synchronized String generateNextPath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
		File file;
		do {
			file = new File(getPath(), (++nextFileNumber) + suffix);
		} while (file.exists() || usesPath(file.getPath()));
		return file.getPath();
	}

	private boolean usesPath(String path) {
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	synchronized void setQueuedPath(String key, String path) {
		obtain(key).path = path;
	}

	synchronized void setKeySize(String key, int size) {
		obtain(key).size = size;
	}

	void setKeySizeAndState(String key, int size, CacheItem.CacheItemState state) {
		setKeySize(key, size);
		setItemState(key, state);
	}

	/** Takes the other map's items that this one lacks, or has without a cached file. */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || !mine.cached && entry.getValue().cached) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
		trim();
	}

	private synchronized CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	/** Drops the oldest entries past the capacity, deleting their files. */
	private synchronized void trim() {
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		while (items.size() > capacity && oldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			String path = entry.getValue().path;
			File file = new File(path);
			boolean deleted = path.isEmpty() || file.delete() || !file.exists();
			CacheRemovalListener listener = removalListener;
			if (listener != null) {
				listener.onRemoved(entry.getKey(), path, deleted);
			}
		}
	}

	/** Writes the items to a file in internal storage. */
	void save(Context context, String fileName) throws IOException {
		Map<String, CacheItem> saved;
		synchronized (this) {
			saved = new LinkedHashMap<>(items);
		}
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeInt(saved.size());
			for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeInt(item.size);
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
			}
		}
	}

	/** Reads a map that save wrote, with the default capacity and no listeners. */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(fileName)))) {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.size = in.readInt();
				item.cached = in.readBoolean();
				item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
				map.items.put(key, item);
			}
		}
		return map;
	}
}
