/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, using the owner as
 * its context.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548601$19
    implements Runnable
{
    final Audio548601 owner;

    Audio548601$19(Audio548601 audio548601)
    {
        owner = audio548601;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
