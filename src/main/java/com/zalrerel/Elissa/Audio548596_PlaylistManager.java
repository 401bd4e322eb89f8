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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests on a background thread, for loading, expanding and saving
 * playlists.
 */
public class Audio548596_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, and SAVE writes
     * whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is only ever set to true, so after one CANCEL every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status. broadcastError reads this rather than the
     * preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio548596_PlaylistManager() {
        super("Audio548596_PlaylistManager");
    }

    /**
     * Initialize the Intent for loading a playlist, regardless of its age.
     * @param context The context used to address this service
     * @param filename The filename (full path) from which to load the playlist
     * @return The initialized Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.LOAD", null, context, Audio548596_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
        // 0 means any age; see loadPlaylist.
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a PlaylistManager playlist.
     * @param filename The filename (full path) from which to load the playlist
     * @param maxAge The maximum age in milliseconds, or 0 to accept any age
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from this moment, taken before load starts reading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it,
                // LOADING on the LOAD path. A failed load sets ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long last = loader.timestamp;
                        long age = now - last;
                        // With maxAge 0 any file is accepted. Otherwise a modification time in the
                        // future (negative age) counts as stale. For example, maxAge 86,400,000
                        // and an age of 90,000,000 gives STALE.
                        if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
                    else
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status from the Audio548596.PlaylistManager shared preferences file.
     * @param cw A ContextWrapper object, from which the preference
     * file will be opened.
     * @return The PlaylistStatus object corresponding to the saved status
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences("com.zalrerel.Elissa.Audio548596.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Get the action string constant prefix for this service.
     * The action and broadcast strings of this service all have this prefix.
     * @return The action string constant prefix
     */
    public static String getActionPrefix() {
        // Ends with a dot; action and broadcast names append a suffix such as "action.LOAD".
        return "com.zalrerel.Elissa.Audio548596.PlaylistManager.";
    }

    /**
     * Set the current playlist
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist.
     * @param playlist The playlist to save
     * @param filename The filename (full path) under which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, and no
        // exception is thrown.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers reading getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the status in the Audio548596.PlaylistManager shared preferences file.
     * Should be called only with a valid PlaylistStatus value.
     * @param ps The new status
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        // Same file name and key that getStatus reads.
        final SharedPreferences sp = this.getSharedPreferences("com.zalrerel.Elissa.Audio548596.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", ps.name());
                // commit writes synchronously, so a getStatus call made right after returning sees
                // the new value.
                ed.commit();
            }
        }
    }

    /**
     * Broadcast the error action with the status, and the filename
     * and/or the id of the current playlist (if not null).
     * @param filename The filename associated with the playlist, or null
     * @param playlistId The id associated with the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field, so callers must call setStatus first to report the right cause.
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist
     * @return The currently active playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if the PlaylistManager is currently expanding a playlist.
     * @param cw A ContextWrapper object, from which the PlaylistManager's preference
     * file will be opened.
     * @return true if still expanding a playlist; false otherwise
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is currently loading or expanding a playlist.
     * @param cw A ContextWrapper object, from which the PlaylistManager's preference
     * file will be opened.
     * @return true if loading or expanding; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is currently saving or expanding a playlist.
     * @param cw A ContextWrapper object, from which the PlaylistManager's preference
     * file will be opened.
     * @return true if saving or expanding; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is still loading is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // loadPlaylist and onHandleIntent see this through isCancelled once open returns.
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
                // An intent without this extra only accepts a file modified within the last day,
                // 24*60*60*1000 = 86,400,000 ms. createLoadIntent passes 0 so that any age is
                // accepted.
                final long maxAge = intent.getLongExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);  // one day default
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over a loaded result, and currentPlaylist is
                    // then left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the rest of this request works on one playlist even if the static
                // field changes.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so EXPAND intents need all four ids.
                    final int fileResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra is null, and null passes this empty-string check.
                    // For example, SAVE_AFTER_EXPANDING true with no FILENAME gives saveAfter
                    // true, and savePlaylist then reports ERROR_SAVING after a successful expand.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The field is assigned before the arrays are read, so a CANCEL
                            // arriving while tracks are added can reach this expander.
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(fileResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is carried over from the old playlist unchanged.
                                expander.description = oldPlaylist.description;
                                playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // see the expanded playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast. Status then moves to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            if (saveAfter)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static currentPlaylist. When none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
        // reach a loader or expander that onHandleIntent is still running.
        if (intent != null && "com.zalrerel.Elissa.Audio548596.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Once the service is destroyed, requests still queued behind the current one are not
            // handled.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
