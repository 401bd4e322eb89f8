package com.zalrerel.Elissa;

/**
 * Listener receiving the result of a track details lookup for an AudioItem.
 */
final class TrackDetailsResultListener implements TrackInfoFetcher.Listener {
	
	/*
	 * Constructor parameters.
	 */

	/** The associated parent Audio548596 object. */
	final Audio548596 audio;
	
	/** The associated AudioItem for which track info would have been obtained. */
	final AudioItem item;

	
	/*
	 * Constructor.
	 */
	
	TrackDetailsResultListener(Audio548596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	} // end constructor
	
	@Override
	public void onFailure(String url, int playlist_index) {
	    // Only playlist indexes -3 and -1 record the URL. Failures for any other index are
	    // ignored.
	    if (playlist_index != -3 && playlist_index != -1) return;
	    audio.lastBadHtml =  url;
	} // end onFailure(String, int)
	
	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
        // Forwards the details for the item this listener was created for.
        audio.showTrackInfo2(item, trackInfo);
    } // end onTrackDetails(TrackDetails)

} // end class TrackDetailsResultListener
