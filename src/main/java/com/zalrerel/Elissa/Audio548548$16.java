/*
 * Listener for one AudioItem's metadata fetch: metadata goes to the Audio548548 screen's
 * showTrackInfo, and result codes -3 and -1 store the URL in lastMetadataUrl.
 */
package com.zalrerel.Elissa;

final class Audio548548$16 implements TrackMetadataFetcher.Listener
{
	private final AudioItem item;
	private final Audio548548 audio;
	
	Audio548548$16(final Audio548548 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(final TrackMetadata metadata)
	{
		this.audio.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onMetadataResult(final String url, final int metadataResult) 
	{
		// Only these two results remember the URL
		switch (metadataResult)
		{
			case -3 :
				break;
			case -1 :
			break;
			// Every other code leaves lastMetadataUrl unchanged.
			default :
				return;
		}
		
		this.audio.lastMetadataUrl = url;
	}
};
