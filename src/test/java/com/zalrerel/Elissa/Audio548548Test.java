/*
 * Drives the Audio548548 screen through its six-row playlist, with a local HTTP server answering
 * for the remote track, the live stream and its status page. Every test starts on a freshly
 * launched screen whose playlist has been expanded, and ends with the screen destroyed, the host's
 * services stopped, the server stopped and the shared audio cache cleared. The helpers act as a
 * user would: a tap, a menu pick or a long-press entry. Each one then calls host.until(() -> true,
 * 0) before the test asserts anything, and await fails the test when its condition never holds
 * within the limit it passes.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalrerel.Elissa.AudioService.PlayerState;
import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The first screen driven as a user drives it: opened from its launcher entry, its rows tapped
 * and long-pressed, its buttons, seek bar and menu used, and the screen turned, with the local
 * stand-in as the internet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio548548Test {
	/**
	 * Read from the source tree, so tags and durations are taken from the very files the screen
	 * plays.
	 */
	private static final String FOLDER = "src/main/assets/Audio548548/playlist_990964_869643_548548/";
	/**
	 * Row 2, Open Windows, plays this remote track.
	 */
	private static final String REMOTE = HostMedia.url("548548_remote.mp3");

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private LocalServer server;
	/**
	 * recreate() swaps the activity this holds, so helpers always reach the screen through
	 * activity() rather than keeping it.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void open() throws Exception {
		// SetRingtoneService refuses to work unless external storage is mounted, and downloads are
		// written there, so it is mounted before launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		HostMedia.install();
		controller = Start.launch("Audio548548");
		// The rows are not there at launch; nothing can be tapped until all six are bound.
		await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
	}

	@After
	public void close() throws Exception {
		controller.pause().stop().destroy();
		host.stopAll();
		// Robolectric destroys the bound services once their last client is gone.
		host.until(() -> true, 0);
		server.stop();
		// Drops the cache map that SetRingtoneService reads by this name, so a track downloaded in
		// one test does not look cached in the next.
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	// ==== Helpers ====

	private Activity activity() {
		return controller.get();
	}

	private RecyclerView list() {
		return (RecyclerView) activity().findViewById(R.id.recycler);
	}

	private AudioService player() throws Exception {
		return host.service(AudioService.class);
	}

	private void await(Callable<Boolean> condition) throws Exception {
		assertTrue(host.until(condition, 15000));
	}

	/**
	 * Lets the clock run, so that players prepare (the host's media take 100 ms) and play.
	 */
	private void elapse(long millis) throws Exception {
		// Moves the main looper's clock forward and runs what falls due, then gives the host its
		// turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.until(() -> true, 0);
	}

	private View row(int position) {
		// A RecyclerView only has holders for laid-out positions, so the row is scrolled to and
		// the looper idled first; otherwise the lookup gives null.
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(activity().getWindow().getDecorView(), id);
	}

	private boolean shown(int id) {
		return activity().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(View view) throws Exception {
		assertTrue(view.performClick());
		host.until(() -> true, 0);
	}

	/**
	 * Picks an entry of the action bar's menu, as a tap on it does.
	 */
	private void menu(int id) throws Exception {
		// performIdentifierAction returns false for an id it lacks, so the assertion makes a
		// missing entry fail loudly instead of doing nothing.
		assertNotNull(toolbarMenu().findItem(id));
		toolbarMenu().performIdentifierAction(id, 0);
		host.until(() -> true, 0);
	}

	private Menu toolbarMenu() {
		return ((Toolbar) activity().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	/**
	 * Long-presses a row and picks the entry of the given group from its menu.
	 */
	private void longPress(int position, int group) throws Exception {
		// createContextMenu fills the menu as a long-press would; the groups the tests pick are 1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 12 download and 19 delete.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity());
		row(position).createContextMenu(menu);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("group " + group, entry);
		// The screen's own handler; true means it took the entry.
		assertTrue(activity().onContextItemSelected(entry));
		host.until(() -> true, 0);
	}

	/**
	 * Asks for a row's track info and returns the dialog once it shows.
	 */
	private Dialog trackInfo(int position) throws Exception {
		longPress(position, 6);
		// A showing dialog is not enough: only one with a title_text view counts as the track-info
		// dialog.
		await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String shownText(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, matching the null that HostMedia.tags gives for a tag the
		// file lacks.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertTags(File track, Dialog info) {
		Map<Integer, String> tags = HostMedia.tags(track);
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE), shownText(info, R.id.title_text));
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), shownText(info, R.id.artist_text));
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM), shownText(info, R.id.album_text));
		assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR), shownText(info, R.id.year_text));
		assertNull(shownText(info, R.id.shoutcast_text));
	}

	private void assertPlaying(String title, boolean playing) {
		assertEquals(title, text(R.id.track_title));
		// The pause button shows while playing and the play button otherwise, never both.
		assertEquals(playing, shown(R.id.pause));
		assertEquals(!playing, shown(R.id.play));
	}

	// ==== Opening ====

	@Test
	public void opensFromItsLauncherEntryWithThePlaylistExpanded() throws Exception {
		assertEquals("Morning Mix", ((AppCompatActivity) activity()).getSupportActionBar().getTitle());
		String[] titles = {"Sunrise Over the Bay", "First Coffee", "Open Windows", "Morning Mix Radio", "Dew on the Grass", "Early Bus"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
		}
		assertEquals("Morning Mix Extras", text(row(5), R.id.row_description));
		// No track has been chosen yet, so the title reads No track rather than being empty as
		// after a stop.
		assertEquals("No track", text(R.id.track_title));
		for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
			assertTrue(shown(id));
		}
		assertFalse(shown(R.id.pause));
	}

	// ==== Playback ====

	@Test
	public void aTappedRowPlaysAndTheControlsActOnThePlayer() throws Exception {
		tap(row(1));
		// Only Preparing is awaited, since preparing finishes only when elapse moves the clock.
		await(() -> player().getState() == PlayerState.Preparing);
		assertPlaying("First Coffee", true);
		elapse(100);
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		// Row 1 is the bundled track2.mp3, so the total time is that file's duration in the same
		// m:ss format.
		assertEquals(TimeFormatter.format(HostMedia.durationMillis(new File(FOLDER + "track2.mp3"))), text(R.id.time_total));
		// The play mark shows on the playing row.
		assertEquals("\u25B6", text(row(1), R.id.row_state));
		elapse(1000);
		assertEquals(TimeFormatter.format(player().getCurrentPosition()), text(R.id.time_current));
		assertNotEquals("0:00", text(R.id.time_current));

		// A drag of the seek bar.
		SeekBar bar = (SeekBar) activity().findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The whole gesture is replayed, with fromUser true: 1500 ms is expected at the player and
		// 1500 / 1000 = 1 s shows as 0:01.
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 1500, true);
		drag.onStopTrackingTouch(bar);
		host.until(() -> true, 0);
		assertEquals(1500, player().getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		tap(activity().findViewById(R.id.pause));
		await(() -> player().isPaused());
		assertPlaying("First Coffee", false);
		tap(activity().findViewById(R.id.play));
		await(() -> player().isPlaying());
		// Allows up to 100 ms of play between the resume and the check.
		assertTrue("resumed where it was paused", player().getCurrentPosition() >= 1500 && player().getCurrentPosition() < 1600);
		assertPlaying("First Coffee", true);

		tap(activity().findViewById(R.id.next));
		await(() -> "Open Windows".equals(text(R.id.track_title)));
		// Next moves to row 2, whose item points at the remote URL.
		assertEquals(REMOTE, player().getCurrentItem().url);
		tap(activity().findViewById(R.id.prev));
		await(() -> "First Coffee".equals(text(R.id.track_title)));
		// Back on the bundled track, the player again needs the clock moved before it plays.
		elapse(100);
		assertTrue(player().isPlaying());

		menu(R.id.stop);
		await(() -> player().isStopped());
		// After a stop the title is empty, not No track.
		assertPlaying("", false);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuReachThePlayerAndTheIndicators() throws Exception {
		ImageView shuffle = (ImageView) activity().findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity().findViewById(R.id.indicator_repeat);
		// The play button wears the accent; an indicator that is on does too.
		ImageView play = (ImageView) activity().findViewById(R.id.play);
		// Shuffle is off at launch, so its tint differs from the play button's.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		// Each repeat mode has its own icon; single and all are told apart by the drawable's
		// resource.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

		// The menu shows the chosen modes checked.
		menu(R.id.shuffle_mode_on);
		// Prepared by hand, as before the menu is shown, so the check marks follow the player;
		// repeat is still off from the step above.
		activity().onPrepareOptionsMenu(toolbarMenu());
		assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(toolbarMenu().findItem(R.id.repeat_mode_off).isChecked());
	}

	// ==== Track info ====

	@Test
	public void trackInfoShowsTheTagsOrTheStreamStatus() throws Exception {
		Dialog info = trackInfo(0);
		// Row 0 is the bundled track1.mp3; the expected tags are read from that file itself.
		assertTags(new File(FOLDER + "track1.mp3"), info);
		tap(((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(info.isShowing());

		info = trackInfo(2);
		// Row 2's tags must match the file the server sends for the remote URL.
		assertTags(new File(LocalServer.dataDir(), "tracks/548548_remote.mp3"), info);
		info.dismiss();

		// One listener on the stream, as a player would be.
		HttpURLConnection listener = (HttpURLConnection) new URL(HostMedia.url("").replace("/tracks/", "/stream")).openConnection();
		listener.getInputStream().read(new byte[16]);
		info = trackInfo(3);
		// Kept open until the dialog shows, so the status lookup saw one current and one unique
		// listener.
		listener.disconnect();
		String status = shownText(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, LocalServer.MAX_LISTENERS)));
		// The server reports 32 kbit/s for the stream.
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 32)));
		String title = shownText(info, R.id.title_text);
		// Either song may be the one on the air, so both are accepted after the stream's title.
		assertTrue(title, title.matches("Morning Mix Radio\\s+(Station Theme|Night Signal, Part Two)"));
		info.dismiss();

		// With the server gone the status lookup fails, so the dialog falls back to the stream's
		// own title and description and shows no status.
		server.stop();
		info = trackInfo(3);
		assertEquals("Morning Mix Radio", shownText(info, R.id.title_text));
		assertNull(shownText(info, R.id.shoutcast_text));
		assertEquals("Morning Mix live radio, around the clock", shownText(info, R.id.description_text));
	}

	// ==== Sounds, share, downloads ====

	@Test
	public void ringtoneNotificationAndAlarmSoundAreSet() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Writing system settings is denied through app-ops, so canWrite is false and the screen
		// has to ask first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(app));

		// The first time, the user lets the app change system settings, then write the storage.
		longPress(0, 1);
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The positive button of the screen's prompt opens the system page for write-settings
		// access.
		ShadowActivity.IntentForResult settings = shadowOf(activity()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning with the access now allowed leads the screen to ask for storage next.
		shadowOf(activity()).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is given before the result is delivered, so any check the screen makes in this
		// callback already sees it.
		activity().onRequestPermissionsResult(shadowOf(activity()).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSound(RingtoneManager.TYPE_RINGTONE, "Sunrise Over the Bay");

		// With both permissions held, notification and alarm sounds are set straight from the menu
		// with no prompt.
		longPress(1, 2);
		assertSound(RingtoneManager.TYPE_NOTIFICATION, "First Coffee");
		longPress(0, 3);
		assertSound(RingtoneManager.TYPE_ALARM, "Sunrise Over the Bay");
	}

	private void assertSound(int type, String title) throws Exception {
		// The service works on its own thread, so the default URI is awaited; its row's TITLE is
		// the one the service wrote from the item.
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(0));
		}
	}

	@Test
	public void shareSendsTheTrack() throws Exception {
		longPress(2, 4);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Share text is Listening to, the title, then the track's URL.
		assertEquals("Listening to Open Windows " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aDownloadedTrackIsMarkedUntilItIsDeleted() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Elissa/audio/548548_remote.mp3");
		longPress(2, 12);
		// Group 12 downloads row 2; the check mark shows only once the file is in place.
		await(() -> file.isFile() && "\u2713".equals(text(row(2), R.id.row_state)));
		assertTrue(host.service(AudioCacheService.class).isCached(REMOTE));
		longPress(2, 19);
		// Group 19 deletes the download, removing both the file and the mark.
		await(() -> !file.exists() && "".equals(text(row(2), R.id.row_state)));
		assertFalse(host.service(AudioCacheService.class).isCached(REMOTE));
	}

	// ==== Refresh, current track, rotation ====

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		// Kept to show that a refresh builds new items instead of reusing the old ones.
		Object before = ((PlaylistAdapter) list().getAdapter()).getItem(4);
		menu(R.id.refresh);
		MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
		// The refresh entry's action view is expanded while the refresh runs and collapsed once it
		// ends.
		assertTrue("the spinner turns", refresh.isActionViewExpanded());
		await(() -> !refresh.isActionViewExpanded());
		assertEquals(6, list().getAdapter().getItemCount());
		assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(4));
		assertEquals("Dew on the Grass", text(row(4), R.id.row_title));
	}

	@Test
	public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
		menu(R.id.goto_current_track);
		// With nothing playing, the entry only shows this toast.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		tap(row(5));
		// Scrolling back to row 0 takes row 5 out of view, so its holder is gone until the menu
		// entry brings it back.
		row(0);
		assertNull(list().findViewHolderForAdapterPosition(5));
		menu(R.id.goto_current_track);
		assertNotNull(list().findViewHolderForAdapterPosition(5));
	}

	@Test
	public void turningTheScreenKeepsTheTrackInfoAndThePlayback() throws Exception {
		tap(row(1));
		await(() -> player().getState() == PlayerState.Preparing);
		elapse(100);
		trackInfo(0);
		Activity before = activity();
		// configurationChange would leave the new screen's window unattached; recreate shows it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		assertNotSame(before, activity());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity().getResources().getConfiguration().orientation);
		await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The track-info dialog is shown again on the new screen, still with row 0's tags.
		assertTags(new File(FOLDER + "track1.mp3"), info);
		assertTrue(player().isPlaying());
		assertPlaying("First Coffee", true);
		assertEquals("\u25B6", text(row(1), R.id.row_state));
		// The total time now comes from the player, which kept playing across the turn.
		assertEquals(TimeFormatter.format(player().getDuration()), text(R.id.time_total));
	}
}
