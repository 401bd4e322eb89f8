/*
 * Fills the track info viewer from a TrackInfo result for one AudioItem, then removes dialog 3 and
 * shows dialog 2.
 */
package com.zalrerel.Elissa;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    final Audio548611 outer;

	AudioTrackInfoCallback(Audio548611 audio548611, AudioItem item) {
		outer = audio548611;
		this.item = item;
	}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.updateTrackInfoViewer();
			outer.trackInfoTitle = this.item.title;
			// A null TrackInfo still opens the viewer, with artist, album and year blank while
			// title and description come from the item.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = this.item.description;
			outer.initializeTrackInfoViewer();
			outer.showingTrackInfo = true;
			// Unlike AudioResetRunnable, prepareDialog runs here after the viewer fields are set.
			outer.prepareDialog();
			outer.showDialog(2);
		}
	}
