/*
 * Passes a StreamInfoTask result for one AudioItem back to an Audio548600: a successful
 * ShoutcastInfo goes to addShoutcastMetadata together with that item.
 */
package com.zalrerel.Elissa;

    /**
     * A {@link com.zalrerel.Elissa.StreamInfoTask.ResultListener} for a stream.
     * For error codes -3 and -1 it records the URL that failed.
     */
    final class Audio548600$16 implements StreamInfoTask.ResultListener {

        final Audio548600 outer;
        final AudioItem item;
        
        Audio548600$16(final Audio548600 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
        
        @Override
        public final void onResult(final ShoutcastInfo info) {
            outer.addShoutcastMetadata(item, info);
        }

        @Override
        public final void onError(final String urlString, int error)
        {
            // Any other error code returns early and leaves lastBadUrl as it was.
            if (error != -3 && error != -1)
            {
                return;
            }
            outer.lastBadUrl = urlString;
        }
    }
