/*
 * When track info arrives for one AudioItem, fills the activity's track info fields, removes
 * dialog 3 and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548605$17 implements TrackInfoListener {
	final Audio548605 activity;
	final AudioItem item;

	Audio548605$17(Audio548605 audio548605, AudioItem audioitem) {
		activity = audio548605;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio548605.stopBlink(activity);
        activity.trackInfoTitle = item.title;
        // A null trackinfo still leads to dialog 2, with artist, album and year left empty. Title
        // and description always come from the item itself.
        if (trackinfo != null) {
        	activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio548605.refreshList(activity);
        activity.showingTrackInfo = true;
        // The spinner starts after the list refresh and the flag are set, just before dialog 2
        // opens.
        Audio548605.startRefreshSpinner(activity);
        activity.showDialog(2);
    }
}
