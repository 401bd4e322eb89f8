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
 * Manages playlist loading, expansion and saving.
 * <p />
 * Extending <b>IntentService</b> guarantees that sequential actions are
 * executed one after the other.
 */
public class Audio548555_PlaylistManager extends IntentService {
  // Intent keys and values
  private static final String ACTION_PREFIX = "com.zalrerel.Elissa.Audio548555."
      + "PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Current status of the service.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives any one service instance. LOAD and EXPAND replace it, and SAVE writes
   * whatever it holds when that intent is handled.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread. It is never cleared,
   * so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  public Audio548555_PlaylistManager() {
    super("Audio548555_PlaylistManager");
  }

  /**
   * Creates a {@link Intent Intent} to load the specified {@link Playlist
   * Playlist}.
   * 
   * @param context Context from which to create the {@link Intent Intent}.
   * @param pathName file name to load the {@link Playlist Playlist} from.
   * @return Newly created {@link Intent Intent} to load a {@link Playlist
   *         Playlist}.
   */
  static Intent createLoadIntent(Context context, String pathName) {
    // MAX_AGE_MILLISECS is 0 here, which makes loadPlaylist skip the age check entirely. The
    // one-day default in onHandleIntent applies only when the extra is absent.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio548555_PlaylistManager.class);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
        pathName);
    intent.putExtra(
        "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return intent;
  }

