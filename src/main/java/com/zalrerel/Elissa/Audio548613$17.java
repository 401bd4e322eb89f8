package com.zalrerel.Elissa;

final class Audio548613$17 implements TrackInfoTask.Listener {
	final Audio548613 this$0;
	final AudioItem val$item;

	Audio548613$17(Audio548613 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onComplete(String title, String album, String artist, String year) {
		// Dialog 3 is dismissed before the fields are filled, and dialog 2 is shown only after all
		// of them are set.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A tag that could not be read is null, which hides its section in dialog 2 as a blank
		// does, so a previous track's details do not show.
		this.this$0.trackInfoArtist = artist;
		this.this$0.trackInfoAlbum = album;
		this.this$0.trackInfoYear = year;
		// Always cleared, whether or not tags arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
