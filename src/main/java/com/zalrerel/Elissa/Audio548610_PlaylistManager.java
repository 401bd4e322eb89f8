/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Load, expand and save each record a PlaylistStatus both
 * in mStatus and in private shared preferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read progress without a service instance. A successful load sets
 * the static currentPlaylist, which a later expand request builds on and a save request writes
 * out; an expand can also save straight away. Cancel requests are caught in onStartCommand, before
 * the queue, and flag the loader, the expander and the cancelled field that the worker checks.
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

public class Audio548610_PlaylistManager extends IntentService {
    
    /**
     * All action and broadcast names are built from getActionPrefix at class initialisation, so
     * intents created or filtered elsewhere must use these same constants to match.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use their own fixed prefix, separate from the action prefix; senders and
     * receivers must use these constants for the values to be found.
     */
    private static final String EXTRA_FILENAME = "com.examplestudio.Elissa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.examplestudio.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.examplestudio.Elissa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.examplestudio.Elissa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplestudio.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplestudio.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplestudio.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.examplestudio.Elissa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.examplestudio.Elissa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Latest status for this instance; it is volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private static final String PREFS_STATUS = "STATUS";
    private static final String PREFS_FILENAME = "com.examplestudio.Elissa.Audio548610.PlaylistManager";
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile so that a cancel arriving on the main thread sees the loader or expander that the
     * worker thread most recently created.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives a single service run: a load or expand stores its result here and
     * later expand or save intents read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request; the load and expand branches check it around their work.
     */
    private volatile boolean cancelled;
    
    public Audio548610_PlaylistManager() {
        super("Audio548610_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return "com.examplestudio.Elissa.Audio548610.PlaylistManager.";
    }
    
    /**
     * EXPANDING counts as loading too, so callers see one busy state across a load followed by an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored constant name is mapped
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish by not flagging the loader, while a pending or
        // running expansion is cancelled whatever the status.
        if (PlaylistStatus.SAVING != mStatus) {
            if (null != playlistLoader) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != playlistExpander) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio548610_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L
                        * 60L * 60L * 1000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during the load wins over any result: the playlist is
                    // dropped and CANCELLED_LOADING is broadcast instead.
                    if (cancelled
                            || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver calling getCurrentPlaylist
						// already gets the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
                } else {
                    final Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                Playlist playlist = null;
                // Read once into a local, so every later step of this request works on the same
                // source playlist.
                Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) {
                    playlistId = sourcePlaylist.id;
                    filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the extra set to true; a null
                    // filename still passes this test and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel flagged before the build stops here, without reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null != sourcePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (null != playlistExpander) {
                                // Each of the four ids must name a string array resource; the
                                // default id 0 names none, so getStringArray would throw
                                // Resources.NotFoundException.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                playlist = expandedPlaylist;
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checking the expander's cancel flag after the build means a cancel during
                // addTracks discards the result.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the new playlist before the broadcast goes out, and
                    // the save, if asked for, runs last.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if no load or expand has
                // set it, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Only a successful save returns early; a null playlist, a null or empty filename or an
     * IOException from save all fall through to the ERROR_SAVING block below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel request can flag it; onDestroy leaves it alone while
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == this.playlistLoader) {
                return;
            } else {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The broadcast carries mStatus, so callers must call setStatus with the failure reason first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
    
    /**
     * commit writes synchronously, so once this returns, readStatus called from elsewhere in the
     * app sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed load returns null with ERROR_LOADING; a cancelled one leaves LOADING.
                if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 5,000 ms, now 10,000 and a timestamp of 4,000, age is
                    // 6,000 and the file is STALE; a timestamp later than now gives a negative age
                    // and is STALE too, while maxAge 0 accepts any age.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is returned; every other path leaves playlist
                        // null, which onHandleIntent reports as not loaded unless a cancel was
                        // seen.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, giving NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one at a time on its worker, so a cancel
        // must act here on the main thread to reach a request already running.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed on to the queue below, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
