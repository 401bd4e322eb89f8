package com.zalrerel.Elissa;

/**
 * Callback receiving track info and showing the track info dialog.
 *
 */
final class TrackInfoDialogCallback implements TrackInfoTask.Listener {
	
	/*
	 * Constructor parameters.
	 */

	/** The associated parent Audio548596 object. */
	private final Audio548596 audio;
	
	/** The AudioItem in the playlist for which track info was found. */
	private final AudioItem item;
	
	
	/*
	 * Constructor.
	 */
	
	TrackInfoDialogCallback(Audio548596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	} // end constructor
	
	
	@Override
	public final void onComplete(String title, String album, String artist, String year) {
		// The progress dialog is removed before the info dialog is shown, so the two are never on
		// screen together.
		audio.removeDialog(3); // dialog shown while getting track info
		audio.trackInfoTask = null;
		audio.pendingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = artist;
		audio.trackInfoAlbum = album;
		audio.trackInfoYear = year;
		// Always cleared here, whether or not track info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog, so the flag is already true while the dialog is built.
		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info dialog
	} // end onComplete(String, String, String, String)
	
} // end class TrackInfoDialogCallback
