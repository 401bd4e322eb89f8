package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The other screens, each opened from its launcher entry as the start does: its playlist shows
 * (expanded from the remote M3U where it has one) and a tapped row plays its track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ScreensTest {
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		HostMedia.install();
		controller = Start.launch(screen);
	}

	@After
	public void close() throws Exception {
		try {
			controller.pause().stop().destroy();
		} finally {
			host.stopAll();
			server.stop();
			AudioCacheService.putCache("audio_cache.dat", null);
		}
	}

	@Test
	public void showsItsPlaylistAndPlaysATappedRow() throws Exception {
		final Activity activity = controller.get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 1, 20000));
		assertEquals(title, ((AppCompatActivity) activity).getSupportActionBar().getTitle());

		String track = ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString();
		assertTrue(list.getChildAt(1).performClick());
		assertTrue(host.until(() -> host.service(AudioService.class) != null
				&& host.service(AudioService.class).getState() == AudioService.PlayerState.Preparing, 10000));
		// The host's media take 100 ms of the clock to prepare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(host.until(() -> host.service(AudioService.class).isPlaying(), 10000));
		assertEquals(track, host.service(AudioService.class).getCurrentItem().title);
		assertTrue(host.until(() -> track.equals(((TextView) activity.findViewById(R.id.track_title)).getText().toString()), 5000));
	}
}
