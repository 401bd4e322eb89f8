/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548613$19 implements Runnable {
	final Audio548613 activity;

	Audio548613$19(Audio548613 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
