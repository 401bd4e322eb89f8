/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once from onStartCommand on the main thread. Each request moves a
 * status value that is kept both in a volatile field and in a private SharedPreferences file, so
 * the static helpers can read it without a service instance. Loaded or expanded playlists go into
 * the static currentPlaylist, which SAVE writes out. AudioService is told of each new playlist
 * before the matching local broadcast is sent.
 */
package com.zalrerel.Elissa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548600_PlaylistManager extends IntentService {

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance. It is null until
	 * a successful LOAD or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Only ever set to true, from the main thread, so once a cancel arrives every later LOAD or
	 * EXPAND handled by this instance reports itself cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_PREFIX = "com.zalrerel.Elissa.Audio548600.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String PREFERENCES_FILENAME = "com.zalrerel.Elissa.Audio548600.PlaylistManager";
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the worker's current job. Volatile
	 * makes the worker's assignments visible to the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548600_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Reads the last committed status, so it reports the state left by the most recent request
	 * even after the service has stopped. With no stored key it returns UNKNOWN, and valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_KEY_STATUS)) {
				String statusName = sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return Audio548600_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio548600_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio548600_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status
	 * ------
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * commit() writes synchronously, so static readers see the new status once this returns.
	 * broadcastError and the NOT_LOADED broadcast read the field, so a caller must set the status
	 * before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/* *
	 * Extras
	 * ------
	 * STATUS
	 * FILENAME
	* PLAYLIST_ID
	 * */	
	private static final String EXTRA_PREFIX = "com.zalrerel.Elissa.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Intent: LOAD
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Intent: EXPAND
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Intent: SAVE
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Intent: CANCEL
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 *	PlaylistManager
	 *	---------------
	 */	
	public Audio548600_PlaylistManager() {
		super("Audio548600_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left untouched so its write is not flagged CANCELLED. In any
	 * other state a pending or running loader is cancelled, and a pending or running expander is
	 * cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the request is queued, so CANCEL reaches a load or
	 * expand that is still running. The intent is still passed to super, which queues it, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// loadPlaylist returns null without changing the status when it is cancelled.
					// The flags are therefore checked first, so a cancel is reported as
					// CANCELLED_LOADING and not as a not-loaded broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of currentPlaylist. With no playlist loaded, the request
				// fails with ERROR_EXPANDING and an error broadcast that carries neither filename
				// nor id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					Playlist result = null;
					String originalPlaylistId = originalPlaylist.id;
					// Each of these ids is passed to getStringArray, so the caller must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the extra is true, and savePlaylist
					// then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before it runs, so a cancel from the main
								// thread can reach it. A null result from build is reported as
								// ERROR_EXPANDING.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									result = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during addTracks or build discards any result, so currentPlaylist
					// keeps the original playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded result, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED first and
						// then SAVED or an ERROR_SAVING error for the same result.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this request is handled. If it is
				// null, the request ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if loading succeeded, was not cancelled and passed the age check.
	 * The other paths return null after setting STALE, NOT_FOUND or ERROR_LOADING. A cancel
	 * returns null and leaves the status at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure is recorded as ERROR_LOADING, and the caller reads the cancel flags.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long timestamp = loader.timestamp;
				// For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
				// before now, the age exceeds the limit and the result is STALE. A timestamp later
				// than now gives a negative age, which is also treated as stale.
				long age = now - timestamp;
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, which is why onDestroy spares the
	 * loader while the status is SAVING. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = true;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			// Set here as well because EXPAND calls this while its status is EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}
		else {
			saved = false;
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is the field's value at the moment of the call. Filename and playlist id
	 * are added only when they are non-null, so receivers must handle their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
