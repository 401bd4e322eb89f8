/*
 * Loads, expands and saves playlists on an IntentService worker thread, driven by action intents
 * and answering through local broadcasts. Each step records a PlaylistStatus both in the volatile
 * status field and in private shared preferences under "STATUS", so static helpers such as
 * readStatus and isLoadingOrExpanding can query progress from any component. The playlist that was
 * loaded or expanded is kept in the static currentPlaylist; EXPAND reads it as its source and SAVE
 * writes it out. Cancellation comes through onStartCommand on the main thread, which sets flags on
 * the live loader or expander that onHandleIntent checks after each long step, and onDestroy
 * cancels unfinished work except a load while saving.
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

public class Audio548553_PlaylistManager extends IntentService {

	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread; broadcastError also reads it, so setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save so that a CANCEL arriving on the main thread can reach the job
	 * in progress; expander below plays the same role for EXPAND.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives across service instances and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 makes the load skip the staleness check, because loadPlaylist only compares
	 * ages when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.LOAD", null, context, Audio548553_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}

	/**
	 * Returns the playlist or null and leaves a status explaining which; only on success is
	 * AudioService told of the playlist, before onHandleIntent replaces currentPlaylist and
	 * broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long currentTime;
        long age;
        Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Time is taken before the load, so the time spent loading is not counted in the
				// age.
				currentTime = System.currentTimeMillis();
				store.load(this, filename);
				// On cancel, null is returned without a new status, so the status stays as the
				// caller set it. On failure, null is returned with ERROR_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: a loader timestamp 2 hours old gives age 7,200,000, which passes a
				// one-day limit of 86,400,000; a timestamp in the future gives a negative age,
				// which counts as stale.
				age = currentTime - store.timestamp;
				// A maxAgeMillis of 0 or less skips this check, so any age is accepted.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Return null playlist.
					// Did not return playlist because it is too stale.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = store.getPlaylist(this);
				// Playlist is not too stale.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Return null playlist. Did not return playlist because file is absent.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any IOException other than a missing file ends as ERROR_LOADING with a null
				// result.
				e.printStackTrace();
				// Return null playlist. Did not return playlist because of error.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio548553_PlaylistManager() {
		super("Audio548553_PlaylistManager");
	}

	/**
	 * Reads the same preferences file that setStatus writes, so it works from any ContextWrapper
	 * without the service instance; absent status gives UNKNOWN, and a stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = contextWrapper.getSharedPreferences("com.zalrerel.Elissa.Audio548553.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.zalrerel.Elissa.Audio548553.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it ends as ERROR_SAVING with
	 * an ERROR broadcast whose filename extra is omitted when filename is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			// On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
			// IOException instead gives ERROR_SAVING and an ERROR broadcast.
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then commit writes synchronously, so a readStatus call from another
	 * component after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs;
		SharedPreferences.Editor edit;
		prefs = getSharedPreferences("com.zalrerel.Elissa.Audio548553.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell error kinds apart; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so callers need no reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast in onHandleIntent has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, and dispatches on the action string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillis;
		Playlist playlist;
        Intent broadcastIntent;
        String filename;
        boolean saveAfterExpanding;
        int filesResId;
        String[] files;
        int titlesResId;
        String[] titles;
        int descriptionsResId;
        String[] descriptions;
        int trackTypesResId;
        String[] trackTypes;
        Resources res;
        String currentPlaylistId;
		Playlist sourcePlaylist;
		Playlist newPlaylist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent always passes 0, which
				// loads whatever age the file has.
				maxAgeMillis = intent.getLongExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 1 day is default, 0 always loads.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load so a cancel that arrived meanwhile wins over both
				// outcomes, giving CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED; the expander
				// tested here can be one left from an earlier EXPAND.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// currentPlaylist changes only when a playlist was actually loaded.
				    	currentPlaylist = playlist;
				    	broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
				    	broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    	broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Prepare intent for return broadcast that playlist was not loaded.
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
			    	broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				sourcePlaylist = currentPlaylist;
				newPlaylist = null;
				if (sourcePlaylist != null) {
					currentPlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so all four extras must be
					// supplied.
					filesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0);
					files = null;
					titlesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0);
					titles = null;
					descriptionsResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					descriptions = null;
					trackTypesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					trackTypes = null;
					filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
					// Saving follows only when the flag is true and filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion starts stops here, reporting the
					// source playlist id.
					if (cancelled) {
						// Show a different error for cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source so the expanded playlist
								// keeps its source and description.
								expander.source = sourcePlaylist.source;
								// Metadata is assigned before addTracks and build so it is part of
								// the built playlist.
								expander.description = sourcePlaylist.description;
								// Expand into the new playlist.
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						// Show a different error for cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(newPlaylist);
						// Prepare intent for return broadcast.
						if (newPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zalrerel.Elissa.Audio548553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// currentPlaylist is replaced before the broadcast, so receivers
					    	// reading getCurrentPlaylist see the expanded playlist.
					    	currentPlaylist = newPlaylist;
					    	broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs within this same intent, so the final stored status
						// becomes SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME"));
			} else if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, while the
			// worker may still be busy with an earlier intent that must see these flags.
			if ("com.zalrerel.Elissa.Audio548553.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is also queued and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so an in-progress save is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					// Cancel current loading process.
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Cancel current expand process.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
