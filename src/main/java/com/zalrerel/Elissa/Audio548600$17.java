/*
 * Handles a track info lookup for one AudioItem by filling the outer Audio548600's track info
 * fields and showing its dialog. It removes dialog 3 first, then takes the title and description
 * from the item and the artist, album and year from the TrackInfo, using empty strings when the
 * info is null.
 */
package com.zalrerel.Elissa;

    /**
     * A {@link TrackInfoCallback} that implements the track info dialog callback for {@link Audio548600}.
     */
    final class Audio548600$17 implements TrackInfoCallback {

        final Audio548600 outer;
        final AudioItem item;
        
        Audio548600$17(final Audio548600 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            outer.removeDialog(3);
            outer.updateCurrentTitleAndTrackInfoDisplay();
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Always cleared on this path, whatever the lookup returned.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Runs only after every field is assigned, and showingTrackInfo is set true before the
            // play button refresh and showDialog(2).
            outer.updateTrackInfoDisplay();
            outer.showingTrackInfo = true;
            outer.updatePlayButton();
            outer.showDialog(2);
        }
    }
