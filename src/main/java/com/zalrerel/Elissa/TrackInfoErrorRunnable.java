/*
 * Runs when fetching track details fails: closes dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    private final Audio548555 activity;

    TrackInfoErrorRunnable(Audio548555 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
