/*
 * Receives track info for one audio item. It removes dialog 3 and fills the activity's info fields
 * from the TrackInfo, or blanks title, artist and album when it is null. It always clears the
 * comment, marks trackInfoShown and shows dialog 2.
 */
package com.zalrerel.Elissa;

final class Audio548616$17 implements TrackInfoCallback {
	
	Audio548616$17(Audio548616 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.audio.removeDialog(3);
		Audio548616.access$5300(this.audio);
		this.audio.infoItemName = this.item.name;
		if (paramTrackInfo != null)
		{
			this.audio.infoTitle = paramTrackInfo.title;
			this.audio.infoArtist = paramTrackInfo.artist;
			this.audio.infoAlbum = paramTrackInfo.album;
		}
		else
		{
			this.audio.infoTitle = "";
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
		}
		this.audio.infoComment = "";
		this.audio.infoItemLocation = this.item.location;
		Audio548616.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		Audio548616.access$5500(this.audio);
		this.audio.showDialog(2);
	}

	final Audio548616 audio;

	final AudioItem item;
}
