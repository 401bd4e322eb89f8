package com.zalrerel.Elissa;

final class Audio548615$17
	implements TrackInfoCallback
{

	Audio548615$17(Audio548615 audio548615_1, AudioItem audioitem)
	{
		activity = audio548615_1;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audio548615.access$5300(activity);
		activity.trackInfoTitle = track.title;
		// With null info, artist, album and year are set empty rather than kept from the previous
		// track.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		Audio548615.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio548615.access$5500(activity);
		activity.showDialog(2);
	}

	final Audio548615 activity;
	final AudioItem track;
}
