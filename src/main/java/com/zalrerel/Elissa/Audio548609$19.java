/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of the
 * track-info dialog.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

	final class Audio548609$19 implements Runnable {
	
		final Audio548609 activity;
	
		Audio548609$19(Audio548609 audio548609) {
			super();
			activity = audio548609;
		}
	
		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast toast = Toast.makeText(activity,R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
		}
	}
