/*
 * Both checks read the storage state on every call, so storage unmounted later turns caching and
 * auto-download off without any stored flag.
 */
package com.Obdator.Obdator;

import android.os.Environment;

/**
 * When the audio cache may be used. Its files live on external storage, so caching is on while that
 * storage is mounted for writing.
 */
public final class CachePrefs {

	public static boolean isCachingEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloads left queued are started again whenever the cache can be written.
	 */
	public static boolean isAutoDownloadEnabled() {
		return isCachingEnabled();
	}
}
