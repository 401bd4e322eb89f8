/*
 * Listens to a StreamInfoTask for one audio item. A result goes, together with the activity and
 * the item, to Audio548616.access$3300. Status codes -3 and -1 store their message in
 * streamInfoMessage.
 */
package com.zalrerel.Elissa;

final class Audio548616$16 implements StreamInfoTask.ResultListener {
	
	Audio548616$16(Audio548616 paramAudio,
			AudioItem paramAudioItem) {
		this.audio = paramAudio;
		this.item = paramAudioItem;

	}

	@Override
	public final void onResult(ShoutcastInfo paramStreamInfo)
	{
		Audio548616.access$3300(this.audio, this.item, paramStreamInfo);
	}

	@Override
	public final void onStatus(String paramString, int paramInt)
	{
		switch (paramInt)
		{
		default:
			return;
		case -3:
		case -1:
			this.audio.streamInfoMessage = paramString;
		}
	}

	final Audio548616 audio;

	final AudioItem item;
}
