/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and the shoutcast field. It matches the null-trackinfo case of the track info listener,
 * except that the refresh spinner starts before the fields are set.
 */
package com.zalrerel.Elissa;

final class Audio548605$18 implements Runnable {
	final Audio548605 activity;
	final AudioItem item;

	Audio548605$18(Audio548605 audio548605, AudioItem audioitem) {
		activity = audio548605;
		item = audioitem;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Audio548605.stopBlink(activity);
        Audio548605.startRefreshSpinner(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio548605.refreshList(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
