/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in SharedPreferences, so the static getStatus and is… helpers can read progress from
 * any Context without a running service. The loaded or expanded playlist lives in a static field
 * that expand and save read, so those actions need an earlier successful load or a
 * setLoadedPlaylist call. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the service and cancels the current loader or expander while a request may still be
 * running.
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

public class Audio548601_PlaylistManager extends IntentService {

  /**
   * Prefix for action names, broadcast names and the preferences file name; the extras use their
   * own prefix from extra_pkg.
   */
  private static final String pkg = "com.zalrerel.Elissa.Audio548601.PlaylistManager";
  private static final String broadcast_pkg = pkg + ".broadcast";
  private static final String action_pkg = pkg + ".action";
  private static final String extra_pkg = "com.zalrerel.Elissa.PlaylistManager.extra";
  private static final String ACTION_LOAD = action_pkg + ".LOAD";
  private static final String ACTION_EXPAND = action_pkg + ".EXPAND";
  private static final String ACTION_SAVE = action_pkg + ".SAVE";
  private static final String ACTION_CANCEL = action_pkg + ".CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = broadcast_pkg + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast_pkg + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = broadcast_pkg + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = broadcast_pkg + ".PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = broadcast_pkg + ".ERROR";
  private static final String EXTRA_FILENAME = extra_pkg + ".FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = extra_pkg + ".MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_pkg + ".SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = extra_pkg + ".PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = extra_pkg + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = extra_pkg + ".TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_pkg + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = extra_pkg + ".TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = extra_pkg + ".STATUS";
  private static final String PREFS_NAME = pkg;
  private static final String PREFS_STATUS = "STATUS";
  /**
   * These four fields are volatile because onStartCommand and onDestroy write or read them on the
   * main thread while onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Max age 0 turns off the staleness check in loadPlaylist; an intent built without this extra
   * gets the 86400000 ms (one day) default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context caller, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, caller, Audio548601_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, has no file or hits an IOException.
   * On cancel the status stays LOADING; on failure it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus new_status;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Time is taken before loading, so the time spent reading the file does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.hasFailed()) return null;
        
        // A positive maxAgeMillis rejects playlists saved too long ago (or in the future)
        long playlist_age = now - loader.timestamp;
        if (maxAgeMillis > 0L && (playlist_age < 0L || playlist_age > maxAgeMillis)) {
          new_status = PlaylistStatus.STALE;
          setStatus(new_status);
          return playlist;
        }
 
        playlist = loader.getPlaylist(this);
        new_status = PlaylistStatus.FRESH;
        setStatus(new_status);
        // AudioService hears about the playlist here, before onHandleIntent stores it and sends
        // the LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        new_status = PlaylistStatus.NOT_FOUND;
        setStatus(new_status);
      }
      catch (IOException e) {
        e.printStackTrace();
        new_status = PlaylistStatus.ERROR_LOADING;
        setStatus(new_status);
      }
    }
    return playlist;
  }

  /**
   * Reads only the persisted value, so it reflects the last setStatus of any service instance;
   * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper caller) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = caller.getSharedPreferences(PREFS_NAME, 0);
    if (settings != null && settings.contains(PREFS_STATUS)) {
      String status_name = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(status_name);
    }
    return status;
  }

  public static String getPrefix() {
    return pkg + ".";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the save and takes the ERROR_SAVING path;
   * success sends SAVED and returns early, and an IOException also falls through to the error
   * path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the new status is persisted before the next broadcast goes out
   * and a receiver calling getStatus sees it.
   */
  private void setStatus(PlaylistStatus new_status) {
    status = new_status;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, new_status.name());
        editor.commit();
      }
    }
  }
    
  /**
   * The broadcast carries the current status field, so callers set the error status first and then
   * call this.
   */
  private void broadcastError(String filename, String playlist_id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper caller) {
    PlaylistStatus status = getStatus(caller);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper caller) {
    PlaylistStatus status = getStatus(caller);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = getStatus(caller);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audio548601_PlaylistManager() {
    super("Audio548601_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts go through this manager, so it must exist before onHandleIntent runs, which
    // onCreate guarantees.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not cancelled, so a save in progress is left to finish; an
    // active expander is cancelled in any status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before any validation, so isLoading reports true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel that arrived during the load overrides whatever status loadPlaylist set and is
        // reported as CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast_intent.addCategory("android.intent.category.DEFAULT");
            // The static field is set before the broadcast so a receiver calling getLoadedPlaylist
            // gets the new playlist.
            loadedPlaylist = playlist;
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            broadcast_intent.putExtra(Audio548601_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast_intent);    
          }
          return;
        }
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast_intent.addCategory("android.intent.category.DEFAULT");
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast_intent);
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static field; without a loaded playlist the expansion fails
        // at once with ERROR_EXPANDING.
        final Playlist playlist = loadedPlaylist;
        String playlist_id = null;
        Playlist new_playlist = null;
        if (playlist != null) {
          playlist_id = playlist.id;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // A missing resource id extra reads as 0 and is passed to getStringArray as it is.
        int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving after expansion needs the flag and a non-empty filename; a null filename passes
        // this test, and savePlaylist then rejects it with ERROR_SAVING.
        boolean save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // Checked before any resource work, so a cancel that has already arrived skips the
        // expansion entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          final Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              String[] files = res.getStringArray(files_res_id);
              String[] titles = res.getStringArray(titles_res_id);
              String[] descriptions = res.getStringArray(descriptions_res_id);
              String[] types = res.getStringArray(types_res_id);
              expander.description = playlist.description;
              new_playlist = expander.addTracks(files, titles, descriptions, types).build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_id);
          return;
        }
        // Order: status EXPANDED, AudioService notified, static playlist replaced, EXPANDED
        // broadcast, then the optional save, which moves the status on to SAVED or ERROR_SAVING.
        if (new_playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(new_playlist);
          if (new_playlist != null) {
            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast_intent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = new_playlist;
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
            broadcastManager.sendBroadcast(broadcast_intent);
          }
          if (save_after_expanding) {
            savePlaylist(new_playlist, filename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlist_id);
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = loadedPlaylist;
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, so a cancel takes effect while onHandleIntent may still be
    // busy; cancelled is never reset, so later LOAD requests on this instance report
    // CANCELLED_LOADING and EXPAND requests report CANCELLED_EXPANDING.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
