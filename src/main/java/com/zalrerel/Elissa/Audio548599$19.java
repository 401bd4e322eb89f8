/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548599$19
        implements Runnable {

    final Audio548599 audio;

    Audio548599$19(Audio548599 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
