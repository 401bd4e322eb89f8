package com.zalrerel.Elissa;

final class Audio548602$17
implements TrackInfoCallback {
    final Audio548602 audio;
    final AudioItem item;

    Audio548602$17(Audio548602 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the info fields are rebuilt and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio548602.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio548602.refreshTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio548602.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
