/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking each by an action name under a shared prefix, and reports results as local broadcasts.
 * Every step records a PlaylistStatus both in a volatile field and in shared preferences, so the
 * static query methods can read it from any context. The loaded or expanded playlist is kept in a
 * static field that the save action and later expansions read, so a load or expand must succeed
 * before either has data. A cancel request arrives through onStartCommand and marks the running
 * loader or expander cancelled while the worker thread is busy.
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

public class Audio548572_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced on every load and save, so cancellation and onDestroy act on the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread and checked by the worker after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio548572_PlaylistManager() {
		super("Audio548572_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so a file of any age is
	 * accepted; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio548572_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled, failed nor too old; a null
	 * return leaves onHandleIntent to pick the broadcast from the status set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Time is taken before load(), so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status here; onHandleIntent then
				// sees the cancelled loader and records CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// With now 10000 and a stored timestamp of 4000 the age is 6000, which exceeds a
				// limit of 5000 and gives STALE; a timestamp later than now gives a negative age
				// and is also STALE.
				long playlistAge = now - playlistFile.timestamp;
				// A limit of 0 or less turns the age check off.
				if (maxAgeMillisecs > 0 &&
						(playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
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
	 * Reads the last status written by setStatus from the same preferences file, so it works from
	 * any context even when no service instance exists; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.zalrerel.Elissa.Audio548572.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	public static String getActionPrefix() {
		return "com.zalrerel.Elissa.Audio548572.PlaylistManager.";
	}
	
	/**
	 * Shared by every instance in the process; set by load and expand and read by save and expand.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails before any file access, with an
		// error broadcast carrying whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				// On success SAVED is stored and a PLAYLIST_SAVED broadcast names the file; an
				// IOException instead stores ERROR_SAVING and sends the error broadcast.
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Writes the status to the field, for broadcasts from this instance, and to shared preferences
	 * for readStatus; commit() writes synchronously, so a reader sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(
				"com.zalrerel.Elissa.Audio548572.PlaylistManager", 0);
	    if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
	    }
	}
	
	/**
	 * The STATUS extra is taken from the field, so callers set the failure status first; filename
	 * and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both helpers count EXPANDING as busy, alongside LOADING or SAVING respectively.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING ||
				readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING ||
				readStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast is sent from onHandleIntent, which runs only after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless the status is SAVING, so a save in
		// progress can finish writing.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Requests are processed in arrival order, so a SAVE sent after a LOAD sees the
			// playlist that load stored.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename sets ERROR_LOADING and broadcasts an error without
				// opening any file.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result: even a loaded playlist is discarded if the
					// flag, the loader or the expander reports cancelled.
					if (cancelled || (playlistFile != null &&
							playlistFile.isCancelled()) || (expander != null &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loaded.putExtra(
									"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra(
									"com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loaded);
						}
					} else {
						// A null playlist here comes from STALE, NOT_FOUND or ERROR_LOADING, which
						// is passed on as the STATUS extra.
						Intent notLoaded = new Intent();
						notLoaded.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(
								"com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra(
								"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoaded);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds a new playlist from the current one's id and name plus tracks
				// from four string-array resources named in the intent; with no current playlist
				// it fails at once with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResId = intent.getIntExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsResId = intent.getIntExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesResId = intent.getIntExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so a requested save still runs and
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) &&
							intent.getBooleanExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel flag already set stops expansion before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId),
									titles = resources.getStringArray
										(titlesResId),
									descriptions = resources.getStringArray
										(descriptionsResId),
									trackTypes = resources.getStringArray
										(trackTypesResId);
								// If the expander is cancelled while building, the check after
								// this block discards the result instead of publishing it.
								expandedPlaylist =
										expander.addTracks(files, titles, descriptions,
										trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist
						// changes and the PLAYLIST_EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(
									"com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expanded);
						}
						// Saving comes after the broadcast, so listeners learn of the expansion
						// even if the save fails.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVING is set first so that onDestroy will not cancel the loader during the
				// write.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
