package com.zalrerel.Elissa;

final class Audio548613$16 implements StreamInfoTask.Listener {
	final Audio548613 this$0;
	final AudioItem val$item;

	Audio548613$16(Audio548613 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onComplete(ShoutcastInfo result) {
		// Forwards the fetched info for this item to the owning activity. A failed query records the
		// URL, so it is not queried again.
		if (result == null) {
			this.this$0.lastHtml = this.val$item.url;
		}
		this.this$0.showTrackInfo(this.val$item, result);
	}

	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. Other errors are ignored.
		if (code == -3 || code == -1) {
			this.this$0.lastHtml = message;
		}
	}
}
