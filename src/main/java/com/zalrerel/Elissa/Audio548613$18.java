/*
 * Closes dialog 3 and opens track-info dialog 2 for the item, filling in only its title and
 * description.
 */
package com.zalrerel.Elissa;

final class Audio548613$18 implements Runnable {
	final Audio548613 activity;
	final AudioItem item;

	Audio548613$18(Audio548613 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		// Blanks overwrite an earlier track's artist, album, year and stream details, so dialog 2
		// does not show them.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
