package com.zalrerel.Elissa;

final class Audio548605$18 implements Runnable {
	final Audio548605 this$0;
	final AudioItem item;

	Audio548605$18(Audio548605 audio548605, AudioItem audioitem) {
		this$0 = audio548605;
		item = audioitem;
	}

	@Override
	public final void run() {
        // Like onTrackInfo in Audio548605$17, but with no fetched info, so every fetched field is
        // cleared.
        this$0.removeDialog(3);
        Audio548605.stopBlink(this$0);
        Audio548605.startRefreshSpinner(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Fields are set before refreshList and showDialog(2) so both use this item.
        Audio548605.refreshList(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
