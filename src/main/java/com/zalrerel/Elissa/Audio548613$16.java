package com.zalrerel.Elissa;

final class Audio548613$16 implements StreamInfoTask.Listener {
	final Audio548613 activity;
	final AudioItem item;

	Audio548613$16(Audio548613 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(ShoutcastInfo result) {
		// Forwards the fetched info for this item to the owning activity. A failed query records the
		// URL, so it is not queried again.
		if (result == null) {
			this.activity.lastHtml = this.item.url;
		}
		this.activity.showTrackInfo(this.item, result);
	}

	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. Other errors are ignored.
		if (code == -3 || code == -1) {
			this.activity.lastHtml = message;
		}
	}
}
