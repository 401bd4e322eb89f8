/*
 * Resets the track info viewer for one AudioItem, keeping only its title and description and
 * clearing artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class AudioResetRunnable implements Runnable {
	final Audio548611 outer;
	private final AudioItem item;

	AudioResetRunnable(Audio548611 audio548611, AudioItem item) {
		outer = audio548611;
		this.item = item;
	}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.updateTrackInfoViewer();
			outer.prepareDialog();
			outer.trackInfoTitle = this.item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = this.item.description;
			outer.initializeTrackInfoViewer();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
