/*
 * Runs the playlist manager service through the Host, which delivers each started intent and runs
 * the main looper, and collects the manager's local broadcasts of five kinds into a list. await
 * polls that list through Host.until, keeps the last matching broadcast and then clears the list,
 * so each call waits for a new answer. The tests expand a playlist against a local server and load
 * it back, load a missing file, and cancel an expansion held open by a socket that never answers.
 * After each test the host destroys the services it started and the server, if one was started, is
 * stopped.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's playlist manager driven through its intents, as the screens send them, with the
 * remote playlist served by the local stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions are this prefix plus "action." or "broadcast."; extras use the shorter prefix,
	 * without the screen's name.
	 */
	private static final String PREFIX = "com.zalrerel.Elissa.Audio548548.PlaylistManager.";
	private static final String EXTRA = "com.zalrerel.Elissa.PlaylistManager.extra.";
	private static final String FILE = "Audio548548_playlist.json";

	private final Application context = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private LocalServer server;

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// An intent filter matches only if it holds every category the intent carries, so adding
		// DEFAULT keeps a broadcast that carries that category from being dropped.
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
		// Calls onDestroy on each service the host started, so no manager instance is left running
		// from this test.
		host.stopAll();
		if (server != null) {
			server.stop();
		}
	}

	private Intent expandIntent() {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.path = "Audio548548/playlist_990964_869643_548548";
		template.ownerClassName = Audio548548_PlaylistManager.class.getName();
		// The template becomes the current playlist before EXPAND; its path is what the test later
		// expects back as the expanded playlist's id.
		Audio548548_PlaylistManager.setCurrentPlaylist(template.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio548548_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548548_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548548_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548548_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548548_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// The manager then writes the result to FILE, which the test waits for as PLAYLIST_SAVED
		// and loads back.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return (intent);
	}

	private Intent load(long maxAge) {
		Intent intent = Audio548548_PlaylistManager.createLoadIntent(context, FILE);
		// The tests treat 0 as no age limit: the load right after saving answers FRESH.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return (intent);
	}

	private Intent await(final String action) throws Exception {
		final Intent[] found = new Intent[1];
		host.until(() -> {
			for (Intent i : broadcasts) {
				if (i.getAction().equals(PREFIX + "broadcast." + action)) {
					found[0] = i;
				}
			}
			return (found[0] != null);
		}, 15000);
		// Clearing drops older broadcasts too, so a later await cannot match an answer meant for
		// an earlier request.
		broadcasts.clear();
		return (found[0]);
	}

	@Test
	public void expandsSavesAndLoadsBackTheRemotePlaylist() throws Exception {
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		context.startService(expandIntent());
		Intent saved = await("PLAYLIST_SAVED");
		assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
		Playlist expanded = Audio548548_PlaylistManager.getCurrentPlaylist();
		assertEquals("four tracks and the remote playlist's tracks", 4 + 2, expanded.size());
		assertEquals("Audio548548/playlist_990964_869643_548548", expanded.id);
		// No PLAYLIST entry is left, so the remote playlist entry was replaced by the tracks it
		// lists: 4 + 2 gives six.
		for (int i = 0; i < expanded.size(); i++) {
			assertFalse(expanded.getItem(i).type == AudioItem.TrackType.PLAYLIST);
		}
		// Position 4 holds a track served by the local server, on its port.
		assertTrue(expanded.getUrl(4).startsWith("http://localhost:" + LocalServer.port() + "/tracks/"));
		assertEquals(PlaylistStatus.SAVED, Audio548548_PlaylistManager.getStatus(context));

		// Clearing the current playlist means that only the load can fill it again, so the next
		// checks see the loaded copy.
		Audio548548_PlaylistManager.setCurrentPlaylist(null);
		context.startService(load(0));
		assertEquals(expanded.id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio548548_PlaylistManager.getStatus(context));
		Playlist loaded = Audio548548_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.hasSameOrder(expanded));
		assertEquals(expanded.folder, loaded.folder);

		// The sleep makes the saved file at least 20 ms old, past the 10 ms limit, so this load
		// answers STALE and leaves the current playlist null.
		Thread.sleep(20);
		Audio548548_PlaylistManager.setCurrentPlaylist(null);
		context.startService(load(10));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio548548_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOfAMissingFileAnswersNotFound() throws Exception {
		context.startService(load(0));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// A server that takes the first connection and never answers keeps the expansion running;
		// it hangs up on later ones, such as a retry after the cancel closed the first.
		final ServerSocket silent = new ServerSocket(LocalServer.port());
		final List<Socket> held = new ArrayList<Socket>();
		new Thread(() -> {
			try {
				while (true) {
					Socket s = silent.accept();
					if (held.isEmpty()) {
						held.add(s);
					} else {
						s.close();
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		try {
			context.startService(expandIntent());
			// Waits until the manager has connected, so the cancel reaches an expansion that is
			// still running; the result of the wait is not checked.
			host.until(() -> !held.isEmpty(), 10000);
			long start = System.currentTimeMillis();
			context.startService(new Intent(PREFIX + "action.CANCEL", null, context, Audio548548_PlaylistManager.class));
			assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
			// The cancel must answer within 5 s, well inside await's 15 s, so the waiting request
			// was cut off rather than left to time out.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			// Closing the socket makes accept throw, which ends the server thread.
			silent.close();
		}
	}
}
