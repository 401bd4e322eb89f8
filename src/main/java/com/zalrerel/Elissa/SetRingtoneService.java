package com.zalrerel.Elissa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default sound of its type. The result goes back as
 * a RINGTONE_SET or ERROR broadcast; the screens' receivers do nothing, so the result is also shown
 * here as a toast.
 */
public class SetRingtoneService extends IntentService {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		// The screens send only these three types.
		int nameId;
		String directory;
		String kindColumn;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				directory = Environment.DIRECTORY_ALARMS;
				kindColumn = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				nameId = R.string.ringtone;
				directory = Environment.DIRECTORY_RINGTONES;
				kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}
		String typeName = getString(nameId);

		if (item.type.isLiveStream()) {
			fail(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			fail(getString(R.string.unable_to_set_no_external_storage, typeName));
			return;
		}

		InputStream in;
		try {
			in = openTrack(item, folder);
		} catch (IOException e) {
			fail(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, item.artist);
		values.put(kindColumn, true);
		// Named after the title: every screen's bundled tracks are called track1.mp3 and track2.mp3.
		Uri uri;
		try {
			uri = save(in, values, directory, item.title + ".mp3");
		} catch (IOException e) {
			uri = null;
		}
		if (uri == null) {
			fail(getString(R.string.unable_to_set_sound, typeName));
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		tell(getString(R.string.sound_set, typeName, item.title), "com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
	}

	/**
	 * A bundled track is opened from the playlist's asset folder; a null or empty folder leaves
	 * the URL as it is. Any other track is copied from its download in the screens' shared cache.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (!item.isAsset()) {
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if (cache == null || !cache.isCached(item.url)) {
				throw new FileNotFoundException(item.url);
			}
			return (new FileInputStream(cache.getPath(item.url)));
		}
		String asset = item.url;
		if (folder != null && !"".equals(folder)) {
			asset = folder + "/" + asset;
		}
		return (getAssets().open(asset));
	}

	/**
	 * Writes the track into the shared folder and adds it to the media store; null if the store
	 * takes no row. Since Android 10 the media store places the file itself and hands out the
	 * stream to write it; before, the file is written into the folder and its path registered.
	 */
	private Uri save(InputStream in, ContentValues values, String directory, String name) throws IOException {
		try (InputStream source = in) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					try (OutputStream out = getContentResolver().openOutputStream(uri)) {
						copy(source, out);
					}
				}
				return (uri);
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			File file = new File(dir, name);
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				copy(source, out);
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return (getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	private void fail(String message) {
		tell(message, "com.zalrerel.Elissa.SetRingtoneService.ERROR");
	}

	/**
	 * The toast is shown on the main thread; onHandleIntent runs on the worker thread.
	 */
	private void tell(final String message, String action) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
		broadcast(action);
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
