/*
 * Fallback that shows track info for one AudioItem without tags. It removes dialog 3, stops the
 * wait, and uses the item's title and description with the other fields blank before showing
 * dialog 2. Unlike the tag listener, it refreshes state before showingTrackInfo becomes true.
 */
package com.zalrerel.Elissa;

final class Audio548548$18 implements Runnable
{
	private final AudioItem item;
	private final Audio548548 audio;
	
	Audio548548$18(final Audio548548 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() 
    {
    	this.audio.removeDialog(3);
	    this.audio.cancelWaitingForTrackInfo();
	    this.audio.refreshTrackInfoState();
        
    	this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        
        this.audio.loadTrackInfoIntoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
};
