package com.zalrerel.Elissa;

final class Audio548613$17 implements TrackInfoTask.Listener {
	final Audio548613 activity;
	final AudioItem item;

	Audio548613$17(Audio548613 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(String title, String album, String artist, String year) {
		// Dialog 3 is dismissed before the fields are filled, and dialog 2 is shown only after all
		// of them are set.
		this.activity.removeDialog(3);
		this.activity.trackInfoTitle = this.item.title;
		// A tag that could not be read is null, which hides its section in dialog 2 as a blank
		// does, so a previous track's details do not show.
		this.activity.trackInfoArtist = artist;
		this.activity.trackInfoAlbum = album;
		this.activity.trackInfoYear = year;
		// Always cleared, whether or not tags arrived.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
