package com.dranelix.LaguWestlifeMP3Offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService asks of the cache: the entries by URI, their state, and
 * the downloads and deletes of their files.
 */
public interface CacheController {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String getCurrentCachePath();

	void setItemPinned(String key, boolean pinned);

	void setItemPriority(String key, int priority);

	void setItemStatusAt(String key, int progress, CacheItem.Status status);

	void setItemStatus(String key, CacheItem.Status status);

	boolean startDownload(String fromUri);

	boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String fromUri);
}
