/*
 * Track info listener that closes dialog 3, stops blinking and fills the trackInfo fields from the
 * item, plus artist, album and year from info, left empty when info is null. It clears the
 * shoutcast field, refreshes the list, sets showingTrackInfo and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548610$17 implements TrackInfoListener {
	private final Audio548610 audio;
	private final AudioItem item;
	Audio548610$17(Audio548610 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.startRefreshAnimation();
		audio.showDialog(2);
	}
}
