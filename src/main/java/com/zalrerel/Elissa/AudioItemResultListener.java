/*
 * Receives a track lookup result for one AudioItem and hands it to Audio548611 to display; for
 * error codes -3 and -1 it records the failing URL in lastUrl and ignores any other code.
 */
package com.zalrerel.Elissa;

final class AudioItemResultListener implements TrackResultLoader.ResultListener {
	final Audio548611 outer;
	private final AudioItem item;

	AudioItemResultListener(Audio548611 audio548611, AudioItem item) {
		outer = audio548611;
		this.item = item;
	}

	@Override
    public final void onResult(TrackResult trackResult) {
		outer.showTrackInfo(item, trackResult);
	}
    
    @Override
    public final void onError(String url, int responseCode) {
        switch (responseCode) {
        case -3 :
        case -1 :
            outer.lastUrl = url;
            break;
        default :
            break;
        }
    }
}
