/*
 * Builds a three-track playlist with one row of each kind and shows it through the adapter in a
 * RecyclerView inside a plain activity, idling the main looper so the rows get laid out. Rows are
 * read back by adapter position, clicks and menu requests are recorded through the two listeners,
 * and the long-press menu is rebuilt into a ContextMenuBuilder to compare its group ids. Player
 * state changes go through notifyDataSetChanged and another idle before the rows are read again.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist rows as a screen shows them: their texts and playing mark, the click, and the
 * long-press menu's entries for each kind of row.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	/**
	 * setup() takes the activity through its lifecycle, so setContentView can give the recycler a
	 * window to lay out in.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> clicks = new ArrayList<Integer>();
	private final List<Integer> menuRequests = new ArrayList<Integer>();

	private final PlaylistAdapter.ItemClickListener onClick = new PlaylistAdapter.ItemClickListener() {
		@Override
		public void onItemClick(int position) {
			clicks.add(position);
		}
	};

	/**
	 * Adds the screen's track-info entry (group 6), as the screens do.
	 */
	private final PlaylistAdapter.ContextMenuListener onMenu = new PlaylistAdapter.ContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, int position) {
			menuRequests.add(position);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	};

	private static Playlist playlist() {
		String[] files = {"a.mp3", "http://localhost/b.mp3", "http://localhost/live"};
		String[] titles = {"A", "B", "Live"};
		String[] descriptions = {"bundled", "remote", "stream"};
		String[] types = {"ASSET", "REMOTE", "LIVE_STREAM"};
		// The four arrays line up by index: track 0 is an asset, 1 a remote file and 2 a live
		// stream.
		return new Playlist.PlaylistExpander("p", "owner").addTracks(files, titles, descriptions, types).build();
	}

	private RecyclerView show(PlaylistAdapter adapter) {
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// Lets the posted layout pass run, so the rows exist before the test looks them up.
		ShadowLooper.idleMainLooper();
		return recycler;
	}

	private static View row(RecyclerView recycler, int position) {
		// findViewHolderForAdapterPosition gives null for a position with no laid-out row, and
		// this then throws.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Groups of the long-press menu in the order they were added, and each entry's item id.
	 */
	private String menu(RecyclerView recycler, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(recycler, position).createContextMenu(menu);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			// The adapter's own entries must also carry the row's position as their item id, as
			// the screen's entry does; only the group ids go into the returned text.
			assertEquals(position, menu.getItem(i).getItemId());
			groups.append(i == 0 ? "" : " ").append(menu.getItem(i).getGroupId());
		}
		return groups.toString();
	}

	@Test
	public void rowsClicksAndTheLongPressMenuFollowTheTrackAndThePlayer() {
		Playlist p = playlist();
		p.setCurrentIndex(1);
		// Track 1 is current and playing, which decides its state mark and its extra menu entries.
		p.playerState = AudioService.PlayerState.Playing;
		PlaylistAdapter adapter = new PlaylistAdapter(activity, onClick, onMenu, p, R.layout.audio_list_row_audio548548);
		RecyclerView recycler = show(adapter);

		assertEquals(3, adapter.getItemCount());
		assertEquals("B", text(row(recycler, 1), R.id.row_title));
		assertEquals("remote", text(row(recycler, 1), R.id.row_description));
		assertEquals("\u25B6", text(row(recycler, 1), R.id.row_state));
		assertEquals("", text(row(recycler, 0), R.id.row_state));
		assertEquals(p.getItem(2), adapter.getItem(2));
		// A position past the end gives null instead of throwing.
		assertNull(adapter.getItem(3));

		row(recycler, 2).performClick();
		assertEquals("[2]", clicks.toString());

		// The screen's entries come first; play on every row, the player's entries on the current
		// one, the download entries on a remote track only.
		assertEquals("6 14", menu(recycler, 0));
		assertEquals("6 14 16 17 18 11 12 13 19", menu(recycler, 1));
		assertEquals("6 14", menu(recycler, 2));
		// The screen's listener was called once for each long press, with that row's position.
		assertEquals("[0, 1, 2]", menuRequests.toString());

		p.playerState = AudioService.PlayerState.Paused;
		adapter.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals("II", text(row(recycler, 1), R.id.row_state));
		// Paused, the current row loses group 16 only and keeps 17 and 18.
		assertEquals("6 14 17 18 11 12 13 19", menu(recycler, 1));

		p.playerState = AudioService.PlayerState.Stopped;
		adapter.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals("", text(row(recycler, 1), R.id.row_state));
		// Stopped, 17 and 18 go as well, leaving the same entries as when playing minus 16, 17 and
		// 18.
		assertEquals("6 14 11 12 13 19", menu(recycler, 1));

		// A null playlist empties the adapter instead of failing: a count of 0 and null for any
		// position.
		adapter.setPlaylist(null);
		assertEquals(0, adapter.getItemCount());
		assertNull(adapter.getItem(0));
	}
}
