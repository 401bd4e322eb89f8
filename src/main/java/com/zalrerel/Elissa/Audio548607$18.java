/*
 * Runnable that shows the track-info dialog for one AudioItem without any fetched details. It
 * fills only the title and description from the item and clears every other trackInfo field.
 * Unlike the Audio548607$17 callback, it calls access$5500 before setting the fields instead of
 * after.
 */
package com.zalrerel.Elissa;

final class Audio548607$18 implements Runnable {
    final Audio548607 audio;

    final AudioItem item;

    Audio548607$18(Audio548607 audio2, AudioItem audioItem) {
        super();
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio548607.access$5300(audio);
        Audio548607.access$5500(audio);

        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        
        Audio548607.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
