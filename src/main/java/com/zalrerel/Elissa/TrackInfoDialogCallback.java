package com.zalrerel.Elissa;

/**
 * Callback receiving track info and showing the track info dialog.
 *
 */
final class TrackInfoDialogCallback implements TrackInfoListener {
	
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
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown, so the two are never on
		// screen together.
		audio.removeDialog(3); // dialog shown while getting track info
		audio.stopRotatingLogo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} // end if there is a trackInfo
		else {
			// With no track info, the fields are set to empty strings so values from an earlier
			// track are not shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} // end else
		// Always cleared here, whether or not track info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.logAudioItem();
		// Set before showDialog, so the flag is already true while the dialog is built.
		audio.showingTrackInfo = true;
		audio.deleteTempAlbumArt();
		audio.showDialog(2); // track info dialog
	} // end onTrackInfo(TrackInfo)
	
} // end class TrackInfoDialogCallback
