/*
 * Shows dialog 2 for one audio item without track details. It removes dialog 3, sets the item's
 * name and location, empties title, artist, album and comment, and marks trackInfoShown.
 */
package com.zalrerel.Elissa;

final class Audio548616$18 implements Runnable {
	
	Audio548616$18(Audio548616 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio548616.access$5300(this.audio);
		Audio548616.access$5500(this.audio);
		this.audio.infoItemName = this.item.name;
		this.audio.infoTitle = "";
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoComment = "";
		this.audio.infoItemLocation = this.item.location;
		Audio548616.access$5100(this.audio);
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}

	final Audio548616 audio;

	final AudioItem item;
}
