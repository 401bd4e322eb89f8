/*
 * Result listener bound to one Audio548610 and one AudioItem: a result is passed on to
 * showTrackInfo for that item, and on failure the returned html is stored in lastBadHtml.
 */
package com.zalrerel.Elissa;

final class Audio548610$16 implements AudioListener.ResultListener {
	private final Audio548610 audio;
	private final AudioItem item;
	Audio548610$16(Audio548610 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int code) {
		// only these failure codes keep the returned text
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
