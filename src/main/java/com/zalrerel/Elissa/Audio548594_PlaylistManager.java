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
 * Runs each intent on one worker thread, one after another. Cancellation is therefore caught in
 * onStartCommand, which runs on the main thread while the worker is still busy.
 */
public class Audio548594_PlaylistManager extends IntentService {
    
   /** My constructor passes a name to IntentService's constructor. */
    public Audio548594_PlaylistManager() {
        super("Audio548594_PlaylistManager");
    } // end constructor

    // Intent action to load a playlist from disk.
    private static final String ACTION_LOAD = "com.zalrerel.Elissa.Audio548594.PlaylistManager.action.LOAD";
    
    // Intent action to expand a loaded playlist, optionally saving it afterwards.
    private static final String ACTION_EXPAND = "com.zalrerel.Elissa.Audio548594.PlaylistManager.action.EXPAND";
    
    // Intent action to save a playlist following post-processing (expanding, download of metadata).
    private static final String ACTION_SAVE = "com.zalrerel.Elissa.Audio548594.PlaylistManager.action.SAVE";
    
    // Intent action to cancel loading/expanding/saving operations.
    private static final String ACTION_CANCEL = "com.zalrerel.Elissa.Audio548594.PlaylistManager.action.CANCEL";
    
    // Extra for the feed filename, receiving with ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents.
    static private final String EXTRA_FEED_FILENAME = "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME";
    
    // Extra for the maximum age for the playlist in milliseconds, the default value is 1 day, receiving with ACTION_LOAD intents.
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Default max-age.
    static private final long MAX_AGE_MILLISECS_DAY = 1000 * 60 * 60 * 24;
    
    // Extra for the integer resource ID of the array of files (URLs) for post-processing, receiving with ACTION_EXPAND intents.
    static private final String EXTRA_FILES_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID";
    
    // Extra for the integer resource ID of the array of Titles for post-processing, receiving with ACTION_EXPAND intents.
    static private final String EXTRA_TITLES_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID";
    
    // Extra for the integer resource ID of the array of descriptions for post-processing, receiving with ACTION_EXPAND intents.
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    // Extra for the integer resource ID of the array of track_types for post-processing, receiving with ACTION_EXPAND intents.
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Extra for whether to save the playlist after expanding, receiving with ACTION_EXPAND intents.
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Sent broadcast Intents action for when a playlist is loaded.
    static private final String PLAYLIST_LOADED_EVENT = "com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    // Sent broadcast Intents action for when a playlist could not be loaded.
    static private final String PLAYLIST_NOT_LOADED_EVENT = "com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // Sent broadcast Intents action for when a playlist has been expanded.
    static private final String PLAYLIST_EXPANDED_EVENT = "com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    // Sent broadcast Intents action for when a long-running operation fails or is cancelled.
    static private final String ERROR_EVENT = "com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.ERROR";
    
    // Sent Broadcast Intents action for when a playlist has been saved.
    static private final String PLAYLIST_SAVED_EVENT = "com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Name of the shared preferences holding the status.
    static private final String STATUS_PREFS = "com.zalrerel.Elissa.Audio548594.PlaylistManager";
    
    // Key of the status in the shared preferences.
    static private final String STATUS_PREF_KEY = "STATUS";
    
    // Extra for the Bundle status.
    static private final String EXTRA_LOAD_STATUS = "com.zalrerel.Elissa.PlaylistManager.extra.STATUS";
    
    // Extra for the Bundle PlaylistID.
    static private final String EXTRA_PLAYLIST_ID = "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID";
    
    // Local broadcast manager.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // Holds the current, shared playlist.
    static private Playlist sharedPlaylist = null;
    
    // Holds true when the current loading operation is requested to be cancelled.
    private volatile boolean cancelRequested = false;
   
    // Holds the current status of the PlaylistManager, including loading, storing, unknown, etc.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Holds a reference to loader, if there is one.
    private volatile Playlist.PlaylistLoader loader = null;
    
