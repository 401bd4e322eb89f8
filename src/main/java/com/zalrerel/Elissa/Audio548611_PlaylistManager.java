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

/**
 * Handles one intent at a time on a worker thread. CANCEL is acted on in onStartCommand on the
 * main thread, so it can stop a load or expansion that is already running. Every status change is
 * also saved to SharedPreferences for other components.
 */
public class Audio548611_PlaylistManager extends IntentService {
	
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;   // Local Broadcast Manager            
    /**
     * Never cleared, so every later LOAD or EXPAND handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;   // Set to True when a cancel intent is received
    /**
     * Static so the playlist outlives this service instance, which stops when its queue is empty.
     */
    private static Playlist currentPlaylist;
	
	public Audio548611_PlaylistManager() {
		super("Audio548611_PlaylistManager");
	}    
	
	
	/**
	 * Creates an intent to have the PlaylistManagerService load a playlist in its own thread.
	 * The playlist is loaded whatever the age of its file.
	 * 
	 * @param context - android context - used to set the component for the intent.
	 * @param filename - name of file containing the playlist to be loaded.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		
		Intent intent = new Intent ("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.LOAD", null, context, Audio548611_PlaylistManager.class);
		intent.putExtra ("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);	
		// 0 accepts a file of any age. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra ("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
    
    
	/**
	 * Loads the playlist from the file filename and hands it to the AudioService.
	 * Sets status to reflect the result of loading the playlist.
	 * 
	 * @param filename - the name of the file that contains the playlist.
	 * @param ageInMillisecs - maximum age of file in milliseconds for it to be considered fresh.  If the
	 * file is older, status is set to STALE and null is returned.  A value of 0 or less accepts any age.
	 * @return the loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylistFile (String filename, long ageInMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	    		long timeNow = System.currentTimeMillis();
	    		loader.load(this, filename);
				// On cancel without an exception, no status is set here, the caller's
				// LOADING stays, and null is returned; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from a time taken before reading. A negative value, meaning
					// the file time is in the future, counts as stale. For example, with a limit
					// of 86,400,000 (one day), a file written 25 hours earlier gives 90,000,000
					// and is STALE.
					long oldness = timeNow - loader.timestamp;
					if (ageInMillisecs > 0 && (oldness < 0L || oldness > ageInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent checks for
						// cancellation, so it may hold a playlist that is then reported as
						// cancelled.
						AudioService.onPlaylistLoaded (playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			if (errorStatus != null) {
				setStatus (errorStatus);
			}	    	
		}
		return playlist;
	}
	
	
	/**
	 * Get the last saved status value for the playlist manager.
	 * @param context - context that status should apply to.
	 * @return the last saved status, or UNKNOWN if no status has been saved.
	 */
	static PlaylistStatus getSavedStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ("com.zalrerel.Elissa.Audio548611.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains ("STATUS")) {
			// The stored string must be a PlaylistStatus name, otherwise valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString ("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}


	/**
	 * Busy means a load or an expansion is running; either one ends with a broadcast.
	 */
	static boolean isActive (ContextWrapper context) {
		PlaylistStatus status = getSavedStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding (ContextWrapper context) {
		return getSavedStatus (context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * True once the playlist has been saved and no later load or expansion has replaced it.
	 */
	static boolean isSaved (ContextWrapper context) {
		return getSavedStatus (context) == PlaylistStatus.SAVED;
	}

	
	/**
	 * The prefix ends with a dot, so a bare action or extra name can be appended directly.
	 */
	public static String getPackagePrefix() {
		return "com.zalrerel.Elissa.Audio548611.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * Saves playlist
	 * @param playlist - playlist to save.
	 * @param fileName - name of file to save to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name reports ERROR_SAVING, and the error broadcast may then carry no
		// filename.
		if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError (fileName, null/*stationId*/);
		} else {
    		setStatus(PlaylistStatus.SAVING);
    		Intent saved;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	    		try {
					loader.save(this, fileName);
		    		setStatus(PlaylistStatus.SAVED);
		    		saved = new Intent();
	        		saved.setAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        		saved.addCategory(Intent.CATEGORY_DEFAULT);
	        		saved.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);
	                broadcastManager.sendBroadcast (saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError (fileName, null/*stationId*/);
				}
			}				
		}
		
		
	}
	
	
    /**
     * Set status of the playlist manager and save it to SharedPreferences
     * for use by other components. 
     * @param newStatus - new PlaylistStatus.
     */
    private void setStatus (PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences ("com.zalrerel.Elissa.Audio548611.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// commit writes synchronously, so getSavedStatus sees the new value as soon as this
			// returns.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString ("STATUS", newStatus.name());
				editor.commit();	
			}
		}    	
    }
    
    
    /**
     * Broadcasts an error together with the current status.
     * @param fileName - the name of the file involved (can be null).
     * @param stationId - the id of the playlist involved (can be null).
     */
    private void broadcastError (String fileName, String stationId) {
		Intent error = new Intent();
		error.setAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		error.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			error.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);
		}
		if (stationId != null) {
			error.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", stationId);
		}
        broadcastManager.sendBroadcast (error);    	
    }
    

    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
    
    @Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
    @Override
    public void onDestroy() {
    	// Only cancel if the loader or expander have been created and set!! 
    	if (status != PlaylistStatus.SAVING && loader != null 
    			&& (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   		
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Flags are set here, before the intent is queued, so a running job sees them. The intent
		// still goes to super and reaches onHandleIntent, which ignores it.
		if (intent != null && "com.zalrerel.Elissa.Audio548611.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true; 
        	// Only cancel if the loader or expander have been created and set!! 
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

    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
    	
	    final String action = intent.getAction();
	    if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.LOAD".equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
	    	// The one-day default (86,400,000 ms) applies only when the extra is absent.
	    	long ageInMillisecs = intent.getLongExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // Default to 1 day
	        if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null/*stationId*/);
	            return;
	        }
	        
	        Playlist playlist = loadPlaylistFile (filename, ageInMillisecs);
	        // Cancellation is checked first, so it wins even if a playlist was loaded.
	        if (cancelled || (loader != null && loader.isCancelled()) 
	        		|| (expander != null && expander.isCancelled())) {
	        	setStatus (PlaylistStatus.CANCELLED_LOADING);
				broadcastError (filename, null/*stationId*/);
	        } else if (playlist != null) {
	            if (playlist != null) {
	        		Intent loaded = new Intent();
	        		loaded.setAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        		loaded.addCategory(Intent.CATEGORY_DEFAULT);
	        		currentPlaylist = playlist;
	        		loaded.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
	        		loaded.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                broadcastManager.sendBroadcast (loaded);
	            }
	        } else {
	    		Intent notLoaded = new Intent();
	    		notLoaded.setAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    		// Tells receivers why loading failed, for example STALE, NOT_FOUND or
	    		// ERROR_LOADING.
	    		notLoaded.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
	    		notLoaded.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast (notLoaded);
	        }

	    } else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	Playlist playlist = currentPlaylist;
	    	if (playlist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError (null, null);
	    		return;
	    	}
	    	String playlistId = playlist.id;
	    	// Resource ids of the string arrays the playlist is expanded from
	    	int followFilesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0);
	    	int movieTitlesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	int playlistDescriptionsResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	int trackTypesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	String saveFilename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
	    	// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
	    	boolean shouldSavePlaylist = !"".equals(saveFilename) 
	    			&& intent.getBooleanExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
	    	
			Playlist expandedPlaylist = null;
	    	// A cancel received before expansion starts skips the resource lookups.
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlist.id/*playlistId*/);
	    		return;
	    	} else {
	        	Resources res = getResources();
	        	if (res != null) {
	    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    			if (expander != null) {
	        			// A missing resource-id extra (0) makes getStringArray throw
	        			// Resources.NotFoundException.
	        			String [] followFiles = res.getStringArray (followFilesResId);
	        			String [] movieTitles = res.getStringArray (movieTitlesResId);
	        			String [] playlistDescriptions = res.getStringArray (playlistDescriptionsResId);
	        			String [] trackTypes = res.getStringArray (trackTypesResId);
	        			expandedPlaylist = expander.addTracks(followFiles, movieTitles, 
	        					playlistDescriptions, trackTypes).build();
	    			}
	    		}
	    	}
	    	// Cancellation during expansion takes priority over any result.
	    	if (expander != null && expander.isCancelled()) {
	    		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlistId);
	    	} else if (expandedPlaylist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(expandedPlaylist);
	            if (expandedPlaylist != null) {
	        		Intent expanded = new Intent();
	        		expanded.setAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        		expanded.addCategory(Intent.CATEGORY_DEFAULT);
	        		// The current playlist is replaced only after a successful, uncancelled
	        		// expansion.
	        		currentPlaylist = expandedPlaylist;
	        		expanded.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                broadcastManager.sendBroadcast (expanded);
	            }	    		
	    		if (shouldSavePlaylist) {
	    			savePlaylist (expandedPlaylist, saveFilename);
	    		}
			} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, playlistId);
	    	}
	    } else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.SAVE".equals(action)) {
    		// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
    		// filename.
    		setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
        	savePlaylist (currentPlaylist, filename);
	        return;
	    } else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.CANCEL".equals(action)) {
	    	// Cancelling is handled in onStartCommand
	    }
        return;	
    }


}
