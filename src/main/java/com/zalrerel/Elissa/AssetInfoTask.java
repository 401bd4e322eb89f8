package com.zalrerel.Elissa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, from the descriptor the screen opened; the
 * descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoTask.Listener listener;

	AssetInfoTask(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read this file.
			return null;
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		complete(listener, info);
	}
}
