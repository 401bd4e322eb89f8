/*
 * Receives looked-up track details for one audio item, copies them into the owner's track-info
 * fields, then removes dialog 3 and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548572$17
    implements TrackInfoCallback {

  final Audio548572 owner;
  final AudioItem audioItem;

  Audio548572$17(Audio548572 audio548572, AudioItem audioItem) {
    owner = audio548572;
    this.audioItem = audioItem;
  }

  @Override
  public void onTrackInfo(TrackInfo resultInfo) {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.trackInfoTitle = audioItem.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (resultInfo != null) {
      owner.trackInfoArtist = resultInfo.artist;
      owner.trackInfoAlbum = resultInfo.album;
      owner.trackInfoYear = resultInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast text is cleared on both branches, so text from an earlier stream does not linger.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.showRefreshAction();
    owner.showingTrackInfo = true;
    owner.refreshList();
    owner.showDialog(2);
  }
}
