/*
 * Shows dialog 2 for an item without fetched tags: it closes dialog 3, clears the activity's track
 * info and refreshes its views, then sets title and description from the item and blanks artist,
 * album, year and Shoutcast before UpdateTrackInfo applies them.
 */
package com.zalrerel.Elissa;

final class TrackInfoRunnable implements Runnable
{
    private final Audio548555 activity;
    private final AudioItem item;

    TrackInfoRunnable(Audio548555 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.refreshTrackInfoViews();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.UpdateTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
}
