package com.zalrerel.Elissa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup behind a screen's track-info dialog: the live stream's status, or the tags of a
 * bundled or remote track. The screen keeps the running one under this type to cancel it; a
 * cancelled task never calls its listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/**
	 * Gets a track's tags on the main thread, once; all four are null when they cannot be read.
	 */
	interface Listener {
		void onComplete(String title, String album, String artist, String year);
	}

	/**
	 * The tags of the retriever's data source; a tag it does not have is null.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/**
	 * Frees the retriever; from API 29 on, release() may report an IOException, which changes nothing here.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Hands the listener the tags; a null info (the lookup failed) gives four nulls.
	 */
	static void complete(Listener listener, TrackInfo info) {
		if (info == null) {
			listener.onComplete(null, null, null, null);
		} else {
			listener.onComplete(info.title, info.album, info.artist, info.year);
		}
	}
}
