/*
 * Runs StreamInfoTask, UrlMetadataTask and AssetInfoTask the way a screen runs them and waits
 * through Host for their listener call. Each listener call is caught in Result, and await()
 * requires exactly one call. The stream tests use LocalServer, or a JDK HttpServer that serves
 * /7.html pages the test writes. The tag tests compare against HostMedia.tags read from the same
 * files. After each test, open listener connections are dropped and whichever servers were started
 * are stopped.
 */
package com.zalrerel.Elissa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;
import com.zalrerel.Elissa.stub.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The track-info lookups run as a screen runs them: the live stream's status from the local
 * stand-in, and the tags that the media shadow holds for a bundled or remote track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * The stream URL on the port shared with LocalServer.
	 */
	private static final String STREAM = "http://localhost:" + LocalServer.port() + "/stream";
	private static final String ASSET = "Audio548548/playlist_990964_869643_548548/track1.mp3";

	private final Host host = new Host();
	/**
	 * These connections stay open so the server keeps counting them as listeners until stop()
	 * disconnects them.
	 */
	private final List<HttpURLConnection> listeners = new ArrayList<HttpURLConnection>();
	private LocalServer server;
	/**
	 * Only the status-line test sets this field; stop() skips it when it is null.
	 */
	private HttpServer junk;

	@After
	public void stop() {
		for (HttpURLConnection c : listeners) {
			c.disconnect();
		}
		if (server != null) {
			server.stop();
		}
		if (junk != null) {
			junk.stop(0);
		}
	}

	/**
	 * What a listener got, and how often it was called.
	 */
	private static final class Result implements StreamInfoTask.Listener, TrackInfoTask.Listener {
		/**
		 * calls counts both kinds of callback, so a second call of either kind fails await().
		 */
		int calls;
		ShoutcastInfo info;
		String[] tags;

		@Override
		public void onComplete(ShoutcastInfo info) {
			this.calls++;
			this.info = info;
		}

		@Override
		public void onComplete(String title, String album, String artist, String year) {
			this.calls++;
			this.tags = new String[] {title, album, artist, year};
		}
	}

	private Result await(final Result result) throws Exception {
		assertTrue(host.until(() -> result.calls > 0, 15000));
		// Exactly one call is allowed: a listener called twice fails here, even though the wait
		// has passed.
		assertEquals(1, result.calls);
		return result;
	}

	private ShoutcastInfo streamInfo(String url) throws Exception {
		Result result = new Result();
		new StreamInfoTask(result).execute(url);
		return await(result).info;
	}

	private String[] urlTags(String url) throws Exception {
		Result result = new Result();
		new UrlMetadataTask(result).execute(url);
		return await(result).tags;
	}

	/**
	 * Joins the live stream as a player does, and stays connected.
	 */
	private void listen() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(STREAM).openConnection();
		listeners.add(c);
		// LocalServer counts the listener before it writes the response headers. Reading the first
		// bytes therefore ensures the count already includes this connection when the task asks.
		c.getInputStream().read(new byte[16]);
	}

	private static String[] tagsOf(File file) {
		Map<Integer, String> tags = HostMedia.tags(file);
		return new String[] {tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE), tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	// ==== Live stream ====

	@Test
	public void streamTaskGivesTheListenersAndTitleTheServerReports() throws Exception {
		server = LocalServer.start(LocalServer.port(), LocalServer.dataDir());
		listen();
		ShoutcastInfo info = streamInfo(STREAM);
		// Status 1 means the server's loop files loaded. One listener is counted, the maximum
		// comes from LocalServer's constant, and 32 is the bitrate read from the first loop file's
		// frame header.
		assertEquals(1, info.status);
		assertEquals(1, info.currentListeners);
		assertEquals(LocalServer.MAX_LISTENERS, info.maxListeners);
		assertEquals(32, info.bitrate);
		// The titles of the stand-in's two loop files.
		assertTrue(info.getSongTitle(), Arrays.asList("Station Theme", "Night Signal, Part Two").contains(info.getSongTitle()));

		listen();
		info = streamInfo(STREAM);
		assertEquals(2, info.currentListeners);
		assertEquals(2, info.peakListeners);
		assertEquals("both come from one address", 1, info.uniqueListeners);
	}

	@Test
	public void streamTaskGivesNullWhenTheServerIsDown() throws Exception {
		// The server is started and stopped at once, so the port has nothing listening and the
		// task gets no answer.
		LocalServer.start(LocalServer.port(), LocalServer.dataDir()).stop();
		assertNull(streamInfo(STREAM));
	}

	@Test
	public void streamTaskReadsTheStatusLineBesideTheStreamAndGivesNullForAnythingElse() throws Exception {
		final String[] page = new String[1];
		final List<String> agents = new ArrayList<String>();
		// Port 0 lets the system pick a free port.
		junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, while the stream URL has another path. A result can therefore
		// come only from the task asking for /7.html on the stream's host and port.
		junk.createContext("/7.html", exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		junk.start();
		String stream = "http://127.0.0.1:" + junk.getAddress().getPort() + "/live/stream.mp3";

		// The first six fields map to current 7, status 1, peak 9, max 50, unique 5 and bitrate
		// 128. The title keeps its own comma, so everything after the sixth comma is the song
		// title.
		page[0] = "<html><body>7,1,9,50,5,128,Night Signal, Part Two</body></html>";
		ShoutcastInfo info = streamInfo(stream);
		assertEquals(Arrays.asList(7, 1, 9, 50, 5, 128), Arrays.asList(info.currentListeners, info.status,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Night Signal, Part Two", info.getSongTitle());
		// A SHOUTcast v1 server answers only a browser with the page.
		assertTrue(agents.get(0), agents.get(0).startsWith("Mozilla/"));

		page[0] = "<html><body>Service unavailable</body></html>";
		// A page without the comma-separated numbers gives null.
		assertNull(streamInfo(stream));
		page[0] = "<html><body>seven,1,9,50,5,128,Title</body></html>";
		// A field that is not a number, here "seven", also gives null rather than a partial
		// result.
		assertNull(streamInfo(stream));
	}

	// ==== Tags ====

	@Test
	public void assetTaskGivesTheTagsOfTheBundledTrack() throws Exception {
		HostMedia.install();
		Result result = new Result();
		// The task is given the asset's file descriptor, as a bundled track is opened.
		new AssetInfoTask(result).execute(RuntimeEnvironment.getApplication().getAssets().openFd(ASSET));
		assertArrayEquals(tagsOf(new File("src/main/assets/" + ASSET)), await(result).tags);
	}

	@Test
	public void urlTaskGivesTheTagsOfTheRemoteTrack() throws Exception {
		HostMedia.install();
		assertArrayEquals(tagsOf(new File(LocalServer.dataDir(), "tracks/548548_remote.mp3")),
				urlTags(HostMedia.url("548548_remote.mp3")));
	}

	@Test
	public void urlTaskGivesFourNullsForATrackWithoutTagsOrThatCannotBeRead() throws Exception {
		HostMedia.install();
		String[] none = new String[4];
		// The server answers 404 for missing.mp3, and the task still calls back once, with four
		// nulls.
		assertArrayEquals(none, urlTags(HostMedia.url("missing.mp3")));
		String broken = HostMedia.url("broken.mp3");
		// The media shadow throws for this URL's data source, and the task turns that into four
		// nulls instead of failing.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("not audio"));
		assertArrayEquals(none, urlTags(broken));
	}

	@Test
	public void aCancelledTaskNeverCallsItsListener() throws Exception {
		HostMedia.install();
		Result result = new Result();
		final UrlMetadataTask task = new UrlMetadataTask(result);
		task.execute(HostMedia.url("548548_remote.mp3"));
		// The task is cancelled right after it starts. The test waits until it is FINISHED, and
		// then its listener must not have been called.
		task.cancel(true);
		assertTrue(host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
		assertEquals(0, result.calls);
	}
}
