package com.zalrerel.Elissa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's records, keyed by track URL. The cache service and its helper services
 * use a map from different threads, so every access holds the map's lock. Stored as one JSON
 * object of records in an app-private file; the files lie in Elissa/audio on the external storage.
 */
public class AudioCacheMap {
	/**
	 * Told the outcome when a record's file is deleted.
	 */
	public interface DeleteListener {
		void onDelete(String key, String filename, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	StatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// ========================================================================
	// Records
	// ========================================================================

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * The record has a downloaded copy.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Sets the state, creating the record if needed, and tells the status listener.
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			entry(key).state = status;
		}
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		entry(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public synchronized void setFilename(String key, String filename) {
		entry(key).fileName = filename;
	}

	/**
	 * Takes in the other map's records; where both hold a key, the other's record wins.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> records;
		synchronized (other) {
			records = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(records);
		}
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	// ========================================================================
	// Files
	// ========================================================================

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Elissa/audio").getPath();
	}

	/**
	 * The file of a record. The screens pass a record's bare file name instead of its key; a name
	 * the map does not hold as a key is taken as such. A record with no file name has no path ("").
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() <= 0) return "";
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * A bare file name for a URL's download: the last segment of its path, prefixed with the
	 * URL's hash when another record already uses that name.
	 */
	public synchronized String createFilename(String url) {
		String path = Uri.parse(url).getEncodedPath();
		String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
		if (name.length() <= 0) name = "audio";
		for (Map.Entry<String, CacheItem> record : items.entrySet()) {
			if (!record.getKey().equals(url) && name.equals(record.getValue().fileName)) {
				return Integer.toHexString(url.hashCode()) + "_" + name;
			}
		}
		return name;
	}

	// ========================================================================
	// Storage
	// ========================================================================

	/**
	 * Writes the records to the app-private file of that name.
	 */
	void save(Context context, String name) throws IOException, JSONException {
		JSONObject records = new JSONObject();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject record = new JSONObject();
				record.put("state", item.state.name());
				record.put("downloaded", item.downloaded);
				record.put("fileName", item.fileName);
				record.put("progress", item.progress);
				records.put(entry.getKey(), record);
			}
		}
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(records.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map from the app-private file of that name; FileNotFoundException when there is none.
	 */
	static AudioCacheMap load(Context context, String name) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(name);
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				text.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		JSONObject records = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject record = records.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(record.getString("state"));
			item.downloaded = record.getBoolean("downloaded");
			item.fileName = record.optString("fileName");
			item.progress = record.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
