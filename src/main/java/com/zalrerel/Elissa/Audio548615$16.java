package com.zalrerel.Elissa;

final class Audio548615$16
	implements AudioListener.ResultListener
{

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio548615.access$3300(activity, track, trackresult);
	}

	@Override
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
