/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3,
 * stopping the blinking and blanking the other fields.
 */
package com.zalrerel.Elissa;

final class Audio548599$18
        implements Runnable {

    final Audio548599 audio;
    final AudioItem item;

    Audio548599$18(Audio548599 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        // The dialog is shown last, after showingTrackInfo is set.
        audio.showDialog(2);
    }
}
