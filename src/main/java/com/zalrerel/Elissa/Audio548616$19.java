/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548616$19 implements Runnable {
	
	Audio548616$19(Audio548616 paramAudio)
	{
		this.audio = paramAudio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio548616 audio;
}
