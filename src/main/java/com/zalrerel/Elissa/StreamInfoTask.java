package com.zalrerel.Elissa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's SHOUTcast server for the stream's status: the /7.html page next to the
 * stream, whose one line reads CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	/**
	 * Gets the stream's status on the main thread, once; null when the server cannot be reached
	 * or its answer is not a status line.
	 */
	interface Listener {
		void onComplete(ShoutcastInfo info);
	}

	// A SHOUTcast v1 server sends the stream itself, not the page, to a client that is not a browser.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;

	StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				text.append(line).append('\n');
			}
			return parse(text.toString());
		} catch (IOException | RuntimeException e) {
			// Unreachable, an error status, or a field that is not a number.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		listener.onComplete(info);
	}

	/**
	 * The page's text without its tags, split at the first six commas only, since the song title
	 * may hold commas of its own; null when it has fewer fields.
	 */
	private static ShoutcastInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(fields[0]);
		info.status = Integer.parseInt(fields[1]);
		info.peakListeners = Integer.parseInt(fields[2]);
		info.maxListeners = Integer.parseInt(fields[3]);
		info.uniqueListeners = Integer.parseInt(fields[4]);
		info.bitrate = Integer.parseInt(fields[5]);
		info.songTitle = fields[6];
		return info;
	}
}
