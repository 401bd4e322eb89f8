package com.zalrerel.Elissa;

final class Audio548613$16 implements ShoutcastInfoFetcher.ResultListener {
	final Audio548613 this$0;
	final AudioItem val$item;

	Audio548613$16(Audio548613 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		// Forwards the fetched info for this item to the owning activity.
		Audio548613.access$3300(this.this$0, this.val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message. Other errors are ignored.
		if (code == -3 || code == -1) {
			this.this$0.lastHtml = message;
		}
	}
}
