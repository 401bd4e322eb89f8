/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays, or asks a playlist
 * manager service to load or expand one, shows it in a RecyclerView, and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes this. Playlist results
 * and player state, position and title changes arrive as broadcasts that update the list, seek
 * bar, title and buttons. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both this playlist and the service's playlist.
 */
package com.zalrerel.Elissa;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * callback of PlaylistAdapter. refreshPlaylistAdapter passes this instance to the adapter in those
 * roles.
 */
public class Audio548548 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * onCreate requires R.id.recycler in audio_main, because it and several handlers use this view
	 * without a null check. Most state changes end with notifyDataSetChanged on its adapter so the
	 * row icons follow the player and cache state.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet filled. onCreate sets it from AppInfo.getAppNameResId, and the share
	 * actions pass it to AppInfo.getAppName to build fallback text.
	 */
	int defaultColor = -1;

	/**
	 * Whether the refresh menu item is kept. It is set for expandable playlists and survives
	 * recreation through the saved instance state.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu starts the spinner when this is set.
	 */
	private boolean refreshSpinnerOn;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding by the
	 * manager service, rather than being built in place by onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistAdapter and the player connection play track 0 once the service and
	 * playlist are both present. onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	private LocalBroadcastManager broadcastManager;

	private int toolbarColor;
	private int accentTint = -0x20000001;
	private int secondaryTint = -0x20000001;
	/**
	 * The playlist this screen shows. It can be replaced by a manager broadcast or by the
	 * service's own copy when the player connects.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. It stays null until the
	 * bind completes, so callers check it before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The Binding flags are set when bindService is issued and the Bound flags when the connection
	 * arrives. onStart skips binding if either is set, and onStop unbinds if either is set, so a
	 * bind still in flight is also released.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean serviceBinding;
	private boolean cacheBinding;

	private String statusText; // text as it is displayed to the user
	/**
	 * These flags gate the context menu entries and the share action bar item; all start enabled.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private CacheLoadTask pendingTask;

	/**
	 * Inflated view of the track info dialog. onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog. The metadata callbacks or
	 * setTrackInfo write them, onPrepareDialog reads them, and they are saved and restored so an
	 * open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. Setting it before showing DIALOG_TRACK_LOADING makes
	 * onPrepareDialog start the lookup; it is cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * The last stream URL whose query returned no info. isNewMetadataSource compares against it so
	 * that stream is not queried again. It is saved under the key "LastBad7Html".
	 */
	volatile String lastMetadataUrl;
	/**
	 * True while the track info dialog is open. The dialog buttons clear it, and onCreate uses it
	 * to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Flipped on every blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so the runnables that metadata callbacks post to it run on the
	 * main thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed once and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	// ========================================================================
	// Nested classes
	// ========================================================================

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; cacheConnection sets it to the activity right after creating
		 * the task.
		 */
		Audio548548 owner;

		/**
		 * Runs on the main thread after the background pass. The list is refreshed only if the
		 * pass changed some cache entry and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the services and playlist once at the start. Either service may be null if the
			// activity is stopping, and without a cache service the pass changes nothing and
			// returns false.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			AudioCacheService cacheService = owner.cacheService;
			boolean updated = false;
			if (playlist != null && cacheService != null) {
				boolean localCopyAvailable;
				boolean localDownloadSettingEnabled = CacheSettings.isAvailable();
				boolean autoQueue = CacheSettings.isDownloadAllowed();
				if (audioService != null) {
					// The service's current item counts only when it is playing this very
					// playlist. Otherwise an empty item is used, so no row matches as the current
					// track.
					boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack;
					if (playlistIsPlaying) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							// Only URLs that the cache service already tracks are reconciled.
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// A row marked downloaded keeps that mark only if caching is
								// available and its file still exists. For example, with the
								// setting on and "a.mp3" deleted from disk, the mark is cleared
								// and updated becomes true, so onPostExecute redraws the list.
								if (cacheItem.downloaded) {
									localCopyAvailable = localDownloadSettingEnabled &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(cacheService.getPath(cacheItem.fileName)).exists();
									if (!localCopyAvailable) {
										cacheService.setDownloaded(url, false);
										updated = true;
									}
								} else {
									// A row in state DOWNLOADED without the downloaded flag is
									// repaired both ways: the flag is set if the file exists, and
									// otherwise the state drops to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										localCopyAvailable = localDownloadSettingEnabled &&
												cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getPath(cacheItem.fileName)).exists();
										if (localCopyAvailable) {
											cacheService.setDownloaded(url, true);
										} else {
											cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading only when automatic download is
								// allowed and the track is cacheable and not a live stream.
								if (autoQueue && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.url);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									if (!(playlistIsPlaying && isCurrentTrack)) {
										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The playing track's status is taken from the service: STREAMING or
							// PLAYING while it plays, PAUSED when paused. This runs whether or not
							// the URL is tracked.
							if (playlistIsPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded-file reconciliation runs; no queued
					// downloads start and no play states are touched.
					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.downloaded) {
									localCopyAvailable = localDownloadSettingEnabled &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(cacheService.getPath(cacheItem.fileName)).exists();
									if (!localCopyAvailable) {
										cacheService.setDownloaded(url, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										localCopyAvailable = localDownloadSettingEnabled &&
												cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(cacheService.getPath(cacheItem.fileName)).exists();
										if (localCopyAvailable) {
											cacheService.setDownloaded(url, true);
										} else {
											cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// Boxed so the untyped AsyncTask can return it; onPostExecute casts it back to
			// Boolean.
			return new Boolean(updated);
		}
	} // end class CacheSyncTask

	/**
	 * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
	 * sent by this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and its playlist is null or the same playlist as
				// the one shown. In that case the newly loaded copy is handed to the service.
				boolean playlistIsPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					playlistIsPlaying = false;
				}
				// The modes are read from preferences before the swap, so the loaded playlist
				// takes the user's stored modes rather than those it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist plLoaded = Audio548548_PlaylistManager.getCurrentPlaylist();
				if (plLoaded != null) {
					playlist = plLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and player state onto the loaded playlist
					// and hands it to the service, so the highlighted row matches what is playing.
					transferPlaylistState(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the reloaded playlist back through the manager's SAVE request.
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// If this playlist is paused, the blinker restarts so the current time flashes
					// again.
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources, which starts
				// the refresh spinner.
				expandPlaylist();
			} else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that nothing is saved here, since expandPlaylist
				// asks the manager to save after expanding.
				boolean playlistIsPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					playlistIsPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist plLoaded = Audio548548_PlaylistManager.getCurrentPlaylist();
				if (plLoaded != null) {
					playlist = plLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferPlaylistState(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string must name a PlaylistStatus constant, because valueOf throws
				// IllegalArgumentException for any other value.
				String sStatus = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(sStatus);
					switch (plStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	} // end class PlaylistManagerReceiver

	/**
	 * Turns player broadcasts into UI updates. All of them are ignored unless the service is bound
	 * and holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
				intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a missing or unknown state string, so STATE_CHANGED must
				// carry a valid STATE extra.
				AudioService.PlayerState state = (AudioService.PlayerState.valueOf(sState));
				switch (state) {
					// While preparing, the title is taken from the service, the pause button shows
					// and the seek bar and time reset to zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// updatePlaybackUi reads duration and position and re-posts progressUpdater
					// while playing.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Flashes the current time while paused; the Playing and Stopped branches
						// stop the flashing through startTitleBlink.
						if (blinker != null) blinker.start();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// Clears the title after a stop unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Row icons depend on the player state, so the list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0 and is applied both to the bar and to the
				// current-time label.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String sStatus = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While stopped, a non-empty text is
				// blanked unless the title currently reads no_track; for example, after a stop
				// with the title already cleared to "", a late "Song" broadcast leaves it as "".
				if (sStatus == null || sStatus.length() == 0) {
					sStatus = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								sStatus = "";
							}
						}
					}
				}
				setTrackTitle(sStatus);
			} else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String sError = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
				if (sError != null) setTrackTitle(sError);
			}
		}
	} // end class AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // end class AudioCacheServiceReceiver

	// ========================================================================
	// Implementation of AndromoActivity
	// ========================================================================

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether this screen's parent is reachable under
		// "material".
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548548_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color; the controls bar keeps its background in that case.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layoutControls = (LinearLayout) findViewById(R.id.music_controls);
			if (layoutControls != null) layoutControls.setBackgroundColor(toolbarColor);
		}
		// An accent of -1 makes applyToolbarColors fall back to the toolbar theme's primary color.
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's status decides what happens on return. After an
		// expansion the list is expanded again; after a save it is reloaded with a maximum age of
		// 86400000 ms, that is 24 hours.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio548548_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first fully visible row and the playlist's player state and current index
		// before the activity can be killed.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata lookup and drops the pending item, the service reference
		// and the blinker before destruction, so later callbacks find no pending work.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code names the sound type, and pendingPermType carries the track position
		// that requestSoundPermission stored. The sound is set only when the first permission was
		// granted.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingPermType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingPermType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending values are cleared after any result, granted or not, so a later result
		// cannot reuse a stale position.
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The player bind uses an explicit START intent with player type 0; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		// Each receiver is created and registered only if onStop has cleared it, so repeated
		// starts do not register twice. They go through LocalBroadcastManager and so only see
		// broadcasts sent inside this app process.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);

		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);

		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);

		}
		// Until the player connection arrives this shows the stopped state with the no_track
		// title; the connection callback calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist on stop unless the manager is still saving or expanding it.
		if (playlistExpandable) {
			if (Audio548548_PlaylistManager.isSavingOrExpanding(this)) {
			} else {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds before clearing the flags, so the next onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these views makes the next setTrackTitle and state change look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean savedState = false;
		setToolbarTitle(R.string.Audio548548_activity_title);
		// Inflates the controls layout in place of the stub. setInflatedId(View.NO_ID) lets the
		// inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Filled only once, while still at its -1 initial value.
		if (defaultColor == -1) defaultColor = AppInfo.getAppNameResId(this);

		// savedState becomes true if the track info dialog was open or a lookup was pending, which
		// makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedState = showingTrackInfo;
			lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) savedState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent. On a fresh
		// start only the expandability and refresh flags are computed, and the spinner starts if
		// an expansion is running.
		if (Audio548548_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio548548_track_types,
						R.array.Audio548548_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio548548_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// Expandable playlists are loaded by the manager. A fresh launch passes 86400000 ms,
			// but a restore with the dialog open or a lookup pending passes 0.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548548_track_types,
					R.array.Audio548548_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				schedulePlaylistLoad(!showingTrackInfo && !savedState ? 86400000L : 0L);
			} else {
				// Otherwise the playlist is built in place from the four resource arrays with the
				// stored modes and AUTOMATIC build mode, and the adapter is set up at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio548548/playlist_990964_869643_548548";

				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio548548_track_files,
						R.array.Audio548548_track_titles,
						R.array.Audio548548_track_descriptions,
						R.array.Audio548548_track_types);
				loaded.buildMode = Playlist.BuildMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		// Lets the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 selects the toolbar theme's primary color for the control tints.
		applyToolbarColors(-1);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastMetadataUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while the dialog is showing and its view
		// exists; otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
				// Back from the system write-settings screen: if writing is now allowed and a
				// request is pending, the storage permission step resumes with the stored action
				// and track position; otherwise both pending values are cleared.
				if (canWriteSettings()) {
					if (pendingPermRequest != -1 &&
							pendingPermType != -1) {
						requestSoundPermission(pendingPermRequest, pendingPermType);
					}
				} else {
					pendingPermRequest = -1;
					pendingPermType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		// Checks the shuffle and repeat radio items from the stored modes each time the menu
		// opens.
		if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
			if ((submenu = item.getSubMenu()) != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					if ((item = submenu.findItem(R.id.shuffle_mode_off)) != null) {
						item.setChecked(true);
					}
				} else {
					if ((item = submenu.findItem(R.id.shuffle_mode_on)) != null) {
						item.setChecked(true);
					}
				}
			}
		}
		if ((item = menu.findItem(R.id.repeat_mode)) != null) {
			if ((submenu = item.getSubMenu()) != null) {
				// Defaults to the off item if the mode matches none of the three cases.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				if ((item = submenu.findItem(id)) != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one, the item is passed on to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// The shuffle items apply the mode and then still pass the item to the superclass,
			// since handled is set false.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.refresh:
				// Saves the list position before the playlist is rebuilt by an expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				// Scrolls only if the current index is valid; otherwise a toast reports that there
				// is no current track.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.share:
				String sTitle;
				String sText;
				String sResults = "";
				// A prepared player gives the share text as its now-playing title, plus the track
				// URL if remote. Otherwise the playlist's current row is described by
				// describeTrack, and an empty result falls back to the listening_to text with the
				// app name.
				if (audioService != null &&
						audioService.isPrepared()) {
					sTitle = audioService.getNowPlayingText();
					if (sTitle != null &&
							sTitle.length() > 0 &&
							!sTitle.equals(getString(R.string.no_track))) {
						sResults = getString(R.string.listening_to, sTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null &&
							track.isRemote()) {
						if (sResults.length() > 0) sResults += " ";
						sResults += track.url;
					}
				} else {
					if (playlist != null &&
							playlist.getCurrentIndex() != -1) {
						sResults = describeTrack(playlist.getCurrentItem());
					}
				}
				sText = sResults;
				if (sText.length() == 0) sText = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sText);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				// Stop is sent as a service intent using the action name that the service
				// provides.
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items go to the superclass, whose result is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills the dialog only while it is flagged as showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						String text = trackInfoTitle;
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						view.setText(text);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional field has a heading, a divider line and a text view. All three
					// show when the value is non-empty and are hidden with GONE otherwise, so
					// empty fields take no space.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll waits until the text is laid out, so the
								// restored trackInfoScrollY can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_LOADING:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams are queried for server info only if the URL is not the last one
					// that failed; a repeat shows the dialog at once with empty info.
					if (item.type.isLiveStream()) {
						if (isNewMetadataSource(item.url)) {
							pendingItem = item;
							StreamInfoTask.Listener cb =
									new StreamInfoTask.Listener() {
										@Override
										public void onComplete(ShoutcastInfo info) {
											// A failed query records the URL, so it is not queried again.
											if (info == null) lastMetadataUrl = item.url;
											showTrackInfo(item, info);
										}
									};
							StreamInfoTask task = new StreamInfoTask(cb);
							metadataTask = task;
							task.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						// Files and remote tracks share one listener. It clears the task and
						// pending item, then posts the dialog swap to the main-thread handler,
						// using the item's own title when the lookup gives none.
						pendingItem = item;
						TrackInfoTask.Listener cb =
								new TrackInfoTask.Listener() {
									@Override
									public void onComplete(final String title, final String album,
															   final String artist, final String year) {
										metadataTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_TRACK_LOADING);
													trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
													trackInfoAlbum = album;
													trackInfoArtist = artist;
													trackInfoYear = year;
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											});
										}
									}
								};
						// Asset paths are prefixed with the playlist folder when it is set; for
						// example folder "music" and url "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(cb);
							metadataTask = task;
							try {
								String asset = item.url;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									asset = folder + "/" + asset;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_LOADING);
											setTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							UrlMetadataTask task = new UrlMetadataTask(cb);
							metadataTask = task;
							task.execute(new String[]{item.url});
						}
					}
				} else {
					// With no pending item the loading dialog is removed, posted so the removal
					// does not happen inside the prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_LOADING);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = null;
		android.support.v7.app.AlertDialog.Builder builder = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder.setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_TRACK_LOADING:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the loading dialog cancels the lookup and removes the dialog; with no
				// lookup running the cancel does nothing more.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_LOADING);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed when sharing is
		// off.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set, and a spinner requested earlier
		// is started now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerOn) startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Item ids carry the row position and group ids carry the action, matching the switch in
		// onContextItemSelected. Invalid positions get no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone type.
			if (showRingtoneAction && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent = null;
			// Next and previous go to the service when it plays this playlist; otherwise they only
			// move the selection in the local playlist and redraw the rows.
			switch (v.getId()) {
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						if (audioService != null) {
							intent = new Intent(audioService.getNextAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						if (audioService != null) {
							intent = new Intent(audioService.getPreviousAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.indicator_repeat:
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast for each step.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.play:
					// Play hands the playlist to the service, resets its start position, and sends
					// the current index, or 0 without a playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as an unresolved adapter position, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in `onCreateContextMenu`. -1 marks an item that
		// does not belong to this list.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		int group = item.getGroupId();
		Intent shareIntent = null;
		switch (group) {
			case 1: // set ringtone
				// Setting a sound needs the write-settings grant first (asked through the system
				// screen) and then the storage permission. The row position is carried through
				// both steps.
				if (showRingtoneAction) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
				}
				break;
			case 2: // set notification sound
				if (showNotificationAction) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
				}
				break;
			case 3: // set alarm sound
				if (showAlarmAction) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_ALARM_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
					}
				}
				break;
			case 4: // share
				if (showShareAction) {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							// An empty description falls back to the listening_to text with the
							// app name.
							String sText = describeTrack(playlistItem);
							if (sText.length() == 0) sText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						// Only records the item and opens the loading dialog; onPrepareDialog
						// starts the lookup for it.
						pendingItem = item2;
						showDialog(DIALOG_TRACK_LOADING);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						// Each PendingIntent gets its own IdGenerator request code, so this play
						// intent and the load intent are not merged with other PendingIntents that
						// differ only in extras.
						int intentId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
								Audio548548_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that reloads the saved playlist
						// file, along with the playlist id and manager prefix.
						Intent loadIntent = Audio548548_PlaylistManager.createLoadIntent(this,
								"Audio548548_playlist.json");
						playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent audioPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
						if (audioPlayIntent != null) {
							// The bound cache service downloads and then fires the play intent;
							// without it, the cache service is started with a DOWNLOAD intent
							// carrying the same data.
							if (cacheService != null) {
								cacheService.download(item2.url, false, true, audioPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item2.url);
								cacheIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", audioPlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						// Download without autoplay, through the bound service if present or a
						// DOWNLOAD intent otherwise.
						if (cacheService != null) {
							cacheService.downloadFile(item2.url);
						} else {
							shareIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							shareIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item2.url);
							shareIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
							startService(shareIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						cacheService.cancelDownload(item2.url);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only on the row that is the current track of the playlist the
				// service holds.
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(shareIntent);
				}
				break;
			case 17: // stop
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(shareIntent);
				}
				break;
			case 18: // rewind to start
				if (audioService != null && playlist != null) {
					boolean isTrackRelevant = false;
					// On the playing row, rewinding seeks the player to 0 and clears the stored
					// progress. On another row only the stored progress is cleared, which requires
					// the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(position), 0);
						}
						isTrackRelevant = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUrl(position), 0);
						isTrackRelevant = true;
					}
					if (isTrackRelevant) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// Deletes through the bound service, or starts the cache service with a
						// DELETE intent.
						if (cacheService != null) {
							cacheService.deleteCachedFile(item2.url);
						} else {
							shareIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							shareIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item2.url);
							startService(shareIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// ========================================================================
	// Other methods
	// ========================================================================

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so later no_track comparisons and
		// the saved state still see it.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". A remote track adds "
	 * " plus its URI. Without a title, only the URI is used. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as "".
	 */
	private String describeTrack(AudioItem track) {
		String sDisplay = "";
		if (track != null) {
			String sTitle = track.title;
			if (sTitle != null && sTitle.length() > 0) {
				String sAlbum = track.album;
				String sArtist = track.artist;
				String sYear = track.year;
				boolean hasAlbum = sAlbum != null && sAlbum.length() > 0;
				boolean hasArtist = sArtist != null && sArtist.length() > 0;
				boolean hasYear = sYear != null && sYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					sTitle += " (";
					if (hasAlbum) {
						sTitle += sAlbum;
						if (hasArtist) sTitle += ", " + sArtist;
						if (hasYear) sTitle += ", " + sYear;
					} else if (hasArtist) {
						sTitle += sArtist;
						if (hasYear) sTitle += ", " + sYear;
					} else if (hasYear) {
						sTitle += sYear;
					}
					sTitle += ")";
				}
				if (track.isRemote()) {
					if (sTitle.length() > 0) sTitle += " ";
					sTitle += track.url;
				}
				sDisplay = sTitle;
			} else {
				String sUrl = track.url;
				if (sUrl != null && sUrl.length() > 0) sDisplay = track.url;
			}
		}
		String sResults = sDisplay.length() > 0 ? getString(R.string.listening_to, sDisplay) : "";
		return sResults;
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// Stream info counts only when it is not the shared empty instance. With a song title, the
		// dialog title is the item title, two line separators, then the song; for example "Radio",
		// blank line, "Song X".
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak, maximum
			// and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream items have no tag data, so artist, album and year are blanked and their rows
		// hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the lookup state at once, then swaps the loading dialog for the info dialog on
		// the main thread.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_LOADING);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewMetadataSource(item.url);
				}
			});
		}
	}

	private boolean isNewMetadataSource(String url) {
		// A null URL is never new, and neither is the URL of the last failed query.
		return url != null && !url.equals(lastMetadataUrl);
	}

	private void requestSoundPermission(int actionId, int position) {
		// The action and position are stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads them back.
		pendingPermRequest = actionId;
		pendingPermType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// With a rationale, the request is sent only after OK; cancel or dismiss clears
				// the pending values.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio548548.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermRequest = -1;
										pendingPermType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermRequest = -1;
								pendingPermType = -1;
							}
						});
				return; // Return from the asynchronous dialog
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.
						requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								actionId);
				return;
			}
		}
		// Permission has already been granted
		switch (actionId) {
			case REQUEST_RINGTONE_PERMISSION:
				setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Reset the pending permission type because this request has been fulfilled.
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	/**
	 * Opens the system write-settings page for this package; its answer comes back in
	 * onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestId, int pendingType) {
		pendingPermRequest = requestId;
		pendingPermType = pendingType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.zalrerel.Elissa"));
								startActivityForResult(writeSettingsIntent,
										REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermRequest = -1;
						pendingPermType = -1;
					}
				});
	}

	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; the button id passed to onClick tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).
				setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton buttonShuffle;
		buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			int color;
			// Sequential shows the shuffle icon in the secondary tint, while shuffle uses the
			// accent tint.
			switch (mode) {
				case SEQUENTIAL:
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryTint;
					break;
				case SHUFFLE:
					color = accentTint;
					break;
				default:
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			buttonShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
		// Applies the mode to the shown playlist, then to the service's playlist, which is
		// shuffled only if its order differs from the shown one, so a playlist with matching order
		// is not shuffled a second time.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		playlist = null;
		if (audioService != null) playlist = audioService.getPlaylist();
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null ||
						!playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// commit writes the mode at once, and getShuffleMode reads it back from the same
				// file.
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView buttonRepeat;
		buttonRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			int color;
			switch (mode) {
				case OFF:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryTint;
					break;
				case ONE_TRACK:
					// One-track repeat has its own icon; off and all-tracks share the plain repeat
					// icon, told apart by tint.
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentTint;
					break;
				case ALL_TRACKS:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentTint;
					break;
				default:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonRepeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			buttonRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// Updates the service, the playlist, the icon and the REPEAT_MODE preference, so every
		// reader sees the new mode.
		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing state counts only when the service holds this playlist, and exactly one of the
		// play and pause buttons is visible.
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Compares playlists only; it is also true when this playlist is paused or stopped in the
		// service.
		if (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) return true;
		else return false;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String result;
		if (prefs != null) {
			// The preference wins and defaults to SEQUENTIAL; valueOf throws on a stored name that
			// no constant matches. The playlist and service fallbacks apply only when no
			// preferences object is returned.
			result = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(result);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		String result;
		if (prefs != null) {
			// Same order as getShuffleMode, with OFF as the default.
			result = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(result);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		int listIndex;
		if (layoutManager != null) {
			// The first fully visible row, or 0 if none is, is stored in this activity's own
			// preferences; refreshPlaylistAdapter scrolls back to it.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			prefs = getPreferences(Activity.MODE_PRIVATE);

			if (prefs != null) {
				prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void transferPlaylistState(Playlist playlistTo) {
		if (audioService != null &&
				playlistTo != null) {
			Playlist playlistFrom = audioService.getPlaylist();
			if (playlistFrom != null) {
				// When the service holds a different object for the same playlist, its position is
				// mapped onto the new copy: the service's index is kept if it still points at the
				// service's current item, otherwise that item is searched by identity and then by
				// URL. For example, a track found at row 4 in the new copy makes 4 current.
				if (!playlistFrom.equals((Object) playlist)) {
					if (!playlistFrom.isSameAs(playlistTo)) return;
					int to = playlistFrom.getCurrentIndex();
					if (to == -1 || !AudioItem.areSame(playlistFrom.getItem(to), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							to = playlistTo.indexOf(item);
							if (to == -1) {
								to = playlistTo.indexOfUrl(item.url);
							}
						} else {
							to = -1;
						}
					}
					if (playlistTo.isValidIndex(to)) {
						playlistTo.setCurrentIndex(to);
					}
				}
				// The player state is copied whether or not the index was mapped.
				playlistTo.playerState = audioService.getState();
			}
			// `startPosition` is reset to 0 whenever the playlist is handed to the service. The same
			// pairing is used at every `setPlaylist` call in this class.
			audioService.setPlaylist(playlistTo);
			audioService.startPosition = 0;
		}
	}

	private void schedulePlaylistLoad(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.LOAD", null, this, Audio548548_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548548_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.SAVE",
				null, this, Audio548548_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548548_playlist.json");
		// The manager's current playlist is set before the SAVE request starts, since the intent
		// carries only the file name.
		Audio548548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	private boolean canWriteSettings() {
		// Before Android M no separate grant is needed, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else return true;
	}

	private void setRingtoneForTrack(int position, int ringType) {
		String sState = Environment.getExternalStorageState();
		// Needs mounted external storage. Live streams are refused, and ringtones are refused on
		// devices without a phone; otherwise SetRingtoneService gets the item, the playlist folder
		// and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(sState)) {
			AudioItem track;
			if (this.playlist != null) {
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				} else track = null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && ringType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
						Intent ringIntent = new Intent(this, SetRingtoneService.class);
						ringIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", track);
						ringIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(ringIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone device.
		if (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
		else return false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	} // class SetRingtoneReceiver

	private void applyToolbarColors(int nHighlightColor) {
		// -1 takes the toolbar theme's primary color; if the theme cannot be resolved, accentTint
		// keeps its current value.
		if (nHighlightColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				nHighlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, styleId));
				accentTint = nHighlightColor;
			}
		} else {
			accentTint = nHighlightColor;
		}
		// secondaryTint starts equal to the accent and takes the theme's secondary color when one
		// resolves.
		secondaryTint = accentTint;
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.obtainTheme(this, styleId), accentTint);
		}
		// Transport buttons and time labels get the accent tint; the shuffle and repeat indicators
		// get the secondary tint.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentTint);
		}
	}

	// ========================================================================
	// UI methods
	// ========================================================================

	private void updatePlaybackUi() {
		// The seek bar is looked up on each call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// For a prepared track the bar's maximum is the duration. A position or duration
				// of -1 shows "0:00", and a playing track re-posts progressUpdater after 1000 ms.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only if nothing meaningful is shown yet,
					// so an error or stop text already in the title stays.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String sTime = null;
					if (currentPosition != -1) {
						sTime = TimeFormatter.format(currentPosition);
						seekBar.setProgress(currentPosition);
					} else {
						sTime = "0:00";
						seekBar.setProgress(0);
					}
					setCurrentTimeText(sTime);

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						sTime = TimeFormatter.format(totalDuration);
					} else {
						sTime = "0:00";
					}
					setTotalTimeText(sTime);
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// Listen for seek bar changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist;
						// otherwise just the time label follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without a player for this playlist, the bar is disabled and zeroed, both times
				// show "0:00" and the title shows no_track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548548));
		} else {
			PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
			if (adaptor != null) {
				adaptor.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the list scroll saved by savePlaybackState, or the top row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;
			// A requested autoplay runs only if the service is stopped, or paused on another
			// playlist. autoPlayTrack is cleared afterwards even when nothing played, so it fires
			// at most once.
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// App-wide preference file holding the shuffle and repeat modes, separate from the
		// activity's own getPreferences file.
		return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", MODE_PRIVATE);
	}

	// ----------------------------------
	// Playback UI
	// ----------------------------------

	private void playTrackAt(int position) {
		// The index is set first so the service's play action starts at the right row. Nothing is
		// sent unless the adapter has a row at that position and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackRow = null;
		if (adapter != null) {
			trackRow = (AudioItem) adapter.getItem(position);
		}
		if (trackRow != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Nulling titleView makes the next title update look the view up again.
			titleView = null;
			// When not yet bound, the play intent is also used to bind, and the connection
			// callback refreshes the UI; when bound, the UI is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String sText) {
		// The views are looked up lazily and reused until they are found.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(sText);
	}

	private void setTotalTimeText(String sText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(sText);
	}

	// Stops the blinking of the current time and leaves it visible.
	private void startTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; paused states start it
	 * and other states stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// ----------------------------------
	// Toolbar buttons UI
	// ----------------------------------

	private void expandPlaylist() {
		// Puts a playlist built with the same path, stored modes and owner class into the
		// manager's current slot, then asks the manager to expand the four resource arrays and
		// save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio548548_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Audio548548/playlist_990964_869643_548548";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio548548_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548548_track_files);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548548_track_titles);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548548_track_descriptions);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548548_track_types);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548548_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();

	}

	private void startRefreshSpinner() {
		boolean showSpinner = false;
		// With the menu item present the spinner starts now and the flag stays false; without it
		// the flag is set so onCreateOptionsMenu can start it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			showSpinner = true;
		}
		refreshSpinnerOn = showSpinner;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerOn = false;
	}

	// ===========================================================================
	// Event handlers
	// ===========================================================================

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the shown text instead of queuing
			// behind it.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the field again in case onStop cleared it. The runnable re-posts itself every
			// 1000 ms only while the service reports playing, so pausing ends the loop.
			if (audioService != null && seekBar != null) {
				SeekBar seekBar = Audio548548.this.seekBar;
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					String sTime = null;
					if (currentPosition != -1) {
						sTime = TimeFormatter.format(currentPosition);
						seekBar.setProgress(currentPosition);
					} else {
						sTime = "0:00";
						seekBar.setProgress(currentPosition);
					}
					setCurrentTimeText(sTime);
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// ===========================================================================
	// Service listeners
	// ===========================================================================

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceReference; every state change waits for
			// this callback before it can reach the player.
			ServiceBinder binder = (ServiceBinder) service;
			AudioService svc;
			svc = (AudioService) binder.serviceReference.get();
			audioService = svc;
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			// If the service already holds a non-empty copy of this playlist, the activity adopts
			// that copy so its rows show live play state; otherwise the service receives this
			// playlist. Autoplay requests are then served once.
			if (playlist != null && audioService != null) {
				Playlist playlistPrevious = audioService.getPlaylist();
				if (playlistPrevious != null &&
						playlistPrevious.size() != 0) {
					if (playlist.isSameAs(playlistPrevious)) {
						playlist = playlistPrevious;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(playlistPrevious);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}

	}; // class PlayerConnection

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			AudioCacheService svc;
			// After connecting, the cache service switches to "audio_cache.dat" and merges and
			// deletes "Audio548548_cache.dat" before the sync task runs against it.
			svc = (AudioCacheService) binder.serviceReference.get();
			cacheService = svc;
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio548548_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio548548.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}

	}; // class CacheConnection

	/**
	 * Request codes 1 to 3 name the sound type in both permission flows, and 50 identifies the
	 * write-settings screen result. The dialog ids belong to a separate numbering.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_LOADING = 3;
	/**
	 * -1 means no pending request. pendingPermType holds the track position passed to
	 * requestSoundPermission.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermType = -1;
	/**
	 * Starts as STREAM and is replaced in each onStart from PodcastPreferences.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
}
