/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, drives a separately bound
 * AudioService through start intents and direct calls, and mirrors that service's state in a seek
 * bar, play/pause buttons, a title line and shuffle/repeat indicators. The playlist is either
 * built straight from resource arrays or comes from Audio548572_PlaylistManager, which answers
 * load, expand and save intents with local broadcasts; PlaylistManagerReceiver turns those into a
 * new playlist for the adapter and the service. onStart binds the player and cache services and
 * registers three receivers, and onStop undoes each of these steps, so the pairs must stay
 * matched. A bound AudioCacheService tracks per-track download state, and CacheSyncTask reconciles
 * that state in the background after each cache connection, while context-menu actions set sounds,
 * share, show track info or control caching.
 */
package com.zalrerel.Elissa;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio548572 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it with the material key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Null until the player bind completes and again after onDestroy, so code that uses it first
	 * checks for null, directly or through isServicePlayingPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set true in onStart right after bindService and again in the cache connection callback, so
	 * onStop unbinds once a bind has been started.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on each cache-service connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog (id 2). It is filled by fillTrackInfo or by the metadata
	 * callback and saved in onSaveInstanceState; trackInfoScrollY restores the dialog's scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending, and onCreate treats
	 * that like an open info dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last live stream whose stream-info fetch returned nothing; isNewTrackHtml
	 * compares against it so that stream is not queried again. It is written from the
	 * StreamInfoTask callback and kept across recreation under the key LastBad7Html, and volatile
	 * makes the write visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is loaded and expanded through the manager service instead of built
	 * from resources. It is saved across recreation and checked by onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once service and playlist are both available. onCreate clears
	 * it, and refreshList and onServiceConnected consume it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-spinner request made before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean showProgress;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist can be expanded
	 * from its resource arrays.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) should be visible. It is saved so the dialog content
	 * is rebuilt after recreation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the adapter. onServiceConnected may swap it for the service's own instance
	 * when both describe the same list, so changes the service makes to it show up here.
	 */
	private Playlist playlist;
	private CacheLoadTask cacheLoader;
	/**
	 * View fields are cached lazily: setters look them up when null, and onStop clears titleView
	 * and seekBar so they are found again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unset; onCreate fills it, and sharing passes it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * requestCode and requestTrackPosition carry a pending set-as-sound request across permission
	 * dialogs and the write-settings screen. -1 in either means none is pending, and each end of
	 * that flow resets both.
	 */
	private int requestCode = -1;
	private int requestTrackPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting values, kept until applyThemeColors sets the colors from the theme or the toolbar
	 * swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart and playTrack don't bind again while a
	 * connection is still pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context-menu entries and the share action; all start true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; the task
	 * callbacks use it for dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose reference yields the AudioService; any
			// other binder type would throw ClassCastException here.
			Audio548572.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio548572.this.serviceBound = true;
			// refreshPlayerState runs before the playlist reconciliation below, so it compares
			// against this activity's playlist as it was when the bind completed.
			Audio548572.this.refreshPlayerState();
			// A service paused on this playlist is shown by blinking the current-time text.
			if(Audio548572.this.audioService != null && Audio548572.this.isServicePlayingPlaylist()
					&& Audio548572.this.audioService.getState() == AudioService.PlayerState.Paused) {
				Audio548572.this.startBlinking();
			}
			if(Audio548572.this.playlist != null && Audio548572.this.audioService != null) {
				Playlist servicePlaylist = Audio548572.this.audioService.getPlaylist();
				// A non-empty service playlist that describes the same list replaces this
				// activity's copy, so the adapter and the service share one instance. A different
				// non-empty service list is left untouched.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Audio548572.this.playlist.isSameAs(servicePlaylist)) {
						Audio548572.this.playlist = servicePlaylist;
						Audio548572.this.audioService.startPosition = 0;
						Audio548572.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio548572.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A missing or empty service playlist receives this one, with autoplay turned
					// off.
					Audio548572.this.audioService.setPlaylist(Audio548572.this.playlist);
					Audio548572.this.audioService.startPosition = 0;
					Audio548572.this.audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack index wins over a plain start request, and both are
				// cleared so playback starts only once.
				if(Audio548572.this.autoPlayTrack >= 0) {
					Audio548572.this.playTrack(Audio548572.this.autoPlayTrack);
					Audio548572.this.autoPlayTrack = -1;
					Audio548572.this.startPlaybackPending = false;
				} else if(Audio548572.this.startPlaybackPending) {
					Audio548572.this.playTrack(0);
					Audio548572.this.startPlaybackPending = false;
				}
			}
			Audio548572.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			Audio548572.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio548572.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio548572.this.cacheBound = true;
			// switchTo selects audio_cache.dat, then mergeAndDelete is called with the
			// per-activity file name, and only after both does the sync task start reading cache
			// state.
			Audio548572.this.cacheService.switchTo("audio_cache.dat");
			Audio548572.this.cacheService.mergeAndDelete("Audio548572_cache.dat");
			// A fresh task is needed per connection because an AsyncTask instance can be executed
			// only once.
			Audio548572.this.cacheSyncTask = new CacheSyncTask();
			Audio548572.this.cacheSyncTask.activity = Audio548572.this;
			Audio548572.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio548572.this.cacheBound = false;
			Audio548572.this.cacheLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time text between visible (0) and invisible (4, which keeps its
	 * layout space), so the time blinks while playback is paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(Audio548572.this.currentTimeView != null) {
				if(Audio548572.this.blinkVisible) {
					Audio548572.this.currentTimeView.setVisibility(0);
				} else {
					Audio548572.this.currentTimeView.setVisibility(4);
				}
				Audio548572.this.blinkVisible = !Audio548572.this.blinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling progress tick. While the service reports playing, it re-posts itself on
	 * the seek bar every 1000 ms; once playback stops it is not re-posted, and refreshPlayerState
	 * has to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio548572.this.audioService != null) {
				if(Audio548572.this.seekBar != null) {
					int position = Audio548572.this.audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no known position, and the text then shows
					// 0:00.
					if(position != -1) {
						Audio548572.this.seekBar.setProgress(position);
						Audio548572.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio548572.this.seekBar.setProgress(position);
						Audio548572.this.setCurrentTimeText("0:00");
					}
					if(Audio548572.this.audioService.isPlaying()) {
						Audio548572.this.seekBar.postDelayed(Audio548572.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: its title, then in parentheses the non-empty album,
	 * artist and year in that order, comma-separated; a remote item gets a space and its URL
	 * appended. With title Song and artist Band and no album or year this gives Song (Band), and
	 * for a remote item Song (Band) followed by a space and the URL.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty.
				if(hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if(hasAlbum) {
						details = details + album;
						if(hasArtist) {
							details = details + ", " + artist;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(hasArtist) {
						details = details + artist;
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				// With no title, the URL alone is used. A null item, or one with neither title nor
				// URL, yields an empty text.
				String url = item.url;
				if(url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		// An empty text stays empty instead of being wrapped in listening_to, so callers can
		// detect it and substitute a fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Last step before setting a sound. The code and position are stored first because the answer
	 * may arrive later, from the rationale dialog or from onRequestPermissionsResult. When the
	 * permission is already granted (checkSelfPermission returns 0, PERMISSION_GRANTED), request
	 * codes 1, 2 and 3 map to sound types 1, 2 and 4 at once.
	 */
	private void checkStoragePermissionAndSet(int code, int position) {
		this.requestCode = code;
		this.requestTrackPosition = position;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When Android asks for a rationale, a confirmation dialog comes first. OK (button -1)
			// requests the permission with the stored code; Cancel (-2), any other button or a
			// cancel clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case -2:
							Audio548572.this.requestCode = -1;
							Audio548572.this.requestTrackPosition = -1;
							return;
						case -1:
							ActivityCompat.requestPermissions(Audio548572.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio548572.this.requestCode);
							return;
						default:
							Audio548572.this.requestCode = -1;
							Audio548572.this.requestTrackPosition = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio548572.this.requestCode = -1;
						Audio548572.this.requestTrackPosition = -1;
					}
				});
				return;
			}
			// Otherwise the permission is requested directly, and the stored code and position
			// stay set for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
			return;
		}
		switch(code) {
		case 1:
			setAsSound(position, 1);
			break;
		case 2:
			setAsSound(position, 2);
			break;
		case 3:
			setAsSound(position, 4);
			break;
		default:
			break;
		}
		// Reached only after acting immediately, so the pending request is cleared here.
		this.requestCode = -1;
		this.requestTrackPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed through
	 * as the MAX_AGE_MILLISECS extra, and the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548572.PlaylistManager.action.LOAD", null, this,
				Audio548572_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548572_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from live-stream info. Artist, album and year are always
	 * blanked; with real stream info, the shoutcast text lists status, current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// The comparison with ShoutcastInfo.empty() is by reference, so only that instance counts
		// as no data.
		if(info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// The song title follows the track title after a blank line. With no song title only
			// the title is shown.
			this.trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called from task callbacks. It clears the in-flight task and item at once, then on the
	 * handler's thread closes the progress dialog (id 3), fills the fields and opens the info
	 * dialog (id 2) scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio548572.this.removeDialog(3);
					Audio548572.this.fillTrackInfo(item, info);
					Audio548572.this.trackInfoScrollY = 0;
					Audio548572.this.showingTrackInfo = true;
					Audio548572.this.showDialog(2);
					Audio548572.this.isNewTrackHtml(item.url);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button with the primary color for SHUFFLE and the secondary color for
	 * SEQUENTIAL or any other value; the SHUFFLE branch keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			case SHUFFLE:
				color = this.primaryColor;
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's, stores it under
	 * PLAYLIST_MODE and shows an optional toast. Switching to SHUFFLE reshuffles the local list
	 * right away.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from the local one, so
			// when both fields point at the same instance it is shuffled once, not twice.
			if(mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(mode);
		SharedPreferences preferences = this.getAppPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable and every other mode the plain repeat drawable;
	 * ONE_TRACK and ALL_TRACKS are tinted with the primary color, OFF and any other value with the
	 * secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(view != null) {
			int color;
			switch(mode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.primaryColor;
				break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service through setRepeatMode, to the local playlist as a field and to
	 * preferences under REPEAT_MODE, which getRepeatModeSetting reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIcon(mode);
		SharedPreferences preferences = this.getAppPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value: -1 for positive,
	 * -2 for negative.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button instead of play only when playing is true and the service is on this
	 * playlist. Visibility 8 (GONE) removes the hidden button from the layout, and buttons are
	 * looked up lazily when their fields are still null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isServicePlayingPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(0);
				return;
			}
			this.pauseButton.setVisibility(8);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * cache service's path for it.
	 */
	private boolean isCachedFileAvailable(String path) {
		return this.cacheService != null && path != null && path.length() > 0
				&& new File(this.cacheService.getPath(path)).exists();
	}

	/**
	 * False for a null URL or for the URL whose last stream-info fetch failed.
	 */
	private boolean isNewTrackHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Asks the user to allow writing system settings before a sound is set. OK opens the system
	 * screen for this package with request code 50, and onActivityResult then continues the same
	 * pending request; any other answer drops it.
	 */
	private void requestWriteSettingsPermission(int code, int position) {
		this.requestCode = code;
		this.requestTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case -2:
					Audio548572.this.requestCode = -1;
					Audio548572.this.requestTrackPosition = -1;
					return;
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
					Audio548572.this.startActivityForResult(intent, 50);
					return;
				default:
					Audio548572.this.requestCode = -1;
					Audio548572.this.requestTrackPosition = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio548572.this.requestCode = -1;
				Audio548572.this.requestTrackPosition = -1;
			}
		});
	}

	// Applies the service's playlist state to a freshly loaded playlist before handing it to the service.
	private void syncServicePlaylist(Playlist loaded) {
		// Without a bound service or a loaded list, nothing happens.
		if(this.audioService != null && loaded != null) {
			Playlist current = this.audioService.getPlaylist();
			if(current != null) {
				// When the service holds a list other than this activity's, the loaded list is
				// handed over only if it describes the same list; otherwise the service keeps its
				// own list and the method returns.
				if(!current.equals(this.playlist)) {
					if(!current.isSameAs(loaded)) {
						return;
					}
					// The service list's current index is trusted only if the item there is the
					// one the service is playing. Otherwise the playing item is looked up in the
					// loaded list, first as an item and then by URL; if that track now sits at row
					// 4, index becomes 4 and is applied when valid.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if(item != null) {
							index = loaded.indexOf(item);
							if(index == -1) {
								index = loaded.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					if(loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// With any service playlist present, its player state is copied, so the new list
				// reports the same playing or paused state.
				loaded.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(loaded);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses a single Toast, created once with duration 0 (LENGTH_SHORT), so a new message
	 * replaces the shown text instead of queuing another toast. Null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Tints the player controls. A color of -1 means none was supplied, so the primary color comes
	 * from the toolbar_theme attribute's theme; the secondary starts equal to the primary and is
	 * then derived from that theme. Play, pause, prev, next, the title and both time texts take
	 * the primary color; the shuffle and repeat indicators take the secondary.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When no toolbar theme resolves (id 0), primaryColor keeps its previous value.
			if(style != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, style));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(style != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, style), this.primaryColor);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(this.primaryColor);
		}
		TextView currentText = (TextView) this.findViewById(R.id.time_current);
		if(currentText != null) {
			currentText.setTextColor(this.primaryColor);
		}
		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) this.findViewById(R.id.time_total);
		if(totalText != null) {
			totalText.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Final step of setting a track as a system sound; type is 1, 2 or 4, the values
	 * getSoundTypeLabel accepts. Checks run in order: external storage mounted, a playlist, a
	 * valid index, not a live stream, and for type 1 a phone-capable device. Each failure shows a
	 * long toast (duration 1) and returns; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound(int position, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item;
				if(this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), 1).show();
						return;
					}
					if(!this.isPhoneCapable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), 1).show();
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playback of one row. It moves the local cursor, then, if the adapter has an item at
	 * that index and a service is known, hands the playlist to the service and sends the play
	 * action with TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing titleView makes refreshPlayerState replace the title with the service's
			// now-playing text, because it rewrites the title whenever titleView is null.
			this.titleView = null;
			// If the player is not bound, a bind with the same intent is started, and
			// onServiceConnected then refreshes the controls.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerState();
		}
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Yields audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps sound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int label;
		if(type != 4) {
			switch(type) {
			case 1:
				label = R.string.ringtone;
				break;
			case 2:
				label = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			label = R.string.alarm_sound;
		}
		return this.getString(label);
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so it is saved in
		// onSaveInstanceState and can be compared with no_track elsewhere.
		this.statusText = text;
		if(this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if(this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from its resource arrays through the manager service. The expander's
	 * result goes into the manager's static current-playlist slot before the EXPAND intent, which
	 * carries the resource ids for files, titles, descriptions and types and asks for a save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
	 * spinner shows in the meantime.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548572.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio548572_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio548572/playlist_990964_869643_548572";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleModeSetting();
		expander.repeatMode = this.getRepeatModeSetting();
		expander.ownerClassName = this.getClass().getName();
		Audio548572_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548572_track_files);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548572_track_titles);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548572_track_descriptions);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548572_track_types);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548572_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Binds the current playlist to the RecyclerView, creating the adapter the first time,
	 * restores the scroll position saved as listIndex, and then consumes any pending playback
	 * request.
	 */
	private void refreshList() {
		if(this.recyclerView == null) {
			return;
		}
		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548572));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = this.getPreferences(0);
		if(preferences != null) {
			// listIndex is written by savePlaybackState; 0 is the default on a first run.
			int listIndex = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Playback requests wait until both a playlist and a service exist; onServiceConnected
		// covers the case where the service arrives last.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
				// !matches). A paused service that already plays this playlist is left alone.
				// autoPlayTrack is cleared either way, so the request is used once.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if(!this.startPlaybackPending) {
					return;
				}
				boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Same precedence as above: the first track starts only if the service is
				// stopped, or is paused on another playlist.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
					this.playTrack(0);
				}
			}
			// Cleared in both branches, so a plain start request is also dropped when an
			// AutoPlayTrack index was handled.
			this.startPlaybackPending = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// Named preferences file for the shuffle and repeat settings, separate from the activity's
		// own getPreferences file that holds the list position and player state.
		return this.getSharedPreferences("com.zalrerel.Elissa.AudioActivity", 0);
	}

	private Playlist.RepeatMode getRepeatModeSetting() {
		// Reads REPEAT_MODE with OFF as default. RepeatMode.valueOf throws
		// IllegalArgumentException if the stored text is not a constant name, and the playlist and
		// service fallbacks apply only when no preferences object is returned.
		SharedPreferences preferences = this.getAppPreferences();
		Playlist.RepeatMode mode;
		if(preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if(mode == null) {
			if(this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if(this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleModeSetting() {
		// Reads PLAYLIST_MODE with SEQUENTIAL as default, under the same valueOf and fallback
		// rules as getRepeatModeSetting.
		SharedPreferences preferences = this.getAppPreferences();
		Playlist.ShuffleMode mode;
		if(preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if(mode == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
		// manager), plus the playlist's player state and current index. Nothing is saved without a
		// layout manager.
		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = this.getPreferences(0);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		// The test for whether service state belongs on this screen: both exist and describe the
		// same list. Broadcast handling, the progress display and the prev/next buttons depend on
		// it.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSystemSettings() {
		// From API 23, writing system settings needs the user's grant; older releases have no such
		// runtime check, so true is returned.
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		// A device counts as phone-capable unless TelephonyManager reports phone type 0
		// (PHONE_TYPE_NONE); a missing manager also counts as capable.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void showRefreshAction() {
		boolean pending;
		// Expands the refresh item's action view when the menu exists; otherwise showProgress
		// remembers the request for onCreateOptionsMenu.
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		this.showProgress = pending;
	}

	private void resetProgress() {
		// The bar is looked up first because onStop clears the field.
		if(this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void hideRefreshAction() {
		// Also clears any remembered request, so a menu created later does not start the spinner.
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.showProgress = false;
	}

	private void refreshPlayerState() {
		// Rebuilds the player controls from the service, looking the seek bar up again because
		// onStop clears the field. When the service plays this list and is prepared, the bar range
		// is the duration, the bar, time texts and title come from the service, and the progress
		// tick starts if playing. Otherwise the controls reset to 0:00 and no_track, the blink
		// stops and the rows are redrawn.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no title view is cached, no status was set,
					// or the status is no_track, so a text already shown, such as an error
					// message, stays.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String positionText;
					if(position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					// -1 from getDuration is shown as 0:00.
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh. Only user drags seek, and only while
				// the service is on this list; the time text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && Audio548572.this.audioService != null) {
							if(Audio548572.this.isServicePlayingPlaylist()) {
								Audio548572.this.audioService.seekTo(progress);
							}
							Audio548572.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// Puts this playlist into the manager's static slot before sending SAVE, with the same
		// JSON file name that loadPlaylist reads.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548572.PlaylistManager.action.SAVE", null, this,
				Audio548572_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548572_playlist.json");
		Audio548572_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if(this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}

	private void stopBlinking() {
		// The text is forced visible after stopping, so a blink never leaves it hidden; before the
		// time view has been found, nothing is stopped.
		if(this.progressBlinker != null && this.currentTimeView != null) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	private void updateModeIcons() {
		// Both indicators follow the stored preferences, not the playlist fields.
		this.updateShuffleIcon(this.getShuffleModeSetting());
		this.updateRepeatIcon(this.getRepeatModeSetting());
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices are ignored; a row tap plays that track.
		if(index < 0) {
			return;
		}
		this.playTrack(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the row index and its group id selects the action in
		// onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track
		// info appears only for a non-null item, and the ringtone entry only on a phone-capable
		// device.
		if(this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(this.ringtoneEnabled && this.isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(this.shareItemEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio548572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Request 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. If the grant now holds and a request is still pending,
		// the flow continues at the storage-permission step; otherwise the pending request is
		// dropped.
		if(request == 50) {
			if(this.canWriteSystemSettings()) {
				if(this.requestCode != -1 && this.requestTrackPosition != -1) {
					this.checkStoragePermissionAndSet(this.requestCode, this.requestTrackPosition);
				}
			} else {
				this.requestCode = -1;
				this.requestTrackPosition = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// Play hands the list to the service and starts it at the playlist's current
					// index, or 0 with no playlist; without a service the tap does nothing.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// Prev and next go to the service only when it plays this list. Otherwise they
				// move the local cursor and redraw the rows, or show a toast when there is no
				// list.
				if(this.isServicePlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					return;
				}
				if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			} else if(id == R.id.next) {
				if(this.isServicePlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}
				if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			} else if(id == R.id.indicator_shuffle) {
				// The shuffle button toggles on the stored setting, not on the playlist field.
				if(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = this.getRepeatModeSetting();
				switch(mode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Dispatches context-menu actions by group id, with the item id as playlist index. Groups
		// 1 to 3 start the set-as-sound flow, at the write-settings step when that grant is
		// missing and at the storage step otherwise, with request codes 1, 2 and 3; group 4 shares
		// the item's text.
		int itemId = menuItem.getItemId();
		if(itemId != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 is the track-info entry added in onCreateContextMenu. For every group
			// the item id is the playlist index of the pressed row, not a menu resource id.
			if(groupId != 6) {
				Intent shareIntent = null;
				boolean changed = false;
				// The label lets inner cases leave both switches with break groups and fall
				// through to the final return true. A plain break in the inner switch, as in cases
				// 11 and 14/15, runs the analytics calls and their own return true instead; only
				// unknown groups reach super.
				groups:
				switch(groupId) {
				case 1:
					if(this.ringtoneEnabled) {
						if(this.canWriteSystemSettings()) {
							this.checkStoragePermissionAndSet(1, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				case 2:
					if(this.notificationEnabled) {
						if(this.canWriteSystemSettings()) {
							this.checkStoragePermissionAndSet(2, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				case 3:
					if(this.alarmEnabled) {
						if(this.canWriteSystemSettings()) {
							this.checkStoragePermissionAndSet(3, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				case 4:
					if(this.shareItemEnabled) {
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null) {
								String text = this.buildNowPlayingText(item);
								// An empty built text falls back to listening_to with the app
								// name.
								String shareText = text.length() == 0
										? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 1).show();
						}
						if(shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					switch(groupId) {
					case 11:
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
								// Group 11 downloads the item and plays it afterwards. The play
								// and load PendingIntents get separate request codes from
								// IdGenerator, because the system treats PendingIntents with equal
								// intents and request codes as the same one.
								int requestId = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = item.title;
								Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
								if(currentPlaylist != null) {
									playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
										Audio548572_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) {
									playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
								}
								// The play intent also carries a PendingIntent that loads this
								// activity's playlist file through the manager.
								Intent loadIntent = Audio548572_PlaylistManager.createLoadIntent(this, "Audio548572_playlist.json");
								playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
								if(pendingPlay != null) {
									// With the cache service bound, download is called directly;
									// otherwise the same request goes out as a DOWNLOAD intent
									// with AUTOPLAY true and the play PendingIntent.
									if(this.cacheService != null) {
										this.cacheService.download(item.url, false, true, pendingPlay);
										break;
									}
									Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item.url);
									downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", pendingPlay);
									this.startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
								return true;
							}
						}
						break groups;
					case 12:
						// Group 12 downloads without playing, directly or through a DOWNLOAD
						// intent with AUTOPLAY false. Live streams and items that are not
						// cacheable are skipped.
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
								if(this.cacheService != null) {
									this.cacheService.downloadFile(item.url);
									return true;
								}
								Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
								return true;
							}
						}
						break groups;
					case 13:
						// Cancelling needs a bound cache service; this case sends no intent.
						if(this.playlist != null && this.cacheService != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null) {
								this.cacheService.cancelDownload(item.url);
								return true;
							}
						}
						break groups;
					case 14:
					case 15:
						this.playTrack(itemId);
						break;
					case 16:
						// Pause (16) and stop (17) act only when the row is the current track of
						// the list the service is playing.
						if(this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break groups;
					case 17:
						if(this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break groups;
					case 18:
						// Group 18 rewinds: the current track seeks to 0, and the stored progress
						// for the row's URL is reset to 0; the rows are redrawn when something
						// changed.
						if(this.audioService != null && this.playlist != null) {
							if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if(this.cacheService != null) {
									this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
								}
								changed = true;
							} else if(this.cacheService != null) {
								this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
								changed = true;
							}
							if(changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					case 19:
						// Group 19 deletes the cached file, directly or through a DELETE intent.
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null) {
								if(this.cacheService != null) {
									this.cacheService.deleteCachedFile(item.url);
									return true;
								}
								Intent deleteIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item.url);
								this.startService(deleteIntent);
								return true;
							}
						}
						break groups;
					default:
						return super.onContextItemSelected(menuItem);
					}
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
			} else if(this.playlist != null) {
				// Group 6 opens the progress dialog (id 3), and onPrepareDialog then starts the
				// metadata fetch for trackInfoItem.
				AudioItem item = this.playlist.getItem(itemId);
				if(item != null) {
					item.type.isLiveStream();
					this.trackInfoItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio548572_activity_title);
		// The music controls are inflated from a ViewStub. setInflatedId(-1) (View.NO_ID) keeps
		// the inflated root's own id, and a failed inflate hides the stub (8, GONE).
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if(stub.inflate() == null) {
				stub.setVisibility(8);
			}
		}
		// Every control button routes its taps to onClick.
		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.accentColor == -1) {
			this.accentColor = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		// Restores dialog and status state written by onSaveInstanceState under the same keys.
		// trackInfoPending becomes true when the info dialog was open or a fetch was in progress.
		if(savedState != null) {
			trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			// A restored status text is written to the title view at once.
			this.statusText = savedState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.showProgress = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = this.getIntent();
		if(intent != null) {
			// An AutoPlayTrack extra requests a specific track once service and playlist are
			// ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startPlaybackPending = false;
		// If the manager is not already loading or expanding, an expandable list is loaded from
		// its saved JSON, and any other list is built synchronously from the resource arrays and
		// shown at once.
		if(!Audio548572_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548572_track_types,
					R.array.Audio548572_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// The load uses a max age of 86400000 ms, one day (24 × 60 × 60 × 1000), or 0
				// while the track-info dialog is being restored.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio548572/playlist_990964_869643_548572";
				Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio548572_track_files,
						R.array.Audio548572_track_titles, R.array.Audio548572_track_descriptions,
						R.array.Audio548572_track_types);
				withResources.buildMode = Playlist.BuildMode.AUTOMATIC;
				withResources.shuffleMode = this.getShuffleModeSetting();
				withResources.repeatMode = this.getRepeatModeSetting();
				withResources.ownerClassName = this.getClass().getName();
				this.playlist = withResources.build();
				this.refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the list; only the refresh
			// flags are set here, and the spinner shows if an expand is running.
			if(savedState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio548572_track_types, R.array.Audio548572_track_files);
			}
			if(Audio548572_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if(display != null) {
			this.rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in an inflated layout whose view is kept for onPrepareDialog;
		// dialog 3 is an indeterminate progress dialog shown during the fetch. Closing dialog 2 by
		// OK or cancel clears showingTrackInfo so it is not restored.
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio548572.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio548572.this.showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running task with interruption
					// and drops the item; removeDialog discards the dialog so it is rebuilt next
					// time.
					if(Audio548572.this.infoTask != null) {
						Audio548572.this.infoTask.cancel(true);
						Audio548572.this.infoTask = null;
						Audio548572.this.trackInfoItem = null;
						Audio548572.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed when
		// sharing is off.
		if(this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(2);
				if(shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner request made
		// before the menu existed is replayed here.
		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.showProgress) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata task and stops the blink timer before the activity goes
		// away.
		if(this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if(this.progressBlinker != null) {
			this.progressBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch(menuItem.getItemId()) {
		case R.id.goto_current_track:
			// goto_current_track scrolls to the playlist's current row, or shows a toast when
			// there is none.
			if(this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
				this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, 1).show();
			}
			handled = true;
			break;
		case R.id.refresh:
			// Refresh first stores the list position, then re-expands from resources.
			this.savePlaybackState();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			// The share text prefers the service's now-playing text, unless it is empty or
			// no_track, plus the URL of a remote current item. Without a prepared service it is
			// built from the playlist's current item, and an empty result falls back to the app
			// name.
			String text = "";
			if(this.audioService != null && this.audioService.isPrepared()) {
				String title = this.audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, title);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote()) {
					if(text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.url;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if(!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on each pause; refreshList reads the
		// position back.
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each section (artist, album, year, shoutcast, description) shows its
		// heading, rule and text only when its field is non-empty, and is removed (8, GONE)
		// otherwise. A missing title shows track_has_no_title.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if(artistLine != null) {
						artistLine.setVisibility(0);
					}
					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if(artistLine != null) {
						artistLine.setVisibility(8);
					}
					if(artistText != null) {
						artistText.setVisibility(8);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if(albumLine != null) {
						albumLine.setVisibility(0);
					}
					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if(albumLine != null) {
						albumLine.setVisibility(8);
					}
					if(albumText != null) {
						albumText.setVisibility(8);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if(yearLine != null) {
						yearLine.setVisibility(0);
					}
					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if(yearLine != null) {
						yearLine.setVisibility(8);
					}
					if(yearText != null) {
						yearText.setVisibility(8);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(0);
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the text has been set. It is 0 for a fresh dialog and the saved
						// value after recreation.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio548572.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
				return;
			}
		} else if(id == 3) {
			// Dialog 3 starts the fetch for trackInfoItem. Live streams query stream info unless
			// their URL failed before; assets read tags from an opened file descriptor; other
			// items read metadata from their URL. Each path ends by opening the info dialog.
			final AudioItem item = this.trackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(this.isNewTrackHtml(item.url)) {
						this.trackInfoItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onComplete(ShoutcastInfo info) {
								// A null result records the URL in lastBadHtml and still opens the
								// dialog, with empty stream info.
								if(info == null) {
									Audio548572.this.lastBadHtml = item.url;
									info = ShoutcastInfo.empty();
								}
								Audio548572.this.showTrackInfo(item, info);
							}
						});
						// The task is stored in infoTask so the progress dialog's cancel and
						// onDestroy can cancel it.
						this.infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.trackInfoItem = item;
				TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
					@Override
					public void onComplete(final String title, final String album, final String artist, final String year) {
						Audio548572.this.infoTask = null;
						Audio548572.this.trackInfoItem = null;
						if(Audio548572.this.handler != null) {
							Audio548572.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio548572.this.removeDialog(3);
									Audio548572.this.trackInfoTitle = item.title;
									Audio548572.this.trackInfoAlbum = album;
									Audio548572.this.trackInfoArtist = artist;
									Audio548572.this.trackInfoYear = year;
									Audio548572.this.trackInfoShoutcast = "";
									Audio548572.this.trackInfoDescription = item.description;
									Audio548572.this.trackInfoScrollY = 0;
									Audio548572.this.showingTrackInfo = true;
									Audio548572.this.showDialog(2);
								}
							});
						}
					}
				};
				if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.infoTask = assetTask;
					try {
						String url = item.url;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Assets live under the playlist folder: folder music with file a.mp3
						// opens music/a.mp3, and a null or empty folder opens a.mp3 alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if(this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio548572.this.showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets fetch their tags from the URL.
				UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
				this.infoTask = urlTask;
				urlTask.execute(new String[]{item.url});
				return;
			}
			// With no item to fetch, the progress dialog is just removed.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio548572.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat settings each time
		// the menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatModeSetting();
				int checkedId = R.id.repeat_mode_off;
				switch(mode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		// Request codes 1 to 3 come from checkStoragePermissionAndSet. A first result of 0
		// (PERMISSION_GRANTED) sets the pending track as sound type 1, 2 or 4; an empty result
		// array does nothing, and other codes go to super. The pending request is cleared in every
		// case.
		switch(request) {
		case 1:
			if(results.length > 0 && results[0] == 0) {
				this.setAsSound(this.requestTrackPosition, 1);
			}
			break;
		case 2:
			if(results.length > 0 && results[0] == 0) {
				this.setAsSound(this.requestTrackPosition, 2);
			}
			break;
		case 3:
			if(results.length > 0 && results[0] == 0) {
				this.setAsSound(this.requestTrackPosition, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(request, permissions, results);
			break;
		}
		this.requestCode = -1;
		this.requestTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When a stopped screen with an expandable list comes back, the manager's stored status
		// decides: EXPANDED re-expands from resources, and SAVED reloads the JSON with a one-day
		// max age.
		if(this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio548572_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being retained across a configuration change; onPause clears the
		// flag.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match those read in onCreate. trackInfoItem is saved only while a fetch
		// is pending, and the info dialog's scroll offset only while the dialog is showing.
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.showProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The player bind uses serviceBinding, so a second onStart before the connection arrives
		// does not bind again; the START action carries PLAYER_TYPE 0.
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set right after bindService, before the connection callback runs.
		if(!this.cacheBound) {
			this.bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
			this.cacheBound = true;
		}
		// Each receiver is registered with the local broadcast manager only if none is held, and
		// onStop unregisters and clears it, which keeps registrations paired.
		if(this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Runs now with whatever service is known, and again from onServiceConnected once the bind
		// completes.
		this.refreshPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if(this.playlistExpandable && !Audio548572_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		// Cancelling ends the sync loop early; a new task runs on the next cache connection.
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if(this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// View fields are cleared so they are looked up again after a restart.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background unchanged, while the foreground
		// color, or -1 for the theme fallback, tints the controls.
		if(backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's results. A loaded or expanded list replaces this activity's
			// playlist, takes the stored repeat and shuffle modes, is reconciled with the
			// service's list and redrawn; PLAYLIST_NOT_LOADED triggers an expand from resources.
			String action = intent.getAction();
			boolean updateService = true;
			if("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field changes, so it compares the service's list
				// with the old one. The new list is pushed to the service only if a service is
				// known and has no list or the same list as before.
				if(Audio548572.this.audioService == null || Audio548572.this.audioService.getPlaylist() != null
						&& !Audio548572.this.audioService.getPlaylist().isSameAs(Audio548572.this.playlist)) {
					updateService = false;
				}
				// The stored modes are read before the list is replaced, then applied to the new
				// list.
				Playlist.RepeatMode repeatMode = Audio548572.this.getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = Audio548572.this.getShuffleModeSetting();
				Playlist loaded = Audio548572_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					Audio548572.this.playlist = loaded;
					Audio548572.this.playlist.repeatMode = repeatMode;
					Audio548572.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist already hands the list over itself unless the service
					// holds an unrelated list.
					Audio548572.this.syncServicePlaylist(Audio548572.this.playlist);
					Audio548572.this.refreshList();
					Audio548572.this.updateModeIcons();
					// A loaded list is saved right away; the expanded branch doesn't save because
					// its EXPAND intent asked the manager to save.
					Audio548572.this.savePlaylist();
					if(updateService) {
						Audio548572.this.audioService.setPlaylist(Audio548572.this.playlist);
						Audio548572.this.audioService.startPosition = 0;
					}
					Audio548572.this.refreshPlayerState();
					if(Audio548572.this.audioService != null && Audio548572.this.isServicePlayingPlaylist()
							&& Audio548572.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Audio548572.this.startBlinking();
					}
				}
				return;
			}
			if("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio548572.this.expandPlaylist();
				return;
			}
			if("com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Audio548572.this.audioService == null || Audio548572.this.audioService.getPlaylist() != null
						&& !Audio548572.this.audioService.getPlaylist().isSameAs(Audio548572.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio548572.this.getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = Audio548572.this.getShuffleModeSetting();
				Playlist expanded = Audio548572_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					Audio548572.this.playlist = expanded;
					Audio548572.this.playlist.repeatMode = repeatMode;
					Audio548572.this.playlist.shuffleMode = shuffleMode;
					Audio548572.this.syncServicePlaylist(Audio548572.this.playlist);
					Audio548572.this.refreshList();
					Audio548572.this.updateModeIcons();
					if(updateService) {
						Audio548572.this.audioService.setPlaylist(Audio548572.this.playlist);
						Audio548572.this.audioService.startPosition = 0;
					}
				}
				Audio548572.this.hideRefreshAction();
				return;
			}
			// Only ERROR carries a status, and ERROR_EXPANDING hides the spinner.
			// PlaylistStatus.valueOf throws on an unknown status name.
			if(!"com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalrerel.Elissa.Audio548572.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio548572.this.hideRefreshAction();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Service broadcasts are ignored unless the service plays this activity's list.
			if(!Audio548572.this.isServicePlayingPlaylist()) {
				return;
			}
			if("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
				intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				switch(AudioService.PlayerState.valueOf(state)) {
				// Preparing already shows the pause button and resets progress; Stopped resets and
				// blanks a real title; Playing rebuilds the controls, which restarts the progress
				// tick; Paused shows play and starts the blink. The rows are redrawn after each
				// state.
				case Preparing:
					if(Audio548572.this.audioService != null) {
						Audio548572.this.setTrackTitle(Audio548572.this.audioService.getNowPlayingText());
					}
					Audio548572.this.updatePlayPauseButtons(true);
					Audio548572.this.stopBlinking();
					if(Audio548572.this.seekBar != null) {
						Audio548572.this.seekBar.setProgress(0);
					}
					Audio548572.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					Audio548572.this.resetProgress();
					Audio548572.this.updatePlayPauseButtons(false);
					Audio548572.this.stopBlinking();
					if(Audio548572.this.statusText != null
							&& !Audio548572.this.statusText.equals(Audio548572.this.getString(R.string.no_track))) {
						Audio548572.this.setTrackTitle("");
					}
					break;
				case Playing:
					Audio548572.this.refreshPlayerState();
					Audio548572.this.updatePlayPauseButtons(true);
					Audio548572.this.stopBlinking();
					break;
				case Paused:
					Audio548572.this.updatePlayPauseButtons(false);
					Audio548572.this.startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = Audio548572.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
				if(Audio548572.this.seekBar != null) {
					int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
					Audio548572.this.seekBar.setProgress(position);
					Audio548572.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and a real title is on screen.
				if(text != null && text.length() != 0) {
					if(Audio548572.this.audioService != null && Audio548572.this.audioService.getState() == AudioService.PlayerState.Stopped
							&& Audio548572.this.statusText != null
							&& !Audio548572.this.statusText.equals(Audio548572.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio548572.this.getString(R.string.no_track);
				}
				Audio548572.this.setTrackTitle(text);
				return;
			}
			if(!"com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
				if(message != null) {
					Audio548572.this.setTrackTitle(message);
				}
			}
		}
	}

	// Reconciles the cache service's per-track state with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio548572 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields directly, so activity
			// must be set before execute. The loops check isCancelled on each row, so the cancel
			// in onStop ends them early.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if(currentPlaylist != null && activity.cacheService != null) {
				// keepOffline decides whether downloaded files still count; resumeQueued allows
				// restarting downloads left QUEUED.
				boolean keepOffline = CacheSettings.isAvailable();
				boolean resumeQueued = CacheSettings.isDownloadAllowed();
				if(audioService != null) {
					boolean servicePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so
					// isSameAs never matches a row of this playlist.
					AudioItem currentItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					changed = false;
					for(int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if(item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if(activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag survives only when keepOffline holds and the
								// file exists. An entry in state DOWNLOADED without the flag gets
								// the flag when the file exists and otherwise drops to NONE.
								if(cacheItem.downloaded) {
									if(!(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are restarted when downloads are allowed; a
								// PLAYING or STREAMING entry that is not the service's current row
								// becomes STOPPED.
								if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!servicePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other player state it is
							// left unchanged.
							if(servicePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are reconciled, by the same
					// rules as above.
					int size = currentPlaylist.size();
					changed = false;
					for(int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						if(item != null) {
							String url = item.url;
							if(activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.downloaded) {
									if(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// changed tells onPostExecute whether to redraw the rows.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
