package com.zalrerel.Elissa;

final class Audio548605$16 implements TrackResultFetcher.ResultListener {
	final Audio548605 this$0;
	final AudioItem item;

	Audio548605$16(Audio548605 audio548605, AudioItem audioitem)
	{
		this.this$0 = audio548605;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		// Passes this listener's item along with the result.
		Audio548605.showTrackInfoDialog(this$0, item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
        switch( i ) {
        
        // Only codes -3 and -1 keep the message string; every other code is ignored.
        case -3:
        case -1:
			this$0.lastBadHtml = s;
        	break;
        	
        default:
        	break;
        	
        }
	}

}
