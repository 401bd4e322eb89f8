/*
 * Does the same as the TrackInfoTask listener but without fetched data. It closes dialog 3, clears
 * the pending task and item, sets title and description from the item, leaves artist, album, year
 * and shoutcast empty, and shows dialog 2.
 */
package com.zalrerel.Elissa;

	final class Audio548609$18 implements Runnable {
	
		final Audio548609 activity;
		final AudioItem item;

		Audio548609$18(Audio548609 audio548609, AudioItem audioItem) {
			super();
			activity = audio548609;
			this.item = audioItem;
		}
	
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackInfoScrollY = 0;
			activity.trackInfoTitle = this.item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = this.item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
