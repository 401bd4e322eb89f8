package com.zalrerel.Elissa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks. The playlist managers tell it of playlists they loaded or expanded.
 */
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * Called on a manager's worker thread after a playlist was loaded fresh.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called on a manager's worker thread with the playlist as it was before expansion.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}
}
