/*
 * Shows one audio playlist in a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService by sending it start-service intents.
 * onStart binds that service and an AudioCacheService and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service replies only reach the screen
 * while it is started. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded by a playlist manager service that answers by broadcast, after which
 * PlaylistManagerReceiver adopts it and hands it to the player. Shuffle and repeat modes are
 * stored in shared preferences and copied to both the local playlist and the service's playlist.
 * Row context actions set system sounds behind write-settings and storage permission steps, share
 * text, fetch track info in background tasks shown through managed dialogs, and start or cancel
 * cache downloads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so every row tap and control press arrives in this class.
 */
public class Audio548553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean unusedFlag = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from codes 1 to 3, which double as the ringtone, notification and alarm choices in the
	 * permission flow.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	private int toolbarColor;
	/**
	 * Mirrors the text last given to setTrackTitle even when the title view is missing, so it can
	 * be saved across recreation and compared with the no_track string before the title is
	 * replaced.
	 */
	private String statusText;

	private PlaylistSyncTask playlistSyncTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog and read in onPrepareDialog and
	 * onSaveInstanceState; it stays null until that dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * The track info fields below are filled either by showTrackInfo or by the TrackInfoTask
	 * listener, rendered by onPrepareDialog, and written to and read back from the saved instance
	 * state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved as a
	 * parcelable so a recreated activity can start the fetch again, and cleared when the result
	 * arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask infoTask;

	/**
	 * URL of the last live stream whose info query returned null; isNewHtml compares against it so
	 * that stream is not queried again, and it is saved in the instance state.
	 */
	volatile String lastHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * decides whether onCreate loads a saved file, whether onStop saves, and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and the player connects or the list is refreshed, track 0 is started; onCreate
	 * resets it to false.
	 */
	private boolean resumePending;
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
	 * is wanted, so progress requests are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask cacheTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resolved once in onCreate to the app-name resource and used by the share actions when no
	 * track text can be built.
	 */
	int sourceIndex = -1;
	/**
	 * Hold a sound request across the write-settings screen, rationale dialog and permission
	 * result; -1 means nothing is pending. Codes 1, 2 and 3 stand for ringtone, notification and
	 * alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioService playerService;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheService cacheService;
	private Toast toast = null;

	/**
	 * Both colors start as a semi-opaque white and are replaced by applyTheme from onCreate and
	 * again when the toolbar swatch is ready.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBinding and cacheBinding are set as soon as bindService is called so onStart does not
	 * bind twice before a connection arrives; onStop unbinds when either flag of a pair is set.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context actions; each must be true for its menu entry to be added
	 * and for its action to run.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareVisible = true;


	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Flipped by each blinker run to flash the current time while playback is paused.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, or -1; it is consumed once,
	 * by the player connection or by refreshPlaylistView, whichever gets there first with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the player service from its binder; the reference can outlive a disconnect because
	 * only serviceBound is cleared there.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// serviceReference may yield null. serviceBound is still set, and everything that follows is
			// guarded by the null check.
			playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Refreshes seek bar, times and buttons before reconciling playlists, so the controls
			// reflect the service state as soon as it is known.
			updatePlaybackUi();

			if (playerService != null) {
				if (isPlayingThisPlaylist()) {
					if (playerService.getState() == AudioService.PlayerState.Paused) {
						// Paused playback of this playlist makes the current time blink, matching
						// the Paused broadcast handling.
						if (blinker != null) blinker.start();
					}
				}
			}

			// Reconciles playlists: an empty player gets this playlist, and a player already
			// holding an equivalent playlist lends its instance so the list and the service share
			// one object with the same current index.
			if (playlist != null && playerService != null) {
				Playlist playerPlaylist = playerService.getPlaylist();
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					// the player has no playlist yet, so give it ours
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				} else if (playlist.isSameAs(playerPlaylist)) {
					// the player already holds this playlist, so take its copy
					playlist = playerPlaylist;
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
					PlaylistAdapter pa = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (pa != null) pa.setPlaylist(playerPlaylist);
				}

				// check for pending auto-play
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}
			// The icons are set from the saved preferences after connecting because
			// getSavedShuffleMode and getSavedRepeatMode can fall back to the service's modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at the shared cache file, the older per-screen cache
	 * file is merged into it, and a PlaylistSyncTask reconciles cache entries with the playlist in
	 * the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder rawBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio548553_cache.dat");
			playlistSyncTask = new PlaylistSyncTask();
			playlistSyncTask.activity = Audio548553.this;
			playlistSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// Dropping the task reference on disconnect keeps later code from using a task tied to
			// the lost service.
			cacheTask = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible; it is started while
	 * paused and stopped by stopBlinking, which also leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE
						: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms while the service reports playing and stops rescheduling
	 * once playback ends, so updatePlaybackUi only has to post it once per start.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					final int pos = playerService.getCurrentPosition();
					// A position of -1 means the service has none, so the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; a remote item then gets a space and its URL appended. Without a
	 * title only the URL is used, and with neither the result is empty.
	 */
	private String buildNowPlayingText(final AudioItem ai) {
		String text = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				final String artist = ai.artist;
				final String album = ai.album;
				final String year = ai.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Only the fields that are present go inside the parentheses, separated by commas,
				// with artist before album before year.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (ai.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += ai.url;
				}
				text = title;
			} else {
				String name = ai.url;
				if (name != null && name.length() > 0) {
					text = ai.url;
				}
			}
		}
		// Only non-empty text passes through R.string.listening_to; empty text stays empty.
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

		return text;
	}

	/**
	 * Stores the request first so dialog callbacks and onRequestPermissionsResult can find it. If
	 * storage permission is already granted the sound is set at once; otherwise a rationale dialog
	 * or a direct request follows, and the result returns under the same request code.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the request is only made after the user
			// confirms; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio548553.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Request codes map directly to sound types; any other code sets nothing but still
			// clears the pending state below.
			switch (requestCode) {
				case 1:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, limited by maxAge in milliseconds;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent loadIntent = new Intent("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.LOAD", null,
				this, Audio548553_PlaylistManager.class);
		loadIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
				"Audio548553_playlist.json");
		loadIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the activity's handler so the
	 * progress dialog is removed and the info dialog shown through the main looper.
	 */
	private void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String info1 = "";
					// The stream lines are built only for a real info object; a null result or the
					// empty sentinel leaves only the item title and an empty status block.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = ai.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = ai.title;
						}
						// A non-zero status selects the online text; each following line adds
						// listener counts and bitrate from the same info object.
						info1 = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						info1 += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						info1 += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						info1 += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						info1 += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = ai.title;
					}
					trackInfoShoutcast = info1;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(ai.url);
				}
			});
		}
	}

	/**
	 * Shuffle uses the primary color on the current drawable, while sequential resets the shuffle
	 * drawable and uses the secondary color; the chosen color is applied as a source-in filter at
	 * the end.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffle) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Resources r = getResources();
			int color;
			switch (shuffle) {
				case SHUFFLE:
					color = primaryColor;
					break;

				case SEQUENTIAL:
				default:
					button.setImageDrawable(r
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, updates the icon,
	 * persists the mode, and toasts when a message is given; menu callers pass null to stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (playerService != null) servicePlaylist = playerService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when its order differs from the local one, so
				// when both hold the same or an equally ordered list it is not reshuffled after
				// the local shuffle.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new mode right
				// after this call.
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the primary color with the repeat and repeat-one drawables; OFF
	 * and anything else use the repeat drawable in the secondary color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeat) {
		final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			Resources r = getResources();
			int color;
			switch (repeat) {
				case ALL_TRACKS:
					button.setImageDrawable(r
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				case ONE_TRACK:
					button.setImageDrawable(r
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case OFF:
				default:
					button.setImageDrawable(r
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the service first and then the local playlist so both agree, then updates the icon and
	 * persists the mode the same way as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_KEY_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the button code, while back
	 * or outside dismissal reaches the cancel listener.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button only when the service is playing this screen's playlist, and the play
	 * button otherwise; the buttons are looked up lazily if not cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or a non-empty name; otherwise it checks the file at the
	 * path the cache service gives for that name.
	 */
	private boolean isCacheFilePresent(final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * True for any non-null URL that differs from the last failed one, so with no recorded failure
	 * every non-null URL counts as new.
	 */
	private boolean isNewHtml(final String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues to the storage step if access was granted; Cancel or dismissal
	 * clears the pending request.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.zalrerel.Elissa"));
								startActivityForResult(i, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands the playlist to the service while keeping the service's current track selected in it.
	 * Callers assign the field before calling, so this.playlist and the argument are the same
	 * object here.
	 */
	private void syncPlaylistToService(Playlist playlist) {
		if (playerService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist != null) {
					// When the service already holds a list equal to this one, index recovery is
					// skipped and only the player state is copied.
					if (!servicePlaylist.equals(this.playlist)) {
						if (servicePlaylist.isSameAs(playlist)) {
							int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
							// The service index is trusted only if it points at the item the
							// service is actually playing; otherwise the item is looked up in the
							// new list, first as an item and then by URL. Example: service index 3
							// but its current item at index 5 here gives index 5.
							if (servicePlaylistIndex == -1
									|| !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
											playerService.getCurrentItem())) {
								AudioItem trackUri = playerService.getCurrentItem();
								if (trackUri != null) {
									int i1 = playlist.indexOf(trackUri);
									if (i1 != -1)
										servicePlaylistIndex = i1;
									else
										servicePlaylistIndex = playlist
												.indexOfUrl(trackUri.url);
								} else {
									servicePlaylistIndex = -1;
								}
							}
							if (playlist.isValidIndex(servicePlaylistIndex)) {
								playlist.setCurrentIndex(servicePlaylistIndex);
							}
						} else {
							// A service list that is a different playlist is left alone, so the
							// service keeps what it is playing and this list is not handed over.
							return;
						}
					}
					playlist.playerState = playerService.getState();
				}
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
			}
		}
	}

	/**
	 * Reuses one Toast so a new message replaces the text of the one showing rather than queueing
	 * another.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means use the toolbar theme's primary color; the secondary color starts as the
	 * primary and is replaced by the theme's secondary color when the theme attribute resolves.
	 */
	private void applyTheme(int newPrimaryColor) {
		if (newPrimaryColor != -1) {
			primaryColor = newPrimaryColor;
		} else {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
			}
		}
		secondaryColor = primaryColor;
		int secondaryResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryResId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, secondaryResId),
					primaryColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and a ringtone target is a phone device; only then is
	 * SetRingtoneService started with the item, folder and type.
	 */
	private void setAsSystemSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(position)) {
					ai = playlist.getItem(position);
				}
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", ai);
						intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					return;
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends a play intent with the
	 * track index. The item comes from the adapter, so nothing happens before the adapter exists
	 * or while the service is unbound.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = pa != null ? (AudioItem) pa.getItem(position) : null;
		if (ai != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
				playerService.setAutoPlay(false);
				final Intent intent = new Intent(playerService.getPlayAction(), null, this,
						playerService.getClass());
				intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
				// from the service for the new track.
				trackTitleView = null;
				// Binding with the play intent keeps a connection to the started service; if
				// already bound the controls are refreshed directly.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Returns the lowercased type name with "_event" appended.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + type));
		}
		return getString(resId);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so later checks and saved state
	 * still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist from the expander settings with the saved modes, makes it the manager's
	 * current playlist, and asks the manager service to expand it from the resource arrays and
	 * save the result; progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.zalrerel.Elissa.Audio548553.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio548553_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio548553/playlist_990964_869643_548553";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio548553_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548553_track_files);
		expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548553_track_titles);
		expandIntent.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548553_track_descriptions);
		expandIntent.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548553_track_types);
		expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
				"Audio548553_playlist.json");
		expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll row. Depends on recyclerView from onCreate.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio548553));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.
					getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		// The scroll row lives in the per-screen preferences, separate from the named file used
		// for shuffle and repeat.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending auto-play or resume starts a track only if the service is stopped, or paused
		// on a different playlist, so playback of this playlist is not restarted; the pending
		// flags are cleared either way.
		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist
						.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				resumePending = false;
			} else if (resumePending) {
				boolean same = playlist
						.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !same)) {
					playTrack(0);
				}
				resumePending = false;
			}
		}
	} 

	/**
	 * The mode keys live in the named preferences file from getPrefs, while KEY_LIST_INDEX uses
	 * the per-screen preferences.
	 */
	private final static String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREFS_AUDIO_ACTIVITY_FILENAME = "com.zalrerel.Elissa.AudioActivity";
	private final static String KEY_LIST_INDEX = "listIndex";

	private SharedPreferences getPrefs() {
		SharedPreferences prefs = null;
		prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY_FILENAME,
				MODE_PRIVATE);
		return prefs;
	}

	/**
	 * With preferences available the stored name is parsed with SEQUENTIAL as the default, so the
	 * fallbacks below apply only when no preferences object is returned. An unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs
					.getString(PREFS_KEY_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (playerService != null) {
				mode = playerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getSavedShuffleMode with OFF as the default; playlist and service modes are
	 * consulted only without a preferences object.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PREFS_KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (playerService != null) {
				mode = playerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is, plus the playlist's player state
	 * and current index, so refreshPlaylistView can scroll back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// index will be -1 if none are completely visible
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(KEY_LIST_INDEX, index);
					if (playlist != null) {
						ed.putString("playerState",
								playlist.playerState.name());
						ed.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * False when the service is not known or there is no local playlist; otherwise the service's
	 * playlist must be the same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return playerService != null
				&& playlist != null
				&& playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * From API 23 system settings need an explicit grant, checked here; older versions need no
	 * grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Counts as a phone when no TelephonyManager is available or the phone type is anything but
	 * NONE.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expands the refresh item's action view as the progress indicator; before the menu exists the
	 * request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu created later does not start progress that
	 * already finished.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again each call, since onStop drops it. The first branch runs only
	 * when the service is playing this playlist; otherwise the controls are reset to an idle
	 * state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					// The service's text replaces the title only when the title view is not cached
					// yet, no text is set, or the no-track text is showing, so error or status
					// text set by broadcasts is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					final int pos = playerService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int len = playerService.getDuration();
					setTotalTime(len != -1 ? TimeFormatter.format(len) : "0:00");
					if (playerService.isPlaying()) {
						// Starts the once-per-second progress loop; progressUpdater ends it when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; only user drags seek, and only while this
				// playlist is playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isPlayingThisPlaylist())
								playerService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Notifying the adapter lets rows drop any playing markers once the service is not
				// on this playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static setter before the SAVE intent, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.SAVE",
				null, this, Audio548553_PlaylistManager.class);
		saveIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
				"Audio548553_playlist.json");
		Audio548553_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Returning from the write-settings screen continues with the storage step for the saved
	 * request if access is now granted; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play and pause go to the service only when it is known; previous and next go to the service
	 * when it plays this playlist and otherwise move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			Intent intent;
			switch (id) {
				case R.id.play:
					{
						if (playerService != null) {
							playerService.setPlaylist(playlist);
							playerService.startPosition = 0;
							intent = new Intent(playerService.getPlayAction(),
									null, this, playerService.getClass());
							// Play starts the playlist's current index, or 0 without a playlist.
							int position = 0;
							if (playlist != null) {
								position = playlist.getCurrentIndex();
							}
							intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
							intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
							startService(intent);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return;
						}
					}
					break;
				case R.id.pause:
					{
						if (playerService != null) {
							intent = new Intent(playerService.getPauseAction(),
											null, this, playerService.getClass());
							startService(intent);
							return;
						}
					}
					break;
				case R.id.stop:
					{
						if (playerService != null) {
							intent = new Intent(playerService.getStopAction(),
											null, this, playerService.getClass());
							startService(intent);
							return;
						}
					}
					break;
				case R.id.prev:
					{
						if (isPlayingThisPlaylist()) {
							intent = new Intent(playerService.getPreviousAction(),
											null, this, playerService.getClass());
							startService(intent);
						} else if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					{
						if (isPlayingThisPlaylist()) {
							intent = new Intent(
											playerService.getNextAction(),
											null, this, playerService.getClass());
							startService(intent);
						} else if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_repeat:
					{
						final Playlist.RepeatMode repeat = getSavedRepeatMode();
						int nextMessage = 0;
						// Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and
						// back to OFF, with a toast naming the new mode.
						switch (repeat) {
							case ALL_TRACKS:
								nextMessage = R.string.repeat_is_off;
								setRepeatMode(Playlist.RepeatMode.OFF,
										getString(nextMessage));
								break;

							case ONE_TRACK:
								nextMessage = R.string.repeating_all_songs;
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(nextMessage));
								break;

							case OFF:
								nextMessage = R.string.repeating_current_song;
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(nextMessage));
								break;
						}
					}
					break;
				case R.id.indicator_shuffle:
					{
						final Playlist.ShuffleMode shuffle = getSavedShuffleMode();
						// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode,
						// not on the playlist object.
						if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						} else {
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the row position and group ids carry the action, as onCreateContextMenu adds
		// them.
		final int position = item.getItemId();
		// Cases that break fall through to return true below; only an unknown group, or a position
		// equal to NO_POSITION, reaches the superclass.
		if (position != RecyclerView.NO_POSITION) {
			int action = item.getGroupId();
			Intent intent;
			switch (action) {
				case 1: // ringtone
					// Each sound action first needs write-settings access and then storage
					// permission; the request code equals the group id, which is the sound type
					// code used later.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(1, position);
						} else {
							requestWriteSettingsThenSet(1, position);
						}
					}
					break;

				case 2: // notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(2, position);
						} else {
							requestWriteSettingsThenSet(2, position);
						}
					}
					break;

				case 3: // alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(3, position);
						} else {
							requestWriteSettingsThenSet(3, position);
						}
					}
					break;


				case 4: // share
					{
						if (shareEnabled) {
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem ai = playlist.getItem(position);
								if (ai != null) {
									String text = buildNowPlayingText(ai);
									// When no text can be built from the item, the share text
									// names the app instead.
									if (text.length() == 0) {
										text = getString(R.string.listening_to,
												AppInfo.getAppName(this, sourceIndex));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(
											Intent.EXTRA_TEXT,
											text);
								} else {
									Toast.makeText(
											this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
					}
					break;

				case 6: // track info
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							ai.type.isLiveStream();
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the actual fetch for pendingTrackInfoItem.
							pendingTrackInfoItem = ai;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11: // download and play
					{
						if (playlist != null) {
							final AudioItem ai = playlist.getItem(position);
							if (ai != null) {
								// Builds a play intent for this row and wraps it in a
								// PendingIntent so the cache service can start playback once the
								// download finishes. The playlist load intent rides along so the
								// playlist can be loaded again when that play intent runs.
								if (ai.isCacheable() && !ai.type.isLiveStream()) {
									// Separate IdGenerator values are used as request codes so
									// each PendingIntent stays distinct from others of the same
									// kind.
									int requestId = IdGenerator.next();
									final Playlist p = playlist;
									final String title = ai.title;

									Intent requestIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY",
											null, this, AudioService.class);
									requestIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
									requestIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
									if (p != null) {
										requestIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", p.id);
									}
									requestIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
											Audio548553_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										requestIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
									}
									Intent loadIntent = Audio548553_PlaylistManager.createLoadIntent(this,
											"Audio548553_playlist.json");
									requestIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

									PendingIntent resultIntent = PendingIntent.getService(
											this, requestId, requestIntent, 0);
									if (resultIntent != null) {
										if (cacheService != null) {
											cacheService.download(ai.url, false, true, resultIntent);
										} else {
											Intent cacheServiceIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											cacheServiceIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", ai.url);
											cacheServiceIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
											cacheServiceIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", resultIntent);
											startService(cacheServiceIntent);
										}
									} else {
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					// Returns true whether or not a download was started, including for
					// non-cacheable items and live streams.
					return true;

				case 12: // download
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							if (ai.isCacheable() && !ai.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(ai.url);
								} else {
									Intent cacheServiceIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", ai.url);
									cacheServiceIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
									startService(cacheServiceIntent);
								}
								return true;
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							cacheService.cancelDownload(ai.url);
							return true;
						}
					}
					break;
				case 14: // play from here
				case 15:
					{
						playTrack(position);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // pause
					{
						if (playerService != null && playlist != null) {
							boolean playingFromThisPlaylist = playlist.isSameAs(playerService.getPlaylist());
							// Pause and stop act only when this row is the current track of the
							// playlist the service is playing; otherwise the case falls through to
							// the final return.
							if (playingFromThisPlaylist && playlist.isCurrentIndex(position)) {
								playerService.startPosition = 0;
								playerService.setAutoPlay(false);
								intent = new Intent(
										playerService.getPauseAction(), null,
										this, playerService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;
				case 17: // stop
					{
						if (playerService != null && playlist != null) {
							boolean playingFromThisPlaylist = playlist.isSameAs(playerService.getPlaylist());
							if (playingFromThisPlaylist && playlist.isCurrentIndex(position)) {
								playerService.startPosition = 0;
								playerService.setAutoPlay(false);
								intent = new Intent(
										playerService.getStopAction(), null,
										this, playerService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;

				case 18: // reset
					{
						boolean refresh = false;
						if (playerService != null && playlist != null) {
							boolean playingFromThisPlaylist = playlist.isSameAs(playerService.getPlaylist());
							// For the current track the playback position returns to 0 and its
							// cached progress is cleared; for another row only the cached progress
							// is cleared, and that needs a bound cache service.
							if (playingFromThisPlaylist && playlist.isCurrentIndex(position)) {
								playerService.startPosition = 0;
								playerService.setAutoPlay(false);
								playerService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUrl(position), 0);
								}
								refresh = true;
							} else if (cacheService != null) {
								cacheService.setProgress2(playlist.getUrl(position), 0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;

				case 19: // remove downloaded/cached file
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(ai.url);
								return true;
							} else {
								Intent cacheServiceIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", ai.url);
								startService(cacheServiceIntent);
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		// No menu is built for an invalid position; track info is offered only when the row has an
		// item.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem ai = playlist.getItem(position);
		if (ai != null) {
			contextMenu.setHeaderTitle(ai.title);
			// Each entry carries the action as its group id and the row position as its item id,
			// which onContextItemSelected reads back.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is added only on phone devices, matching the check in
		// setAsSystemSound.
		if (ringtoneEnabled && isPhoneDevice()) contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548553_activity_title);

		// The control bar is inflated from a stub into music_controls; NO_ID leaves the inflated
		// root's own id in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = ((ImageButton) findViewById(R.id.prev));
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = ((ImageButton) findViewById(R.id.next));
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so the layout must contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceIndex == -1) {
			sourceIndex = AppInfo.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A pending fetch counts as restoring track info, which affects the playlist load age
			// below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;

		// While the manager is busy loading or expanding, no new load is started and the result
		// arrives by broadcast; otherwise the playlist is loaded from its saved file or built
		// directly from resources.
		if (!Audio548553_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548553_track_types, R.array.Audio548553_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist may be up to 86400000 ms (24 hours) old on a normal start,
				// but a maxAge of 0 is passed when a track info dialog is showing or being
				// restored.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000 : 0;
				loadPlaylist(maxAge);
			} else { // static playlist
				// A static playlist is built synchronously from the four resource arrays with the
				// saved modes, and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio548553/playlist_990964_869643_548553";
				final Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio548553_track_files,
						R.array.Audio548553_track_titles,
						R.array.Audio548553_track_descriptions,
						R.array.Audio548553_track_types);
				loaded.buildMode = Playlist.BuildMode.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the flags came from the saved state; on a fresh start they are
			// derived from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio548553_track_types,
						R.array.Audio548553_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio548553_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * Track info dialogs are managed dialogs; the inflated view is kept for onPrepareDialog, and
	 * closing with OK or cancelling clears showingTrackInfo so it is not shown again after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
								}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog
						.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling the progress dialog cancels the running fetch and
									// forgets the pending item so its result is not shown.
									if (infoTask != null) {
										infoTask.cancel(true);
										infoTask = null;
										pendingTrackInfoItem = null;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
								});
					return (progressDialog);
				}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is shown as an action when shareVisible is set; the refresh item is kept only when a
	 * refresh action is needed, and a progress request made before the menu existed is replayed
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// reload ads since hidden views do not load ads initially
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		playerService = null;
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	/**
	 * Shuffle menu choices set result to false so the superclass also sees them; repeat choices do
	 * so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.share:
				{
					String text = "";
					// With a prepared service the share text comes from its now-playing text,
					// skipping the no-track text, plus the URL of a remote current item; otherwise
					// it is built from the playlist's current item, and the app name is the last
					// fallback.
					if (playerService != null && playerService.isPrepared()) {
						String title = playerService.getNowPlayingText();
						if (title != null && title.length() > 0
								&& !title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem currentTrack = playerService.getCurrentItem();
						if (currentTrack != null && currentTrack.isRemote()) {
							if (text.length() > 0) text += " ";
							text += currentTrack.url;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (text.length() == 0)
						text = getString(R.string.listening_to,
								AppInfo.getAppName(this,
										sourceIndex));

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				}
				break;

			case R.id.stop:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(),
									null, this, playerService.getClass());
					startService(intent);
				}
				break;

			case R.id.refresh:
				// The scroll row is saved before expanding so refreshPlaylistView can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				result = false;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll row and current track even if the activity is not resumed
		// again.
		savePlaybackState();
		retaining = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream info, description) shows its heading,
				// line and text only when the value is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog lays out,
								// restoring the position saved in onSaveInstanceState.
								scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
										});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;

			// Starts the fetch for the pending item: live streams use StreamInfoTask unless the
			// URL last failed, assets use AssetInfoTask, and other items use UrlMetadataTask. A
			// null item just removes the progress dialog.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem ai = pendingTrackInfoItem;
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						if (isNewHtml(ai.url)) {
							pendingTrackInfoItem = ai;
							final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
								@Override
								public final void onComplete(final ShoutcastInfo info) {
									// A failed query records the URL, so it is not queried again.
									if (info == null) lastHtml = ai.url;
									showTrackInfo(ai, info);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							final String[] arg = new String [] { ai.url };
							streamTask.execute(arg);
						} else {
							showTrackInfo(ai, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = ai;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public final void onComplete(final String title, final String album,
									final String artist, final String year) {
								// Results are posted to the activity's handler, which clears the
								// fetch state, swaps the progress dialog for the info dialog and
								// falls back to the item title when no title was found.
								handler.post(new Runnable() {
										@Override
										public void run() {
											infoTask = null;
											pendingTrackInfoItem = null;
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = ai.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
							}
						};
						if (ai.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String url = ai.url;
								String baseFolder = (playlist != null) ? playlist.folder : null;
								String file;
								// Asset paths are relative to the playlist folder when one is set.
								if (baseFolder != null && !"".equals(baseFolder))
									file = baseFolder + "/" + url;
								else
									file = url;
								final AssetFileDescriptor afd = getAssets().openFd(file);
								final AssetFileDescriptor[] afds = new AssetFileDescriptor[] { afd };
								assetTask.execute(afds);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
											public void run() {
												trackInfoTitle = ai.title;
												trackInfoShoutcast = "";
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoDescription = ai.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												showDialog(DIALOG_TRACK_INFO);
											}});
								}
							}
						} else {
							UrlMetadataTask urlTask = new UrlMetadataTask(listener);
							infoTask = urlTask;
							String url = ai.url;
							urlTask.execute(new String [] { url });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
								});
					}
				}
				break;
		}
	}

	/**
	 * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the shuffle and repeat submenu entries that match the saved modes each time the
		// menu is shown.
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// set repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 correspond to ringtone, notification and alarm; the sound is set only when the
	 * first result is a grant, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's status decides the reload: EXPANDED runs the
		// expansion again, and SAVED loads the file with a 24-hour limit.
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio548553_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only during a fetch, so onCreate can tell a fetch was in
		// progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		// if dialog is currently displayed, save scroll position so it can be
		// restored when dialog box recreated
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read only while the dialog is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services and registers the receivers once per start;
	 * updatePlaybackUi then shows the idle state until a service reference exists, and
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The player is bound with a START action and player type 0; binding creates the service
		// if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null,
											this, AudioService.class);
			intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio receiver takes state, text, position, track and error broadcasts from the
		// player through the local broadcast manager.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}
		// The playlist receiver handles load, expand, save and error broadcasts from this screen's
		// playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio548553_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The sync task is cancelled so it stops at its next item and onPostExecute skips the
		// adapter refresh.
		PlaylistSyncTask task = playlistSyncTask;
		if (task != null) {
			task.cancel(true);
			playlistSyncTask = null;
		}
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
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Does nothing until the current-time view has been found; otherwise it stops the blinker and
	 * leaves the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548553_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs on a background thread and reads the playlist and player service once. activity must be
	 * assigned before execute, and a cancelled task stops at the next item. The result is a
	 * Boolean telling onPostExecute whether any cache entry changed.
	 */
	final class PlaylistSyncTask extends AsyncTask {
		Audio548553 activity = null;

		/**
		 * Reads the playlist and service from the activity at the start, so the loop works on
		 * those references even if the activity replaces them.
		 */
		@Override
		protected final Object doInBackground(final Object... params) {
			final Playlist playlist = activity.playlist;
			final AudioService playerService = activity.playerService;
			boolean updated = false;
			if (playlist != null
					&& activity.cacheService != null) {
				final boolean persistent = CacheSettings.isAvailable();
				final boolean cacheNext = CacheSettings.isDownloadAllowed();
				// With a service, each tracked item is reconciled with the file system and with
				// what is playing; without one only the download flags are reconciled.
				if (playerService != null) {
					final boolean isPlayingThisPlaylist = playlist.isSameAs(playerService.getPlaylist());
					AudioItem currentTrack;
					if (isPlayingThisPlaylist) {
						currentTrack = playerService.getCurrentItem();
					} else {
						// When another playlist is playing, a placeholder item stands in for the
						// service's item so no row here is treated as now playing.
						currentTrack = AudioItem.empty();
					}
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem ai = playlist.getItem(i);
						if (ai != null) {
							final String from = ai.url;
							boolean isNowPlaying = ai.isSameAs(currentTrack);
							if (activity.cacheService.isTracked(from)) {
								CacheItem item = activity.cacheService.getItem(from);
								// A downloaded flag is cleared when the cache is not persistent or
								// the file is gone; an item in DOWNLOADED state without the flag
								// regains it if the file exists, or is reset to NONE.
								if (item.downloaded) {
									if (!persistent || !activity.isCacheFilePresent(item.fileName)) {
										activity.cacheService.setDownloaded(from, false);
										updated = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (persistent && activity.isCacheFilePresent(item.fileName)) {
											activity.cacheService.setDownloaded(from, true);
										} else {
											activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheState cs2 = item.state;
								// Queued items are downloaded when downloading is allowed, and
								// items marked playing or streaming that are not the current track
								// are marked stopped.
								if (cacheNext && cs2 == CacheItem.CacheState.QUEUED) {
									if (ai.isCacheable() && !ai.type.isLiveStream()) {
										activity.cacheService.downloadFile(ai.url);
									}
								} else if (cs2 == CacheItem.CacheState.PLAYING || cs2 == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isNowPlaying) {
										activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// sync up our notion of the current track from what is playing
							if (isPlayingThisPlaylist && isNowPlaying) {
								CacheItem.CacheState cs;
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										cs = CacheItem.CacheState.STREAMING;
									} else {
										cs = CacheItem.CacheState.PLAYING;
									}
								} else if (playerService.isPaused()) {
									cs = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setStatus(from, cs);
								updated = true;
							}
						}
					}
				} else {
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem ai = playlist.getItem(i);
						if (ai != null) {
							final String from = ai.url;
							if (activity.cacheService.isTracked(from)) {
								CacheItem item = activity.cacheService.getItem(from);
								if (item.downloaded) {
									if (!persistent || !activity.isCacheFilePresent(item.fileName)) {
										activity.cacheService.setDownloaded(from, false);
										updated = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (persistent && activity.isCacheFilePresent(item.fileName)) {
											activity.cacheService.setDownloaded(from, true);
										} else {
											activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Refreshes the list only when an entry changed, the task was not cancelled and the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updated = (Boolean) result;
			if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each broadcast is ignored unless the service is playing this screen's playlist, so another
	 * playlist's playback does not disturb these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
				intent.getIntExtra(
						"com.zalrerel.Elissa.extra.PLAYER_TYPE",
						0);
				// valueOf throws if the state extra is missing or not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00 before playback begins.
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String text = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
				final String textToSet;
				// Empty text shows the no-track text; non-empty text is replaced by an empty title
				// when the service is stopped and some other title is showing.
				if (text != null && text.length() != 0) {
					if (playerService != null) {
						AudioService.PlayerState state = playerService.getState();
						if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							textToSet = "";
						} else {
							textToSet = text;
						}
					} else {
						textToSet = text;
					}
				} else {
					textToSet = getString(R.string.no_track);
				}
				setTrackTitle(textToSet);
			} else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Adopts playlists loaded or expanded by the manager service, starts an expansion when no
	 * saved playlist could be loaded, and hides progress when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean same = false;
			if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// same is computed before the playlist is replaced: it is true when the service
				// has no playlist or one matching the old local one, and only then is the service
				// switched to the new instance.
				if (playerService != null) {
					Playlist ps = playerService.getPlaylist();
					if (ps == null || ps.isSameAs(playlist)) {
						same = true;
					}
				}
				Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
				Playlist p = Audio548553_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A loaded playlist is saved back with the saved modes applied.
					savePlaylist();
					if (same)  {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					updatePlaybackUi();
					if (playerService != null) {
						if (isPlayingThisPlaylist()) {
							if (playerService.getState() == AudioService.PlayerState.Paused) {
								if (blinker != null) blinker.start();
							}
						}
					}
				}
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so it is built by expansion instead.
				expandPlaylist();
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (playerService != null) {
					Playlist ps = playerService.getPlaylist();
					if (ps == null || ps.isSameAs(playlist)) {
						same = true;
					}
				}
				Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
				Playlist p = Audio548553_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// No save here, because expandPlaylist asked the manager to save after
					// expanding.
					if (same) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				} 
				hideRefreshProgress();
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error needs handling, to stop the refresh progress; load
					// and save errors change nothing on screen.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
}
