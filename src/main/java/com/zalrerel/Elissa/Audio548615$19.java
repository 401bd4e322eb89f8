/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548615$19
	implements Runnable
{

	Audio548615$19(Audio548615 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio548615 activity;
}
