/*
 * Runs one launcher screen per parameter row through five checks: its playlist loads, a tapped row
 * plays, the track-info dialog shows tags and stream status, the screen survives turning while
 * info loads, and "Go to current track" finds the playing row. Before each test the local HTTP
 * server starts, HostMedia is installed and Start.launch opens the screen. After each test the
 * activity is destroyed, the Host's services and the server stop, and the shared audio cache is
 * cleared. The helpers share the controller and the Host: list() waits for the expected row count,
 * row() brings a position into view, and trackInfo() opens the dialog through the row's context
 * menu.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The other screens, each opened from its launcher entry as the start does: its playlist shows
 * (expanded from the remote M3U where it has one), a tapped row plays its track, track info shows
 * the tags and the stream's status, and "Go to current track" finds the playing row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ScreensTest {
	/**
	 * The name "{0}" puts the screen's class name in each test's display name. Each row gives the
	 * activity's simple name, the title its action bar must show and the number of playlist items
	 * its adapter must reach.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return (Arrays.asList(new Object[][] {
			{"Audio548551", "Road Trip", 6}, {"Audio548553", "Evening Jazz", 6}, {"Audio548555", "Rainy Day", 4},
			{"Audio548572", "Workout", 6}, {"Audio548594", "Chill Out", 6}, {"Audio548596", "Study Time", 4},
			{"Audio548597", "Sunday Brunch", 6}, {"Audio548601", "Night Drive", 6}, {"Audio548602", "Classic Hits", 6},
			{"Audio548605", "Acoustic Corner", 6}, {"Audio548607", "Dance Floor", 6}, {"Audio548609", "Coffee House", 6},
			{"Audio548611", "Summer Songs", 6}, {"Audio548613", "Piano Moods", 6}, {"Audio548615", "Lullabies", 6},
			{"Audio548616", "Party Time", 6}}));
	}

	private final String screen;
	private final String title;
	private final int rows;
	/**
	 * Host.until(condition, ms) returns whether the condition held within the time; several tests
	 * assert on that result.
	 */
	private final Host host = new Host();
	private LocalServer server;
	private ActivityController<? extends Activity> controller;

	public ScreensTest(String screen, String title, int rows) {
		this.screen = screen;
		this.title = title;
		this.rows = rows;
	}

	@Before
	public void open() throws Exception {
		// Robolectric starts with shared storage removed, so the screen would see no external
		// storage without this line.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server must be up before launch, because the screen starts loading its playlist as
		// soon as it is created.
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		HostMedia.install();
		controller = Start.launch(screen);
	}

	@After
	public void close() throws Exception {
		try {
			// The finally block still stops the Host's services and the server, and clears the
			// cache, when tearing down the activity throws.
			controller.pause().stop().destroy();
		} finally {
			host.stopAll();
			server.stop();
			// Clearing the cache stored under "audio_cache.dat" means the next parameter run does
			// not start with this run's cached entries.
			AudioCacheService.putCache("audio_cache.dat", null);
		}
	}

	private RecyclerView list() throws Exception {
		final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// The condition needs more than one child laid out, not only the item count, because
		// callers read getChildAt(1). It waits up to 20 s, and a timeout fails the assertion.
		assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 1, 20000));
		return (list);
	}

	private View row(int position) throws Exception {
		// scrollToPosition only requests a layout, and idling the main looper runs it. Without the
		// idle, findViewHolderForAdapterPosition would return null for an off-screen row.
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return (list().findViewHolderForAdapterPosition(position).itemView);
	}

	/**
	 * Long-presses a row, picks "Track info" and returns the dialog once it shows.
	 */
	private Dialog trackInfo(int position) throws Exception {
		pickTrackInfo(position);
		// getLatestDialog may still be an earlier dialog. The wait requires it to be showing and
		// to hold title_text, so only the info layout passes.
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 15000));
		return (ShadowDialog.getLatestDialog());
	}

	private void pickTrackInfo(int position) throws Exception {
		Activity activity = controller.get();
		// The context menu is built from the row as a long press would build it. The item is then
		// found by its localized title, and the last match is kept.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
				entry = menu.getItem(i);
			}
		}
		// onContextItemSelected must return true, meaning the activity handled "Track info".
		assertTrue(activity.onContextItemSelected(entry));
	}

	private static String shownText(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so a tag that is absent must leave its field hidden for
		// assertEquals(null, ...) to pass.
		return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
	}

	private static void assertTags(File track, Dialog info) {
		Map<Integer, String> tags = HostMedia.tags(track);
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), shownText(info, R.id.artist_text));
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM), shownText(info, R.id.album_text));
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR), shownText(info, R.id.year_text));
	}

	private void menu(int id) throws Exception {
		((Toolbar) controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		// The condition already holds and the timeout is 0, so this call ends at once; whatever
		// Host does on that call runs before the caller checks the result.
		host.until(() -> true, 0);
	}

	@Test
	public void showsItsPlaylistAndPlaysATappedRow() throws Exception {
		final Activity activity = controller.get();
		final RecyclerView list = list();
		assertEquals(title, ((AppCompatActivity) activity).getSupportActionBar().getTitle());

		String track = ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString();
		// Child 1 is the second row laid out. Its title is read before the click, so it can be
		// compared with the service's current item.
		assertTrue(list.getChildAt(1).performClick());
		// The service must reach Preparing before the clock is advanced. Otherwise the 100 ms
		// would pass before the media was asked to prepare.
		assertTrue(host.until(() -> host.service(AudioService.class) != null
				&& host.service(AudioService.class).getState() == AudioService.PlayerState.Preparing, 10000));
		// The host's media take 100 ms of the clock to prepare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(host.until(() -> host.service(AudioService.class).isPlaying(), 10000));
		assertEquals(track, host.service(AudioService.class).getCurrentItem().title);
		assertTrue(host.until(() -> track.equals(((TextView) activity.findViewById(R.id.track_title)).getText().toString()), 5000));
	}

	@Test
	public void trackInfoShowsTheTagsAndTheStreamStatus() throws Exception {
		// For "Audio548551", id becomes "548551", which names both the screen's asset folder and
		// its remote track file.
		String id = screen.substring("Audio".length());
		Dialog info = trackInfo(0);
		// Row 0 must come from the screen's bundled assets and row 2 from the server's tracks
		// folder, with the dialog showing the tags of those exact files.
		assertTags(new File("src/main/assets/" + screen + "/playlist_990964_869643_" + id + "/track1.mp3"), info);
		info.dismiss();
		info = trackInfo(2);
		assertTags(new File(LocalServer.dataDir(), "tracks/" + id + "_remote.mp3"), info);
		info.dismiss();

		// The stream's song title stands under the item's title, above the status.
		String stream = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).title;
		info = trackInfo(3);
		String title = shownText(info, R.id.title_text);
		// The shown title must start with the item's title, then whitespace, then at least one
		// non-space character for the song title.
		assertTrue(title, Pattern.compile(Pattern.quote(stream) + "\\s+\\S.*").matcher(title).matches());
		String status = shownText(info, R.id.shoutcast_text);
		assertTrue(status, status != null && status.startsWith(controller.get().getString(R.string.metadata_status_online)));
		info.dismiss();
		// Asked again, the stream is queried again.
		assertEquals(status, shownText(trackInfo(3), R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		// With the server stopped, the dialog falls back to the item's title alone and hides the
		// status field.
		server.stop();
		info = trackInfo(3);
		assertEquals(stream, shownText(info, R.id.title_text));
		assertNull(shownText(info, R.id.shoutcast_text));
	}

	@Test
	public void turningTheScreenWhileTrackInfoIsFetchedKeepsTheScreen() throws Exception {
		pickTrackInfo(0);
		// The activity is recreated before the info dialog has had time to show.
		controller.recreate();
		// This call checks that the recreated activity still fills its playlist.
		list();
		// The test passes once the latest dialog is either gone or fully built. It fails if it
		// stays showing without the info layout for 15 s.
		assertTrue(host.until(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 15000));
	}

	@Test
	public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
		menu(R.id.goto_current_track);
		// With nothing started yet, the menu action only toasts this text.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		assertTrue(row(rows - 1).performClick());
		host.until(() -> true, 0);
		// Scrolling back to row 0 moves the last row out of view, so its view holder is null
		// before the menu runs.
		row(0);
		assertNull(list().findViewHolderForAdapterPosition(rows - 1));
		menu(R.id.goto_current_track);
		// After the menu action the playing last row has a view holder again, so the list scrolled
		// to it.
		assertNotNull(list().findViewHolderForAdapterPosition(rows - 1));
	}
}
