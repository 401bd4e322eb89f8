package com.zalrerel.Elissa;

final class Audio548613$17 implements TrackInfoCallback {
	final Audio548613 this$0;
	final AudioItem val$item;

	Audio548613$17(Audio548613 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before the fields are filled, and dialog 2 is shown only after all
		// of them are set.
		this.this$0.removeDialog(3);
		Audio548613.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			// With no info, the fields are blanked so dialog 2 does not show a previous track's
			// details.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio548613.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio548613.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
