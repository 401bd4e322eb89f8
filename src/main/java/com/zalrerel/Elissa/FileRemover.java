package com.zalrerel.Elissa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {
	public interface RemoveCallback {
		void onComplete(boolean success);
	}

	private final RemoveCallback callback;

	public FileRemover(RemoveCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}
}
