/*
 * Shows dialog 2 for one item without fetched tags: title and description come from the item, and
 * the artist, album, year and Shoutcast fields are cleared.
 */
package com.zalrerel.Elissa;

final class Audio548597$18 implements Runnable {
    final Audio548597 audio;
    final AudioItem item;

    Audio548597$18(Audio548597 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.setMP3InfoEnabled();
        // Called here before the fields are filled, unlike the track-info callback, which calls it
        // after setting them.
        Audio548597.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setTrackInfoBitRate();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
