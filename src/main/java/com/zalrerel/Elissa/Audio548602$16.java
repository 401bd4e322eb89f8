/*
 * Listens for a stream info query on an item. A null result records the item's URL in lastBadHtml,
 * and the result is then shown in every case. File errors with code -3 or -1 record the failing
 * URL.
 */
package com.zalrerel.Elissa;

final class Audio548602$16
implements StreamInfoTask.Listener {
    final Audio548602 audio;
    final AudioItem item;

    Audio548602$16(Audio548602 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(ShoutcastInfo result) {
        // A failed query records the URL, so it is not queried again.
        if (result == null) {
            this.audio.lastBadHtml = this.item.url;
        }
        this.audio.showTrackInfo(this.item, result);
    }

    public final void onFileError(String url, int result) {
        if (result == -3 || result == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
