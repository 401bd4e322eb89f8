/*
 * Relays result callbacks about one audio item to its Audio548597 owner.
 */
package com.zalrerel.Elissa;

final class Audio548597$16 implements AudioListener.ResultListener {
    final Audio548597 audio;
    final AudioItem item;

    Audio548597$16(Audio548597 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only status -3 or -1 records the URL in lastCheckedUrl; other statuses leave it
        // unchanged.
        if ((status == -3) || (status == -1))
            this.audio.lastCheckedUrl = url;
    }
}
