package com.zalrerel.Elissa;

final class Audio548613$18 implements Runnable {
	final Audio548613 this$0;
	final AudioItem val$item;

	Audio548613$18(Audio548613 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Used when no track info can be fetched. It shows dialog 2 with only the item's title and
		// description.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Blank values stop a previous track's details from appearing in dialog 2.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
