/*
 * Run with execute(paths...): doInBackground keeps trying every path after one fails, and the
 * single Boolean is true only when each delete returned true.
 */
package com.Obdator.Obdator;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starting at true makes an empty list of paths report success.
		boolean result = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
