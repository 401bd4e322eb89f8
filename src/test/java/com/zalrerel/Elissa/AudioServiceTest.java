/*
 * Drives AudioService as screens do: bound with a START intent, handed a playlist built from
 * resource arrays, then sent PLAY, PAUSE, STOP, NEXT and PREVIOUS intents while every player
 * broadcast is recorded. HostMedia.install() runs first in each test, and elapse() advances the
 * main looper's clock so players finish preparing and play on. The download tests build the
 * PendingIntent that a finished download fires; it carries a second PendingIntent that loads the
 * saved playlist through Audio548548_PlaylistManager. They then check which playlist, track and
 * data source the player ends up with. Teardown unbinds and destroys a bound service and stops a
 * server if a test started one.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.Elissa.AudioService.PlayerState;
import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The player driven as the screens drive it: bound with START, handed a screen's playlist, sent
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS, and sent the PLAY that a finished download fires.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ACTION = "com.zalrerel.Elissa.audio.action.";
	private static final String EXTRA = "com.zalrerel.Elissa.extra.";
	/**
	 * Both the playlist id and the asset folder its bundled tracks are read from.
	 */
	private static final String PATH = "Audio548548/playlist_990964_869643_548548";
	/**
	 * Name of the saved playlist file that the load intent reads.
	 */
	private static final String FILE = "Audio548548_playlist.json";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceConnection connection;
	/**
	 * Non-null only after bind(), which is how stop() knows whether to unbind.
	 */
	private AudioService bound;
	/**
	 * Started only by the tests that fetch remote tracks.
	 */
	private LocalServer server;

	@Before
	public void listen() throws Exception {
		// Installed before any service runs, so every player the tests create uses the host media.
		HostMedia.install();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.zalrerel.Elissa.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		if (bound != null) {
			// Robolectric keeps a service whose last client unbinds; the system destroys it.
			context.unbindService(connection);
			// Called directly because the unbind above leaves the service alive under Robolectric.
			bound.onDestroy();
		}
		host.stopAll();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Binds as a screen does in onStart and hands over the screen's playlist.
	 */
	private AudioService bind(Playlist playlist) throws Exception {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder wraps the service in serviceReference; unwrapping it gives the test
				// the live instance.
				bound = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent start = new Intent(ACTION + "START", null, context, AudioService.class);
		// Player type 0; states() asserts that every STATE_CHANGED carries this type back.
		start.putExtra(EXTRA + "PLAYER_TYPE", 0);
		context.bindService(start, connection, Context.BIND_AUTO_CREATE);
		// The result is not checked; if binding never connects, bound stays null and the next line
		// fails.
		host.until(() -> bound != null, 5000);
		bound.setPlaylist(playlist);
		bound.startPosition = 0;
		// Tests begin playback themselves with PLAY, so autoplay is turned off here.
		bound.setAutoPlay(false);
		return bound;
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = PATH;
		return expander.fromResources(context, R.array.Audio548548_track_files, R.array.Audio548548_track_titles,
				R.array.Audio548548_track_descriptions, R.array.Audio548548_track_types).build();
	}

	/**
	 * The screen's first three tracks (two bundled, one remote), under its id and folder.
	 */
	private Playlist threeTracks() {
		String[][] arrays = new String[4][];
		int[] ids = {R.array.Audio548548_track_files, R.array.Audio548548_track_titles, R.array.Audio548548_track_descriptions, R.array.Audio548548_track_types};
		for (int i = 0; i < 4; i++) {
			// copyOf truncates each array to its first three entries, keeping titles, files and
			// types aligned by index.
			arrays[i] = Arrays.copyOf(context.getResources().getStringArray(ids[i]), 3);
		}
		return new Playlist.PlaylistExpander(PATH, null).addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
	}

	/**
	 * Sends an action as a screen does; a track index of -2 leaves the extra out.
	 */
	private void send(String action, int trackIndex) throws Exception {
		Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
		// -2 means no TRACK_INDEX extra at all; -1 is sent as a real value by the play-button
		// test.
		if (trackIndex != -2) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		context.startService(intent);
		// A condition already true with no wait; the tests rely on it so the command has been
		// handled before they read broadcasts or state.
		host.until(() -> true, 0);
	}

	/**
	 * Lets the clock run, so that players prepare (the host's media take 100 ms) and play.
	 */
	private void elapse(long millis) throws Exception {
		// idleFor moves the main looper's clock forward and runs every task that falls due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.until(() -> true, 0);
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent i : broadcasts) {
			if (i.getAction().endsWith(".STATE_CHANGED")) {
				states.add(i.getStringExtra(EXTRA + "STATE"));
				assertEquals(0, i.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
			}
		}
		// Clears every recorded broadcast, not only state changes, so each call reports only what
		// happened since the last one.
		broadcasts.clear();
		return states;
	}

	/**
	 * Returns the latest matching value, or null when no broadcast with that action was recorded.
	 */
	private String last(String action, String extra) {
		String value = null;
		for (Intent i : broadcasts) {
			if (i.getAction().endsWith("." + action)) {
				value = i.getStringExtra(EXTRA + extra);
			}
		}
		return value;
	}

	@Test
	public void playsTheChosenTrackInTheForegroundUntilStopped() throws Exception {
		Playlist playlist = screenPlaylist();
		AudioService service = bind(playlist);
		send("PLAY", 1);
		assertEquals("First Coffee", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(Arrays.asList("Preparing"), states());
		// The duration reads -1 until the player has prepared.
		assertEquals(-1, service.getDuration());
		elapse(100);
		assertEquals(Arrays.asList("Playing"), states());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("First Coffee", service.getNowPlayingText());
		assertFalse(service.isStreaming());
		assertEquals(HostMedia.durationMillis(new File("src/main/assets/" + PATH + "/track2.mp3")), service.getDuration());
		// Playback runs in the foreground under this notification channel.
		assertEquals("audio_manager_notification_channel", shadowOf(service).getLastForegroundNotification().getChannelId());

		elapse(500);
		service.seekTo(200);
		host.until(() -> true, 0);
		assertEquals(200, service.getCurrentPosition());
		// The newest broadcast after seekTo carries the new position.
		assertEquals(200, broadcasts.get(broadcasts.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", -1));
		broadcasts.clear();

		send("STOP", -2);
		assertEquals(Arrays.asList("Stopped"), states());
		assertTrue(shadowOf(service).isForegroundStopped());
		// After STOP the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void followsTheButtonsAndThePlaylistModes() throws Exception {
		Playlist playlist = threeTracks();
		AudioService service = bind(playlist);
		// -1 asks for no particular track, so the list's first track starts.
		send("PLAY", -1);
		elapse(100);
		assertEquals("the play button of a list with no current track starts at its first", 0, playlist.getCurrentIndex());
		send("NEXT", -2);
		elapse(100);
		assertEquals(1, playlist.getCurrentIndex());
		send("PREVIOUS", -2);
		elapse(100);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());

		elapse(300);
		send("PAUSE", -2);
		// Read right after pausing; a second of idle time must not move it.
		int position = service.getCurrentPosition();
		elapse(1000);
		send("PLAY", 0);
		assertEquals("resumed, not prepared again", Arrays.asList("Paused", "Playing"), states());
		assertEquals(position, service.getCurrentPosition());

		// A track that ends: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops after the last.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Runs the clock past the end: for example, a 3000 ms track paused at 400 ms needs 2600
		// ms, plus 100 ms so the next preparation finishes.
		elapse(service.getDuration() - position + 100);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		elapse(100);
		// The first elapse prepares track 2 and the second plays it to its end, which ALL_TRACKS
		// wraps to index 0.
		elapse(service.getDuration() + 100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2);
		elapse(100);
		// With no slack added, OFF ends playback at the end of the last track, leaving no current
		// index.
		elapse(service.getDuration());
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());

		// From the middle track in shuffle order, next reaches the first track, which in
		// sequential order it never would.
		send("PLAY", 1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		send("NEXT", -2);
		int first = playlist.getCurrentIndex();
		send("NEXT", -2);
		// The two NEXT presses reach the two other tracks in some order, so only the set of
		// indices is compared.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), new HashSet<Integer>(Arrays.asList(first, playlist.getCurrentIndex())));
	}

	@Test
	public void reportsATrackThatCannotBePlayed() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each created player's shadow, so the test can make the newest one fail.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Playlist playlist = screenPlaylist();
		AudioService service = bind(playlist);
		playlist.getItem(2).url = HostMedia.url("missing.mp3");
		send("PLAY", 2);
		assertEquals("Unable to play Open Windows", last("ERROR", "ERROR_MESSAGE"));
		// A track whose source is missing reports Stopped without ever reaching Preparing.
		assertEquals(Arrays.asList("Stopped"), states());

		// A player that fails while playing, as a device's does with a broken stream.
		send("PLAY", 0);
		elapse(100);
		// Fires the error listener of the player that is playing track 0.
		players.get(players.size() - 1).invokeErrorListener(1, -1004);
		host.until(() -> true, 0);
		assertEquals("Unable to play Sunrise Over the Bay", last("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	/**
	 * Request codes 2*position for play and 2*position+1 for load never collide. For position 2
	 * they are 4 and 5, and getService keeps distinct intents even though extras alone would not
	 * tell them apart.
	 */
	private PendingIntent downloadPlayIntent(int position, String playlistId, String title) {
		Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
		playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
		playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio548548_PlaylistManager.getActionPrefix());
		playIntent.putExtra(EXTRA + "TITLE", title);
		Intent loadIntent = Audio548548_PlaylistManager.createLoadIntent(context, FILE);
		playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 2 * position + 1, loadIntent, 0));
		return PendingIntent.getService(context, 2 * position, playIntent, 0);
	}

	@Test
	public void theDownloadPlayIntentLoadsThePlaylistItNames() throws Exception {
		Playlist saved = screenPlaylist();
		// Saved first, so the load intent inside the play intent finds a playlist on disk.
		new Playlist.PlaylistLoader(saved).save(context, FILE);
		downloadPlayIntent(2, PATH, "Open Windows").send();
		assertTrue(host.until(() -> host.service(AudioService.class) != null && host.service(AudioService.class).getState() == PlayerState.Preparing, 10000));
		elapse(100);
		AudioService service = host.service(AudioService.class);
		Playlist loaded = service.getPlaylist();
		assertEquals(PATH, loaded.id);
		// A separate instance read back from the file, not the object that was saved.
		assertNotSame(saved, loaded);
		assertEquals(HostMedia.url("548548_remote.mp3"), service.getCurrentItem().url);
		assertTrue(service.isPlaying());
		// Track 2 plays from its remote URL, so the service reports streaming.
		assertTrue(service.isStreaming());

		// Once the service holds that playlist, the track plays without loading it again.
		downloadPlayIntent(0, PATH, "Sunrise Over the Bay").send();
		host.until(() -> true, 0);
		elapse(100);
		// The already-loaded playlist is reused rather than read again.
		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aDownloadPlayIntentWaitsForThePlaylistToBeExpandedAndSaved() throws Exception {
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		downloadPlayIntent(2, PATH, "Open Windows").send();
		// With no saved file the load reports NOT_FOUND and the manager stops, leaving the play
		// intent pending.
		host.until(() -> Audio548548_PlaylistManager.getStatus(context) == PlaylistStatus.NOT_FOUND
				&& host.service(Audio548548_PlaylistManager.class) == null, 10000);

		// The screen expands its playlist when no saved one could be loaded.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.path = PATH;
		Audio548548_PlaylistManager.setCurrentPlaylist(template.build());
		Intent expand = new Intent(Audio548548_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audio548548_PlaylistManager.class);
		String extra = "com.zalrerel.Elissa.PlaylistManager.extra.";
		expand.putExtra(extra + "FILES_RES_ID", R.array.Audio548548_track_files);
		expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio548548_track_titles);
		expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio548548_track_descriptions);
		expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio548548_track_types);
		expand.putExtra(extra + "FILENAME", FILE);
		// Saving after expanding writes FILE, and that saved playlist is what lets the pending
		// PLAY go ahead.
		expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		context.startService(expand);

		assertTrue(host.until(() -> host.service(AudioService.class).getState() == PlayerState.Preparing, 15000));
		AudioService service = host.service(AudioService.class);
		// The full screen playlist of six tracks, not a three-track subset.
		assertEquals(6, service.getPlaylist().size());
		assertEquals(HostMedia.url("548548_remote.mp3"), service.getCurrentItem().url);
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCache() throws Exception {
		// The cache service writes to external storage, so it must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Playlist playlist = screenPlaylist();
		final AudioService service = bind(playlist);

		// "Download and play" on a screen whose cache service is not bound.
		Intent download = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		download.putExtra(EXTRA + "FROM_URI", playlist.getUrl(2));
		download.putExtra(EXTRA + "AUTOPLAY", true);
		download.putExtra(EXTRA + "AUTOPLAY_INTENT", downloadPlayIntent(2, PATH, "Open Windows"));
		context.startService(download);
		assertTrue(host.until(() -> service.getState() == PlayerState.Preparing, 15000));
		File cached = new File(Environment.getExternalStorageDirectory(), "Elissa/audio/548548_remote.mp3");
		// The newest player reads the cached file, not the remote URL.
		assertEquals(DataSource.toDataSource(cached.getPath()), players.get(players.size() - 1).getDataSource());
		elapse(100);
		assertTrue(service.isPlaying());
		// Playing from the cached file is not streaming.
		assertFalse(service.isStreaming());
	}
}
