/*
 * Fills the track-info fields of an Audio548599 from a TrackInfo for one AudioItem, blanking
 * artist, album and year when the TrackInfo is null. It then refreshes the playlist view, starts
 * the refresh animation and replaces dialog 3 with dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548599$17
        implements TrackInfoCallback {

    final Audio548599 audio;
    final AudioItem item;

    Audio548599$17(Audio548599 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }
}
