/*
 * Stand-in: the local server that plays the part of the internet for the app's remote tracks, its
 * live stream and its remote playlists. It serves the files under stubs/server/data and a
 * SHOUTcast-style live stream whose /7.html status line is computed from what it really serves.
 */
package com.zalrerel.Elissa.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small HTTP server on 127.0.0.1 with these paths: /tracks/NAME (an MP3 from data/tracks),
 * /playlists/NAME (an M3U from data/playlists), /html/ANYTHING (an HTML page), /stream (the live
 * stream: the data/tracks/stream*.mp3 files, looped and paced at their bitrate) and /7.html (the
 * SHOUTcast v1 status line of that stream). All its threads are daemons.
 */
public class LocalServer {
	/** How many listeners the stream takes at once (SHOUTcast's MaxUser). */
	public static final int MAX_LISTENERS = 32;

	private static final String STATION_NAME = "Elissa Radio";
	private static final int CHUNKS_PER_SECOND = 10;
	private static final int RING_SIZE = 64;
	private static final Charset LATIN_1 = StandardCharsets.ISO_8859_1;
	// Layer III bitrates in kbit/s by bitrate index: MPEG-1, then MPEG-2 and 2.5.
	private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final ServerSocket serverSocket;
	private final File dataDir;
	private final int maxListeners;
	private final List<Loop> loops = new ArrayList<Loop>();
	private final boolean sourceUp;
	private final Set<Socket> clients = new HashSet<Socket>();
	private volatile boolean running = true;
	private Thread acceptThread;

	// The broadcast and the listener counts; guarded by this.
	private final byte[][] ring = new byte[RING_SIZE][];
	private long chunksSent;
	private String title = "";
	private int bitrate;
	private int listeners;
	private int peakListeners;
	private final List<InetAddress> listenerAddresses = new ArrayList<InetAddress>();

