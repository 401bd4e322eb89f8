/*
 * Fills the track info fields of an Audio548553 for one AudioItem, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item and shoutcast is cleared. A null
 * TrackInfo leaves artist, album and year empty.
 */
package com.zalrerel.Elissa;

final class Audio548553$17 implements TrackInfoCallback {

	Audio548553$17(
			final Audio548553 audio,
			final AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

	final Audio548553 audio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		audio.removeDialog(3);
		Audio548553.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {

			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {

			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio548553.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio548553.access$5500(audio);
		audio.showDialog(2);
	}
}
