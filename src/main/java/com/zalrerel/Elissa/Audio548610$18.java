/*
 * Runnable that shows dialog 2 for an item with no fetched info: it closes dialog 3, starts the
 * refresh animation before filling any field, and leaves every non-item field empty.
 */
package com.zalrerel.Elissa;

final class Audio548610$18 implements Runnable {
	private final Audio548610 audio;
	private final AudioItem item;
	Audio548610$18(Audio548610 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.startRefreshAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
