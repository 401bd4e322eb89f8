package com.zalrerel.Elissa;

final class Audio548605$17 implements TrackInfoListener {
	final Audio548605 this$0;
	final AudioItem item;

	Audio548605$17(Audio548605 audio548605, AudioItem audioitem) {
		this$0 = audio548605;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio548605.stopBlink(this$0);
        // Fields are filled before refreshList and showDialog(2), so both read this item's values.
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
        	this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio548605.refreshList(this$0);
        this$0.showingTrackInfo = true;
        Audio548605.startRefreshSpinner(this$0);
        this$0.showDialog(2);
    }
}
