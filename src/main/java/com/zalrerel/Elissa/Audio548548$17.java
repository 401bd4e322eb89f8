/*
 * Handles the tags read for one AudioItem. It removes dialog 3 and stops the wait, then fills the
 * screen's track-info fields from the tags and the item. It then loads the fields into the dialog,
 * marks info as showing, refreshes state and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548548$17 implements TrackTagsListener
{
	private final AudioItem item;
	private final Audio548548 audio;
	
	Audio548548$17(final Audio548548 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTagsRead(final TrackTags metadata)
    {
    	this.audio.removeDialog(3);
	    this.audio.cancelWaitingForTrackInfo();
        
    	this.audio.trackInfoTitle = this.item.title;
    	// Null tags blank artist, album and year, so values from an earlier track are not left in
    	// place.
    	if (metadata != null)
    	{
	        this.audio.trackInfoArtist = metadata.artist;
	        this.audio.trackInfoAlbum = metadata.album;
	        this.audio.trackInfoYear = metadata.year;
    	}
    	else
    	{
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear = "";
    	}
        
        // Shoutcast info is cleared on both paths.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        
        // Called only after every field above is assigned.
        this.audio.loadTrackInfoIntoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoState();
        
		this.audio.showDialog(2);
    }
};
