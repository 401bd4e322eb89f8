/*
 * Checks the playlist model on its own, with no service running: building from resource arrays and
 * through the expander, moving between tracks under each repeat and shuffle mode, comparing tracks
 * and playlists, and the loader's errors. threeTracks reuses the file names as titles and
 * descriptions, so a URL such as "b.mp3" finds its track by index.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist model's rules that the screens, the managers and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist threeTracks(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "owner");
		String[] files = {"a.mp3", "b.mp3", "c.mp3"};
		String[] types = {"ASSET", "ASSET", "ASSET"};
		return (expander.addTracks(files, files, files, types).build());
	}

	@Test
	public void expandableOnlyWithARemotePlaylistEntry() {
		// The first resource set holds a remote playlist entry and the second holds none; the
		// second is then built into a four-track playlist.
		assertTrue(Playlist.isExpandable(context, R.array.Audio548548_track_types, R.array.Audio548548_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio548555_track_types, R.array.Audio548555_track_files));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio548555/playlist_990964_869643_548555";
		Playlist p = expander.fromResources(context, R.array.Audio548555_track_files, R.array.Audio548555_track_titles,
				R.array.Audio548555_track_descriptions, R.array.Audio548555_track_types).build();
		assertEquals(4, p.size());
		assertEquals(expander.path, p.folder);
		assertTrue(p.getItem(0).isAsset());
		assertTrue(p.getItem(2).isCacheable());
		assertTrue(p.getItem(3).type.isLiveStream());
		// Track 2 can be cached, but the live stream at 3 cannot.
		assertFalse(p.getItem(3).isCacheable());
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = threeTracks("x");
		// On a freshly built playlist, a manual advance lands on track 0.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("a manual next stays on the last track", 2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		// With repeat off, a track ending on the last track leaves no current track, -1, while a
		// manual next stayed where it was.
		assertEquals("the list ends after its last track", -1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		// ONE_TRACK repeats only when a track ends; a manual advance still moves on, from 1 to 2.
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		// ALL_TRACKS wraps both ways: 2 to 0 when a track ends, and previous from 0 back to 2;
		// with OFF, previous from 0 stays at 0.
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
		Playlist p = threeTracks("x");
		Playlist same = threeTracks("x");
		assertTrue(p.hasSameOrder(same));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		// The current track and the next two track ends must give three different tracks; a third
		// end, with repeat off, ends the list.
		for (int i = 0; i < 2; i++) {
			p.advance(Playlist.AdvanceReason.TRACK_ENDED);
			played.add(p.getCurrentIndex());
		}
		assertEquals(3, played.size());
		p.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, p.getCurrentIndex());
		// A playlist always has the same order as itself, even after shuffling.
		assertTrue(p.hasSameOrder(p));
	}

	@Test
	public void sameTracksAndSamePlaylists() {
		Playlist p = threeTracks("x");
		assertTrue(p.isSameAs(threeTracks("x")));
		assertFalse(p.isSameAs(threeTracks("y")));
		assertFalse(p.isSameAs(null));
		assertEquals(1, p.indexOfUrl("b.mp3"));
		// indexOf does not find an item taken from another playlist built the same way, while
		// areSame below does match those two items.
		assertEquals(-1, p.indexOf(threeTracks("x").getItem(1)));
		assertTrue(AudioItem.areSame(p.getItem(1), threeTracks("x").getItem(1)));
		// Two empty items never count as the same, and neither does a null beside a real track.
		assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
		assertFalse(AudioItem.areSame(null, p.getItem(0)));
	}

	@Test
	public void loaderTellsAMissingFileFromABadOne() throws IOException {
		try {
			new Playlist.PlaylistLoader().load(context, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		// A fresh loader is used so that its failure state reflects only this bad file.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "bad.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
			// After a parse failure, the loader records it and has no playlist to give.
			assertNull(loader.getPlaylist(context));
		}
	}
}
