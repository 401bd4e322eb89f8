/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and stores the result
 * in the static loadedPlaylist. An expand builds a larger playlist from four string-array
 * resources on top of that stored playlist and may then save it, while a save writes the stored
 * playlist to a file. Every status change goes through setStatus, which records it both in a
 * volatile field and in SharedPreferences, so the static readStatus helpers can report progress
 * without a service instance. A cancel request is handled in onStartCommand on the main thread,
 * setting flags that the worker checks after loading and after expanding.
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

/**
 * An {@link IntentService} subclass that loads, expands, or saves a Playlist. It communicates
 * changes in the status of loading/expanding/saving by sending local broadcasts, including
 * error broadcasts, and broadcasts new {@link Playlist}s when they are loaded or expanded.
 * It saves the current {@link PlaylistStatus} to SharedPreferences and keeps newly loaded or
 * expanded {@link Playlist}s in a static field.
 */
public class Audio548597_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names below; the extra keys use a different
     * prefix, without the Audio548597 part.
     */
    public static String getActionPrefix() {
        return "com.zalrerel.Elissa.Audio548597.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() +  "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() +  "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() +  "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() +  "action.CANCEL";
    private static final String BROADCAST_PREFIX = getActionPrefix() +  "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zalrerel.Elissa.PlaylistManager.extra.STATUS";
    private static final String LOG = Audio548597_PlaylistManager.class.getSimpleName();
    private static final String SHARED_PREF_GROUP_NAME =
            "com.zalrerel.Elissa.Audio548597.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so the playlist outlives each service instance and can be read through
     * getLoadedPlaylist; load and expand replace it, and save reads it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel request, so it stays set for the rest of this instance; a
     * new instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when nothing was stored;
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = c.getSharedPreferences(SHARED_PREF_GROUP_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(
                    sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, while isSavingOrExpanding groups it with SAVING instead.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus current = readStatus(c);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus current = readStatus(c);
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    public Audio548597_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(LOG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader is the one savePlaylist created to write the playlist, so
        // it is left alone.
        if (status != PlaylistStatus.SAVING /* trying to save can't be cancelled at this point */
                && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any check, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The filename is checked before any loader exists; when it is null, the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns because a cancel can arrive at any point
                // during the load; any of the three flags turns the request into
                // CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING, and the
                // not-loaded broadcast carries that status.
                if (pl != null) {
                    onPlaylistLoaded(pl, filename);
                } else {
                    Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion builds on the stored playlist, so a load must have finished first;
                // without one the request ends at ERROR_EXPANDING with no filename or id.
                Playlist pl = loadedPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                // A missing extra reads as 0, and each id must name a string-array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs a non-empty filename and the flag set; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename) ? true : false) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point ends the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it runs, so onStartCommand
                        // and onDestroy can cancel it while it builds.
                        playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (playlistExpander != null) {
                            String[] localTrackFiles = resources.getStringArray(filesResId);
                            String[] localTrackTitles = resources.getStringArray(titlesResId);
                            String[] localTrackDescriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] localTrackTypes = resources.getStringArray(trackTypesResId);
                            // The arrays go to addTracks in the order files, titles, descriptions,
                            // types, and build yields the expanded playlist.
                            expandedPlaylist = playlistExpander.addTracks(
                                    localTrackFiles, localTrackTitles, localTrackDescriptions,
                                            localTrackTypes).build();
                        }
                    }
                }
                // Checked after build because a cancel from the main thread can arrive while
                // tracks are being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The save runs only after the expanded playlist has been published and stored; a
                // null result ends at ERROR_EXPANDING.
                if (expandedPlaylist != null) {
                    onPlaylistExpanded(pl, expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* See onStartCommand() instead */
            }
        }
    }

    /**
     * Creates an intent that starts this service to load a {@link Playlist} from the given
     * file, without any limit on its age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c,
                Audio548597_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IOException, and the
     * status records which. After a cancel, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load runs, so a cancel can mark it as CANCELLED mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load, so the age is measured from the start of this request.
                final long modifyDate = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Only a failure changes the status here; onHandleIntent detects the cancel
                // itself.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = modifyDate - playlistLoader.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before modifyDate, age
                // is 90000000, which exceeds the limit, so the result is STALE. A timestamp later
                // than modifyDate gives a negative age, which is also STALE, and a maxAge of 0
                // skips both tests.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // Only a fresh playlist reaches AudioService, and FRESH is committed first.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass, so a missing file records NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status stays FRESH from loadPlaylist, and a null playlist sends no broadcast.
     */
    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // Save the new playlist:
            Intent loadedBroadcastIntent = new Intent();
            loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers that call getLoadedPlaylist get this
            // playlist.
            loadedPlaylist = playlist;
            loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
            loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedBroadcastIntent);
        }
    }

    /**
     * EXPANDED is committed before AudioService receives the new playlist, and the stored playlist
     * is replaced before the broadcast, so a later save or expand uses the expanded one.
     */
    private void onPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist.
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
            // Save the new expanded playlist:
            Intent expandedBroadcastIntent = new Intent();
            expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = newPlaylist;
            expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(expandedBroadcastIntent);
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast; success returns early to skip that.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist for writing and replaces the field; while the status
            // is SAVING, onDestroy does not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedBroadcastIntent = new Intent();
                savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedBroadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError reads it, and commit writes synchronously, so
     * a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_GROUP_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);

    }
}
