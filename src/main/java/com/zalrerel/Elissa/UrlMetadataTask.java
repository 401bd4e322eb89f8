package com.zalrerel.Elissa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
final class UrlMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoTask.Listener listener;

	UrlMetadataTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a file the retriever can read.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		complete(listener, info);
	}
}
