package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548613$19 implements Runnable {
	final Audio548613 this$0;

	Audio548613$19(Audio548613 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast instead of the info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
