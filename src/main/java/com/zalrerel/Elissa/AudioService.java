package com.zalrerel.Elissa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks. The screens bind it, hand it their playlist and send it PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS; it reports its state, position, now-playing text, track changes and
 * errors as local broadcasts. The playlist managers tell it of playlists they loaded or expanded,
 * which lets a PLAY sent after a download reach a playlist that no screen handed over. A track
 * that the download cache holds plays from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.zalrerel.Elissa.audio.action.";
	private static final String BROADCAST = "com.zalrerel.Elissa.broadcast.";
	private static final String EXTRA = "com.zalrerel.Elissa.extra.";
	private static final String CHANNEL = "audio_manager_notification_channel";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running instance, for the managers' hooks, which are static and run on their worker
	 * threads.
	 */
	private static volatile AudioService running;

	/**
	 * Offset in ms at which the next prepared track starts; the screens reset it to 0 with every
	 * hand-over.
	 */
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private PlayerState state = PlayerState.Stopped;
	private boolean streaming;
	private boolean autoPlay;
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * A PLAY for a playlist the service does not hold waits here until its manager loads it.
	 */
	private String requestedPlaylistId;
	private int requestedIndex;
	private PendingIntent requestedLoad;

	// ========================================================================
	// Hooks of the playlist managers
	// ========================================================================

	/**
	 * Called on a manager's worker thread after a playlist was loaded fresh. A PLAY waiting for
	 * that playlist takes it and plays its track.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = running;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id != null && playlist.id.equals(service.requestedPlaylistId)) {
						service.requestedPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.requestedIndex);
					}
				}
			});
		}
	}

	/**
	 * Called on a manager's worker thread with the expanded playlist. A PLAY waiting for that
	 * playlist (whose load found no saved file) asks for the load again; the manager handles it
	 * after the expansion and its save.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = running;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id != null && playlist.id.equals(service.requestedPlaylistId)) {
						service.send(service.requestedLoad);
					}
				}
			});
		}
	}

	// ========================================================================
	// Service
	// ========================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * START only binds; the other actions control the player.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (getPreviousAction().equals(action)) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(cacheConnection);
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	// ========================================================================
	// Playback
	// ========================================================================

	/**
	 * A PLAY that names a playlist other than the service's one comes from a finished download:
	 * the service has its manager load that playlist and plays the track once it arrives.
	 * Otherwise PLAY resumes the paused track or starts the given one.
	 */
	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			requestedPlaylistId = playlistId;
			requestedIndex = index;
			requestedLoad = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			send(requestedLoad);
		} else if (playlist != null) {
			if (state == PlayerState.Paused && index == playlist.getCurrentIndex() &&
					AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index);
			}
		}
	}

	/**
	 * Opens a track of the playlist and prepares it; -1 (a list with no current track) starts
	 * at the first track in play order. Bundled tracks are opened from the assets, downloaded ones
	 * from the cache, anything else from its URL.
	 */
	private void play(int index) {
		playlist.setCurrentIndex(index);
		if (index == -1) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		release();
		currentItem = item;
		nowPlayingText = item.title;
		broadcast("TRACK_CHANGED", null, null);
		broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", nowPlayingText);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist folder; a null or empty folder leaves
				// the URL as it is.
				String path = (playlist.folder == null || playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url);
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			} else if (cacheService != null && cacheService.isCached(item.url)) {
				player.setDataSource(cacheService.getPath(item.url));
				streaming = false;
			} else {
				player.setDataSource(item.url);
				streaming = true;
			}
			player.prepareAsync();
			setState(PlayerState.Preparing);
		} catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * The playlist's modes decide what follows: ONE_TRACK plays the track again, ALL_TRACKS
	 * wraps, and OFF stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		if (playlist.getCurrentIndex() == -1) {
			stop();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stopped goes out before the error, so a screen keeps the message as its title.
	 */
	private void fail() {
		stop();
		broadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_unable_to_play,
				currentItem.title != null ? currentItem.title : currentItem.url));
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		stopForeground(true);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Every change is broadcast and kept in the playlist for its rows; playing puts the service
	 * in the foreground.
	 */
	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		if (state == PlayerState.Playing) {
			Notification notification = new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(nowPlayingText)
					.setOngoing(true)
					.build();
			startForeground(NOTIFICATION_ID, notification);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String name, String extra, String value) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extra != null) {
			intent.putExtra(EXTRA + extra, value);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void send(PendingIntent pendingIntent) {
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
		}
	}

	// ========================================================================
	// Used by the screens
	// ========================================================================

	public PlayerState getState() {
		return state;
	}

	/**
	 * The live object: a screen that shows the same playlist adopts it.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The screens always turn it off; the service never starts a track on its own.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The track last opened by the player, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * In ms; -1 when no track is prepared or the track (a live stream) has no end.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * A track is loaded: playing or paused.
	 */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * The track comes from the network rather than from the app or the download cache.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
