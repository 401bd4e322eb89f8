package com.zalrerel.Elissa;

	final class Audio548609$18 implements Runnable {
	
		final Audio548609 this$0;
		final AudioItem item;

		Audio548609$18(Audio548609 audio548609, AudioItem audioItem) {
			super();
			this$0 = audio548609;
			this.item = audioItem;
		}
	
		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.pendingTask = null;
			this$0.pendingItem = null;
			this$0.trackInfoScrollY = 0;
			this$0.trackInfoTitle = this.item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = this.item.description;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
