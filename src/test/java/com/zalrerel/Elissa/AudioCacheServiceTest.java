/*
 * Runs AudioCacheService through the intents that start it and records every local broadcast it
 * sends, while LocalServer serves the remote tracks over HTTP on LocalServer.port(). Before each
 * test the setup mounts external storage, registers the recording receiver and starts the server;
 * afterwards the hosted services, the receiver and the server are stopped. The helpers build cache
 * intents, wait on the recorded broadcasts by action through Host.until, and pick out the
 * STATUS_CHANGE sequence for one URL. download() runs one full download and then empties the
 * record, so later waits cannot match its broadcasts.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache driven through its intents, as the screens and the host send them, with the
 * remote tracks served by the local stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.zalrerel.Elissa.AudioCache.action.";
	private static final String BROADCAST = "com.zalrerel.Elissa.AudioCache.broadcast.";
	private static final String EXTRA = "com.zalrerel.Elissa.extra.";
	/**
	 * Built from the same LocalServer.port() that start() opens, so every URL here reaches the
	 * server of the running test.
	 */
	private static final String SERVER = "http://localhost:" + LocalServer.port();
	private static final String TRACK = SERVER + "/tracks/548548_remote.mp3";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Filled in arrival order by the receiver below; find() returns the earliest match, and tests
	 * clear it when an action will be awaited again.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private LocalServer server;

	/**
	 * Stands in for AudioService as the target of the autoplay intent: keeps what it is started with.
	 */
	public static class Player extends Service {
		/**
		 * Set on each start; the autoplay test reads its action to see that the pending intent
		 * fired.
		 */
		Intent received;

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			received = intent;
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Before
	public void start() {
		// A device with its external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		// Only these six actions are recorded; a broadcast with any other action never reaches the
		// list.
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(BROADCAST + action);
		}
		// An intent matches only if each of its categories is in the filter, so broadcasts that
		// carry the default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
	}

	@After
	public void stop() {
		host.stopAll();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		server.stop();
	}

	/**
	 * AUTOPLAY is put only on DOWNLOAD, and it is true exactly when a pending intent is given;
	 * AUTOPLAY_INTENT is added for any action that has one.
	 */
	private void send(String action, String url, PendingIntent autoplay) {
		Intent intent = new Intent(ACTION + action, null, context, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", url);
		if (action.equals("DOWNLOAD")) {
			intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
		}
		if (autoplay != null) {
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		}
		context.startService(intent);
	}

	/**
	 * Waits up to 15 s, and the assertion message is the action, so a failure names the broadcast
	 * that never came.
	 */
	private Intent await(String action) throws Exception {
		assertTrue(action, host.until(() -> find(action) != null, 15000));
		return find(action);
	}

	/**
	 * Null when nothing matches, which is what Host.until polls for.
	 */
	private Intent find(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + action)) {
				return intent;
			}
		}
		return null;
	}

	private NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Uses url.equals so a STATUS_CHANGE without a FILE extra is skipped rather than throwing.
	 */
	private List<String> statuses(String url) {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	private File download(String url) throws Exception {
		send("DOWNLOAD", url, null);
		File file = new File(await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// Without this, a later await("DOWNLOADED") or await("ERROR") could return a broadcast
		// from this download.
		broadcasts.clear();
		return file;
	}

	@Test
	public void downloadsARemoteTrackAndStartsTheAutoplayIntent() throws Exception {
		Intent play = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, context, Player.class);
		send("DOWNLOAD", TRACK, PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE));
		Intent downloaded = await("DOWNLOADED");
		assertEquals(TRACK, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// The cache file is the last segment of the URL under Elissa/audio on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Elissa/audio/548548_remote.mp3"), file);
		assertArrayEquals(Files.readAllBytes(new File(LocalServer.dataDir(), "tracks/548548_remote.mp3").toPath()),
				Files.readAllBytes(file.toPath()));
		// The whole status sequence for the URL, in order, with no repeats or extra states.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK));
		// The pending intent starts Player asynchronously, so its arrival is polled.
		assertTrue(host.until(() -> host.service(Player.class) != null, 5000));
		assertEquals("com.zalrerel.Elissa.audio.action.PLAY", host.service(Player.class).received.getAction());
	}

	@Test
	public void aCachedTrackIsAnsweredFromTheCache() throws Exception {
		File file = download(TRACK);
		// A second request for a URL that is already downloaded.
		send("DOWNLOAD", TRACK, null);
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Nothing is downloaded, so no download notification stays.
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void theFirstChoiceOfFileKeepsTheEntriesFromBeforeIt() throws Exception {
		download(TRACK);
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchTo("first_choice.dat");
		// The chosen file is not on disk: its load ends in an error.
		await("ERROR");
		// The entries cached before the first switch survive the failed load of the new file.
		assertTrue(service.isCached(TRACK));
	}

	@Test
	public void aDownloadThatFailsAfterASwitchOfFileEndsItsNotification() throws Exception {
		// START creates the service without downloading, so downloadFile can be called directly.
		context.startService(new Intent(ACTION + "START", null, context, AudioCacheService.class));
		assertTrue(host.until(() -> host.service(AudioCacheService.class) != null, 5000));
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchTo("before_switch.dat");
		// This path is missing on the server, so the download fails after the next switch.
		service.downloadFile(SERVER + "/tracks/000000_remote.mp3");
		// The notification is posted by the time downloadFile returns.
		assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
		service.switchTo("after_switch.dat");
		assertTrue(host.until(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification) == null, 15000));
	}

	@Test
	public void aMissingTrackOrAWebPageEndsInError() throws Exception {
		// One URL the server lacks and one that answers with an HTML page; each must end the same
		// way.
		for (String url : new String[] {SERVER + "/tracks/000000_remote.mp3", SERVER + "/html/x"}) {
			send("DOWNLOAD", url, null);
			Intent error = await("ERROR");
			assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
			assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			assertEquals("ERROR", statuses(url).get(statuses(url).size() - 1));
			assertFalse(host.service(AudioCacheService.class).isCached(url));
			// No partial file is left at the path the download would have used.
			assertFalse(new File(host.service(AudioCacheService.class).getPath(url)).exists());
			// Clears the first ERROR so the second iteration waits for its own.
			broadcasts.clear();
		}
	}

	@Test
	public void aRunningDownloadShowsItsProgressAndStopsOnCancel() throws Exception {
		String stream = SERVER + "/stream";
		send("DOWNLOAD", stream, null);
		assertTrue(host.until(() -> {
			Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
			// Progress above zero means bytes have arrived, so the download is mid-transfer when
			// cancelled.
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		}, 15000));
		// Only a bound screen cancels, with a direct call.
		host.service(AudioCacheService.class).cancelDownload(stream);
		assertTrue(host.until(() -> statuses(stream).contains("CANCELLED"), 15000));
		// Cancelling leaves no file at the cache path.
		assertFalse(new File(host.service(AudioCacheService.class).getPath(stream)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheRecord() throws Exception {
		File file = download(TRACK);
		send("DELETE", TRACK, null);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(host.service(AudioCacheService.class).isCached(TRACK));
	}

	@Test
	public void aSavedMapLoadsBackInANewInstance() throws Exception {
		File file = download(TRACK);
		Intent save = new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class);
		// The map is saved under the name given in FILENAME, and SAVED echoes that name back.
		context.startService(save.putExtra(EXTRA + "FILENAME", "test_cache.json"));
		assertEquals("test_cache.json", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		host.stopAll();
		// The process ends: its table of maps goes with it.
		AudioCacheService.putCache("test_cache.json", null);

		Intent load = new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class);
		context.startService(load.putExtra(EXTRA + "FILENAME", "test_cache.json"));
		// LOAD_CACHE fills the static table entry that was just cleared, so a non-null entry means
		// the file was read back.
		assertTrue(host.until(() -> AudioCacheService.getCache("test_cache.json") != null, 15000));
		AudioCacheMap loaded = AudioCacheService.getCache("test_cache.json");
		assertTrue(loaded.isCached(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(TRACK));
		// The loaded record keeps the status and the path from the first process.
		assertEquals(file.getPath(), loaded.getPath(TRACK));
	}
}
