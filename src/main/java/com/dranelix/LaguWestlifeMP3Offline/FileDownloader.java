/*
 * Runs one download per intent on the worker thread. It broadcasts DOWNLOADING, makes the request,
 * rejects a non-2xx status or a listed content type, then copies the body to the file while
 * sending throttled PROGRESS broadcasts. The cancelled flag, set when the service is destroyed, is
 * checked between reads; a cancelled or failed copy deletes the partial file.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), sending ACCEPT_HEADER and refusing a response whose type
 * is in UNACCEPTABLE_MIME_TYPES. Answers FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED (stopped before the end) or ERROR (ERROR_MESSAGE).
 */
public class FileDownloader extends AudioCacheWorker {

	private static final long		PROGRESS_INTERVAL_MILLIS	= 500;

	public FileDownloader() {
		super( FileDownloader.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		File file = new File( intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH" ) );
		HttpURLConnection connection = null;

		broadcast( "DOWNLOADING", intent );
		try {
			connection = (HttpURLConnection) new URL( intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" ) ).openConnection();
			String acceptHeader = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.ACCEPT_HEADER" );
			if (acceptHeader != null) {
				connection.setRequestProperty( "Accept", acceptHeader );
			}

			int responseCode = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 206 gives 2 and passes, 304 gives 3 and
			// fails, and -1, for no valid response, gives 0 and fails.
			if (responseCode / 100 != 2) {
				broadcastError( intent, "HTTP " + responseCode );
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.UNACCEPTABLE_MIME_TYPES" );
			// Parameters are dropped and the type lowercased, so "Audio/MPEG; charset=x" is
			// matched as "audio/mpeg".
			if (contentType != null && unacceptableTypes != null &&
					unacceptableTypes.contains( contentType.split( ";" )[0].trim().toLowerCase( Locale.US ) )) {
				broadcastError( intent, "Unacceptable content type " + contentType );
				return;
			}

			// -1 when the length is unknown, and it is sent as TOTAL_BYTES as it stands.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send PROGRESS; the last chunk may get
			// none before DOWNLOADED.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream( file );
			try {
				byte[] buffer = new byte[8192];
				int count;
				// A read that is blocked finishes before the flag is seen.
				while (!cancelled && (count = in.read( buffer )) != -1) {
					out.write( buffer, 0, count );
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						Intent progressIntent = answer( "PROGRESS", intent );
						progressIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.PROGRESS_BYTES", progressBytes );
						progressIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TOTAL_BYTES", totalBytes );
						broadcastManager.sendBroadcast( progressIntent );
					}
				}
			} finally {
				out.close();
				in.close();
			}

			if (cancelled) {
				file.delete();
				broadcast( "CANCELLED", intent );
			} else {
				broadcast( "DOWNLOADED", intent );
			}
		} catch (IOException e) {
			file.delete();
			broadcastError( intent, e.toString() );
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent startIntent, String message) {
		Intent intent = answer( "ERROR", startIntent );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.ERROR_MESSAGE", message );
		broadcastManager.sendBroadcast( intent );
	}
}
