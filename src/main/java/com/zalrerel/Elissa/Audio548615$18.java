/*
 * Fallback that shows dialog 2 with only the track's title and description, blanking artist,
 * album, year and shoutcast fields, after removing dialog 3 and calling the activity's static
 * helpers.
 */
package com.zalrerel.Elissa;

final class Audio548615$18
	implements Runnable
{

	Audio548615$18(Audio548615 audio, AudioItem item)
	{
		activity = audio;
		track = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio548615.access$5300(activity);
		Audio548615.access$5500(activity);
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		Audio548615.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio548615 activity;
	final AudioItem track;
}
