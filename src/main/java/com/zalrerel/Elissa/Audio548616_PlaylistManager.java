/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist's tracks from string-array resources, and saving a playlist to a file. Each
 * step records its progress as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so static helpers such as isExpanding can query it from other components
 * without an instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is kept in a static field that callers read and
 * replace through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is intercepted in
 * onStartCommand, on the main thread, so it can flag cancellation while another queued intent is
 * still running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548616_PlaylistManager extends IntentService
{
	// Possible actions to pass in the Intent argument to the PlaylistManager's
	// onHandleIntent method:

	// Loads a playlist into the AudioService.
	private static final String ACTION_LOAD   = "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.LOAD";

	// Expands the tracks in the last-loaded playlist.
	// The expanded playlist replaces the last-loaded playlist.
	private static final String ACTION_EXPAND = "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.EXPAND";

	// Saves the last-loaded playlist to disk in the file specified by the
	// extra EXTRA_FILENAME.
	private static final String ACTION_SAVE   = "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.SAVE";

	// Cancels loading or expanding; handled in onStartCommand.
	private static final String ACTION_CANCEL = "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent back to receivers; ERROR always carries EXTRA_STATUS,
	 * plus the filename or playlist id when known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys for Intent extras, used both in requests to this service and in the broadcasts it
	 * sends.
	 */
	private static final String EXTRA_FILENAME             = "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS    = "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = "com.zalrerel.Elissa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID         = "com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l;

	/**
	 * The status name is persisted under STATUS_KEY in this preferences file, which readStatus and
	 * setStatus share.
	 */
	private static final String PREFS_NAME = "com.zalrerel.Elissa.Audio548616.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * The in-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read their EXTRA_STATUS from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onDestroy and onStartCommand touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader     playlistIo;
	private volatile PlaylistExpander   playlistExpander;

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and polled by onHandleIntent between steps.
	 */
	private volatile     boolean            cancelled;
	private              LocalBroadcastManager broadcastManager;

	public Audio548616_PlaylistManager() 
	{
		// The name is given to the IntentService worker thread.
		super("Audio548616_PlaylistManager");
	}

	/**
	 * Creates an intent that, when fired, starts the PlaylistManager and 
	 * requests that it load a new playlist.
	 * 
	 * This static method takes care of setting the action, filename, and
	 * maxAgeMillisecs extras in the Intent object.
	 * 
	 * @param context The context in which to make the intent.
	 * @param filename The location of the playlist filename.
	 * @return The Intent object, which needs to be passed to a method such as
	 * startService.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548616_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null with status NOT_FOUND, STALE or ERROR_LOADING; on
	 * cancellation it returns null and leaves the status as LOADING for onHandleIntent to replace.
	 * On success it notifies AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistIo = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistIo != null) 
		{
			try 
			{
				long startTime = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// A failure status is set before the combined check, so a failed load reports
				// ERROR_LOADING even if it was also cancelled.
				if (playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ( (playlistIo.isCancelled())
						|| (playlistIo.hasFailed()) )
					return null;

				// With startTime 1,000,000 and a file timestamp of 900,000, the age is 100,000 ms,
				// which is fresh under the one-day default but stale with a limit of 60,000. A
				// negative age, meaning the timestamp is in the future, is also treated as stale.
				long fileAge = startTime - playlistIo.timestamp;
				if ( (maxAgeMillisecs > 0l)
						&& ( (fileAge < 0l)
								|| (fileAge > maxAgeMillisecs) ) )
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is only built after the age check, so a stale file is never turned
				// into a Playlist.
				playlist = playlistIo.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context, even when no
	 * service instance exists. It returns UNKNOWN when the key is absent, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if ( (sp != null)
				&& (sp.contains(STATUS_KEY)) )
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ strings, so receivers can build the full
	 * action names from it.
	 */
	public static String getPackagePrefix()
	{
		return "com.zalrerel.Elissa.Audio548616.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * without touching the disk.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist == null)
				|| (filename == null)
				|| ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves playlistIo running, so a save in progress
		// is not cancelled.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from an earlier load, so onDestroy and onStartCommand act on
		// this save's loader.
		playlistIo = new PlaylistLoader(playlist);
		if (playlistIo == null)
			return;

		try {
			playlistIo.save(this, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is updated first, then the name is written with commit, which writes
	 * synchronously, so readStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);

	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent, and every broadcast path
		// depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy()
	{
		// The expander is cancelled in every case, but the loader is spared while saving.
		if (status != PlaylistStatus.SAVING)
		{
			if ( (playlistIo != null)
				&& ( (playlistIo.isPending())
					|| (playlistIo.isRunning())) )
			{
				playlistIo.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( (playlistExpander != null)
			&& ( (playlistExpander.isPending())
				|| (playlistExpander.isRunning())) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) 
		{
			// LOADING is set before the filename is validated, so isLoadingOrExpanding reports
			// true from the start of the request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sends 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
			if ( (filename == null)
					|| ("".equals(filename)) )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation takes precedence over the load result, so a cancelled request reports
			// CANCELLED_LOADING rather than NOT_LOADED.
			if ( (cancelled)
					|| ( (playlistIo != null)
							&& (playlistIo.isCancelled()) )
							|| ( (playlistExpander != null)
								&& (playlistExpander.isCancelled()) ) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, or ERROR_LOADING.
			if (playlist == null) 
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else 
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load; a failed load keeps the
					// previous one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
		}

		else if (ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);

			// The template supplies the id, name, repeat mode and shuffle mode; the tracks come
			// from four string-array resources named by the extras.
			Playlist playlistTemplate = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlistTemplate != null)
			{
				String playlistId  = playlistTemplate.id;
				int    filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int    descResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int    typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename    = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so saving can still be requested, and
				// savePlaylist then fails with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTemplate.id);
					return;
				}
				else if (playlistTemplate != null)
				{
					Resources r = getResources();
					if (r != null)
					{
						playlistExpander = new PlaylistExpander(playlistTemplate.id, 
								playlistTemplate.name);
						if (playlistExpander != null)
						{
							String sArray1[] = r.getStringArray(filesResId);
							String sArray2[] = r.getStringArray(titlesResId);
							String sArray3[] = r.getStringArray(descResId);
							String sArray4[] = r.getStringArray(typesResId);

							playlistExpander.repeatMode = playlistTemplate.repeatMode;
							playlistExpander.shuffleMode = playlistTemplate.shuffleMode;

							// The four arrays are passed in the order files, titles, descriptions,
							// track types.
							expandedPlaylist = playlistExpander.addTracks(sArray1, sArray2, sArray3, sArray4).build();
						}
					}
				}
				// Checked after building, so a cancel that arrives during addTracks discards the
				// result.
				if ( (playlistExpander != null)
						&& (playlistExpander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the static field is
					// replaced and before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
					return;
				}
				// A template existed, but no expanded playlist was built; an error with no
				// playlist id below means there was no template at all.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds when this intent reaches the front of the
			// queue.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

		else if (ACTION_CANCEL.equals(action))
		{
			// The cancel work happens in onStartCommand; by the time the intent reaches the queue,
			// nothing is left to do.
			return;
		}

		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the work already running instead of waiting behind it.
		if ( (intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction())) )
		{
			cancelled = true;
			if (playlistIo != null)
				playlistIo.state = PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping the service triggers onDestroy, which also cancels a pending or running
			// expander or loader.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
