/*
 * Handles results from ShoutcastInfoFetcher for one Audio548607 and AudioItem pair. onInfo passes
 * the item and the info on to Audio548607.access$3300, and onResponse stores the content in the
 * activity's lastHtml field when the status code is -3 or -1.
 */
package com.zalrerel.Elissa;

final class Audio548607$16 implements ShoutcastInfoFetcher.ResultListener {
    final Audio548607 audio;

    final AudioItem item;

    Audio548607$16(Audio548607 audio2, AudioItem audioItem) {
        super();
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio548607.access$3300(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onResponse(String content, int statusCode) {
        // keep the response text only for these two status codes
        if (statusCode == -3 || statusCode == -1) {
            audio.lastHtml = content;
        }
    }
}
