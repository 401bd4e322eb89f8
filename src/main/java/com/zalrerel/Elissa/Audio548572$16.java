/*
 * Forwards stream info for one audio item to its owning screen, and keeps the returned html from
 * some errors on the owner.
 */
package com.zalrerel.Elissa;

final class Audio548572$16
    implements StreamInfoTask.ResultListener {

  final Audio548572 owner;
  final AudioItem audioItem;

  Audio548572$16(Audio548572 audio548572, AudioItem audioItem) {
    owner = audio548572;
    this.audioItem = audioItem;
  }

  @Override
  public void onInfoReceived(ShoutcastInfo info) {
    owner.showTrackInfo(audioItem, info);
  }

  @Override
  public void onError(String html, int errCode) {
    // Only error codes -3 and -1 store the html; other codes are dropped.
    if (errCode == -3 || errCode == -1) {
      owner.lastBadHtml = html;
    }
  }
}
