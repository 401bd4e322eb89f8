package com.zalrerel.Elissa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file over HTTP, one thread per start, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the start's extras. A CANCEL
 * stops the downloads of its URL that were asked for before it, while they run.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.zalrerel.Elissa.extra.";
	private static final String BROADCAST = "com.zalrerel.Elissa.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * The time of the latest cancel for each URL.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
	private Handler handler;
	private int running;
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ("com.zalrerel.Elissa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
					intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			if (running == 0) stopSelf(startId);
		} else {
			running++;
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The service stops once its last download ends, unless a later start came in.
							if (--running == 0) stopSelf(lastStartId);
						}
					});
				}
			}, "FileDownloader").start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// ========================================================================
	// Downloading
	// ========================================================================

	private void download(Intent start) {
		send(report("DOWNLOADING", start));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(start.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = start.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = start.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(start, code + " " + connection.getResponseMessage());
			} else if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				sendError(start, "Unacceptable content type " + type);
			} else if (copy(connection.getInputStream(), connection.getContentLength(), start)) {
				send(report("DOWNLOADED", start));
			} else {
				send(report("CANCELLED", start));
			}
		} catch (IOException e) {
			sendError(start, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Writes the body to TO_PATH with PROGRESS reports; false when cancelled. The file is deleted
	 * unless it is complete.
	 */
	private boolean copy(InputStream in, long total, Intent start) throws IOException {
		String url = start.getStringExtra(EXTRA + "FROM_URI");
		long requested = start.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(start.getStringExtra(EXTRA + "TO_PATH"));
		OutputStream out = new FileOutputStream(file);
		boolean complete = false;
		try {
			byte[] buffer = new byte[8192];
			long done = 0;
			long reported = 0;
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				Long cancelled = cancels.get(url);
				if (cancelled != null && cancelled >= requested) return false;
				out.write(buffer, 0, n);
				done += n;
				long now = System.currentTimeMillis();
				if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
					reported = now;
					Intent progress = report("PROGRESS", start);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					send(progress);
				}
			}
			complete = true;
			return true;
		} finally {
			out.close();
			in.close();
			if (!complete) file.delete();
		}
	}

	// ========================================================================
	// Reports
	// ========================================================================

	/**
	 * A broadcast that carries all of the start's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
	 * AUTOPLAY and AUTOPLAY_INTENT among them.
	 */
	private Intent report(String name, Intent start) {
		Intent report = new Intent(BROADCAST + name);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtras(start);
		return report;
	}

	private void sendError(Intent start, String message) {
		Intent error = report("ERROR", start);
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(error);
	}

	private void send(Intent report) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
