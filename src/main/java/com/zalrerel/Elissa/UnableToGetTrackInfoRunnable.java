package com.zalrerel.Elissa;

import android.widget.Toast;

/**
 * Runnable for showing "unable-to-get-track-info" toast message.
 *
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	
	/** The associated parent Audio548596 object. */
	private final Audio548596 audio;

	
	/*
	 * Constructor.
	 */
	
	UnableToGetTrackInfoRunnable(Audio548596 audio) {
		this.audio = audio;
	} // end constructor
	
	
	@Override
	public final void run() {
		// Toast needs a Looper thread, so this Runnable is meant to run on the UI thread. Only the
		// progress dialog is removed here.
		audio.removeDialog(3); // dialog shown while getting track info
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	} // end run()
	
	
} // end class UnableToGetTrackInfoRunnable
