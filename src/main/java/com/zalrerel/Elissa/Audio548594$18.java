/*
 * Shows dialog 2 for one item with only its title and description, blanking artist, album, year
 * and shoutcast, after removing dialog 3. Unlike the TrackInfo callback, it prepares the dialog
 * before filling the fields.
 */
package com.zalrerel.Elissa;

final class Audio548594$18 implements Runnable {
    final Audio548594 audio;
    final AudioItem item;

    Audio548594$18(Audio548594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
