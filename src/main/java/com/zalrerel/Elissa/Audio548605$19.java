package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548605$19 implements Runnable {
	final Audio548605 this$0;

	Audio548605$19(Audio548605 audio548605) {
		this$0 = audio548605;
	}

	@Override
	public final void run() {
        // Closes dialog 3 before the toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
