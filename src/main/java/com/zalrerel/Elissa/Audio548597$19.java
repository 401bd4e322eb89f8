/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548597$19 implements Runnable {
    final Audio548597 audio;

    Audio548597$19(Audio548597 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
