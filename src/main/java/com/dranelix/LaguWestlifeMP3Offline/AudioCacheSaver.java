package com.dranelix.LaguWestlifeMP3Offline;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. It is started with
 * startForegroundService, so it goes foreground itself. Answers AudioCacheSaver.broadcast.SAVED, ERROR
 * or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	private static final int		NOTIFICATION_ID		= 2;

	public AudioCacheSaver() {
		super( AudioCacheSaver.class.getSimpleName() );
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE );
		try {
			map.writeTo( out );
		} finally {
			out.close();
		}
	}

	/**
	 * The notification that saver and updater show while they run in the foreground, on the channel
	 * that AudioCacheService makes.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder( context, "audio_cache" )
				.setContentTitle( context.getString( R.string.audio_manager_notification_channel ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_notify_sync )
				.setOngoing( true )
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground( NOTIFICATION_ID, foregroundNotification( this ) );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		AudioCacheMap map = AudioCacheService.getCacheMap( filename );

		if (cancelled) {
			broadcast( "CANCELLED", intent );
		} else if (map == null) {
			broadcast( "ERROR", intent );
		} else {
			try {
				write( this, filename, map );
				broadcast( "SAVED", intent );
			} catch (IOException | JSONException e) {
				broadcast( "ERROR", intent );
			}
		}
	}
}
