/*
 * Passes a StreamInfoTask result for one item to the activity's showTrackInfo, recording failures
 * in lastBadHtml: the returned HTML for codes -3 and -1, or the item's URL when info is null.
 */
package com.zalrerel.Elissa;

final class TrackResultListener implements StreamInfoTask.Listener
{
    private final Audio548555 activity;
    private final AudioItem item;

    TrackResultListener(Audio548555 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    public final void onResultError(String html, int code)
    {
      if ((code == -3) || (code == -1))
        this.activity.lastBadHtml = html;
    }

    @Override
    public final void onComplete(ShoutcastInfo info)
    {
      // A failed query records the URL, so it is not queried again.
      if (info == null)
        this.activity.lastBadHtml = this.item.url;
      this.activity.showTrackInfo(this.item, info);
    }
}
