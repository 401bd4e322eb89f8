package com.zalrerel.Elissa;

/**
 * Told each time a cache record's state is set.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
