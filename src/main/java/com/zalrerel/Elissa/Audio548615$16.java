package com.zalrerel.Elissa;

final class Audio548615$16
	implements StreamInfoTask.Listener
{

	@Override
	public final void onComplete(ShoutcastInfo info)
	{
		// A failed query records the URL, so it is not queried again.
		if (info == null)
			activity.lastUrl = track.url;
		activity.showTrackInfo(track, info);
	}

	public final void onError(String html, int code)
	{
		// Only codes -1 and -3 store the string in lastUrl. All other codes are ignored.
		switch (code)
		{
		case -1: 
		case -3: 
			activity.lastUrl = html;
			break;
		}
	}

	final Audio548615 activity;
	final AudioItem track;

	Audio548615$16(Audio548615 audio, AudioItem item)
	{
		activity = audio;
		track = item;
	}

}
