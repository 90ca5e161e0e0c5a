/*
 * Runs File.delete on AsyncTask's background thread and hands the result to the listener in
 * onPostExecute.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteListener listener;

	FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is deleted, so execute must be given at least one path.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onFileDeleted(deleted);
	}
}
