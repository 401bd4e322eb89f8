/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. The most
 * recently loaded or expanded playlist is kept in a static shared field, so a later expand or save
 * in the same process works on that result. Every state change goes through setStatus, which also
 * stores the status name in private SharedPreferences, so the static query methods can read
 * progress from any context. A CANCEL intent is acted on in onStartCommand on the main thread: it
 * flags the service and the current loader or expander, and the worker checks those flags after
 * each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio548615_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the worker thread but read and cancelled from onStartCommand and
	 * onDestroy on the main thread, and volatile makes each write visible across the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set once a CANCEL intent arrives. While it is set, load requests end as CANCELLED_LOADING
	 * and expand requests end as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	
	// Actions
	public static String getActionPrefix()
	{ return "com.zalrerel.Elissa.Audio548615.PlaylistManager."; }
	/**
	 * onHandleIntent matches incoming actions against these strings with equals, so senders must
	 * use exactly these values.
	 */
	private static final String MY_ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = MY_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = MY_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = MY_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = MY_ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String MY_EXTRA_PREFIX = "com.zalrerel.Elissa.PlaylistManager.";
	/**
	 * EXTRA_PARAM_FILENAME has the same value as PL_MAN_PARAM_FILENAME, so one key names the file
	 * in both requests and result broadcasts.
	 */
	private static final String EXTRA_PARAM_FILENAME = MY_EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PARAM_FILES_RES_ID = MY_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = MY_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = MY_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = MY_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = MY_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = MY_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Status.  INTENT_SERVICE_STATUS_PREFERENCES_FILENAME file was created to hold this.
	private static final String INTENT_SERVICE_STATUS_PREFERENCES_FILENAME =
		"com.zalrerel.Elissa.Audio548615.PlaylistManager";
	private static final String STATUS_BLOCK = "STATUS";
	/**
	 * The last status set, kept in memory. broadcastError and the NOT_LOADED broadcast send this
	 * value, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast to local receivers
	private static final String PL_MAN_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	/**
	 * LocalBroadcastManager receivers get one of these actions as the result of each request.
	 * ERROR carries the status name, plus the filename or playlist id when known.
	 */
	public static final String PL_MAN_BROADCAST_PLAYLIST_NOT_LOADED = PL_MAN_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PL_MAN_ERROR = PL_MAN_BROADCAST_PREFIX + "ERROR";
	public static final String PL_MAN_BROADCAST_PLAYLIST_LOADED =
		PL_MAN_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PL_MAN_BROADCAST_PLAYLIST_EXPANDED =
		PL_MAN_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PL_MAN_BROADCAST_PLAYLIST_SAVED =
		PL_MAN_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Shared params
	public static final String PL_MAN_PARAM_STATUS = MY_EXTRA_PREFIX + "extra.STATUS";
	public static final String PL_MAN_PARAM_FILENAME = MY_EXTRA_PREFIX + "extra.FILENAME";
	public static final String PL_MAN_PARAM_PLAYLIST_ID = MY_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Builds an intent that asks this service to load the given playlist
	 * file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio548615_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// Load even stale playlists if we have one
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio548615_PlaylistManager() {
		super("Audio548615_PlaylistManager");
	}
	
	/**
	 * Returns null when the loader is cancelled or has failed, or when the file is stale, missing
	 * or unreadable. Status is STALE, NOT_FOUND or ERROR_LOADING in the last three cases. After a
	 * cancel reported by the loader, the status stays LOADING; a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		
		// A new loader is made for each request and stored in the field, so CANCEL or onDestroy on
		// the main thread can mark it cancelled while load is still running.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try
			{
				long startTime = System.currentTimeMillis();
				
				// Blocks the worker thread. A missing file surfaces as FileNotFoundException,
				// which is caught before the broader IOException because it is a subclass.
				this.loader.load(this, filename);
				
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				
				// Age runs from the loader's timestamp to the moment before loading began. With
				// the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before startTime
				// gives STALE. A timestamp later than startTime gives a negative age, which is
				// also STALE.
				long age = startTime - this.loader.timestamp;
				
				// A maxAge of 0 means load the playlist even if it is stale.
				if ((maxAgeMillisecs > 0L)
					&& ((age < 0L) || (age > maxAgeMillisecs)))
				{
					this.setStatus(PlaylistStatus.STALE);
					
					return pl;
				}
				
				// Only this path sets FRESH and passes the playlist to AudioService.
				// onHandleIntent sets the shared playlist afterwards.
				pl = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException e) // Playlist not found
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) // Error
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return pl;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Saves through a new loader that wraps the playlist. A null playlist, or a null or empty
	 * filename, fails at once with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (    (playlist == null) ||
				(filename == null) ||
				"".equals(filename) ) {
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		
		try {
			// SAVED and its broadcast follow only when save returns without an IOException.
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

			Intent localIntent = new Intent();
			localIntent.setAction(PL_MAN_BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(PL_MAN_PARAM_FILENAME, filename);
			this.localBroadcastManager.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);			
		}		
	}
	
	/**
	 * Also stores the name where the static getStatus can read it. commit writes synchronously, so
	 * the value is stored before the caller goes on to broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences(
				INTENT_SERVICE_STATUS_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		
		if (prefs == null)
			return;
		
		SharedPreferences.Editor ed = prefs.edit();
		
		if (ed == null)
			return;
		
		ed.putString(STATUS_BLOCK, newStatus.name());
		ed.commit();
	}
	
	/**
	 * Sends the current status, so callers set the failing status first. A null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(PL_MAN_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(PL_MAN_PARAM_STATUS, this.status.name());
		if (filename != null)
			localIntent.putExtra(PL_MAN_PARAM_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(PL_MAN_PARAM_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(localIntent);		
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				INTENT_SERVICE_STATUS_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);		

		if ((prefs != null)
				&& prefs.contains(STATUS_BLOCK))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_BLOCK,
					PlaylistStatus.UNKNOWN.name()));
		return status;		
	}
	
	/**
	 * These helpers look only at the last stored status, so they reflect whichever request last
	 * called setStatus, not whether the service is alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// IntentService calls onCreate before handling any intent, so this manager exists before
		// any broadcast path uses it.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Hold off on cancelling the loader until save completes
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((this.expander != null)
				&& (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();			

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so observers see it even for a
			// request that fails at once.
			this.setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent
					.getStringExtra(EXTRA_PARAM_FILENAME);
			Playlist pl = null;
			// Without this extra the limit is one day (24*60*60*1000 = 86,400,000 ms).
			// createLoadIntent always puts 0, which turns the age check off.
			long maxAgeMillisecs = intent
					.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24*60*60*1000L);
			
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {			
				pl = this.loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after load returns, because the main thread may set these flags during
				// loading. Cancellation wins over a loaded playlist, which is then neither shared
				// nor broadcast. An expander still marked cancelled from an earlier request also
				// counts.
				if (this.cancelled
						|| ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled()) )
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else {
					if (pl != null) {
						if (pl != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PL_MAN_BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the LOADED broadcast, so
							// receivers that call getSharedPlaylist get the new one.
							Audio548615_PlaylistManager.setSharedPlaylist(pl);					
							localIntent.putExtra(PL_MAN_PARAM_FILENAME,
								filename);
							localIntent.putExtra(PL_MAN_PARAM_PLAYLIST_ID, pl.id);
							this.localBroadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(PL_MAN_BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(PL_MAN_PARAM_STATUS, this.status.name());
						localIntent.putExtra(PL_MAN_PARAM_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(localIntent);						
					}					
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Works on the shared playlist left by an earlier LOAD or EXPAND. With none, it ends
			// as ERROR_EXPANDING with no filename or id.
			this.setStatus(PlaylistStatus.EXPANDING);
			
			Playlist pl2 = null;
			String plid = null;
			Playlist currentPlaylist = Audio548615_PlaylistManager
					.getSharedPlaylist();
			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			plid = currentPlaylist.id;
			// Each resource id defaults to 0 when its extra is absent. All four string arrays go
			// to the expander together.
			int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
			int titlesResId = intent
					.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
			int descriptionsResId = intent
					.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent
					.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
			boolean saveAfterExpanding = !"".equals(filename) && intent
					.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
			
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources resources = this.getResources();

				if (resources != null) {
					// The expander starts from the current playlist's id, name and title, then
					// builds a new playlist from the resource arrays.
					this.expander = new Playlist.PlaylistExpander(
							currentPlaylist.id,
							currentPlaylist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						this.expander.title = currentPlaylist.title;

						pl2 = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}				
				}
			}
			
			// A cancel from the main thread during addTracks or build shows up here and is
			// reported with the old playlist id.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, plid);
			} else {
				if (pl2 != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist; the shared playlist is
					// replaced by pl2 only afterwards.
					AudioService.onPlaylistExpanded(pl2);
					if (pl2 != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PL_MAN_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio548615_PlaylistManager.setSharedPlaylist(pl2);					
						localIntent.putExtra(PL_MAN_PARAM_PLAYLIST_ID,
								pl2.id);
						this.localBroadcastManager.sendBroadcast(localIntent);
					}
					// Runs after the EXPANDED broadcast on the same thread, so the status goes on
					// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						this.savePlaylist(pl2, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, plid);	
				}				
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is shared at this moment, which may be null.
			this.setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = Audio548615_PlaylistManager
					.getSharedPlaylist();
			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			
			this.savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// The worker handles intents one at a time, so a CANCEL queued there would run only after
		// the work it should stop. This method runs on the main thread as soon as the intent
		// arrives.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
