/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * Audio548553 instance.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548553$19 implements Runnable {

	Audio548553$19(
			final Audio548553 audio) {
		
		this.audio = audio;
	}

	final Audio548553 audio;

	@Override
	public final void run() {

		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
