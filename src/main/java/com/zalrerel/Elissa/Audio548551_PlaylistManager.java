/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader, EXPAND builds one from four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * getStatus work from any Context. Results go out as local broadcasts named from getActionPrefix,
 * and the loaded or expanded playlist is kept in the static currentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Audio548551_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate. Every result and error leaves through it as a local broadcast, so only
	 * receivers registered in this process hear them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. broadcastLoaded and broadcastExpanded replace
	 * it just before broadcasting, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; setStatus also mirrors it to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load and each save. It is kept in a field so that onStartCommand and
	 * onDestroy can mark the one in flight as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created per EXPAND and reachable from the main thread for cancellation; it stays set after
	 * the expansion ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand, and checked by LOAD before broadcasting and by
	 * EXPAND before building.
	 */
	private volatile boolean cancelled;

	public Audio548551_PlaylistManager() {
		
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio548551_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent whose zero maximum age overrides the one-day default. Extra
	 * keys use the com.zalrerel.Elissa.PlaylistManager.extra. prefix, not getActionPrefix, so
	 * senders must spell them exactly.
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename) {
		final Intent intent = new Intent(
			getActionPrefix().concat("action.LOAD"),
			null,
			context,
			Audio548551_PlaylistManager.class);
		intent.putExtra(
			"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
			filename);
		// A maximum age of 0 means the saved playlist never goes stale
		intent.putExtra(
			"com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when there is no STATUS key.
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the action prefix without its trailing dot,
		// com.zalrerel.Elissa.Audio548551.PlaylistManager. It must match the name setStatus writes
		// to.
		final SharedPreferences prefs = context.getSharedPreferences(
			getActionPrefix()
					.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			
			if (prefs.contains("STATUS")) {
			
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", status.name()));
			}
		}
		return status;
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD. The
	 * trailing dot is stripped to name the status preference file.
	 */
	public static String getActionPrefix() {
		return "com.zalrerel.Elissa.Audio548551.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers test the persisted status, not the volatile field, so they report whatever the
	 * last setStatus committed, even when no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other components set the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order. Each working branch sets a
	 * starting status, does its work, then reports with a broadcast.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio548551_PlaylistManager.getActionPrefix().concat("action.LOAD")
					.equals(action)) {
				
				// Set before reading so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one
				// day.
				final long maxAgeMs = intent.getLongExtra(
					"com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				Playlist loaded = null;
				// A null or empty name skips loading entirely and reports ERROR_LOADING with the
				// name as given.
				final boolean hasFileName = !(
					filename == null || "".equals(filename));
				if (hasFileName) {
					loaded =	loadPlaylist(
						filename,
						maxAgeMs);
					// Any one of the flag, a cancelled loader or a cancelled expander makes the
					// result CANCELLED_LOADING, overwriting the status that loadPlaylist set.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null result here means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING, or getPlaylist returned null under FRESH. The STATUS
						// extra lets receivers tell these apart.
						if (loaded == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(
								getActionPrefix()
										.concat("broadcast.PLAYLIST_NOT_LOADED"));
							broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
								"com.zalrerel.Elissa.PlaylistManager.extra.STATUS",
								status.name());
							broadcast.putExtra(
								"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
								filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastLoaded(loaded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
							filename,
							null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
						filename,
						null);
				}
			}
			else if (Audio548551_PlaylistManager.getActionPrefix()
					.concat("action.EXPAND").equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);
				// Copying the static field keeps the input and playlistId fixed if
				// setCurrentPlaylist is called during the expansion.
				final Playlist toExpand = currentPlaylist;
				Playlist expanded = null;
				final String playlistId = toExpand == null
						? null : toExpand.id;
				if (toExpand != null) {
					// Each resource id defaults to 0 when its extra is absent, so the sender must
					// supply all four for getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
						0);
					final int titlesResId = intent.getIntExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
						0);
					final int descriptionsResId = intent.getIntExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					final int trackTypeNamesResId = intent.getIntExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					final String filename = intent.getStringExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
					// A cancel that has already arrived stops here, before any expander exists,
					// and reports CANCELLED_EXPANDING with the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							toExpand.id);
						return;
					}
					else if (toExpand != null) {
						
						final Resources res = getResources();
						if (res != null) {

							// Stored in the field before building so that a CANCEL arriving during
							// addTracks or build can reach it.
							expander = new Playlist.PlaylistExpander(
								toExpand.id,
								toExpand.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeNames = res.getStringArray(trackTypeNamesResId);
								expanded = expander
									.addTracks(files,
										titles,
										descriptions,
										trackTypeNames)
									.build();
							}
						}
					}
					// A cancel during building wins even when build returned a playlist. The
					// result is dropped, so no EXPANDED status is set and AudioService is not
					// called.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							playlistId);
					}
					else {
						
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service gets the expanded playlist; broadcastExpanded then makes
							// it current.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								broadcastExpanded(expanded);
							}
							// Saving comes after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						}
						else {
							// Reached when getResources or build returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null,
						null);
				}
			}
			else if (Audio548551_PlaylistManager.getActionPrefix()
					.concat("action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks the playlist and filename itself and reports ERROR_SAVING if
				// either is missing.
				savePlaylist(
					Audio548551_PlaylistManager.currentPlaylist,
					intent.getStringExtra(
							"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME"));
			}
			else if (Audio548551_PlaylistManager.getActionPrefix()
					.concat("action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. Handling CANCEL here
	 * lets it reach the loader or expander the worker is busy with, instead of waiting behind it.
	 * super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId) {
		// The literal spells out getActionPrefix() plus action.CANCEL; the two must stay equal for
		// cancels to be recognised.
		if (intent != null && "com.zalrerel.Elissa.Audio548551.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(
			intent,
			flags,
			startId);
	}

	@Override
	public void onCreate() {
		
		// super.onCreate starts the worker thread. broadcastManager is set here so that it exists
		// before any queued intent is handled.
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING the loader is left alone, because savePlaylist uses the same
		// field for writing. Otherwise a running or pending load is marked cancelled.
		if (PlaylistStatus.SAVING != status) {
			if (loader != null ) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load succeeded and is fresh enough; otherwise it returns
	 * null. Failures, stale data and missing files each set their own status.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMs) {
		Playlist loaded = null;
		// Used only by the catch blocks; a cancelled load leaves the status at LOADING.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the
				// request.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAgeMs 86400000 and a timestamp 90000000 ms before the
					// start, the age exceeds the limit and the result is STALE. A timestamp later
					// than the start gives a negative age, which is also STALE. A maxAgeMs of 0 or
					// less skips the check.
					final long age = time - loader.timestamp;
					if (maxAgeMs > 0 && (age < 0
							|| age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
				// Returning inside the try means setStatus below runs only after an exception.
				return loaded;
			} catch (FileNotFoundException e) {
				// FileNotFoundException has to be caught first because it is a subclass of
				// IOException.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return loaded;
	}

	/**
	 * Saves only when there is a playlist and a non-empty filename. Success sets SAVED and sends
	 * PLAYLIST_SAVED with the filename. A failed guard or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees this save loader, which it leaves
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(
						this,
						filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(
						getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
					broadcast.addCategory(
						Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
						filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(
			filename,
			null);
	}
	
	/**
	 * commit writes synchronously, so the persisted status is in place before the next step or
	 * broadcast runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
			getActionPrefix()
					.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {

				prefsEd.putString(
					"STATUS", status.name());
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * STATUS is read from the field at send time, so every caller sets the status first. The
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(
			final String filename,
			final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(
			getActionPrefix().concat("broadcast.ERROR"));
		broadcast.addCategory(
			Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.zalrerel.Elissa.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null) {
			broadcast.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the new
	 * playlist. A null playlist sends nothing.
	 */
	private void broadcastLoaded(
			final Playlist playlist,
			final String filename) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(
				getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
			broadcast.addCategory(
				Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
				filename);
			broadcast.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Follows the same order as broadcastLoaded but carries no filename extra.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(
				getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
			broadcast.addCategory(
				Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(
				"com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
