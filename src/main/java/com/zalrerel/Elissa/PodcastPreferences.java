package com.zalrerel.Elissa;

import android.content.Context;

/**
 * The player settings the screens read when they start. The app offers no choice of player, so
 * the type is always STREAM.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
