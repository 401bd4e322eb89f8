package com.zalrerel.Elissa;

import android.widget.Toast;

    /**
     * A {@link Runnable} that removes the track info progress dialog and displays a "Toast" error message.
     */
    final class Audio548600$19 implements Runnable {

        final Audio548600 outer;
        
        Audio548600$19(final Audio548600 outer)
        {
            this.outer = outer;
        }
        
        @Override
        public final void run() {
            // Dialog 3, which the success paths also remove, is closed here so it does not stay up
            // after a failure.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
