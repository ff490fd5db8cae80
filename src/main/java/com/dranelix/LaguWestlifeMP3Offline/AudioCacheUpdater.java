package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file on disk) and saves that file. It is started with startForegroundService, so it
 * goes foreground itself. Answers AudioCacheUpdater.broadcast.SAVED, ERROR or CANCELLED with the
 * extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	private static final int		NOTIFICATION_ID		= 3;

	public AudioCacheUpdater() {
		super( AudioCacheUpdater.class.getSimpleName() );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground( NOTIFICATION_ID, AudioCacheSaver.foregroundNotification( this ) );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() )) {
			return;
		}
		String filename = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUDIO_CACHE_FILENAME" );
		String key = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.KEY" );

		try {
			AudioCacheMap map = AudioCacheService.getCacheMap( filename );
			if (map == null) {
				map = AudioCacheLoader.read( this, filename );
			}
			if (cancelled) {
				broadcast( "CANCELLED", intent );
			} else {
				map.setFilePath( key, intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.PATH" ) );
				map.setDownloaded( key, true );
				map.setStatus( key, CacheItem.Status.DOWNLOADED );
				AudioCacheSaver.write( this, filename, map );
				broadcast( "SAVED", intent );
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcast( "ERROR", intent );
		}
	}
}
