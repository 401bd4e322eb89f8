package com.zalrerel.Elissa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map published under a file name (AudioCacheService.putCache) to the app-private
 * file of that name, in the foreground, and replies SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 5481;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it is in the foreground at once, on the channel
		// that AudioCacheService creates.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, name);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// Answered with ERROR.
			}
		}
		Intent reply = new Intent("com.zalrerel.Elissa.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.zalrerel.Elissa.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
