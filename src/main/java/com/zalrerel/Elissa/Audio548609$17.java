/*
 * Listens for a finished TrackInfoTask. It closes dialog 3, clears the pending task and item, and
 * fills the activity's track-info fields: artist, album and year come from the fetched values,
 * title and description from the item. It then resets the scroll position and shows dialog 2.
 */
package com.zalrerel.Elissa;

	final class Audio548609$17 implements TrackInfoTask.Listener {
		
		final Audio548609 activity;
		final AudioItem item;
		
		Audio548609$17(Audio548609 audio548609, AudioItem audioItem) {
			super();
			activity = audio548609;
			this.item = audioItem;
		}
	
		@Override
		public final void onComplete(String title, String album, String artist, String year) {
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackInfoTitle = this.item.title;
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = this.item.description;
			activity.showingTrackInfo = true;
			activity.trackInfoScrollY = 0;
			activity.showDialog(2);
		}
	}
