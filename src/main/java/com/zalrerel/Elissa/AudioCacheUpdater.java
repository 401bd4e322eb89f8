package com.zalrerel.Elissa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): its map from AudioCacheService's table, else from the file, is marked
 * downloaded and saved. Replies SAVED or ERROR with the start's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 5482;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it is in the foreground at once, on the channel
		// that AudioCacheService creates.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.zalrerel.Elissa.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zalrerel.Elissa.extra.KEY");
		String path = intent.getStringExtra("com.zalrerel.Elissa.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(name);
			if (map == null) map = AudioCacheMap.load(this, name);
			map.setDownloaded(key, true);
			map.setFilename(key, new File(path).getName());
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, name);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			// Answered with ERROR.
		}
		Intent reply = new Intent("com.zalrerel.Elissa.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
