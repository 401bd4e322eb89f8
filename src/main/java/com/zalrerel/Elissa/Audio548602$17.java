/*
 * Handles the result of a track info query on the activity.
 */
package com.zalrerel.Elissa;

final class Audio548602$17
implements TrackInfoTask.Listener {
    final Audio548602 audio;
    final AudioItem item;

    Audio548602$17(Audio548602 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(String title, String album, String artist, String year) {
        // Closes dialog 3 and clears the pending task, then fills the track info fields before
        // showing dialog 2. The title comes from the item, not the title parameter, and the
        // shoutcast field is blanked.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = artist;
        this.audio.trackInfoAlbum = album;
        this.audio.trackInfoYear = year;
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
