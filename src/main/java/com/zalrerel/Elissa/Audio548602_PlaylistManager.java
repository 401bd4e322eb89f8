/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. Each step records a
 * PlaylistStatus both in the volatile status field and in shared preferences, so the static
 * readStatus and is... helpers can check progress from any context without binding to the service.
 * The static currentPlaylist holds the last playlist loaded or expanded, and the EXPAND and SAVE
 * actions read it as their input. A CANCEL intent is handled in onStartCommand before it is
 * queued, so it can flag the running loader or expander while onHandleIntent is still busy with
 * another request.
 */
package com.zalrerel.Elissa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548602_PlaylistManager extends IntentService {

	/**
	 * Copy of the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, and onDestroy checks it so that a save in progress is not flagged as
	 * cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so once it is set, later LOAD and EXPAND requests on this
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the job the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio548602_PlaylistManager() {
		super("Audio548602_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit. Without this extra,
	 * onHandleIntent falls back to its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.LOAD", null, context,
				Audio548602_PlaylistManager.class);
		i.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null on cancel, failure, stale data or I/O error; status is set in every case except
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the read, so the age is measured from the time the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long age = now - loader.timestamp;
			// A max age of 0 or less turns the check off. Otherwise a negative age (a timestamp in
			// the future) or an age over the limit counts as stale. Example: with a limit of
			// 86400000 and a file saved 90000000 ms ago, age 90000000 is greater than the limit,
			// so the status becomes STALE and the method returns null.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here on the worker thread, before onHandleIntent sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it works even when the service is not running, and gives
	 * UNKNOWN when nothing has been stored. Mode 0 is Context.MODE_PRIVATE, which is the same file
	 * that setStatus writes. valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(
				"com.zalrerel.Elissa.Audio548602.PlaylistManager", 0);
		if ((p != null) && (p.contains("STATUS"))) {
			s = PlaylistStatus.valueOf(p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix. The extra keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		return "com.zalrerel.Elissa.Audio548602.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Writes the playlist to filename through a PlaylistLoader and announces PLAYLIST_SAVED. A
	 * null playlist or a null or empty name fails with ERROR_SAVING before any I/O.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		Intent bcast;
		// Set again here because the EXPAND path calls this method directly. onDestroy relies on
		// this value to leave the loader alone during a save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			bcast = new Intent();
			bcast.setAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(bcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another thread straight afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences(
				"com.zalrerel.Elissa.Audio548602.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name in the extra tells receivers which step failed. filename and playlistId are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(bcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other status helpers, this reflects the last persisted status. It can therefore
	 * report a status that a stopped service left behind.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate because the service context can only be used once the service is
		// created.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Flags any running or pending load or expand as cancelled when the service stops. It skips
	 * the loader while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && ((loader.isRunning() || (loader.isPending())))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order. Each branch sets a
	 * starting status, does its work, sets a final status and then broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMillis = 
					intent.getLongExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because loadPlaylist returns null without setting a status on
			// cancel. The flag, a cancelled loader, or an expander left cancelled by an earlier
			// request all count as a cancel.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null){
 				if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist for
					// EXPAND and SAVE.
					currentPlaylist = playlist;
					bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
					bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(bcast);
				}
			} else {
				// Not cancelled and null: status carries the reason loadPlaylist recorded, such as
				// NOT_FOUND, STALE or ERROR_LOADING.
				Intent bcast = new Intent();
				bcast.setAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
				bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(bcast);
			}
		} else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.EXPAND".equals(action)) {
			// Builds a new playlist from the current one plus tracks taken from four string-array
			// resources whose ids arrive as extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist newPlaylist = null;
			String oldPlaylistId = null;
			if (playlist != null) {
				oldPlaylistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each id defaults to 0. Resources.getStringArray throws Resources.NotFoundException
			// for an id it cannot find.
			int filesResId= intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId= intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId= intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId= intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFileName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a non-empty name. If the name extra is missing it is
			// null, which passes the empty check, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = 
					(!"".equals(saveFileName)) &&
					(intent.getBooleanExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					String[] files;
					String[] titles;
					String[] descs;
					String[] trackTypes;
					// Seeded with the old id and name, with description and artwork copied over.
					expander = new Playlist.PlaylistExpander(playlist.id, 
							playlist.name);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descs = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
					}
				}
			}
			// Checked before the result, so a cancel raised during addTracks or build wins over a
			// built playlist.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the new playlist before currentPlaylist is replaced and
				// the broadcast is sent.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent bcast = new Intent();
					bcast.setAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					bcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(bcast);
				}
				// Runs on the same thread after PLAYLIST_EXPANDED has been sent, so that broadcast
				// comes before PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, saveFileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load or expand left in currentPlaylist.
			Playlist playlist = currentPlaylist;
			String filename = intent
					.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	/**
	 * Runs on the main thread for each start request, before super queues the intent. This lets a
	 * CANCEL flag work that the worker thread is running, and the CANCEL intent itself is still
	 * passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && 
				("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.CANCEL".equals(
						intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
