package com.zalrerel.Elissa;

/**
 * A track's tags as the asset and URL lookups read them; a tag the file does not have is null.
 */
final class TrackInfo {
	String title;
	String album;
	String artist;
	String year;
}
