package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.putCacheMap. Answers
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was given
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		super( AudioCacheLoader.class.getSimpleName() );
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		InputStream in = context.openFileInput( filename );
		try {
			return AudioCacheMap.readFrom( in );
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );

		try {
			AudioCacheMap map = read( this, filename );
			// A file read after the service was stopped is not registered.
			if (cancelled) {
				broadcast( "CANCELLED", intent );
			} else {
				AudioCacheService.putCacheMap( filename, map );
				broadcast( "LOADED", intent );
			}
		} catch (FileNotFoundException e) {
			broadcast( "FILE_NOT_FOUND", intent );
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcast( "ERROR", intent );
		}
	}
}
