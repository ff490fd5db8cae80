/*
 * Keeps cache entries in a LinkedHashMap in access order, so each get or put moves an entry to the
 * tail and the head is the one touched longest ago. An insert that lifts the size past maxSize
 * evicts that head and deletes its file. Setters create entries on demand through item(). writeTo
 * and readFrom carry the entries as a JSON array in that same order, so a reload keeps the
 * eviction order.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by URI, at most maxSize of them: past that the entry used least recently is
 * dropped, its file deleted and the delete reported through deleteCallback. Every status set is
 * reported to statusListener. Loader, saver and updater share its file form, a JSON array of entries.
 */
public class AudioCacheMap {

	interface DeleteCallback {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	/**
	 * With maxSize 0, each put evicts the entry it just added, so EMPTY stays empty whatever is
	 * set on it.
	 */
	static final AudioCacheMap				EMPTY			= new AudioCacheMap( 0, null );

	DeleteCallback							deleteCallback;
	CacheController.StatusListener			statusListener;

	private final LinkedHashMap<String, CacheItem>	items;

	AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true ) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insert; with maxSize 2, a third distinct key makes the size 3
				// and evicts the head.
				if (size() <= maxSize) {
					return false;
				}
				deleteFile( eldest.getValue() );
				return true;
			}
		};
	}

	private void deleteFile(CacheItem item) {
		File file = new File( item.filePath );
		// An empty path means no file was ever assigned, so nothing is deleted; deleteCallback
		// hears only of files that existed, with success false when the delete failed.
		if (item.filePath.length() > 0 && file.exists()) {
			boolean deleted = file.delete();
			if (deleteCallback != null) {
				deleteCallback.onDelete( item.key, item.filePath, deleted );
			}
		}
	}

	/**
	 * A miss inserts a fresh READY entry, and that insert can evict another entry and delete its
	 * file.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get( key );
		if (item == null) {
			item = new CacheItem( key );
			items.put( key, item );
		}
		return item;
	}

	/**
	 * containsKey is not an access, so unlike get it leaves the eviction order unchanged.
	 */
	synchronized boolean hasItem(String key) {
		return items.containsKey( key );
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get( key );
		// An unknown key gives a new item that is not added, so changing it changes nothing in the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String key) {
		CacheItem item = items.get( key );
		return item != null && item.downloaded;
	}

	synchronized String getFilePath(String key) {
		CacheItem item = items.get( key );
		return item != null ? item.filePath : "";
	}

	String getFileName(String key) {
		return AudioCacheService.baseName( getFilePath( key ) );
	}

	/**
	 * The app's own folder on external storage, which needs no Context to be found.
	 */
	String getCachePath() {
		return new File( Environment.getExternalStorageDirectory(),
				"Android/data/com.dranelix.LaguWestlifeMP3Offline/cache/audio" ).getAbsolutePath();
	}

	String generateFilePath(String fromUri) {
		// The hex hashCode prefix gives two URIs with the same base name different file names
		// unless their hashes collide; a hashCode of -1 gives the prefix ffffffff_.
		String name = Integer.toHexString( fromUri.hashCode() ) + "_" + AudioCacheService.baseName( Uri.parse( fromUri ).getPath() );
		return new File( getCachePath(), name ).getAbsolutePath();
	}

	synchronized void setStatus(String key, CacheItem.Status status) {
		item( key ).status = status;
		// The listener runs on the caller's thread while this map's lock is held.
		if (statusListener != null) {
			statusListener.onStatusChanged( key, status );
		}
	}

	synchronized void setStatusAt(String key, int progress, CacheItem.Status status) {
		// Progress is stored before setStatus, so the listener already sees the new value.
		item( key ).progress = progress;
		setStatus( key, status );
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item( key ).downloaded = downloaded;
	}

	synchronized void setPriority(String key, int priority) {
		item( key ).priority = priority;
	}

	synchronized void setFilePath(String key, String filePath) {
		item( key ).filePath = filePath != null ? filePath : "";
	}

	/**
	 * Takes in every entry of other; where both have the key, other's entry wins.
	 */
	void mergeFrom(AudioCacheMap other) {
		List<CacheItem> otherItems;
		// Other's entries are copied under its lock and put under this one, so the two locks are
		// never held together; the CacheItem objects are shared, not copied.
		synchronized (other) {
			otherItems = new ArrayList<>( other.items.values() );
		}
		synchronized (this) {
			for (CacheItem item : otherItems) {
				items.put( item.key, item );
			}
		}
	}

	synchronized void writeTo(OutputStream out) throws IOException, JSONException {
		JSONArray entries = new JSONArray();
		// Least recently used first, which readFrom relies on to rebuild the same order.
		for (CacheItem item : items.values()) {
			entries.put( new JSONObject()
					.put( "key", item.key )
					.put( "path", item.filePath )
					.put( "downloaded", item.downloaded )
					.put( "priority", item.priority )
					.put( "progress", item.progress )
					.put( "status", item.status.name() ) );
		}
		out.write( entries.toString().getBytes( "UTF-8" ) );
	}

	static AudioCacheMap readFrom(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read( buffer )) != -1) {
			bytes.write( buffer, 0, count );
		}

		JSONArray entries = new JSONArray( bytes.toString( "UTF-8" ) );
		// No deleteCallback here, so entries past the current maximum are evicted during the read
		// and their files deleted without report; with a maximum of 3 and five saved entries, the
		// first two go.
		AudioCacheMap map = new AudioCacheMap( AudioCacheService.getMaxCacheSize(), null );
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject( i );
			// A missing key throws JSONException; other fields fall back to an empty path, false,
			// 0, 0 and READY, and an unknown status name makes valueOf throw
			// IllegalArgumentException.
			CacheItem item = new CacheItem( entry.getString( "key" ) );
			item.filePath = entry.optString( "path" );
			item.downloaded = entry.optBoolean( "downloaded" );
			item.priority = entry.optInt( "priority" );
			item.progress = entry.optInt( "progress" );
			item.status = CacheItem.Status.valueOf( entry.optString( "status", CacheItem.Status.READY.name() ) );
			map.items.put( item.key, item );
		}
		return map;
	}
}