  /**
   * Loads a saved {@link Playlist Playlist} from the specified
   * <code>pathName</code>. Also verifies if the {@link Playlist Playlist} has
   * not gone stale.
   * 
   * @param pathName
   * @param maxAgeMillisecs
   * @return The loaded {@link Playlist Playlist} or <code>null</code> if the
   *         {@link Playlist Playlist} is stale, cancelled or unable to be
   *         loaded.
   */
  private Playlist loadPlaylist(String pathName, long maxAgeMillisecs) {
    Playlist playlist = null;
    long playlistAge = 0;
    long now;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The age is measured against a clock read before prepare. Example: now 1,000,000 and
        // lastModified 900,000 give an age of 100,000, which is accepted when the maximum is at
        // least 100,000.
        now = System.currentTimeMillis();
        // Prepare the loader.
        loader.load(this, pathName);
        // On cancel nothing is set here, so the status stays LOADING and null is
        // returned; a failure sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          playlistAge = now - loader.timestamp;
          // A negative age, from a modification time in the future, counts as stale unless the
          // check is disabled by a maximum of zero or less.
          if (maxAgeMillisecs <= 0
              || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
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
   * Reads the current {@link PlaylistStatus
   * PlaylistStatus} value from the specified
   * <code>caller</code>'s {@link SharedPreferences SharedPreferences}.
   * 
   * @param caller {@link ContextWrapper ContextWrapper} to read the
   *          preferences of.
   */
  static PlaylistStatus readStatus(ContextWrapper caller) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preferences file and key must match the ones setStatus writes.
    SharedPreferences prefs = caller.getSharedPreferences(
        "com.zalrerel.Elissa.Audio548555.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf throws if the stored string is not an exact PlaylistStatus constant name.
      status = PlaylistStatus
          .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Returns the prefix for actions in the
   * <code>Audio548555_PlaylistManager</code>.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @param currentPlaylist to set.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio548555_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Saves the specified <code>playlist</code> to the specified
   * <code>pathName</code>.
   * 
   * @param playlist to save.
   * @param pathName to save <code>playlist</code> to.
   */
  private void savePlaylist(Playlist playlist, String pathName) {
    // A null playlist, or a null or empty path, falls through to ERROR_SAVING.
    if (playlist != null && pathName != null && !"".equals(pathName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          // Save the playlist.
          loader.save(this, pathName);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Also add the saved filename.
          intent.putExtra(
              "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
              pathName);
          broadcastManager.sendBroadcast(intent);
          // Returning here skips the error broadcast, which is reached only after an IOException
          // or invalid input.
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      } else {
        return;
      }
    }
    // If an error occured, notify error saving.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(pathName, null);
  }

  /**
   * Sets the {@link PlaylistStatus PlaylistStatus} value to the specified
   * <code>newStatus</code>.
   * 
   * @param newStatus to set.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is updated first because broadcastError and the not-loaded broadcast read it.
    // commit() writes synchronously, so readStatus sees the new value once this returns.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
        "com.zalrerel.Elissa.Audio548555.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Notifies the specified error.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends the current status, so callers must call setStatus before broadcastError.
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
      intent.putExtra(
          "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(
          "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param caller
   * @return true if the last known status of the specified
   *         <code>caller</code> {@link ContextWrapper ContextWrapper} indicates
   *         that it was expanding a list of files.
   */
  static boolean isExpanding(ContextWrapper caller) {
    return readStatus(caller) == PlaylistStatus.EXPANDING;
  }

  /**
   * @param caller
   * @return true if the last known status of the specified
   *         <code>caller</code> {@link ContextWrapper ContextWrapper} indicates
   *         that it was loading or expanding a list of files.
   */
  static boolean isLoadingOrExpanding(ContextWrapper caller) {
    PlaylistStatus prevStatus = readStatus(caller);
    return prevStatus == PlaylistStatus.LOADING
        || prevStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * @param caller
   * @return true if the last known status of the specified
   *         <code>caller</code> {@link ContextWrapper ContextWrapper} indicates
   *         that it was saving or expanding a list of files.
   */
  static boolean isSavingOrExpanding(ContextWrapper caller) {
    PlaylistStatus prevStatus = readStatus(caller);
    return prevStatus == PlaylistStatus.SAVING
        || prevStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get hooked up with the local broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only loading is cancelled when the service is
    // destroyed.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist loadedPlaylist = null;
        String filename = intent
            .getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
        // The default is 24 * 3,600,000 = 86,400,000 ms, which is one day.
        long maxAgeMillisecs = intent
            .getLongExtra(
                "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                24 * 3600000L);
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // This is checked after loading, so a cancel arriving during the load discards any
          // playlist that was read.
          if (cancelled || loader != null && loader.isCancelled()
              || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent loadIntent = new Intent();
              loadIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
              loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast so that receivers calling getCurrentPlaylist get the
              // new playlist.
              currentPlaylist = loadedPlaylist;
              loadIntent
                  .putExtra(
                      "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
                      filename);
              loadIntent
                  .putExtra(
                      "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
                      loadedPlaylist.id);
              broadcastManager.sendBroadcast(loadIntent);
            }
          } else {
            // Notify that the playlist could not be loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent
                .putExtra(
                    "com.zalrerel.Elissa.PlaylistManager.extra.STATUS",
                    status.name());
            notLoadedIntent
                .putExtra(
                    "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          // If nothing was provided to load, notify error loading.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Resources resources;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        String filename;
        Playlist expandedPlaylist = null;
        // Taken once, so a concurrent setCurrentPlaylist cannot change the source partway through
        // expansion.
        Playlist existingPlaylist = currentPlaylist;
        String playlistId = null;
        boolean hasToSave = false;
        if (existingPlaylist != null) {
          playlistId = existingPlaylist.id;
          // Retrieve the res IDs of the arrays.
          int filesResID = intent
              .getIntExtra(
                  "com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
                  0);
          int titlesResID = intent
              .getIntExtra(
                  "com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          int descriptionsResID = intent
              .getIntExtra(
                  "com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          int trackTypesResID = intent
              .getIntExtra(
                  "com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
          filename = intent
              .getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
          // A null filename still yields true when SAVE_AFTER_EXPANDING is set, and that save then
          // ends in ERROR_SAVING.
          hasToSave = !"".equals(filename)
              && intent
                  .getBooleanExtra(
                      "com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          } else if (existingPlaylist != null) {
            resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(
                  existingPlaylist.id,
                  existingPlaylist.name);
              // Extract the data from the arrays according to the specified
              // res IDs.
              if (expander != null) {
                files = resources
                    .getStringArray(filesResID);
                titles = resources
                    .getStringArray(titlesResID);
                descriptions = resources
                    .getStringArray(descriptionsResID);
                trackTypes = resources
                    .getStringArray(trackTypesResID);
                // Copies the existing playlist's metadata so the built playlist keeps its
                // title.
                expander.title = existingPlaylist.title;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent
                    .addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, as in LOAD, so receivers read the expanded
                // playlist.
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(
                    "com.zalrerel.Elissa.PlaylistManager.extra.PLAYLIST_ID",
                    expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
              }
              // Runs on the same worker thread, so the status moves EXPANDED, then SAVING, then
              // SAVED or ERROR_SAVING.
              if (hasToSave) {
                // Save the expanded playlist immediately.
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent
            .getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME");
        // Saves the static currentPlaylist as it stands when this intent is handled, not when it
        // was sent.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here on the main thread so the cancel takes effect immediately instead of waiting
    // behind queued intents.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service also runs onDestroy, which repeats the cancellation there.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
