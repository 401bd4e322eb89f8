package com.zalrerel.Elissa;

/**
 * One record of the download cache: the track's state, whether its file is downloaded, the file's
 * bare name under the cache directory and the playback progress kept for it.
 */
public class CacheItem {
	/**
	 * Download and playback states of a cached track; NONE is a track the cache knows nothing of.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String fileName = "";
	public int progress;

	/**
	 * A fresh neutral record, for a key the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
