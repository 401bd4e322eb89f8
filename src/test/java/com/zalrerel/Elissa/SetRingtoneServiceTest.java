/*
 * Starts SetRingtoneService with an Intent that carries an AudioItem, the asset folder and a
 * RingtoneManager type, and reads its answer from local broadcasts. listen() registers the
 * receiver before each test, and set() clears earlier answers and toasts, starts the service and
 * waits for the first broadcast action. The tests check three cases: success for a bundled track
 * as every sound type, success for a track found in the shared AudioCacheMap, and failures that
 * each show their message and leave the default ringtone unset.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone service started as the screens start it, for a bundled track of Audio548548.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * This prefix builds both the extra keys and the two answer actions, so the names must match
	 * those the service uses.
	 */
	private static final String SERVICE = "com.zalrerel.Elissa.SetRingtoneService.";
	/**
	 * The asset path of the bundled tracks, relative to the assets root. It is sent as the
	 * AUDIO_FOLDER extra and also used to read the expected bytes.
	 */
	private static final String FOLDER = "Audio548548/playlist_990964_869643_548548";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * The receiver appends each action here and set() clears it, so answers.get(0) is the answer
	 * to the latest start only.
	 */
	private final List<String> answers = new ArrayList<String>();

	@Before
	public void listen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only the success action and the error action are received.
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void stop() {
		host.stopAll();
	}

	private static AudioItem item(String title, String url, AudioItem.TrackType type) {
		AudioItem item = new AudioItem();
		item.title = title;
		item.url = url;
		item.type = type;
		return (item);
	}

	private static byte[] read(InputStream in) throws Exception {
		// Try-with-resources closes the given stream even when a read throws.
		try (InputStream source = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = source.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return (bytes.toByteArray());
		}
	}

	/**
	 * Starts the service as a screen does and returns the action it answers with.
	 */
	private String set(AudioItem item, int type) throws Exception {
		answers.clear();
		ShadowToast.reset();
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", item);
		intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		context.startService(intent);
		// The wait's result is not checked. On timeout set() returns null, and the caller's
		// assertEquals then fails.
		host.until(() -> !answers.isEmpty(), 10000);
		return (answers.isEmpty() ? null : answers.get(0));
	}

	@Test
	public void setsABundledTrackAsEachKindOfSound() throws Exception {
		AudioItem track = item("Sunrise Over the Bay", "track1.mp3", AudioItem.TrackType.ASSET);
		byte[] asset = read(context.getAssets().open(FOLDER + "/track1.mp3"));
		// types, folders and kinds line up by index. For example, index 1 pairs TYPE_NOTIFICATION
		// with the Notifications folder and the IS_NOTIFICATION column.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			assertEquals(SERVICE + "RINGTONE_SET", set(track, types[i]));
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Sunrise Over the Bay"));
			// The new default sound for this type is looked up as a MediaStore URI.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (Cursor row = context.getContentResolver().query(sound,
					new String[] {MediaStore.MediaColumns.DATA, kinds[i]}, null, null, null)) {
				assertTrue(row.moveToFirst());
				File file = new File(row.getString(0));
				// The copied file must sit directly in the shared-storage folder that matches the
				// type.
				assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
				// Its bytes must equal the asset's, so the file is a full copy.
				assertArrayEquals(asset, read(new FileInputStream(file)));
				// The column for this kind, such as IS_ALARM, must be 1 on the inserted row.
				assertEquals(1, row.getInt(1));
			}
		}
	}

	@Test
	public void setsADownloadedTrackFromTheSharedCache() throws Exception {
		String url = "http://localhost:" + LocalServer.port() + "/tracks/548548_remote.mp3";
		// A cache entry is built by hand: the URL is mapped to a file name and marked as
		// downloaded. The server's file is then copied to the path the cache gives for that URL.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilename(url, "548548_remote.mp3");
		cache.setDownloaded(url, true);
		new File(cache.getDirectory()).mkdirs();
		java.nio.file.Files.copy(new File(LocalServer.dataDir(), "tracks/548548_remote.mp3").toPath(), new File(cache.getPath(url)).toPath());
		// The cache is installed under the name the service reads, so no network fetch is needed
		// for success.
		AudioCacheService.putCache("audio_cache.dat", cache);
		assertEquals(SERVICE + "RINGTONE_SET", set(item("Open Windows", url, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM));
		// The shared cache is cleared again so later tests do not find this entry.
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	@Test
	public void failuresAnswerTheirMessageAndChangeNoDefault() throws Exception {
		String ringtone = context.getString(R.string.ringtone);
		String remote = "http://localhost:" + LocalServer.port() + "/";
		// A live stream is refused with its own message, which names the sound kind.
		refused(item("Morning Mix Radio", remote + "stream", AudioItem.TrackType.LIVE_STREAM),
				context.getString(R.string.unable_to_set_live_stream, ringtone));
		// A remote track that was not downloaded has no file to copy.
		refused(item("Open Windows", remote + "tracks/548548_remote.mp3", AudioItem.TrackType.REMOTE),
				context.getString(R.string.error_could_not_get_selected_item));
		// An asset name that is not in the folder is refused as an item that could not be read.
		refused(item("Lost", "track9.mp3", AudioItem.TrackType.ASSET),
				context.getString(R.string.error_could_not_get_selected_item));

		AudioItem track = item("First Coffee", "track2.mp3", AudioItem.TrackType.ASSET);
		// A plain file where the Ringtones folder belongs: the track cannot be written.
		assertTrue(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES).createNewFile());
		refused(track, context.getString(R.string.unable_to_set_sound, ringtone));
		// With storage reported as removed, the service gives the no-external-storage message
		// instead of a write failure.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		refused(track, context.getString(R.string.unable_to_set_no_external_storage, ringtone));
	}

	private void refused(AudioItem item, String message) throws Exception {
		// Every failure case asks for TYPE_RINGTONE, so the null check below applies to that type.
		assertEquals(SERVICE + "ERROR", set(item, RingtoneManager.TYPE_RINGTONE));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// The default ringtone must still be null, which holds only if no earlier step in the same
		// test set it.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
