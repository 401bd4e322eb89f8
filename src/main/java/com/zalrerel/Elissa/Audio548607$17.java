/*
 * Handles a track-info result for one AudioItem. It removes dialog 3 and calls access$5300. It
 * then fills the activity's trackInfo fields from the item and the result, calls access$5100, sets
 * showingTrackInfo, calls access$5500 and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548607$17 implements TrackInfoCallback {
    final Audio548607 audio;

    final AudioItem item;

    Audio548607$17(Audio548607 audio2, AudioItem audioItem) {
        super();
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio548607.access$5300(audio);
		
        audio.trackInfoTitle = this.item.title;
        // When the result is null, empty strings replace any artist, album or year left over from
        // an earlier item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every path through this callback.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        
        Audio548607.access$5100(audio);
        audio.showingTrackInfo = true;

        Audio548607.access$5500(audio);
        audio.showDialog(2);
    }
}
