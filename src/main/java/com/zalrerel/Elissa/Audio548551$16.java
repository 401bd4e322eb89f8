/*
 * Receives the outcome of a track request for one AudioItem: a result goes with the item to
 * Audio548551.access$3300, while an error keeps its html in lastHtml only for codes -1 and -3.
 */
package com.zalrerel.Elissa;

final class Audio548551$16 implements AudioListener.ResultListener {

	Audio548551$16(
			final Audio548551 audio,
			final AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

	final Audio548551 audio;
	final AudioItem item;
	
	@Override
	public final void onResult(final TrackResult trackResult) {

		Audio548551.access$3300(audio, item, trackResult);
	}

	@Override
	public final void onError(final String html, final int errorCode) {

		switch(errorCode) {

			case -1:
			case -3: {

				audio.lastHtml = html;
				break;
			}
		}
	}
}
