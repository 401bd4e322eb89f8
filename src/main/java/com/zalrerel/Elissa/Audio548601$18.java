/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description, after removing
 * dialog 3. Artist, album, year and Shoutcast fields are set to empty strings, and the owner is
 * marked as showing track info.
 */
package com.zalrerel.Elissa;

final class Audio548601$18
    implements Runnable
{
    final Audio548601 owner;
    final AudioItem item;

    Audio548601$18(Audio548601 audio548601, AudioItem audioitem)
    {
        owner = audio548601;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio548601.access$5300(owner);
        Audio548601.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio548601.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
