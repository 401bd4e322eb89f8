package com.zalrerel.Elissa;

import android.media.MediaMetadataRetriever;

import com.zalrerel.Elissa.stub.LocalServer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's decoder for Robolectric's MediaPlayer and MediaMetadataRetriever, whose
 * shadows only know the durations and tags they are given: it reads them from the real MP3 files
 * behind each data source (the bundled assets, the local server's tracks, downloaded files). A
 * bundled asset reaches the shadows as a file descriptor, which it identifies by the ID3 tags at
 * the descriptor's offset. The live stream has no duration; a source with no file has no info,
 * so the player cannot open it.
 */
final class HostMedia {
	private static final File ASSETS = new File("src/main/assets");

	private static final Map<String, Integer> FRAMES = new HashMap<String, Integer>();

	static {
		FRAMES.put("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
		FRAMES.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
		FRAMES.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
		FRAMES.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private HostMedia() {
	}

	/**
	 * Gives the shadows every known source's duration and tags.
	 */
	static void install() throws Exception {
		final Map<String, File> assets = new HashMap<String, File>();
		Files.walk(ASSETS.toPath()).filter(p -> p.toString().endsWith(".mp3")).forEach(p -> {
			File f = p.toFile();
			String key = "asset:" + tags(f).get(MediaMetadataRetriever.METADATA_KEY_TITLE);
			assets.put(key, f);
			addTags(DataSource.toDataSource(key), f);
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				FileChannel channel = new FileInputStream(fd).getChannel();
				ByteBuffer head = ByteBuffer.allocate(4096);
				channel.read(head, offset);
				return ("asset:" + parse(head.array()).get(MediaMetadataRetriever.METADATA_KEY_TITLE));
			} catch (IOException e) {
				return ("fd:" + offset);
			}
		});
		for (File f : new File(LocalServer.dataDir(), "tracks").listFiles()) {
			addTags(DataSource.toDataSource(url(f.getName())), f);
		}
		final Field name = DataSource.class.getDeclaredField("dataSource");
		name.setAccessible(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String key = (String) get(name, source);
			if (key.equals(url("").replace("/tracks/", "/stream"))) {
				// No end: the shadow ends playback at the last event it knows of.
				ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 100);
				stream.scheduleInfoAtOffset(Integer.MAX_VALUE, android.media.MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
				return (stream);
			}
			File f = assets.get(key);
			if (f == null && key.startsWith(url(""))) {
				f = new File(new File(LocalServer.dataDir(), "tracks"), key.substring(url("").length()));
			}
			if (f == null) {
				f = new File(key);
			}
			return (f.isFile() ? new ShadowMediaPlayer.MediaInfo(durationMillis(f), 100) : null);
		});
	}

	private static Object get(Field field, Object owner) {
		try {
			return (field.get(owner));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static String url(String track) {
		return ("http://localhost:" + LocalServer.port() + "/tracks/" + track);
	}

	private static void addTags(DataSource source, File f) {
		for (Map.Entry<Integer, String> tag : tags(f).entrySet()) {
			ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
		}
	}

	/**
	 * Title, artist, album and year from the file's ID3v2.3 frames.
	 */
	static Map<Integer, String> tags(File f) {
		try {
			return (parse(Files.readAllBytes(f.toPath())));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<Integer, String> parse(byte[] b) {
		Map<Integer, String> tags = new HashMap<Integer, String>();
		if (b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
			return (tags);
		}
		int end = 10 + synchsafe(b, 6);
		for (int i = 10; i + 10 <= end && i + 10 <= b.length && b[i] != 0; ) {
			String id = new String(b, i, 4);
			int size = ((b[i + 4] & 0xff) << 24) | ((b[i + 5] & 0xff) << 16) | ((b[i + 6] & 0xff) << 8) | (b[i + 7] & 0xff);
			if (i + 10 + size > b.length) {
				break;
			}
			String text = new String(b, i + 11, Math.max(0, size - 1), b[i + 10] == 1 ? java.nio.charset.StandardCharsets.UTF_16 : java.nio.charset.StandardCharsets.ISO_8859_1).replace("\0", "");
			Integer key = FRAMES.get(id);
			if (key != null) {
				tags.put(key, text);
			}
			i += 10 + size;
		}
		return (tags);
	}

	/**
	 * Length of the audio after the ID3 tag at the bitrate of the first MPEG frame header.
	 */
	static int durationMillis(File f) {
		try {
			RandomAccessFile in = new RandomAccessFile(f, "r");
			try {
				byte[] b = new byte[(int) Math.min(in.length(), 65536)];
				in.readFully(b);
				int start = (b[0] == 'I' && b[1] == 'D' && b[2] == '3') ? 10 + synchsafe(b, 6) : 0;
				int i = start;
				while ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
					i++;
				}
				boolean mpeg1 = (b[i + 1] & 0x08) != 0;
				int index = (b[i + 2] & 0xf0) >> 4;
				int[] kbps = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
						: new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
				return ((int) ((in.length() - start) * 8 / kbps[index]));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int synchsafe(byte[] b, int at) {
		return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
	}
}
