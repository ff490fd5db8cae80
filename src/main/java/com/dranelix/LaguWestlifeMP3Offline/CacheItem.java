package com.dranelix.LaguWestlifeMP3Offline;

/**
 * One entry of an AudioCacheMap: the URI it is kept under, the file it is downloaded to and its state.
 */
public class CacheItem {

	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	final String	key;
	String			filePath		= "";
	boolean			downloaded;
	int				priority;
	int				progress;
	Status			status			= Status.READY;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * What a lookup of an unknown key gives: no file, not downloaded, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem( "" );
	}
}
