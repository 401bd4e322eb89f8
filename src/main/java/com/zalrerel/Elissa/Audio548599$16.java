/*
 * Receives a stream-info result for one AudioItem: a result goes to showTrackInfo, and an error
 * with code -1 or -3 stores the string in lastBadUrl.
 */
package com.zalrerel.Elissa;

final class Audio548599$16
        implements StreamInfoTask.ResultListener {

    final Audio548599 audio;
    final AudioItem item;

    Audio548599$16(Audio548599 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        audio.showTrackInfo(item , shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                audio.lastBadUrl = s;
                break;
        }
    }
}
