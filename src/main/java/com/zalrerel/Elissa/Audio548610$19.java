/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548610$19 implements Runnable {
	private final Audio548610 audio;
	Audio548610$19(Audio548610 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
