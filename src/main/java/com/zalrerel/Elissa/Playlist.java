package com.zalrerel.Elissa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in display order, with the current track and the play order that
 * shuffle makes. The id stays the same across the template, the expanded and the loaded playlist;
 * the folder is the asset prefix of its bundled tracks.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum BuildMode { AUTOMATIC }

	/**
	 * MANUAL is a next button; TRACK_ENDED is the player reaching the end of a track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String name;
	public String folder;
	public String title;
	public String description;
	public String artwork;
	public String source;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Display positions in play order; shuffle reorders it, the display order never changes.
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist() {
	}

	// ==== Tracks ====

	public AudioItem getItem(int index) {
		return (this.items.get(index));
	}

	public int size() {
		return (this.items.size());
	}

	public boolean isValidIndex(int index) {
		return (index >= 0 && index < this.items.size());
	}

	public String getUrl(int index) {
		return (this.items.get(index).url);
	}

	/**
	 * Position of this exact item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i) == item) {
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * First position whose URL equals the given one, or -1.
	 */
	public int indexOfUrl(String url) {
		for (int i = 0; i < this.items.size(); i++) {
			if (url != null && url.equals(this.items.get(i).url)) {
				return (i);
			}
		}
		return (-1);
	}

	private void add(AudioItem item) {
		this.order.add(this.items.size());
		this.items.add(item);
	}

	// ==== Current track and play order ====

	/**
	 * -1 means no current track.
	 */
	public int getCurrentIndex() {
		return (this.currentIndex);
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return (isValidIndex(this.currentIndex) ? this.items.get(this.currentIndex) : null);
	}

	public boolean isCurrentIndex(int index) {
		return (index == this.currentIndex);
	}

	/**
	 * Moves to the next track in play order. At the end of the list ALL_TRACKS starts again;
	 * otherwise a manual advance stays on the last track and a track that ended leaves no current
	 * track. A track that ended under ONE_TRACK stays current.
	 */
	public void advance(AdvanceReason reason) {
		if (this.items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex))) {
			return;
		}
		int position = playPosition() + 1;
		if (position >= this.items.size()) {
			if (this.repeatMode == RepeatMode.ALL_TRACKS) {
				position = 0;
			} else {
				position = (reason == AdvanceReason.MANUAL ? this.items.size() - 1 : -1);
			}
		}
		this.currentIndex = (position == -1 ? -1 : playOrder().get(position));
	}

	/**
	 * Moves to the previous track in play order; before the first one ALL_TRACKS goes to the last.
	 */
	public void previous() {
		if (this.items.isEmpty()) {
			return;
		}
		int position = playPosition() - 1;
		if (position < 0) {
			position = (this.repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(this.currentIndex) ? this.items.size() - 1 : 0);
		}
		this.currentIndex = playOrder().get(position);
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public void shuffle() {
		Collections.shuffle(this.order, new Random());
		if (isValidIndex(this.currentIndex)) {
			this.order.remove(Integer.valueOf(this.currentIndex));
			this.order.add(0, this.currentIndex);
		}
	}

	private List<Integer> playOrder() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			return (this.order);
		}
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			sequential.add(i);
		}
		return (sequential);
	}

	private int playPosition() {
		return (playOrder().indexOf(this.currentIndex));
	}

	// ==== Identity ====

	/**
	 * The same logical playlist: the same id. False for null.
	 */
	public boolean isSameAs(Playlist other) {
		return (other != null && this.id != null && this.id.equals(other.id));
	}

	/**
	 * The same object, or the same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return (true);
		}
		if (other == null || other.items.size() != this.items.size() || !other.order.equals(this.order)) {
			return (false);
		}
		for (int i = 0; i < this.items.size(); i++) {
			if (!AudioItem.areSame(this.items.get(i), other.items.get(i))) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * True when an entry of the track arrays is a remote playlist, which the manager expands.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		String[] files = r.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return (true);
			}
		}
		return (false);
	}

	// ==== Saving and loading ====

	/**
	 * Loads a playlist file written by save, or saves one. The file is JSON in the app's private
	 * files; its timestamp is the time it was saved.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Written from the main thread to cancel a load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist toSave) {
			this.playlist = toSave;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that cannot be read or parsed throws
		 * IOException. A cancelled load leaves no playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (this.state == LoaderState.CANCELLED) {
				return;
			}
			this.state = LoaderState.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1 && this.state != LoaderState.CANCELLED) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (this.state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = fromJson(json);
				long saved = json.getLong("timestamp");
				if (this.state == LoaderState.CANCELLED) {
					return;
				}
				this.playlist = loaded;
				this.timestamp = saved;
				this.state = LoaderState.FINISHED;
			} catch (JSONException e) {
				this.state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			} catch (IOException e) {
				this.state = LoaderState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return (this.playlist);
		}

		public void save(Context context, String fileName) throws IOException {
			this.state = LoaderState.RUNNING;
			try {
				this.timestamp = System.currentTimeMillis();
				JSONObject json = toJson(this.playlist);
				json.put("timestamp", this.timestamp);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				this.state = LoaderState.FINISHED;
			} catch (JSONException e) {
				this.state = LoaderState.FAILED;
				throw new IOException("Cannot write " + fileName, e);
			} catch (IOException e) {
				this.state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return (this.state == LoaderState.CANCELLED);
		}

		public boolean hasFailed() {
			return (this.state == LoaderState.FAILED);
		}

		public boolean isRunning() {
			return (this.state == LoaderState.RUNNING);
		}

		public boolean isPending() {
			return (this.state == LoaderState.PENDING);
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("title", p.title);
			json.put("description", p.description).put("artwork", p.artwork).put("source", p.source);
			json.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject i = new JSONObject();
				i.put("title", item.title).put("description", item.description).put("album", item.album);
				i.put("artist", item.artist).put("year", item.year).put("url", item.url).put("type", item.type.name());
				items.put(i);
			}
			return (json.put("items", items));
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.folder = json.optString("folder", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.artwork = json.optString("artwork", null);
			p.source = json.optString("source", null);
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				JSONObject i = items.getJSONObject(n);
				AudioItem item = new AudioItem();
				item.title = i.optString("title", null);
				item.description = i.optString("description", null);
				item.album = i.optString("album", null);
				item.artist = i.optString("artist", null);
				item.year = i.optString("year", null);
				item.url = i.getString("url");
				item.type = AudioItem.TrackType.valueOf(i.getString("type"));
				p.add(item);
			}
			return (p);
		}
	}

	// ==== Building and expanding ====

	/**
	 * Builds a playlist from the four parallel track arrays. fromResources takes the entries as
	 * they are; addTracks, which runs off the main thread, also replaces each remote playlist
	 * (M3U) entry by the tracks it lists. Without tracks, build gives an empty template.
	 */
	public static class PlaylistExpander {
		public String path;
		public String ownerClassName;
		public String title;
		public String description;
		public String artwork;
		public String source;
		public BuildMode buildMode = BuildMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources r = context.getResources();
			String[] files = r.getStringArray(filesResId);
			String[] titles = r.getStringArray(titlesResId);
			String[] descriptions = r.getStringArray(descriptionsResId);
			String[] types = r.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				this.items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return (this);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.started = true;
			this.running = true;
			try {
				for (int i = 0; i < files.length && !this.cancelled; i++) {
					AudioItem item = createItem(files[i], titles[i], descriptions[i], types[i]);
					if (item.type == AudioItem.TrackType.PLAYLIST) {
						expand(item);
					} else {
						this.items.add(item);
					}
				}
			} catch (IOException | RuntimeException e) {
				// cancel() disconnecting from the main thread may also end in a RuntimeException
				// inside HttpURLConnection.
				this.failed = true;
			} finally {
				this.running = false;
			}
			return (this);
		}

		/**
		 * Null when expanding failed or was cancelled.
		 */
		public Playlist build() {
			if (this.failed || this.cancelled) {
				return (null);
			}
			Playlist p = new Playlist();
			p.id = (this.id != null ? this.id : this.path);
			p.name = (this.name != null ? this.name : this.ownerClassName);
			p.folder = p.id;
			p.title = this.title;
			p.description = this.description;
			p.artwork = this.artwork;
			p.source = this.source;
			p.shuffleMode = this.shuffleMode;
			p.repeatMode = this.repeatMode;
			for (AudioItem item : this.items) {
				p.add(item);
			}
			return (p);
		}

		/**
		 * Also breaks off a download of a remote playlist that is under way.
		 */
		public void cancel() {
			this.cancelled = true;
			HttpURLConnection c = this.connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return (this.cancelled);
		}

		public boolean isRunning() {
			return (this.running);
		}

		public boolean isPending() {
			return (!this.started && !this.cancelled);
		}

		private static AudioItem createItem(String file, String title, String description, String type) {
			AudioItem item = new AudioItem();
			item.url = file;
			item.title = title;
			item.description = description;
			item.type = AudioItem.TrackType.valueOf(type);
			return (item);
		}

		/**
		 * Reads an M3U playlist: "#EXTINF:seconds,Artist - Title" lines name the track on the
		 * next line, whose URL may be relative to the playlist's.
		 */
		private void expand(AudioItem entry) throws IOException {
			URL base = new URL(entry.url);
			this.connection = (HttpURLConnection) base.openConnection();
			try {
				this.connection.setConnectTimeout(10000);
				this.connection.setReadTimeout(10000);
				if (this.connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + this.connection.getResponseCode() + " for " + entry.url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream(), "UTF-8"));
				String info = null;
				String line;
				while ((line = reader.readLine()) != null && !this.cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						info = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						AudioItem item = new AudioItem();
						item.url = new URL(base, line).toString();
						item.type = AudioItem.TrackType.REMOTE;
						item.description = entry.title;
						int dash = (info != null ? info.indexOf(" - ") : -1);
						item.artist = (dash >= 0 ? info.substring(0, dash) : null);
						item.title = (dash >= 0 ? info.substring(dash + 3) : info);
						this.items.add(item);
						info = null;
					}
				}
			} finally {
				this.connection.disconnect();
				this.connection = null;
			}
		}
	}
}
