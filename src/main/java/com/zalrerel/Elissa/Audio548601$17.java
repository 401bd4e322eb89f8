/*
 * When track info arrives for one AudioItem, fills the owner's track-info fields and swaps dialog
 * 3 for dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are set to empty strings when it is null, and the Shoutcast field is
 * always cleared.
 */
package com.zalrerel.Elissa;

final class Audio548601$17 implements TrackInfoCallback
{
    final Audio548601 owner;
    final AudioItem item;

    Audio548601$17(Audio548601 audio548601, AudioItem audioitem)
    {
        owner = audio548601;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio548601.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio548601.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio548601.access$5500(owner);
        owner.showDialog(2);
    }
}
