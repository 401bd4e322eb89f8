/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling one queued
 * intent at a time. Each step's PlaylistStatus is kept in a field and written to shared
 * preferences, so any component can query progress through the static getters. The process-wide
 * static currentPlaylist is replaced after a successful load or expand and is read by SAVE and
 * EXPAND. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * that carries the status. CANCEL is caught in onStartCommand on the main thread, so it can flag
 * the loader or expander of the job already running.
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

public class Audio548548_PlaylistManager extends IntentService
{	
	/**
	 * Static, so it outlives service instances; it is written by LOAD, EXPAND and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio548548_PlaylistManager()
	{
		super("Audio548548_PlaylistManager");
	}
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set it stays true for this service instance, and both LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix()
	{
		return ("com.zalrerel.Elissa.Audio548548.PlaylistManager.");
	}

	/**
	 * Reads the persisted status, so callers need only a ContextWrapper, not the service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		// The field is kept as well, because broadcastError reports it.
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences("com.zalrerel.Elissa.Audio548548.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs != null ? sharedPrefs.edit() : null;

		if (editor != null)
		{
			editor.putString("STATUS", status.name());
			// commit writes synchronously, so getStatus sees the new value as soon as this
			// returns.
			editor.commit();
		}
	}
	
	static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.zalrerel.Elissa.Audio548548.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			value = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return (value);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio548548_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio548548_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist. An intent without this extra gets
		// one day (86400000 ms).
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		
		return (intent);
	}
	
	/**
	 * Returns null when the load is cancelled, stale, not found or fails. Every outcome except
	 * cancel sets its own status.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();			
		if (this.loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				
				// Cancelled loads return null without setting a new status; failed loads set
				// ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long ageMilliseconds = (now - this.loader.timestamp);
					// Example: maxAge 86400000 and a timestamp two hours old give an age of
					// 7200000, so the playlist is FRESH. A timestamp in the future gives a
					// negative age and is STALE unless maxAge is 0 or less.
					if (maxAgeMilliseconds <= 0 || ((ageMilliseconds >= 0) && ageMilliseconds <= maxAgeMilliseconds))
					{
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		Intent intent = null;
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && (filename != null && "".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);			
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					intent = new Intent();
					intent.setAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					
					// Returning skips the error broadcast below; an IOException falls through to
					// it.
					return;
				}
				catch (IOException ie)
				{
					ie.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null)
			intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// IntentService calls onCreate before onHandleIntent, so every broadcast below can use
		// this.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before super queues the intent, so this
			// reaches a load or expand still in progress. The queued CANCEL itself does nothing in
			// onHandleIntent.
			if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;
				
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only loads and expansions are cancelled on destroy.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
				
				// A cancelled load returns null without a status, so CANCELLED_LOADING is set here
				// instead of sending a not-loaded broadcast.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the playlist used for this expansion fixed even if the
				// static field changes.
				final Playlist currentPlaylist = Audio548548_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					final String originalPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;	

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist != null ? currentPlaylist.id : null);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources r = getResources();
						if (r != null)
						{
							// The expander keeps the original id and name and copies the remaining
							// metadata below.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								this.expander.title = currentPlaylist.title;
								this.expander.artwork = currentPlaylist.artwork;
								this.expander.description = currentPlaylist.description;
								this.expander.source = currentPlaylist.source;
								// The four resource arrays are passed as parallel lists of files,
								// titles, descriptions and types.
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A CANCEL that arrives while tracks are added is seen here through the
					// expander.
					if (this.expander != null && this.expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; the static field switches
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zalrerel.Elissa.Audio548548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio548548_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// The status then moves from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so no playlist id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again and replaces it with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.zalrerel.Elissa.Audio548548.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

}
