package com.zalrerel.Elissa;

final class Audio548615$16
	implements StreamInfoTask.Listener
{

	@Override
	public final void onComplete(ShoutcastInfo shoutcastinfo)
	{
		// A failed query records the URL, so it is not queried again.
		if (shoutcastinfo == null)
			activity.lastUrl = track.url;
		activity.showTrackInfo(track, shoutcastinfo);
	}

	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 store the string in lastUrl. All other codes are ignored.
		switch (i)
		{
		case -1: 
		case -3: 
			activity.lastUrl = s;
			break;
		}
	}

	final Audio548615 activity;
	final AudioItem track;

	Audio548615$16(Audio548615 audio548615_1, AudioItem audioitem)
	{
		activity = audio548615_1;
		track = audioitem;
	}

}
