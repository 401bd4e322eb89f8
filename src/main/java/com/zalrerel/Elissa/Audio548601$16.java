/*
 * Passes a track lookup result for one AudioItem on to the owning Audio548601. On error codes -3
 * and -1 it stores the error string in owner.lastBadHtml, and it ignores all other codes.
 */
package com.zalrerel.Elissa;

final class Audio548601$16 implements TrackLookup.ResultListener
{
    final Audio548601 owner;
    final AudioItem item;

    Audio548601$16(Audio548601 audio548601, AudioItem audioitem)
    {
        owner = audio548601;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio548601.access$3300(owner, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
            return;
        else
            owner.lastBadHtml = s;
    }
}
