package com.dranelix.LaguWestlifeMP3Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result to the listener on the main thread:
 * true only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File( path ).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult( success );
		}
	}
}
