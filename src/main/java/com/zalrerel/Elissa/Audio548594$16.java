/*
 * Forwards a track lookup result for one item to the activity's showTrackInfo; on failure it keeps
 * the returned HTML only for codes -3 and -1 and ignores all other failures.
 */
package com.zalrerel.Elissa;

final class Audio548594$16 implements TrackLookup.ResultListener {
    final Audio548594 audio;
    final AudioItem item;

    Audio548594$16(Audio548594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFailure(String html, int code) {
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = html;
            return;
        }
    }
}
