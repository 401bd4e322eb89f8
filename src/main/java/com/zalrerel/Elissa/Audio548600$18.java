/*
 * Shows the track info dialog for one AudioItem without any looked-up details. After removing
 * dialog 3 and refreshing the title and play button, it sets the outer title and description from
 * the item, blanks the artist, album, year and Shoutcast fields, then shows dialog 2.
 */
package com.zalrerel.Elissa;

    /**
     * A {@link Runnable} that shows the track info dialog with only the item's title and description.
     */
    final class Audio548600$18 implements Runnable {

        final Audio548600 outer;
        final AudioItem item;

        Audio548600$18(final Audio548600 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
        
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.updateCurrentTitleAndTrackInfoDisplay();
            outer.updatePlayButton();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoDisplay();
            // Here updatePlayButton runs before showingTrackInfo becomes true, the reverse of the
            // order in Audio548600$17.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