    // Holds a reference to expander, if there is one.
    private volatile Playlist.PlaylistExpander expander = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    } // end onCreate()
    
    // Static methods for Activities and Intents.
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio548594_PlaylistManager.class);        
        loadIntent.putExtra(EXTRA_FEED_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default
        // applies only when this extra is missing.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
	} // end createLoadIntent(Context, String)
    
    /**
     * This prefix is shared by the action and broadcast constants. The extra keys use a shorter
     * prefix and do not start with it.
     */
    static public String getActionPrefix() {
        return "com.zalrerel.Elissa.Audio548594.PlaylistManager.";
    } // end getActionPrefix()
    
    /**
     * Static, so the playlist outlives any single service instance and is visible process-wide. It
     * is replaced only on a successful load or expand.
     */
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    static void setSharedPlaylist(Playlist p) { sharedPlaylist = p; }
    
    /**
     * Status comes from shared preferences rather than the instance field, so components outside
     * the service can read it. A stored value must be a PlaylistStatus constant name, because
     * valueOf throws on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = wrapper.getSharedPreferences(STATUS_PREFS, 0);
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREF_KEY)) {
             s = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    } // end readStatus(ContextWrapper)
    
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = Audio548594_PlaylistManager.readStatus(wrapper);
        // EXPANDING counts as loading, so callers that show loading progress keep doing so during
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // end isLoading(ContextWrapper)
    
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio548594_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    } // end isExpanding(ContextWrapper)
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = Audio548594_PlaylistManager.readStatus(wrapper);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // for animating
    } // end isSaving(ContextWrapper)

    /**
     * Saves the playlist to disk and broadcasts the result.
     * 
     * @param playlist to save.
     * @param filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
        // disk.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // end if playlist, filename are not valid
        
        setStatus(PlaylistStatus.SAVING);
        // The loader also performs the save. It is stored in the field so onStartCommand can reach
        // it, though onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        } // end if there is no loader
        
        try {
            loader.save(this, filename);
            // The status is committed before the broadcast, so receivers calling readStatus
            // already see SAVED.
            setStatus(PlaylistStatus.SAVED);
            
            { // send the broadcast, that the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_EVENT);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FEED_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } // end sending the broadcast, that the playlist has been saved
        } // end try
        
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } // end catch
    } // end savePlaylist(Playlist, String)
    
    /**
     * Loads the playlist, from disk.
     * Does NOT post process the playlist.
     * 
     * @param filename to load playlist from.
     * @param max_age_millisecs maximum age for playlist before attempting to reload it.
     * @return new Playlist containing audio items, or null.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading so that the load's own duration does not count
                // toward the playlist's age.
                long nowInMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // no-op, error, or cancel occured.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: max age 86,400,000 ms (one day) and a timestamp two days old give
                    // an age of 172,800,000, which is STALE. A timestamp later than now gives a
                    // negative age and is also STALE.
                    long ageInMillisecs = nowInMillisecs - loader.timestamp;
                    if (max_age_millisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } // end if the loaded playlist is too old.
                    else {
                        // A playlist is returned only when it is fresh. Every other outcome
                        // returns null and leaves the reason in status.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is notified before onHandleIntent publishes sharedPlaylist
                        // and sends PLAYLIST_LOADED_EVENT.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end if it's possible to do the work
        return playlist;
    } // end loadPlaylist(String, long)
    
    /**
     * Records the status and stores it in the shared preferences.
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is used by broadcastError. The preference is used by readStatus in other
        // components.
        this.status = status;
        
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, 0);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            } // end if there is an editor
        } // end if there is a status store
    } // end setStatus(PlaylistStatus)
    
    private void broadcastError(String feedFilename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_EVENT);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so callers set the failure status before calling this.
        broadcastIntent.putExtra(EXTRA_LOAD_STATUS, status.name());
        if (feedFilename != null) {
            broadcastIntent.putExtra(EXTRA_FEED_FILENAME, feedFilename);
        } // end if there's a feedFilename
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        } // end if there's a playlistID
        broadcastManager.sendBroadcast(broadcastIntent);
    } // end broadcastError(String, String)
    
    /**
     * In handling the Intent, the PlaylistManager can load the current playlist from a local file, EXPAND a loaded playlist, or save it.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so readers see activity at
                // once.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = workIntent.getStringExtra(EXTRA_FEED_FILENAME);
                final long max_age_millisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
                else do {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Checked after loadPlaylist returns, so a cancel that arrives during loading
                    // is reported as CANCELLED_LOADING instead of a load result.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } // end if the loading task has been cancelled
                    // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. The status extra
                    // tells receivers which one occurred.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_EVENT);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_LOAD_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FEED_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        break;
                    }
                    if (playlist != null) {
                        { // send the broadcast, that the playlist is loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_EVENT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers can fetch it with
                            // getSharedPlaylist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FEED_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } // end sending the broadcast, that the playlist is loaded.
                        break;
                    }
                } while (false);
            } // END: does the work of loading a playlist
            
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on whatever is in sharedPlaylist, so a LOAD must have succeeded
                // earlier. Intents queued in order run in order.
                final Playlist loadedPlaylist = sharedPlaylist;
                Playlist enrichedPlaylist = null;
                
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // end if we can't post-process a non-existing playlist
                
                else {
                    final String playlistID = loadedPlaylist.id;
                    // All four IDs default to 0. Each must name a string-array resource, because
                    // getStringArray throws for an unknown ID.
                    final int filesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String feedFilename = workIntent.getStringExtra(EXTRA_FEED_FILENAME);
                    // A null filename passes this check. In that case savePlaylist reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(feedFilename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } // end if the loading task has been cancelled
                    
                    else do { // inner loop: so that we can easily get from anywhere in here
                        final Resources resources = getResources();
                        if (resources == null) {
                            break;
                        } // end if no Resources
                        
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander == null) {
                            break;
                        } // end if no expander could be created
                        
                        final String[] download_urls = resources.getStringArray(filesResID);
                        final String[] fallback_titles = resources.getStringArray(titlesResID);
                        final String[] fallback_descriptions = resources.getStringArray(descriptionsResID);
                        final String[] track_types = resources.getStringArray(trackTypesResID);
                        
                        // The constructor takes only the ID and name, so the rest of the playlist
                        // metadata is copied across here.
                        expander.description = loadedPlaylist.description;
                        
                        enrichedPlaylist = expander.addTracks(download_urls, fallback_titles, fallback_descriptions, track_types).build();
                    } while (false); // end inner loop
                    
                    // The cancel check comes before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } // end if the loading task has been cancelled
                    
                    else if (enrichedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } // end if we couldn't post-process a loaded playlist
                    
                    else { // Evidently, the enrichedPlaylist has successfully been created.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives enrichedPlaylist, before sharedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(enrichedPlaylist);
                        if (enrichedPlaylist != null) {
                            { // send the broadcast, that the playlist has been post-processed.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_EVENT);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers see the expanded
                                // playlist.
                                sharedPlaylist = enrichedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, enrichedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            } // end sending the broadcast, that the playlist has been post-processed.
                        } // end if
                        
                        
                        // Saving follows the broadcast, so the status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(enrichedPlaylist, feedFilename);
                        } // end if we're saving the playlist
                    } // end scope after the enrichedPlaylist has been created.
                }
            } // END: post-processing a loaded playlist.
            
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String feedFilename = workIntent.getStringExtra(EXTRA_FEED_FILENAME);
                // Saves whichever playlist was last loaded or expanded. A null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, feedFilename);
            } 
            
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } 
        } // end if the work intent
    } // end onHandleIntent(Intent)
    
    /**
     * Override in order to be able to handle the ACTION_CANCEL Intent.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // This runs on the main thread, outside the worker's queue, so it reaches a load or expand
        // already in progress. The volatile fields make the change visible to the worker.
        if (workIntent != null && ACTION_CANCEL.equals(workIntent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } // end if there is a loader
            if (expander != null) {
                expander.cancel();
            } // end if there is an expander
            // Ending the service quits IntentService's looper, so intents still queued behind the
            // running one are dropped.
            stopSelf();
        } // end if we're cancelling a long-running operation.
        // The cancel intent is still queued, and the worker treats it as a no-op.
        return super.onStartCommand(workIntent, flags, startId);
    } // end onStartCommand(Intent, int, int)
    
    @Override
    public void onDestroy() {
        // A loader in the middle of saving is left alone, so ending the service does not cut a
        // save short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // end if not saving
        // Unlike the loader, an expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        } // end if there is an expander
        super.onDestroy();
    } // end onDestroy()
} // end Audio548594_PlaylistManager class
