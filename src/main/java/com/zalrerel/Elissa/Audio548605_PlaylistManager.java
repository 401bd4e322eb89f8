/*
 * Runs playlist jobs as an IntentService: load a playlist file, expand the current playlist from
 * string-array resources, and save the current playlist to a file. Each job reports its outcome
 * through a LocalBroadcastManager broadcast. Every status change is kept in the status field and
 * also committed to a private SharedPreferences file, so other components can poll it through the
 * static isLoading, isExpanding, isSaving and readStatus. The playlist that EXPAND and SAVE act on
 * lives in the static currentPlaylist. A load or a successful expand replaces it, and
 * setCurrentPlaylist can also set it. CANCEL is handled in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread is using.
 */
package com.zalrerel.Elissa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrerel.Elissa.Playlist.PlaylistExpander;
import com.zalrerel.Elissa.Playlist.PlaylistLoader;
import com.zalrerel.Elissa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548605_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD_PREFIX = 
		"com.zalrerel.Elissa.Audio548605.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PREFIX =
		"com.zalrerel.Elissa.Audio548605.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PREFIX =
		"com.zalrerel.Elissa.Audio548605.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PREFIX =
		"com.zalrerel.Elissa.Audio548605.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EVENT_PREFIX = 
		"com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PLAYLIST_EVENT_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PLAYLIST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PLAYLIST_EVENT_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PLAYLIST_EVENT_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PLAYLIST_EVENT_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX = 
		"com.zalrerel.Elissa.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	public static final String EXTRA_PLAYLIST_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String PLAYLISTMANAGER_PREFS_FILENAME =
		"com.zalrerel.Elissa.Audio548605.PlaylistManager";
	public static final String PLAYLISTMANAGER_PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives one service instance; a SAVE or EXPAND job fails with an error
	 * broadcast while it is null.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each job replaces the loader and expander, so a cancel from the main thread reaches the one
	 * currently in use.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Each ACTION_*_PREFIX constant begins with this string.
	 */
	public static String getActionPrefix() {
		return "com.zalrerel.Elissa.Audio548605.PlaylistManager.";
	}

	/**
	 * EXPANDING counts as loading as well as saving, because an expand job may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; an intent with no max-age
	 * extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PREFIX, null, context, Audio548605_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Gives UNKNOWN when no status has been written yet; if the stored name matches no
	 * PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLISTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PLAYLISTMANAGER_PREFS_STATUS)) {
			String name = prefs.getString(
					PLAYLISTMANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio548605_PlaylistManager() {
		super("Audio548605_PlaylistManager");
	}
	
	/**
	 * The extras carry the current status name, so a receiver can tell which stage failed, for
	 * example NOT_FOUND or CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loads the selected playlist. Fails and returns null if the playlist is older than
	 * maxAgeMilliseconds.
	 * @param filename name of the playlist file
	 * @param maxAgeMilliseconds playlists older than this many milliseconds are considered too old
	 * 		to use and are not loaded; zero or less disables the check
	 * @return the loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began. With a max
				// age of 86,400,000 and a timestamp 5,000 ms before now, timeSince is 5,000 and
				// the playlist is FRESH. A timestamp later than now makes timeSince negative and
				// gives STALE.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				// If load ends cancelled without throwing, null is returned and the status stays
				// as it was; a failure without throwing sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeSince = now - loader.timestamp;
					if ((maxAgeMilliseconds <= 0) 
							|| (timeSince >= 0 && timeSince <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first for
				// NOT_FOUND to be reported separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// The SAVE action passes currentPlaylist, which may be null, and the filename extra, which
		// may be missing.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the save starts, so onDestroy leaves this loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast method can rely on this
		// field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never interrupted here; only a pending or running load is flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PREFIX.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Without the extra, the max age is 24 × 3,600,000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 3600000L);		// fresh = last 24 hours
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel that arrives while the file is loading is reported as CANCELLED_LOADING
				// rather than NOT_LOADED.
				if (cancelled
						|| (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
			
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
	
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PREFIX.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static, so the job keeps using the same playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist collapsed = currentPlaylist;
				if (collapsed == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = collapsed.id;
				
				// Each of the four extras must name a string-array resource. The default 0 names
				// none, and getStringArray then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A missing filename gives null, and "".equals(null) is false, so resume can still
				// be true; savePlaylist then reports ERROR_SAVING.
				boolean resume = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsed.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						
						expander = new PlaylistExpander(collapsed.id, collapsed.name);
						
						if (expander != null) {
							String[] files 			= res.getStringArray(filesResId);
							String[] titles			= res.getStringArray(titlesResId);
							String[] descriptions	= res.getStringArray(descriptionsResId);
							String[] trackTypes		= res.getStringArray(trackTypesResId);
							
							// The four arrays are passed together to addTracks before the expanded
							// playlist is built.
							expanded = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// A cancel can arrive while tracks are being added, so the expander is checked
				// again after build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
					
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
						// The expanded playlist replaces the collapsed one before the broadcast,
						// so a later SAVE job writes the expanded version.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs on the same worker thread, and its own status changes and
					// broadcast follow the EXPANDED broadcast.
					if (resume) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
					
			} else if (ACTION_SAVE_PREFIX.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This local shadows the static field with the same name.
				Playlist currentPlaylist = Audio548605_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PREFIX.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here on the main thread, because onHandleIntent would run a queued CANCEL
			// only after the current job had finished.
			if (ACTION_CANCEL_PREFIX.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes the change at once, so a readStatus call from another component sees the new
	 * value straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLISTMANAGER_PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
}
