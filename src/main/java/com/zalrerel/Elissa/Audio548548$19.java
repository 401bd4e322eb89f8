/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * Audio548548 screen as the Context.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548548$19 implements Runnable
{
	private final Audio548548 audio;
	
	Audio548548$19(final Audio548548 audio)
	{
		this.audio = audio;
	}
	
    @Override
    public final void run() 
    {
    	this.audio.removeDialog(3);
    	Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
