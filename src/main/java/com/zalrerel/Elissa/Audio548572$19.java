/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.zalrerel.Elissa;

import android.widget.Toast;

final class Audio548572$19
    implements Runnable {

  final Audio548572 owner;

  Audio548572$19(Audio548572 audio548572) {
    owner = audio548572;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
