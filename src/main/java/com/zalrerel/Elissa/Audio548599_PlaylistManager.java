/*
 * Handles four intent actions, built from getActionPrefix(), on the IntentService worker thread
 * one at a time: LOAD reads a playlist file through PlaylistLoader, EXPAND builds a larger
 * playlist from string-array resources with PlaylistExpander, SAVE writes the current playlist,
 * and CANCEL stops work. onStartCommand sees a CANCEL intent on the main thread before it is
 * queued, and flags the loader and expander held in volatile fields. The static currentPlaylist is
 * shared between actions: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences under
 * "STATUS", so static helpers such as isLoadingOrExpanding can check progress from any
 * ContextWrapper. Results go out as local broadcasts whose extras carry the filename, playlist id
 * or status name.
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
import com.zalrerel.Elissa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, saves, and expands playlists and broadcasts the results.
 * 
 * @see IntentService
 */
public class Audio548599_PlaylistManager extends IntentService 
{
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; replaced by a successful LOAD or EXPAND and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast below can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; it is never
     * reset, so once set it marks every later LOAD and EXPAND handled by this instance as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker uses them; each keeps the last instance created, even after its work ends.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    
    public Audio548599_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio548599_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} that launches this service to load the
     * named playlist file with no limit on its age.
     * @param context 
     * @param filename
     * @return an {@link Intent} to launch this service to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        // A MAX_AGE_MILLISECS of 0 makes loadPlaylist skip the age check; without this extra,
        // onHandleIntent would apply a one-day limit.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio548599_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or,
     * after a cancelled load, with the status left unchanged.
     */
    private Playlist loadPlaylist(String sourcePlaylistUrl, long maxAgeMillis)
    {
        long currentMillis, ageMillis;
        
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        
        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load, so time spent reading the file does not count toward its
                // age.
                currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, sourcePlaylistUrl);
                
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before currentMillis, ageMillis exceeds the limit and the
                    // status becomes STALE.
                    ageMillis = currentMillis - playlistLoader.timestamp;

                    // Zero or a negative limit means no age limit.
                    if (maxAgeMillis > 0L)
                    {
                        // A future timestamp counts as stale rather than as age zero.
                        if (ageMillis < 0L) // in case the file timestamp is greater than the current time
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else if (ageMillis > maxAgeMillis)
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            // AudioService is told about the playlist before onHandleIntent sets
                            // currentPlaylist and broadcasts PLAYLIST_LOADED.
                            playlist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
  
    /**
     * Reads the stored status rather than the field, so it works from other components after the
     * service has stopped; it returns UNKNOWN when no status has been written, and a stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences("com.zalrerel.Elissa.Audio548599.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null)
        {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }
    
    /**
     * Used for action and broadcast names, for example the prefix followed by "action.LOAD"; extra
     * keys use a separate prefix.
     */
    public static String getActionPrefix()
    {
        return "com.zalrerel.Elissa.Audio548599.PlaylistManager.";
    }
    
    /**
     * Sets the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * success gives SAVED and a PLAYLIST_SAVED broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and CANCEL now act on this saving loader.
            playlistLoader = new PlaylistLoader(playlist);
            
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // Set before the broadcast, so receivers calling readStatus already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * commit() writes synchronously, so readStatus returns the new value as soon as this method
     * has returned.
     */
    private void setStatus(final PlaylistStatus theStatus)
    {
        this.status = theStatus;
        
        final SharedPreferences prefs = getSharedPreferences("com.zalrerel.Elissa.Audio548599.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller calls setStatus first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String previousPlaylistId)
    {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (previousPlaylistId != null)
        {
            intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", previousPlaylistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        final boolean expanding =  (status == PlaylistStatus.EXPANDING);
        return expanding;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        final boolean busy = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return busy;
    }
    
    /**
     * During an EXPAND with SAVE_AFTER_EXPANDING the status runs EXPANDING, EXPANDED, then SAVING,
     * so this is true for both phases except the brief EXPANDED step between them.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        final boolean busy = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return busy;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // off; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            // LOADING is written first, so isLoadingOrExpanding reports busy for the whole load.
            if ((getActionPrefix() + "action.LOAD").equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                
                // Load the playlist
                final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
                final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
                // Defaults to one day, 86,400,000 ms, when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);
                
                // With a null filename the error broadcast carries no FILENAME extra.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation wins over any result; it comes from the CANCEL flag, this
                    // load's loader, or an expander kept from an earlier EXPAND in this instance.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        final Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent2.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intent2);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {   
                // EXPANDING is written first, so isExpanding and the busy helpers report it while
                // the expander runs.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist newPlaylist = null;
                
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through.
                final Playlist playlist = currentPlaylist;
                
                if (playlist != null)
                {
                    // Kept for the error broadcasts that follow.
                    final String previousPlaylistId = playlist.id;
                    
                    // Each must name a string-array resource; a missing extra leaves 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save, but a null one passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            // The expander takes the id and name here.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                            
                            if (playlistExpander != null)
                            {
                                // The four arrays go to addTracks in this order, and build()
                                // returns the expanded playlist.
                                final String[] folders = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                
                                final Playlist aNewPlaylist = playlistExpander.addTracks(folders, titles, descriptions, trackTypes).build();

                                newPlaylist = aNewPlaylist;
                            }
                        }
                    }
                    
                    // A cancel that arrives during the build discards the new playlist and leaves
                    // currentPlaylist unchanged.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        
                        if (newPlaylist != null)
                        {
                            final Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intent2.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        
                        // The save runs after the expanded broadcast, moving the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind running work.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        //intent may be null
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                
                if (playlistLoader != null)
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Asks the system to stop the service; onDestroy then also cancels a running
                // expander and, unless a save is in progress, the loader.
                stopSelf();
            }
        }

        // The superclass call queues the intent and tracks startId; a queued CANCEL does nothing
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
