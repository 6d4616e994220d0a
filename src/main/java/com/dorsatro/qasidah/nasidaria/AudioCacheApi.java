package com.dorsatro.qasidah.nasidaria;

/**
 * What a bound client of AudioCacheService can ask of the audio cache. Keys are the source URLs.
 */
interface AudioCacheApi {
	/** Told of every change of an item's state. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemState state);
	}

	boolean downloadFile(String fromURI);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isItemCached(String key);

	void setItemFlag(String key, boolean isCached);

	String getItemPath(String key);

	String getItemStoragePath(String key);

	void setItemState(String key, CacheItem.CacheItemState state);

	void setItemSize(String key, int size);

	void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state);
}
