/*
 * Closes dialog 3 on the given Audio548611, then shows a long toast that reports the track info
 * could not be got.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio548611 outer;

	AudioTrackInfoErrorRunnable(Audio548611 audio548611) {
		outer = audio548611;
	}

		@Override
		public final void run() {
			Toast toast;
			outer.removeDialog(3);
			toast = Toast.makeText(outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
