/*
 * Listens for a StreamInfoTask result for one item. On completion it hands the info, which may be
 * null, to showTrackInfo. Errors with reason -3 or -1 store the returned html in lastBadHtml;
 * other reasons are ignored.
 */
package com.zalrerel.Elissa;

	final class Audio548609$16 implements StreamInfoTask.Listener {
	
		final Audio548609 activity;
		final AudioItem item;
		
		Audio548609$16(Audio548609 audio548609, AudioItem audioItem) {
			super();
			activity = audio548609;
			this.item = audioItem;
		}
	
		@Override
		public final void onComplete(ShoutcastInfo info) {
			// A failed query records the URL, so it is not queried again.
			if (info == null) activity.lastBadHtml = this.item.url;
			activity.showTrackInfo(this.item, info);
		}
	
		public final void onError(String html, int reason) {
			switch (reason) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				return;
			default: 
				return;
			}
		}
	}
