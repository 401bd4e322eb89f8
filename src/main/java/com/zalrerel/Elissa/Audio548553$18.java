/*
 * Shows dialog 2 for an AudioItem when no track details are available. It first removes dialog 3,
 * then copies the item's title and description and blanks artist, album, year and shoutcast.
 */
package com.zalrerel.Elissa;

final class Audio548553$18 implements Runnable {

	Audio548553$18(
			final Audio548553 audio,
			final AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	final Audio548553 audio;
	final AudioItem item;
	
	@Override
	public final void run() {

		audio.removeDialog(3);
		Audio548553.access$5300(audio);
		Audio548553.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio548553.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
