package com.zalrerel.Elissa;

final class TrackInfoCallback implements TrackInfoListener
{
    private final Audio548555 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio548555 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      // Closes dialog 3 and shows dialog 2 with the fetched details. A null info still shows the
      // dialog, with blank artist, album and year; Shoutcast is always blank.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      if (info != null)
      {
        this.activity.trackInfoArtist = info.artist;
        this.activity.trackInfoAlbum = info.album;
        this.activity.trackInfoYear = info.year;
      }
      else
      {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.UpdateTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.refreshTrackInfoViews();
      this.activity.showDialog(2);
    }
}
