/*
 * Receives the outcome of a track lookup for one AudioItem on behalf of the Audio548605 activity.
 * A result opens the track info dialog for that item. Error codes -3 and -1 store the text in
 * lastBadHtml, and other codes are ignored.
 */
package com.zalrerel.Elissa;

final class Audio548605$16 implements TrackResultFetcher.ResultListener {
	final Audio548605 activity;
	final AudioItem item;

	Audio548605$16(Audio548605 audio548605, AudioItem audioitem)
	{
		this.activity = audio548605;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio548605.showTrackInfoDialog(activity, item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
        switch( i ) {
        
        case -3:
        case -1:
			activity.lastBadHtml = s;
        	break;
        	
        default:
        	break;
        	
        }
	}

}
