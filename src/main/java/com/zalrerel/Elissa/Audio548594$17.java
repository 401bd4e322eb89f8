/*
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description always come from the item; artist, album and year come from the result, or
 * are blank when it is null; shoutcast is always blanked.
 */
package com.zalrerel.Elissa;

final class Audio548594$17 implements TrackInfoCallback {
    final Audio548594 audio;
    final AudioItem item;

    Audio548594$17(Audio548594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Fields are set before the views update and the dialog is prepared, so both show this
        // item's values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
