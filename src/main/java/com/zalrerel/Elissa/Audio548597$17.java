/*
 * Receives track info for one audio item and fills the owner's trackInfo fields before showing
 * dialog 2; the item supplies title and description, and the callback supplies artist, album and
 * year.
 */
package com.zalrerel.Elissa;

final class Audio548597$17 implements TrackInfoCallback {
    final Audio548597 audio;
    final AudioItem item;

    Audio548597$17(Audio548597 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.setMP3InfoEnabled();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than leaving the previous track's
        // values in place.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.setTrackInfoBitRate();
        this.audio.showingTrackInfo = true;
        Audio548597.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
