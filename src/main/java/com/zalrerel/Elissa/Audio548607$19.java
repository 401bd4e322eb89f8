/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info toast, using the
 * Audio548607 activity as its Context.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548607$19 implements Runnable {
    final Audio548607 audio;

    Audio548607$19(Audio548607 audio2) {
        super();
        this.audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
