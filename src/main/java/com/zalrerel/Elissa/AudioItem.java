package com.zalrerel.Elissa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a bundled track, url is the asset name relative to the playlist
 * folder; otherwise it is the track's, stream's or playlist's URL, which also keys the cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * What a track is; the names are the values of the screens' track-type arrays.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return (this == LIVE_STREAM);
		}
	}

	/**
	 * Shared placeholder; it is never the same track as a real one.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String url;
	public TrackType type = TrackType.REMOTE;

	AudioItem() {
	}

	public static AudioItem empty() {
		return (EMPTY);
	}

	/**
	 * Null-safe form of isSameAs.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a != null && a.isSameAs(b));
	}

	/**
	 * Same track: the same object, or the same URL. The empty placeholder matches nothing.
	 */
	public boolean isSameAs(AudioItem other) {
		if (other == null || this == EMPTY || other == EMPTY) {
			return (false);
		}
		return (this == other || (this.url != null && this.url.equals(other.url)));
	}

	/**
	 * Bundled in the assets, opened through the AssetManager.
	 */
	public boolean isAsset() {
		return (this.type == TrackType.ASSET);
	}

	/**
	 * A remote file that may be downloaded to the cache.
	 */
	public boolean isCacheable() {
		return (this.type == TrackType.REMOTE);
	}

	/**
	 * Has a URL worth sharing.
	 */
	public boolean isRemote() {
		return (this.type == TrackType.REMOTE || this.type == TrackType.LIVE_STREAM);
	}

	// ==== Parcelable ====

	private AudioItem(Parcel in) {
		this.title = in.readString();
		this.description = in.readString();
		this.album = in.readString();
		this.artist = in.readString();
		this.year = in.readString();
		this.url = in.readString();
		this.type = TrackType.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.album);
		out.writeString(this.artist);
		out.writeString(this.year);
		out.writeString(this.url);
		out.writeString(this.type.name());
	}

	@Override
	public int describeContents() {
		return (0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return (new AudioItem(in));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return (new AudioItem[size]);
		}
	};
}
