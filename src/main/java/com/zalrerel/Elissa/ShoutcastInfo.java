package com.zalrerel.Elissa;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is the shared "no stream
 * info" value; the screens recognise it by identity.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/**
	 * 1 while the stream's source is on the air, 0 when the stream is offline.
	 */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/**
	 * In kbit/s.
	 */
	int bitrate;
	String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
