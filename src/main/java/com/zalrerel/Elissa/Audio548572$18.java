/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and shoutcast text.
 */
package com.zalrerel.Elissa;

final class Audio548572$18
    implements Runnable {

  final Audio548572 owner;
  final AudioItem audioItem;

  Audio548572$18(Audio548572 audio548572, AudioItem audioItem) {
    owner = audio548572;
    this.audioItem = audioItem;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    owner.stopBlinking();
    // The list is refreshed before the fields are set here, whereas Audio548572$17 refreshes after
    // setting them.
    owner.refreshList();
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.showRefreshAction();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
