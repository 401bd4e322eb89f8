/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the operation from the
 * intent action. Loading goes through loadPlaylist, expanding builds a new playlist from four
 * string-array resources with a PlaylistExpander, and saving goes through savePlaylist. Each step
 * records a PlaylistStatus with setStatus, which keeps it in a volatile field and in shared
 * preferences so the static readStatus helpers can answer without a running service. The static
 * currentPlaylist is the playlist that expand and save act on, and a successful load or expand
 * replaces it. Cancel requests are handled in onStartCommand on the main thread, so they reach a
 * running loader or expander before its queued work finishes.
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

public class Audio548607_PlaylistManager extends IntentService {
	
	// constants
	
	// actions and extras
	final private static String ACTION_PREFIX = "com.zalrerel.Elissa.Audio548607.PlaylistManager.";
	
	final private static String EXTRA_PREFIX = "com.zalrerel.Elissa.PlaylistManager.";
	final private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	final private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Age limit for a loaded playlist. A value of zero or less accepts any age, and onHandleIntent
	 * assumes 24 hours when the extra is absent.
	 */
	final private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for loading and also for saving. onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance. Other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every result goes out as an in-process local broadcast through this
	 * manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// prepares Playlist objects and writes them to the file system
	
	public Audio548607_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio548607_PlaylistManager");
	}

	// static methods
	static Intent createLoadIntent(Context context, String loadFilename) {
		// A max age of 0 switches off the age check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		final Intent loadIntent = new Intent(Audio548607_PlaylistManager.ACTION_LOAD, null, context, Audio548607_PlaylistManager.class);
		loadIntent.putExtra(Audio548607_PlaylistManager.EXTRA_FILENAME, loadFilename);
		loadIntent.putExtra(Audio548607_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return loadIntent;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio548607_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		final SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	// called when the service is no longer needed and can be destroyed 
	
	@Override
	public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, because
        // savePlaylist reuses this field for the write.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); // which operation to perform: load, expand, save, or cancel operation
			// handle loading
			if (ACTION_LOAD.equals(action)) {
				
				// initialize status message
				setStatus(PlaylistStatus.LOADING);
				
				// get filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used when the intent omits
				// the extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A missing or empty filename skips loading entirely and broadcasts ERROR_LOADING
				// with no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// prepare playlist
			        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			        
			        // only proceed if playlist loading wasn't cancelled
			        if (this.cancelled ||
			        		this.loader != null && this.loader.isCancelled() ||
			        		this.expander != null && this.expander.isCancelled()) {
			        	// Cancellation takes precedence over a result: any playlist that came back
			        	// is dropped, and the error broadcast carries CANCELLED_LOADING.
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        } else {
			        	if (playlist != null) {
			        		// notify UI thread that the playlist was loaded
			        		if (playlist != null) {
			    				Intent localIntent = new Intent();
			    				localIntent.setAction(Audio548607_PlaylistManager.BROADCAST_PREFIX + Audio548607_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// The shared playlist is replaced before the broadcast is sent, so
			    				// receivers calling getCurrentPlaylist see the loaded one.
			    				Audio548607_PlaylistManager.currentPlaylist = playlist;
			    				localIntent.putExtra(Audio548607_PlaylistManager.EXTRA_FILENAME, filename);
			    				localIntent.putExtra(Audio548607_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			    				this.broadcastManager.sendBroadcast(localIntent);
			        		}	
			        	} else { // we were unable to load the existing playlist
			        		// notify UI thread that the playlist wasn't loaded
			        		Intent localIntent = new Intent();
			        		// The status extra tells receivers why nothing was loaded. It is
			        		// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or LOADING
			        		// if the loader stopped without failing.
			        		localIntent.setAction(Audio548607_PlaylistManager.BROADCAST_PREFIX + Audio548607_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			        		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		localIntent.putExtra(EXTRA_STATUS, this.status.name());
			        		localIntent.putExtra(EXTRA_FILENAME, filename);
			        		this.broadcastManager.sendBroadcast(localIntent);
			        	}
			        }
				}
	        // handle expanding
			} else if (ACTION_EXPAND.equals(action)) {
				// update status
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion always starts from the shared current playlist. With none set, the
        		// branch at the end reports ERROR_EXPANDING without a filename or playlist id.
        		final Playlist oldPlaylist = Audio548607_PlaylistManager.currentPlaylist;
        		final String oldPlaylistId;
        		Playlist newPlaylist = null;
        		if (oldPlaylist != null) {
        			oldPlaylistId = oldPlaylist.id;
	    			// Each id defaults to 0 when absent. Resources.getStringArray throws
	    			// Resources.NotFoundException for an unknown id, so callers must pass all
	    			// four.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Saving after expansion happens only when the extra asks for it and the
	    			// filename is not empty.
	    			boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			// check to see if the operation was already cancelled
	    			if (this.cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        	broadcastError(null, oldPlaylist.id);
	    				return;
	    			} else if (oldPlaylist != null) { // expand the selected playlist
		    			final Resources resources = getResources();
		    			if (resources != null) {
		    	    		// The expander is stored in the field before building, so a cancel
		    	    		// arriving during addTracks or build can reach it.
		    	    		this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
		    	    		if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
	    			    		final String[] titles = resources.getStringArray(titlesResId);
	    			    		final String[] descriptions = resources.getStringArray(descriptionsResId);
	    			    		final String[] trackTypes = resources.getStringArray(trackTypesResId); 
	    			    		newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();	
	    			    	}
		    	    	}
	    			}
	    			// A cancelled expander wins even if build returned a playlist.
	    			if (this.expander != null && this.expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        	broadcastError(null, oldPlaylistId);
	    			} else if (newPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before any receiver of the
                        // broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
	    				if (newPlaylist != null) { // selected playlist expanded into a new one 
	    					// notify UI thread that the playlist was expanded
		    				Intent localIntent = new Intent();
		    				localIntent.setAction(Audio548607_PlaylistManager.BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
		    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist replaces the shared one before the broadcast,
		    				// so a later save writes the expanded version.
		    				Audio548607_PlaylistManager.currentPlaylist = newPlaylist;
		    				localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				this.broadcastManager.sendBroadcast(localIntent);
		    			}
	    				// save playlist if necessary
	    				if (savePlaylist) {
	    					// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
	    					// ERROR_SAVING.
	    					savePlaylist(newPlaylist, filename);
	    				}
	    			} else { // unable to expand the selected playlist
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	    			}
        		} else { // there was no selected playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
        		// Writes whatever playlist is current. A null playlist or a missing filename ends
        		// in ERROR_SAVING.
        		savePlaylist(Audio548607_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns the loaded playlist only when the status ends as FRESH; otherwise it returns null
	 * with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // count towards the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING.
                // onHandleIntent then sees the cancellation and reports CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = now - this.loader.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // passes a limit of 86,400,000. A timestamp later than now gives a negative
                    // age, which counts as STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // reads existing playlist from file system
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass. A
                // missing file gets the distinct NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
	/**
	 * Replaces the loader field with one that wraps the playlist. onDestroy leaves it alone while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// report completion to the UI thread
				final Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
		// cache status in shared preferences
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from the field, so callers set the status first. Filename and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (oldPlaylistId != null) {
	    	localIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		this.broadcastManager.sendBroadcast(localIntent);
	}
	
	// cancels the current operation
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel interrupt work
		// already running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) { 
					this.expander.cancel();
				}
				// The cancel intent is still passed to super, so it gets queued, and
				// onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// actions
	final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Full action strings that the other intents must carry for onHandleIntent to recognise them.
	 */
	final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// preferences
	final private static String PREFS_NAME = "com.zalrerel.Elissa.Audio548607.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and readStatus reads it.
	 */
	final private static String PREF_STATUS = "STATUS";
	
	// intent broadcasts
	final private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Broadcast names are appended to BROADCAST_PREFIX to form the full broadcast action.
	 */
	final private static String BROADCAST_ERROR = "ERROR";
	final private static String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	final private static String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
}