	private LocalServer(int port, File dataDir, int maxListeners) throws IOException {
		this.dataDir = dataDir;
		this.maxListeners = maxListeners;
		File[] files = new File(dataDir, "tracks").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.getName().startsWith("stream") && file.getName().endsWith(".mp3")) {
					loops.add(new Loop(Files.readAllBytes(file.toPath())));
				}
			}
		}
		sourceUp = !loops.isEmpty();
		if (sourceUp) {
			title = loops.get(0).title;
			bitrate = loops.get(0).kbps;
		}
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	/**
	 * Binds 127.0.0.1:port and starts serving dataDir and the live stream.
	 */
	public static LocalServer start(int port, File dataDir) {
		try {
			final LocalServer server = new LocalServer(port, dataDir, MAX_LISTENERS);
			server.acceptThread = daemon("stub-accept", new Runnable() {
				public void run() {
					server.acceptLoop();
				}
			});
			daemon("stub-broadcast", new Runnable() {
				public void run() {
					server.broadcast();
				}
			});
			return (server);
		} catch (IOException e) {
			throw new UncheckedIOException("Stand-in server cannot start on port " + port, e);
		}
	}

	/**
	 * Stops serving: closes the port and every open connection.
	 */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
			// The port is free once the accepting thread has left accept().
			acceptThread.join(1000);
		} catch (IOException | InterruptedException ignored) {
		}
		synchronized (this) {
			for (Socket client : clients) {
				close(client);
			}
			notifyAll();
		}
	}

	/**
	 * The port the server, the data and the tests share: system property stub.port, else 8765.
	 */
	public static int port() {
		return (Integer.getInteger("stub.port", 8765));
	}

	/**
	 * The data folder, stubs/server/data, searched from the working directory upwards.
	 */
	public static File dataDir() {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File data = new File(dir, "stubs/server/data");
			if (data.isDirectory()) {
				return (data);
			}
		}
		return (new File("stubs/server/data"));
	}

	// ==== Connections ====

	private static Thread daemon(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
		return (thread);
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket client = serverSocket.accept();
				synchronized (this) {
					clients.add(client);
				}
				daemon("stub-client", new Runnable() {
					public void run() {
						serve(client);
					}
				});
			} catch (IOException e) {
				// The socket was closed by stop(), or one accept failed.
			}
		}
	}

	private void serve(Socket client) {
		try {
			client.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), LATIN_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// Request headers are not needed.
			}
			client.setSoTimeout(0);
			OutputStream out = client.getOutputStream();
			String path = (request.length > 1) ? request[1].split("\\?")[0] : "";
			if (!"GET".equals(request[0])) {
				send(out, "405 Method Not Allowed", "text/plain", bytes("Only GET is served."));
			} else if (path.equals("/stream")) {
				stream(client, out);
			} else if (path.equals("/7.html")) {
				send(out, "200 OK", "text/html", bytes("<html><body>" + statusLine() + "</body></html>"));
			} else if (path.startsWith("/tracks/")) {
				sendFile(out, "tracks", path.substring(8), "audio/mpeg");
			} else if (path.startsWith("/playlists/")) {
				sendFile(out, "playlists", path.substring(11), "audio/x-mpegurl");
			} else if (path.startsWith("/html/")) {
				send(out, "200 OK", "text/html", bytes("<html><head><title>Stand-in page</title></head>"
						+ "<body><p>A web page, not audio.</p></body></html>"));
			} else {
				notFound(out);
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			synchronized (this) {
				clients.remove(client);
			}
			close(client);
		}
	}

	private void sendFile(OutputStream out, String folder, String name, String type) throws IOException {
		File file = new File(new File(dataDir, folder), name);
		if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) {
			notFound(out);
		} else {
			send(out, "200 OK", type, Files.readAllBytes(file.toPath()));
		}
	}

	private static void notFound(OutputStream out) throws IOException {
		send(out, "404 Not Found", "text/plain", bytes("Not found."));
	}

	private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(bytes("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n"));
		out.write(body);
		out.flush();
	}

	private static byte[] bytes(String text) {
		return (text.getBytes(StandardCharsets.UTF_8));
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	// ==== Live stream ====

	/**
	 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE, as SHOUTcast v1 puts it in /7.html.
	 */
	private synchronized String statusLine() {
		return (listeners + "," + (sourceUp ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
				+ new HashSet<InetAddress>(listenerAddresses).size() + "," + bitrate + "," + title);
	}

	/**
	 * Sends one listener the broadcast from its current position on, until its connection ends.
	 */
	private void stream(Socket client, OutputStream out) throws IOException {
		long next;
		int kbps;
		synchronized (this) {
			if (!sourceUp) {
				send(out, "503 Service Unavailable", "text/plain", bytes("The stream source is down."));
				return;
			}
			if (listeners >= maxListeners) {
				send(out, "503 Service Unavailable", "text/plain", bytes("Server full."));
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(client.getInetAddress());
			next = chunksSent;
			kbps = bitrate;
		}
		try {
			out.write(bytes("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + kbps
					+ "\r\nicy-name: " + STATION_NAME + "\r\nConnection: close\r\n\r\n"));
			while (running) {
				byte[] chunk;
				synchronized (this) {
					while (running && next >= chunksSent) {
						wait();
					}
					if (!running) {
						break;
					}
					next = Math.max(next, chunksSent - RING_SIZE);
					chunk = ring[(int) (next++ % RING_SIZE)];
				}
				out.write(chunk);
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				listeners--;
				listenerAddresses.remove(client.getInetAddress());
			}
		}
	}

	/**
	 * The stream source: plays the loop files one after another, forever, one chunk at a time, at
	 * each file's own bitrate. Every listener gets the same chunks, so the stream has one title.
	 */
	private void broadcast() {
		long start = System.nanoTime();
		double playedNanos = 0;
		while (running && sourceUp) {
			for (Loop loop : loops) {
				int bytesPerSecond = loop.kbps * 1000 / 8;
				int chunkSize = bytesPerSecond / CHUNKS_PER_SECOND;
				for (int offset = 0; running && offset < loop.audio.length; offset += chunkSize) {
					byte[] chunk = Arrays.copyOfRange(loop.audio, offset, Math.min(offset + chunkSize, loop.audio.length));
					synchronized (this) {
						title = loop.title;
						bitrate = loop.kbps;
						ring[(int) (chunksSent % RING_SIZE)] = chunk;
						chunksSent++;
						notifyAll();
					}
					playedNanos += chunk.length * 1e9 / bytesPerSecond;
					long wait = (long) ((start + playedNanos - System.nanoTime()) / 1e6);
					try {
						if (wait > 0) {
							Thread.sleep(wait);
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	/**
	 * One loop file of the stream: its audio frames (tags cut off), title and bitrate.
	 */
	private static class Loop {
		final byte[] audio;
		final String title;
		final int kbps;

		Loop(byte[] file) {
			int start = id3Size(file);
			int end = file.length;
			if (end - 128 >= start && new String(file, end - 128, 3, LATIN_1).equals("TAG")) {
				end -= 128;
			}
			audio = Arrays.copyOfRange(file, start, end);
			title = id3Text(file, "TIT2");
			kbps = frameKbps(file, start);
		}
	}

	// ==== MP3 headers ====

	/**
	 * Length of the ID3v2 tag at the start of the file, header included; 0 when there is none.
	 */
	private static int id3Size(byte[] file) {
		if (file.length < 10 || !new String(file, 0, 3, LATIN_1).equals("ID3")) {
			return (0);
		}
		return (10 + synchsafe(file, 6) + (((file[5] & 0x10) != 0) ? 10 : 0));
	}

	/**
	 * The text of one ID3v2.3/2.4 text frame, such as TIT2 (title); "" when absent.
	 */
	private static String id3Text(byte[] file, String frameId) {
		int end = Math.min(id3Size(file), file.length);
		int position = 10;
		while (position + 10 <= end && file[position] != 0) {
			int size = (file[3] >= 4) ? synchsafe(file, position + 4) : int32(file, position + 4);
			if (size <= 0 || position + 10 + size > end) {
				break;
			}
			if (new String(file, position, 4, LATIN_1).equals(frameId)) {
				Charset[] encodings = {LATIN_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
				Charset encoding = encodings[Math.min(file[position + 10] & 0xFF, 3)];
				return (new String(file, position + 11, size - 1, encoding).replace("\0", "").trim());
			}
			position += 10 + size;
		}
		return ("");
	}

	/**
	 * The bitrate in kbit/s from the first MPEG Layer III frame header at or after offset.
	 */
	private static int frameKbps(byte[] file, int offset) {
		for (int i = offset; i + 2 < file.length; i++) {
			if ((file[i] & 0xFF) == 0xFF && (file[i + 1] & 0xE0) == 0xE0 && ((file[i + 1] >> 1) & 3) == 1) {
				int index = (file[i + 2] >> 4) & 0x0F;
				if (index > 0 && index < 15) {
					boolean mpeg1 = ((file[i + 1] >> 3) & 3) == 3;
					return ((mpeg1 ? KBPS_V1 : KBPS_V2)[index]);
				}
			}
		}
		throw new IllegalArgumentException("No MPEG Layer III frame header");
	}

	private static int synchsafe(byte[] b, int at) {
		return (((b[at] & 0x7F) << 21) | ((b[at + 1] & 0x7F) << 14) | ((b[at + 2] & 0x7F) << 7) | (b[at + 3] & 0x7F));
	}

	private static int int32(byte[] b, int at) {
		return (((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF));
	}
}
