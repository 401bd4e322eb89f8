package com.zalrerel.Elissa;

final class TrackInfoCallback implements TrackInfoTask.Listener
{
    private final Audio548555 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio548555 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onComplete(String title, String album, String artist, String year)
    {
      // Closes dialog 3 and shows dialog 2 with the fetched details. Null tags still show the
      // dialog, with blank artist, album and year; Shoutcast is always blank.
      this.activity.removeDialog(3);
      this.activity.pendingInfoTask = null;
      this.activity.pendingInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = artist;
      this.activity.trackInfoAlbum = album;
      this.activity.trackInfoYear = year;
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
}
