/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports outcomes as local broadcasts. A load reads a file, rejects it when older than the
 * allowed age, and stores it as the static current playlist. An expand builds a new playlist from
 * that one plus four string-array resources and replaces it, and a save writes the current
 * playlist to a file. setStatus records outcomes in a volatile field and in SharedPreferences,
 * which the static readStatus helpers query. Cancel is caught on the main thread in onStartCommand
 * and sets flags that the worker checks after its work returns.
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

public class Audio548613_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD_PLAYLIST = "com.zalrerel.Elissa.Audio548613.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.zalrerel.Elissa.Audio548613.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.zalrerel.Elissa.Audio548613.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.zalrerel.Elissa.Audio548613.PlaylistManager.action.CANCEL";

    /**
     * Strips the trailing "action.LOAD" from the load action, giving
     * "com.zalrerel.Elissa.Audio548613.PlaylistManager.", the prefix shared by all four action
     * strings, so callers can match any of them.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD_PLAYLIST.substring(0, ACTION_LOAD_PLAYLIST.length() - "action.LOAD".length());
    }

    /**
     * Extra keys use a different prefix from actions and broadcasts (no Audio548613 segment), so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These go out only through LocalBroadcastManager, so receivers must register with it in the
     * same process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.zalrerel.Elissa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * loader, expander, cancelled and status are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance; expand and save read it, and load and
     * expand replace it just before broadcasting so receivers already see the new one.
     */
    private static Playlist currentPlaylist;

    /**
     * SharedPreferences file and key holding the last status name, read back by readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.zalrerel.Elissa.Audio548613.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets the 24-hour default (86,400,000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio548613_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name labels the worker thread; UNKNOWN is held only in memory until the first setStatus
     * persists a value.
     */
    public Audio548613_PlaylistManager() {
        super("Audio548613_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running loader unless status is SAVING, because savePlaylist reuses the
     * loader field for the file being written; a pending or running expander is cancelled in every
     * state.
     */
    @Override
    public void onDestroy() {
        // Stop any load or expansion still in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here because onHandleIntent processes intents one after another, so a
     * cancel queued behind a long load would only run after it; the intent still goes to super and
     * reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            // This class never clears the flag, so every later load or expand in this service
            // instance that checks it is treated as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancellation for a loader or expander
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action; each branch sets a status before broadcasting, so a broadcast's
     * EXTRA_STATUS shows how far the request got.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 hours; createLoadIntent always sets 0, which disables
                // the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from onStartCommand, a cancelled loader, or a cancelled expander
                    // left from an earlier expand each turn this load into CANCELLED_LOADING, even
                    // when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers calling getCurrentPlaylist get
                                // this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist here means stale, not found or failed; EXTRA_STATUS
                            // carries which one, e.g. STALE or NOT_FOUND, as set in loadPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an earlier load or setCurrentPlaylist; without a current
                // playlist it fails with ERROR_EXPANDING and an error broadcast naming neither
                // file nor id.
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    // Captured from the template so error broadcasts name the playlist that was
                    // being expanded.
                    String playlistId = templatePlaylist.id;
                    // All four array ids must be supplied, since a missing extra leaves 0, which
                    // getStringArray does not resolve to any array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING, after the EXPANDED broadcast.
                    if (!"".equals(savePlaylistFilename)) {
                        boolean saveAfterExpandingExtra = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (saveAfterExpandingExtra) saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the template's metadata lets the expanded playlist keep
                                // its description.
                                expander.description = templatePlaylist.description;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built by a cancelled
                    // expander is discarded and the template stays current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // currentPlaylist is replaced before sending so receivers see the expanded
                        // playlist, and a save after expanding writes this new playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing is loaded or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeded and passed the age check. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
     * was cancelled, which the caller then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent on file I/O does not count toward the
                // age.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // do nothing
                } else if (!loader.hasFailed()) {
                    long ageMillisecs = loadTime - loader.timestamp;
                    // An age outside 0..maxAge is stale. With maxAge 86,400,000 and a timestamp
                    // 90,000,000 ms before loadTime the result is STALE, and a future timestamp
                    // gives a negative age, also STALE; a maxAge of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field for the write, which is why onDestroy skips the loader while SAVING.
     * SAVED and its broadcast follow only a returned save; an IOException, null playlist, or null
     * or empty filename ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            boolean saved = false;
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field is set first because broadcastError reads it; commit blocks until the
     * value is stored, so a readStatus right after sees it.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS always comes from the current status, so callers set the status first; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance. It
     * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            theStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the template that the next expand uses.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSaving, so both return true during an expansion.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
}
