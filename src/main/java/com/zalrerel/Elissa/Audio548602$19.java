/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548602$19
implements Runnable {
    final Audio548602 audio;

    Audio548602$19(Audio548602 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
