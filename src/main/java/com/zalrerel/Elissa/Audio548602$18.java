/*
 * Shows track info built only from the item's title and description, with artist, album and year
 * blanked. The steps run in a set order: close dialog 3, clear, prepare, set fields, refresh, then
 * show dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548602$18
implements Runnable {
    final Audio548602 audio;
    final AudioItem item;

    Audio548602$18(Audio548602 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio548602.clearTrackInfo(this.audio);
        Audio548602.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio548602.refreshTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
