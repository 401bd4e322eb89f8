/*
 * When the track-info lookup completes, clears the pending task state and fills the activity's
 * track-info fields from the result. It then swaps dialog 3 for dialog 2 with scrolling reset.
 */
package com.zalrerel.Elissa;

final class Audio548615$17
	implements TrackInfoTask.Listener
{

	Audio548615$17(Audio548615 audio, AudioItem item)
	{
		activity = audio;
		track = item;
	}

	@Override
	public final void onComplete(String title, String album, String artist, String year)
	{
		activity.removeDialog(3);
		activity.pendingInfoTask = null;
		activity.gettingTrackItem = null;
		// The title comes from the track, not from the lookup's title argument, which is ignored.
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio548615 activity;
	final AudioItem track;
}
