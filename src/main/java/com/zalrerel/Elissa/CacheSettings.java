package com.zalrerel.Elissa;

import android.os.Environment;

/**
 * Whether the download cache can be used, read from the state of the external storage that holds
 * it; there is no Context here to read other settings from.
 */
public final class CacheSettings {
	/**
	 * The cache storage is mounted, if only for reading, so a downloaded copy still counts.
	 */
	public static boolean isAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Queued downloads may start: the cache storage is mounted for writing.
	 */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
