package com.dorsatro.qasidah.nasidaria;

/**
 * One entry of an AudioCacheMap: where its file is, its size, whether the file is cached, and the
 * state of its download.
 */
final class CacheItem {
	enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	int size;
	boolean cached;
	CacheItemState state = CacheItemState.READY;

	/** A new item with nothing cached, for a key that has none. */
	static CacheItem getEmptyItem() {
		return new CacheItem();
	}
}
