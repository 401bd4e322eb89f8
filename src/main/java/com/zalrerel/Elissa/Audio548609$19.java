package com.zalrerel.Elissa;

import android.widget.Toast;

	final class Audio548609$19 implements Runnable {
	
		final Audio548609 this$0;
	
		Audio548609$19(Audio548609 audio548609) {
			super();
			this$0 = audio548609;
		}
	
		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast toast = Toast.makeText(this$0,R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
		}
	}
