/*
 * Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track info could not
 * be fetched.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548594$19 implements Runnable {
    final Audio548594 audio;

    Audio548594$19(Audio548594 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
