/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched. The literal 1 equals
 * Toast.LENGTH_LONG.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548605$19 implements Runnable {
	final Audio548605 activity;

	Audio548605$19(Audio548605 audio548605) {
		activity = audio548605;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
