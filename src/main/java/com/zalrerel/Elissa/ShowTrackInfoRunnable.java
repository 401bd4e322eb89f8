package com.zalrerel.Elissa;

/**
 * Runnable class for showing the track info dialog.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	/*
	 * Constructor parameters.
	 */

	/** The associated parent Audio548596 object. */
	final Audio548596 audio;
	
	/** The AudioItem in the playlist for which track info is shown. */
	final AudioItem item;
	
	
	/*
	 * Constructor.
	 */
	
	ShowTrackInfoRunnable(Audio548596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	} // end constructor
	
	
	/*
	 * RUNNABLE IMPLEMENTATION.
	 */
	
	@Override
	public final void run() {
		// Same result as TrackInfoDialogCallback given null track info, but packaged as a
		// Runnable.
		audio.removeDialog(3); // dialog shown while getting track info
		audio.stopRotatingLogo();
		audio.deleteTempAlbumArt();
		audio.trackInfoTitle = item.title;
		// Cleared so fields from a previously shown track do not carry over.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.logAudioItem();
		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info dialog
	} // end run()

} // end class ShowTrackInfoRunnable
