/*
 * Activity that lists a playlist of audio tracks, drives playback through a bound AudioService and
 * shows per-track cache state kept by a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio548601_PlaylistManager to load or expand it;
 * the manager's broadcasts then hand the result back through its static getLoadedPlaylist. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters each of them, so bindings and receivers exist only between those two calls. Taps on
 * buttons, the options menu and the per-track context menu become intents started on AudioService,
 * AudioCacheService or SetRingtoneService, while the player's broadcasts update the seek bar,
 * title and play/pause buttons. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the activity's playlist and the service's.
 */
package com.zalrerel.Elissa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio548601 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enableDebug = true;
  private static final String ANALYTICS_TYPE = "Audio";

  /**
   * These three values serve twice: as context-menu group ids in onCreateContextMenu and
   * onContextItemSelected, and as the request code of the storage permission request, which
   * requestStorageAndSet and onRequestPermissionsResult map to the sound types 1, 2 and 4 that
   * setAsSound expects.
   */
  static final int RINGTONE_CONTEXT_MENU = 1;
  static final int NOTIFICATION_SOUND_CONTEXT_MENU = 2;
  static final int ALARM_SOUND_CONTEXT_MENU = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettings;
   * onActivityResult checks for it before resuming a pending ringtone, notification or alarm
   * request.
   */
  static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Static and shared by every instance of this activity; isParentReachable asks it with the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBindPending is set when onStart calls bindService and cacheBound when the connection
   * reports in; neither pending flag is cleared on connect, and onStop unbinds when either one is
   * set and then clears both.
   */
  private boolean cacheBound;
  private boolean cacheBindPending;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what the track info dialog shows. TrackInfoRunnable or
   * UrlMetadataCallback fills them, onPrepareDialog reads them, and they survive recreation
   * through the instance state bundle under matching keys.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a track info fetch is under way. It is saved as "GettingTrackInfo", and
   * onCreate treats a restored value as a fetch in progress when choosing the playlist load age.
   */
  AudioItem pendingTrackItem;
  /**
   * The fetch task now running for the info dialog. It is cancelled when the progress dialog is
   * cancelled and in onDestroy, and it is cleared by every completion path.
   */
  TrackInfoTask metadataTask;
  /**
   * Last unreadable response or failed stream URL recorded by StreamInfoCallback; isNewBadHtml
   * compares against it so the same value does not trigger a second query.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once both the playlist and the service are available;
   * onServiceConnected and refreshList clear it after use.
   */
  private boolean playFirstOnLoad;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation is requested before the options menu exists; onCreateOptionsMenu
   * replays the request and the flag is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; only an expandable playlist sets
   * it.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoadTask cacheObserver;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView trackTitle;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no accent colour has been chosen yet.
   */
  int accentColor = -1;

  /**
   * -1 in either field means no ringtone, notification or alarm request is waiting on a
   * permission; both are set together and cleared together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Placeholder tints until applyThemeColors replaces them from the theme or the toolbar swatch.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareButtonEnabled = true;
  /**
   * Flipped on every blink tick so that timeCurrent alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
   * onServiceConnected or refreshList first finds both a playlist and a service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    // Once the player service binds, this picks up the service, refreshes the now-playing
    // controls, reconciles the two playlists, then honours a pending auto-play request.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      // audioService can still be null here if the reference yields nothing, and every use below
      // checks for that.
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updateNowPlayingUi();
      // A service that is already paused on this playlist makes the elapsed time blink straight
      // away, matching the Paused branch of AudioServiceReceiver.
      if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // A service with no playlist or an empty one takes this activity's playlist. startPosition
        // and auto-play are reset together, as everywhere a playlist is handed over.
        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSameAs(currentPlaylist)) { // In case the loaded playlist has been updated since the service last played it
            // From here on the activity and the service share one Playlist object, so index
            // changes made through either side are seen by both.
            playlist = currentPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) recyclerAdapter.setPlaylist(currentPlaylist);
          }
        }
        // An explicit track from the launching intent wins over playFirstOnLoad; either way both
        // requests are cleared so a later reconnection does not replay them.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
          playTrackAt(0);
          playFirstOnLoad = false;
        }
      }
      // Icons follow the stored preferences rather than the service, so they stay correct even
      // when audioService is null.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // These two calls run before the sync task starts, so the task reads the cache state they
      // leave behind.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio548601_cache.dat");
      // A new task is created on each connection; onStop cancels and drops it.
      cacheSyncTask = new CacheSyncTask(Audio548601.this);
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheObserver = null;
    }
  };

  /**
   * Each tick hides or shows timeCurrent in turn; startBlinking runs it while the player is
   * paused, and stopBlinking ends it and leaves the text visible.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrent != null) {
        timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the player position into the seek bar and elapsed time once a second. It reposts itself
   * only while isPlaying() is true, so it stops on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getCurrentPosition();
          // A position of -1 is still written to the seek bar, but the elapsed time reads "0:00"
          // instead of a formatted -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds share text for an item. Title "Song", artist "A", no album, year "1999" gives "Song (A,
   * 1999)"; a title alone gives "Song". A remote item also gets a space and its URL, and an item
   * with no title falls back to the URL alone.
   */
  private String describeTrack(AudioItem item) {
    String trackTitle = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        boolean haveArtist = artist != null && artist.length() > 0;

        String album = item.album;
        boolean haveAlbum = album != null && album.length() > 0;

        String year = item.year;
        boolean haveYear = year != null && year.length() > 0;

        // The opening bracket is added only when at least one of artist, album or year is present,
        // and the closing one on that same condition below.
        String secondLine = (haveArtist || haveAlbum || haveYear) ? title + " (" : title;
        if (haveArtist) {
          secondLine += artist;
          if (haveAlbum) secondLine += ", " + album;
          if (haveYear) secondLine += ", " + year;
        } else if (haveAlbum) {
          secondLine += album;
          if (haveYear) secondLine += ", " + year;
        } else if (haveYear) {
          secondLine += year;
        }
        title = (haveArtist || haveAlbum || haveYear) ? secondLine + ")" : secondLine;
        trackTitle = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.url : title;
      } else {
        final String location = item.url;
        if (location != null && location.length() > 0) trackTitle = item.url;
      }
    }
    // Only a non-empty trackTitle is wrapped in R.string.listening_to; an empty one, such as for
    // a null item, gives "".
    return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
  }

  private void requestStorageAndSet(final int requestCode, final int trackIndex) {
    // The pending values are stored first because the rationale dialog and
    // onRequestPermissionsResult read them later, after this method has returned.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio548601.this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio548601.this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first; the permission is requested once the user agrees.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                              switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                  // The stored pendingRequestCode is passed on as the request
                                  // code, which is how onRequestPermissionsResult knows which
                                  // sound type was asked for.
                                  ActivityCompat.requestPermissions(Audio548601.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRequestCode);
                                  break;
                                default: // including DialogInterface.BUTTON_NEGATIVE
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Audio548601.this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case Audio548601.RINGTONE_CONTEXT_MENU:
          setAsSound(trackIndex, 1);
          break;
        case Audio548601.NOTIFICATION_SOUND_CONTEXT_MENU:
          setAsSound(trackIndex, 2);
          break;
        case Audio548601.ALARM_SOUND_CONTEXT_MENU:
          setAsSound(trackIndex, 4);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private static String getAnalyticsEvent() {
    // ANALYTICS_TYPE "Audio" lower-cased gives "audio_event".
    return ANALYTICS_TYPE.toLowerCase() + "_event";
  }

  private String getSoundTypeLabel(int soundType) {
    // Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so callers
    // must pass one of the three sound types setAsSound uses.
    int stringId;
    switch (soundType) {
      case 1:
        stringId = R.string.ringtone;
        break;
      case 2:
        stringId = R.string.notification_sound;
        break;
      case 4:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(stringId);
  }

  private void setAsSound(final int trackIndex, final int soundType) {
    // Checks run in order: external storage mounted, a playlist present, a valid index, not a live
    // stream, and a ringtone only on a device with a phone radio. Only a request that passes all
    // of them reaches SetRingtoneService, which gets the item, the playlist folder and the type.
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        final AudioItem selectedTrack = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedTrack != null) {
          if (selectedTrack.type.isLiveStream()) {
            Toast.makeText(Audio548601.this, getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneRadio() && (soundType == 1)) {
              Toast.makeText(Audio548601.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(Audio548601.this, SetRingtoneService.class);
              intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", selectedTrack);
              intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(Audio548601.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio548601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio548601.this,
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No action needed.
      } else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) {
        // No action needed.
      }
    }
  }

  /**
   * Saves the list position and the playback state.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored; -1, meaning none is fully visible, is stored as 0.
      // refreshList scrolls back to this "listIndex".
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          // Player state and current track are written only when a playlist exists; commit writes
          // synchronously before onPause returns.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void loadPlaylist(long maxAge) {
    // maxAge is in milliseconds and is passed to the manager with the file name. A PLAYLIST_LOADED
    // broadcast brings the playlist back, while PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver
    // expand it instead.
    final Intent intent = new Intent("com.zalrerel.Elissa.Audio548601.PlaylistManager.action.LOAD", null, this, Audio548601_PlaylistManager.class);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548601_playlist.json");
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void refreshList() {
    // The first call creates the adapter and later calls only swap its playlist, so the list keeps
    // one adapter for the activity's lifetime.
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio548601.this, playlist, R.layout.audio_list_row_audio548601));
    } else {
      final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (recyclerAdapter != null) recyclerAdapter.setPlaylist(playlist);
    }

    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      final int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }

    // Start a pending auto-play request once the playlist is shown.
    if ((playlist != null) && (audioService != null)) {
      // A pending track plays only if the service is stopped, or is paused on a different
      // playlist; a track paused on this playlist is left alone. The request is dropped in every
      // case, so it never fires twice.
      if (autoPlayTrack >= 0) {
        final boolean browsingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !browsingThisPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!playFirstOnLoad) return;
        final boolean browsingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !browsingThisPlaylist)) {
          playTrackAt(0);
        }
      }
      playFirstOnLoad = false;
    }
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen counts as reachable according to the shared parentChecker with the
    // "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio548601_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_TYPE;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private SharedPreferences getPlayerPreferences() {
    // Player preferences use a fixed file name, separate from the per-activity getPreferences file
    // that holds the list position.
    return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // A stored or default name takes priority. Enum valueOf throws for a name that is not a
    // constant and never returns null, so the fallbacks below are used only when
    // getPlayerPreferences gives null.
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
              preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The mode goes to the service, the activity's playlist, the icon and the preferences in turn,
    // so a later getRepeatMode returns it even after the activity is recreated.
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    final SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name()) ;
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Works like getRepeatMode: the stored "PLAYLIST_MODE" wins, and SEQUENTIAL is the default
    // name when nothing is stored.
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
              preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    // The service's playlist is shuffled only when its order differs from the activity's, as
    // hasSameOrder reports, or when the activity has no playlist. A playlist object shared with
    // the activity is therefore not shuffled a second time after the first shuffle above.
    final Playlist shufflePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (shufflePlaylist != null) {
      shufflePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        final boolean needsShuffle = (playlist != null) ? !shufflePlaylist.hasSameOrder(playlist) : true;
        if (needsShuffle) shufflePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    final SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name()) ;
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE keeps whatever drawable the button already has and only applies the active tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK is the only mode with its own drawable; the others use the plain repeat icon and
      // differ only in tint.
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private static final class ResetTrackInfoRunnable implements Runnable {
    /**
     * Posted when the progress dialog is prepared with no pending item. It removes the dialog,
     * forgets the item and cancels any task without interrupting it.
     */
    final Audio548601 owner;

    private ResetTrackInfoRunnable(Audio548601 audioActivity) {
      owner = audioActivity;
    }

    @Override
    public final void run() {
      owner.removeDialog(DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE);
      owner.pendingTrackItem = null;
      if (owner.metadataTask != null) {
        owner.metadataTask.cancel(false);
        owner.metadataTask = null;
      }
    }
  }

  private static final class TrackInfoRunnable implements Runnable {
    /**
     * Runs on the handler after a stream info query and fills the track info fields from the
     * ShoutcastInfo result before showing the info dialog.
     */
    final Audio548601 owner;
    final AudioItem item;
    final ShoutcastInfo info;

    private TrackInfoRunnable(Audio548601 owner, AudioItem item, ShoutcastInfo info) {
      this.owner = owner;
      this.item = item;
      this.info = info;
    }

    @Override
    public final void run() {
      owner.removeDialog(DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE);

      final String message;
      // A null info, or the object returned by ShoutcastInfo.empty() compared by reference, gives
      // a dialog with only the title and description.
      if ((info != null) && (info != ShoutcastInfo.empty())) {
        final String lineSeparator = System.getProperty("line.separator");
        // When the stream reports a song title it is added under the item title after two line
        // separators; otherwise the title is the item title alone.
        owner.trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
        // A status other than 0 reads as online. The lines after it list current and unique
        // listeners, peak, maximum and bitrate, each separated by the platform line separator.
        message = owner.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + owner.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                owner.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                owner.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                owner.getString(R.string.metadata_bitrate, info.bitrate);
      } else {
        owner.trackInfoTitle = item.title;
        message = "";
      }

      owner.trackInfoShoutcast = message;
      // Artist, album and year are cleared because these fields are shared, and values left over
      // from an earlier track would otherwise show in this dialog.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoDescription = item.description;
      // Each newly shown dialog starts scrolled to the top.
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(DialogTypes.TRACK_INFO_DIALOG_TYPE);
      owner.isNewBadHtml(item.url);
    }
  }

  private static final class TrackInfoFailedRunnable implements Runnable {
    /**
     * Only removes the progress dialog; no info dialog follows a failed fetch.
     */
    final Audio548601 owner;
    final AudioItem item;

    private TrackInfoFailedRunnable(Audio548601 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE);
    }
  }

  private static final class StreamInfoCallback implements StreamInfoTask.Listener {
    /**
     * Receives the outcome of a StreamInfoTask for one live stream item and turns it into a track
     * info dialog, retrying once for each new unreadable response.
     */
    final Audio548601 owner;
    final AudioItem item;

    private StreamInfoCallback(Audio548601 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onComplete(ShoutcastInfo info) {
      owner.lastBadHtml = null;
      // A failed query records the URL, so it is not queried again.
      if (info == null) owner.lastBadHtml = item.url;
      owner.showTrackInfo(item, info);
    }

    public final void onError(String html) {
      // Example: a first error with response H finds lastBadHtml different, records H and queries
      // again; a second error with the same H falls through to an empty info dialog. The retry
      // reuses this callback, so the item stays the same.
      if (owner.isNewBadHtml(html)) {
        // Retry once for each new unreadable response
        owner.lastBadHtml = html;
        StreamInfoTask task = new StreamInfoTask(this);
        owner.metadataTask = task;
        task.execute(new String[]{item.url});
      } else {
        owner.showTrackInfo(item, ShoutcastInfo.empty());
      }
    }
  }

  private boolean isNewBadHtml(String html) {
    // null is never treated as new, and a value equal to lastBadHtml is not new either.
    return (html != null) && (!html.equals(lastBadHtml));
  }

  private static final class UrlMetadataCallback implements TrackInfoTask.Listener {
    /**
     * Receives metadata from an asset or URL task and shows the info dialog directly from the
     * callback, without posting to the handler.
     */
    final Audio548601 owner;
    final AudioItem item;

    private UrlMetadataCallback(Audio548601 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onComplete(String title, String album, String artist, String year) {
      owner.removeDialog(DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE);
      owner.trackInfoTitle = item.title;
      // Missing artist, album or year become empty strings, which onPrepareDialog hides together
      // with their headings and lines.
      owner.trackInfoArtist = (artist != null) ? artist : "";
      owner.trackInfoAlbum = (album != null) ? album : "";
      owner.trackInfoYear = (year != null) ? year : "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.pendingTrackItem = null;
      owner.metadataTask = null;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(DialogTypes.TRACK_INFO_DIALOG_TYPE);
    }

    /**
     * Dismissing the progress dialog goes through the handler; the task and item references are
     * dropped first so no later path reuses them.
     */
    public final void onFailure() {
      owner.pendingTrackItem = null;
      owner.metadataTask = null;
      if (owner.handler != null) {
        owner.handler.post(new TrackInfoFailedRunnable(owner, item));
      }
    }
  }

  private static final class DialogTypes {
    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int GETTING_TRACK_INFO_DIALOG_TYPE = 3;
    static final int TRACK_INFO_DIALOG_TYPE = 2;

    private DialogTypes() {
    }
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // The task and item are cleared before posting, so the progress dialog's cancel listener finds
    // no task once a result has arrived.
    metadataTask = null;
    pendingTrackItem = null;
    // handler was created with the looper of the thread that constructed the activity, so the
    // runnable touches the dialogs there.
    if (handler != null) handler.post(new TrackInfoRunnable(this, item, info));
  }

  private void setTrackTitle(String text) {
    // statusText is kept even when the view is missing, because it is saved in the instance state
    // and compared with the no_track string elsewhere.
    statusText = text;
    if (trackTitle == null) trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) trackTitle.setText(text);
  }

  private void setTimeCurrent(String text) {
    if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) timeCurrent.setText(text);
  }

  private void setTimeTotal(String text) {
    if (timeTotal == null) timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) timeTotal.setText(text);
  }

  private void expandPlaylist() {
    // Builds a playlist shell from the fixed path and the stored modes and hands it to the manager
    // through setLoadedPlaylist before starting EXPAND. The manager is told the resource arrays,
    // the file name and to save after expanding; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // ends the refresh animation started here.
    final Intent intent = new Intent("com.zalrerel.Elissa.Audio548601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548601_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio548601/playlist_990964_869643_548601";
    builder.buildMode = Playlist.BuildMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio548601_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548601_track_files);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548601_track_titles);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548601_track_descriptions);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548601_track_types);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548601_playlist.json");
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void savePlaylist() {
    // The playlist travels to the manager through the static setLoadedPlaylist, not in the intent,
    // so it must be set before the SAVE action is started.
    final Intent intent = new Intent("com.zalrerel.Elissa.Audio548601.PlaylistManager.action.SAVE", null, this, Audio548601_PlaylistManager.class);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548601_playlist.json");
    Audio548601_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands a reloaded playlist to the service, keeping the service's current track.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // In both playlist receivers playlist has already been replaced by newPlaylist before this
        // call, so this compares the service's playlist with the new one.
        if (!servicePlaylist.equals((Object) playlist)) {
          // A service playing an unrelated playlist keeps it; only a playlist that isSameAs the
          // new one is replaced.
          if (!servicePlaylist.isSameAs(newPlaylist)) return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is recomputed when it is -1 or no longer points at the item being
          // played: first by item, then by URL. Example: the service plays X at index 3 and the
          // reloaded list has X at 5, so the new index is 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) index = newPlaylist.indexOfUrl(currentItem.url);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // The player state is copied only when the service already had a playlist; otherwise the
        // new playlist is handed over as it is.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private boolean cacheFileExists(String fileName) {
    // false when the cache service is not bound, or the name is null or empty; otherwise the file
    // at the service's path for that name decides.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getPath(fileName)).exists();
  }

  private void applyThemeColors(final int accentColor) {
    // -1 asks for the active tint to come from the toolbar theme's primary colour; a resource id
    // of 0 means no toolbar theme is set, and the previous active colour is kept.
    if (accentColor == -1) {
      final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
    } else {
      activeColor = accentColor;
    }

    // The inactive tint starts equal to the active one and is replaced by the theme's secondary
    // colour only when a toolbar theme exists.
    inactiveColor = activeColor;
    final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);

    // Play, pause, previous, next and the time labels get the active tint, while the shuffle and
    // repeat indicators start inactive until their update methods run.
    final ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    final TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) trackTitle.setTextColor(activeColor);

    final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) timeCurrent.setTextColor(activeColor);

    final ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    final ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    final TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) timeTotal.setTextColor(activeColor);
  }

  /**
   * Brings the cache states of the playlist's items in line with the cached files and the player.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The task keeps its own reference to the activity and reads its fields directly.
     */
    final Audio548601 owner;

    CacheSyncTask(Audio548601 audioActivity) {
      this.owner = audioActivity;
    }

    /**
     * This runs off the main thread and reads the playlist and audio service once. Cache states
     * set here only appear after onPostExecute notifies the adapter.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      final Playlist currentPlaylist = owner.playlist;
      final AudioService audioService = owner.audioService;
      boolean refreshNeeded = false;
      if (currentPlaylist != null && owner.audioCacheService != null) {
        // Both cache settings are read once, so a change made while the loop runs applies only on
        // the next sync.
        boolean cacheThisPlaylist = CacheSettings.isAvailable();
        boolean downloadQueuedItems = CacheSettings.isDownloadAllowed();
        if (audioService != null) {
          boolean nowPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
          // When the service plays another playlist, nowPlayingItem is AudioItem.empty() and each
          // item is compared with that instead.
          AudioItem nowPlayingItem = nowPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          for (int index = 0; index < size; index++) {
            if (isCancelled()) break;
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
              String uri = item.url;
              boolean itemIsNowPlaying = item.isSameAs(nowPlayingItem);
              if (owner.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                // The downloaded flag is reconciled both ways: a flag with no usable file, or with
                // caching unavailable, is cleared; a DOWNLOADED state without the flag gets the
                // flag back when the file exists and is reset to NONE when it does not.
                if (cacheItem.downloaded) {
                  if (!cacheThisPlaylist || !owner.cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(uri, false);
                    refreshNeeded = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheThisPlaylist && owner.cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  refreshNeeded = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items are downloaded only when downloads are allowed and the item is
                // cacheable and not a live stream. A PLAYING or STREAMING mark on an item that is
                // not the current one is reset to STOPPED.
                if (downloadQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) owner.audioCacheService.downloadFile(item.url);
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!nowPlaying || !itemIsNowPlaying)) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  refreshNeeded = true;
                }
              }
              // The current item's mark follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, and unchanged otherwise.
              if (nowPlaying && itemIsNowPlaying) {
                if (audioService.isPlaying()) {
                  owner.audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  refreshNeeded = true;
                } else if (audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  refreshNeeded = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the downloaded-file reconciliation runs; playing marks are
          // not touched.
          int size = currentPlaylist.size();
          for (int index = 0; index < size; index++) {
            if (isCancelled()) break;
            AudioItem myItem = currentPlaylist.getItem(index);
            if (myItem != null) {
              String uri = myItem.url;
              if (owner.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (!cacheThisPlaylist || !owner.cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(uri, false);
                    refreshNeeded = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheThisPlaylist && owner.cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  refreshNeeded = true;
                }
              }
            }
          }
        }
      } else if (currentPlaylist != null) {
        AudioCacheService service = owner.audioCacheService;
      }
      return Boolean.valueOf(refreshNeeded);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean refreshNeeded = (Boolean) obj;
      // A cancelled task leaves the list alone; otherwise one notifyDataSetChanged covers every
      // change the loop made.
      if (!isCancelled() && refreshNeeded.booleanValue() && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The content ad slot is reloaded after the base class handles the delayed load.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private void updateNowPlayingUi() {
    // The seek bar is looked up again on every call because onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Live controls only when the service holds this activity's playlist; any other state resets
      // seek bar, times and title and refreshes the list.
      if ((audioService != null) && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when nothing, or the no_track text, is shown, so an error
          // message set by AudioServiceReceiver stays visible.
          if ((trackTitle == null) || (statusText == null) ||
                  statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          final int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeCurrent(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          final int seekDuration = audioService.getDuration();
          setTimeTotal((seekDuration != -1) ? TimeFormatter.format(seekDuration) : "0:00");

          // progressUpdater is started only while playing; it stops rescheduling itself once
          // playback stops.
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count. They seek only when this playlist is in the service, but the
            // elapsed time label follows the thumb either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingPlaylist()) audioService.seekTo(progress);
              setTimeCurrent(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else { // not playing playlist

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1: {
        if (ringtoneMenuEnabled) {
          // Setting a system sound needs the write-settings grant first and then storage; the
          // write-settings screen returns through onActivityResult, which continues with
          // requestStorageAndSet.
          if (canWriteSettings()) requestStorageAndSet(Audio548601.RINGTONE_CONTEXT_MENU, index);
          else requestWriteSettings(Audio548601.RINGTONE_CONTEXT_MENU, index);
        }
        return true;
      }
      case 2: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) requestStorageAndSet(Audio548601.NOTIFICATION_SOUND_CONTEXT_MENU, index);
          else requestWriteSettings(Audio548601.NOTIFICATION_SOUND_CONTEXT_MENU, index);
        }
        return true;
      }
      case 3: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) requestStorageAndSet(Audio548601.ALARM_SOUND_CONTEXT_MENU, index);
          else requestWriteSettings(Audio548601.ALARM_SOUND_CONTEXT_MENU, index);
        }
        return true;
      }
      case 4: {
        if (shareMenuEnabled) {
          Intent sharingIntent = null;
          if (playlist != null) {
            final AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              final String text = describeTrack(item1);
              // When describeTrack gives nothing, the share text becomes the listening_to string
              // filled with the app name.
              final String shareText = text.length() == 0
                      ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) startActivity(sharingIntent);
        }
        return true;
      }
      case 6: {
        if (playlist != null) {
          final AudioItem item1 = playlist.getItem(index);
          if (item1 != null) {
            item1.type.isLiveStream();
            // Showing the progress dialog starts the fetch: onPrepareDialog reads pendingTrackItem
            // and picks the task that fits the item.
            pendingTrackItem = item1;
            showDialog(DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE);
          }
        }
        return true;
      }
      case 11: {
        if (playlist != null) {
          final AudioItem item1 = playlist.getItem(index);
          if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
            // Download and play. The PLAY intent for this index is wrapped in a PendingIntent that
            // the cache service fires once the file is downloaded, and it carries a second
            // PendingIntent that reloads the playlist file. Both get request codes from
            // IdGenerator.next(); PendingIntents whose request code and intent are equal are
            // matched to an existing one, so differing codes keep them apart.
            final int requestCode = IdGenerator.next();
            final Playlist currentPlaylist = playlist;
            final String title = item1.title;
            final Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548601_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
            }
            final Intent afterLoadIntent = Audio548601_PlaylistManager.createLoadIntent(this, "Audio548601_playlist.json");
            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), afterLoadIntent, 0));
            final PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (afterDownloadIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent with autoplay set and the PendingIntent attached.
            if (audioCacheService != null) {
              audioCacheService.download(item1.url, false, true, afterDownloadIntent);
            } else {
              final Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item1.url);
              downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", afterDownloadIntent);
              startService(downloadIntent);
            }
            break;
          }
        }
        return true;
      }
      case 12: {
        if (playlist != null) {
          final AudioItem item1 = playlist.getItem(index);
          // Download only, under the same cacheable and not-live checks as above, with autoplay
          // false when sent as an intent.
          if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(item1.url);
            } else {
              final Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item1.url);
              intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      }
      case 13: {
        if ((playlist != null) && (audioCacheService != null)) {
          final AudioItem item1 = playlist.getItem(index);
          if (item1 != null) {
            audioCacheService.cancelDownload(item1.url);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        playTrackAt(index);
        break;
      }
      case 16: {
        // Pause, stop and restart act only on the track that is current in the playlist the
        // service is playing; for any other row they do nothing.
        if ((audioService != null) && (playlist != null)) {
          final boolean browsingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          final boolean thisTrackIsPlaying = browsingThisPlaylist && playlist.isCurrentIndex(index);
          if (thisTrackIsPlaying) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        return true;
      }
      case 17: {
        if ((audioService != null) && (playlist != null)) {
          final boolean browsingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          final boolean thisTrackIsPlaying = browsingThisPlaylist && playlist.isCurrentIndex(index);
          if (thisTrackIsPlaying) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        return true;
      }
      case 18: {
        if ((audioService != null) && (playlist != null)) {
          final boolean browsingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          final boolean thisTrackIsPlaying = browsingThisPlaylist && playlist.isCurrentIndex(index);
          boolean changed = false;
          if (thisTrackIsPlaying) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Restarting seeks the player to 0 and also resets the cached progress; for a track
            // that is not playing only the cached progress is reset.
            audioService.seekTo(0);
            if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUrl(index), 0);
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUrl(index), 0);
            changed = true;
          }
          if (changed) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        return true;
      }
      case 19: {
        if (playlist != null) {
          final AudioItem item1 = playlist.getItem(index);
          if (item1 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item1.url);
            } else {
              final Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item1.url);
              startService(intent);
            }
          }
        }
        return true;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    // Reached only through the breaks in groups 11, 14 and 15; every other group returns inside
    // the switch.
    getAnalyticsEvent();
    getActivityTitleForAnalytics();

    return true;
  }

  private boolean isPlayingPlaylist() {
    // Tells whether the service holds this activity's playlist, as isSameAs reports, not whether
    // audio is playing.
    return (audioService != null) &&
            (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio548601_activity_title);

    // The music controls layout is inflated into the stub; if inflation yields no view, the stub
    // is hidden.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      final View inflatedView = musicControlsStub.inflate();
      if (inflatedView == null) musicControlsStub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView is used without null checks throughout the activity, so the layout must contain
    // R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) accentColor = AppInfo.getAppNameResId(this);

    boolean isDownloadingTrackInfo = false;

    if (savedInstanceState != null) {

      // Keys match those written in onSaveInstanceState; "StartProgressWhenActionReady" restores
      // refreshAnimating.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      isDownloadingTrackInfo = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // An intent without the extra gives -1, meaning no track is auto-played.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnLoad = false;

    // With the manager idle, an expandable playlist is loaded asynchronously from its saved file,
    // while any other playlist is built from the resource arrays right away and shown.
    if (!Audio548601_PlaylistManager.isLoading(this)) { // If the manager is not already loading or expanding a playlist
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio548601_track_types, R.array.Audio548601_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when the info
        // dialog is showing or a track info fetch was pending.
        final long maxAge = (showingTrackInfo || isDownloadingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio548601/playlist_990964_869643_548601";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio548601_track_files, R.array.Audio548601_track_titles,
                R.array.Audio548601_track_descriptions, R.array.Audio548601_track_types);
        resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // While the manager is busy, the expandable and refresh flags are recomputed only on first
      // creation, since a recreated activity restored them above. A running expansion restarts the
      // refresh animation, and the receivers pick up the result once onStart registers them.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548601_track_types, R.array.Audio548601_track_files);
      }
      if (Audio548601_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adContainer);

    Display activityDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (activityDisplay != null) lastRotation = activityDisplay.getRotation();
    // Colours come from the theme until onToolbarSwatchReady supplies swatch colours.
    applyThemeColors(-1);
  }

  private void startRefreshAnimation() {
    // Before the options menu exists there is no item to animate, so the request is remembered in
    // refreshAnimating and replayed by onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    refreshAnimating = false;
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(accentColor);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) return;

      if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
        final String playerStateAction = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
        intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
        // Preparing already shows the pause button, since playback is about to start; Paused
        // starts the blinking elapsed time, and every other state stops it.
        switch (AudioService.PlayerState.valueOf(playerStateAction)) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setTimeCurrent("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it already shows no_track.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            break;
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Every state change redraws the rows so the per-track state indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      } else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
      } else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
        // Example: a non-empty text arriving while the player is stopped and a real title is
        // showing blanks the title instead; an empty or missing text shows no_track.
        if ((text != null) && (text.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                  && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            text = "";
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)) {
        // No action needed.
      } else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Worked out before playlist is replaced, so it compares the service's playlist with the
        // old one; a service with no playlist counts as browsing this one.
        final boolean browsingThisPlaylist = (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode(); // preserve user change
        final Playlist.ShuffleMode shuffleMode = getShuffleMode(); // preserve user change
        final Playlist loadedPlaylist = Audio548601_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // Modes are read from preferences before the swap and then applied to the loaded
          // playlist, so a user's change overrides whatever the file held.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio548601.this.syncServicePlaylist(playlist);
          Audio548601.this.refreshList();
          Audio548601.this.updateShuffleIcon(Audio548601.this.getShuffleMode());
          Audio548601.this.updateRepeatIcon(Audio548601.this.getRepeatMode());
          // A loaded playlist is written back through the manager after it is shown; the expanded
          // branch below skips this because the expand request asked the manager to save.
          Audio548601.this.savePlaylist();
          if (browsingThisPlaylist) {
            Audio548601.this.audioService.setPlaylist(playlist);
            Audio548601.this.audioService.startPosition = 0;
          }
          Audio548601.this.updateNowPlayingUi();
          if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            Audio548601.this.startBlinking();
          }
        }
      } else if ("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same hand-over as PLAYLIST_LOADED, without the save and the now-playing refresh, and it
        // ends the refresh animation whether or not a playlist came back.
        final boolean browsingThisPlaylist = (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode(); // preserve user change
        final Playlist.ShuffleMode shuffleMode = getShuffleMode(); // preserve user change
        final Playlist loadedPlaylist = Audio548601_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio548601.this.syncServicePlaylist(playlist);
          Audio548601.this.refreshList();
          Audio548601.this.updateShuffleIcon(Audio548601.this.getShuffleMode());
          Audio548601.this.updateRepeatIcon(Audio548601.this.getRepeatMode());
          if (browsingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action needed.
      } else if ("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusLabel = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
        if (statusLabel != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusLabel);
          // Only an expansion error needs handling here, because only expansion runs the refresh
          // animation.
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private boolean canWriteSettings() {
    // Before API level 23 there is no separate write-settings grant, so this is always true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void requestWriteSettings(final int requestCode, final int trackIndex) {
    // The pending values are stored before the dialog so onActivityResult can resume the request;
    // declining or cancelling clears them.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The settings screen is opened for this app's package, and its result arrives in
            // onActivityResult under REQUEST_WRITE_SETTINGS.
            intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
            startActivityForResult(intent, Audio548601.REQUEST_WRITE_SETTINGS);
            break;
          default: // including DialogInterface.BUTTON_NEGATIVE
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private boolean hasPhoneRadio() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            TELEPHONY_SERVICE);
    // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as none.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // The request resumes only when both pending values are still set; a write-settings grant
        // that is still missing drops the request.
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while playing this activity's playlist; in every other case the
    // play button shows, and exactly one of the two is visible.
    final boolean playing = isPlaying && isPlayingPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the activity's playlist to the service and starts its current index, or 0
          // when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          final Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          newIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          newIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
          startService(newIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(newIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(newIntent);
        }
      } else if (id == R.id.prev) {
        // When the service is on another playlist, previous and next only move this playlist's
        // current index and redraw the list, without starting playback.
        if (isPlayingPlaylist()) {
          final Intent newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(newIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(Audio548601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          final Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(newIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(Audio548601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
        // to OFF, each change with a toast.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  private void playTrackAt(int index) {
    // The current index is set first so the playlist handed to the service points at the chosen
    // track; nothing plays unless the adapter returns an item for that index and the service is
    // known.
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        newIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
        startService(newIntent);
        trackTitle = null; // force lookup of the title view
        // With no live binding, the same play intent is used to bind, and onServiceConnected then
        // refreshes the controls; otherwise they are refreshed at once.
        if (!serviceBound) {
          serviceBindPending = true;
          bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlayingUi();
        }
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) return;
    playTrackAt(index);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  private void resetProgress() {
    // The seek bar is looked up again when onStop has dropped it.
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setTimeCurrent("0:00");
  }

  private void startBlinking() {
    if (progressBlinker != null) progressBlinker.start();
  }

  private void stopBlinking() {
    // The blinker is stopped only when the time view is known, and the view is made visible so a
    // stop between ticks cannot leave it hidden.
    if (progressBlinker != null && timeCurrent != null) {
      progressBlinker.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One Toast is created lazily and reused, so successive messages update it instead of
      // creating a new toast each time.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon, or removed when sharing is
    // disabled.
    if (shareButtonEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and an animation requested before
    // the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;
    if (itemId == R.id.refresh) {
      // Refresh saves the list position and player state first, then expands the playlist again.
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (itemId == R.id.share) {
      String text = "";
      // Share text from a prepared service is the now-playing text (unless it is no_track) plus
      // the URL for a remote item. Example: "Song" from a remote item gives the listening_to text
      // followed by a space and the URL. Without a prepared service the playlist's current item is
      // described, and empty text falls back to the app name.
      if (audioService != null && audioService.isPrepared()) {
        final String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        final AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (text.length() > 0) text = text + " ";
          text = text + currentItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        text = describeTrack(playlist.getCurrentItem());
      }
      final String shareText = text.length() == 0
              ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
      final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(sharingIntent);
      handled = true;
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        final Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(newIntent);
      }
      handled = true;
    } else if (itemId == R.id.shuffle_mode_on) {
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.shuffle_mode_off) {
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (itemId == R.id.goto_current_track) {
      // Scrolls to the current track only when the playlist has a valid current index; otherwise a
      // toast says there is none.
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(Audio548601.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selectedItem = subMenu.findItem(id);
        if (selectedItem != null) selectedItem.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selectedItem = subMenu.findItem(id);
        if (selectedItem != null) selectedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && playlist.isValidIndex(index)) {
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneRadio()) menu.add(RINGTONE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled) {
        menu.add(Audio548601.NOTIFICATION_SOUND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) menu.add(Audio548601.ALARM_SOUND_CONTEXT_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    configRetained = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Audio548601_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_CONTEXT_MENU: {
        if ((grantResults.length > 0)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, 1);
        }
        break;
      }
      case NOTIFICATION_SOUND_CONTEXT_MENU: {
        if ((grantResults.length > 0)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, 2);
        }
        break;
      }
      case ALARM_SOUND_CONTEXT_MENU: {
        if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      final Intent newIntent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
      newIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
      bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindPending) {
      cacheBindPending = true;
      bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zalrerel.Elissa.Audio548601.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    updateNowPlayingUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written when the activity stops, unless a save or expansion is running.
    if (playlistExpandable && !Audio548601_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      // Cancelled with interruption; its onPostExecute will then skip the list refresh.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindPending) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheBound || cacheBindPending) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next lookup finds them again.
    trackTitle = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // configRetained is set here and cleared in onPause.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item is saved only while a fetch is pending, and its presence is what onCreate treats as
    // a fetch in progress.
    if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the info dialog is showing;
    // otherwise no offset is saved and onCreate falls back to 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle restoredInstanceState) {
    super.onRestoreInstanceState(restoredInstanceState);
  }

  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (progressBlinker != null) progressBlinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DialogTypes.TRACK_INFO_DIALOG_TYPE) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows the track_has_no_title string.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section shows heading, rule line and text together, or hides all three
        // when its field is null or empty.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
              // The saved offset is applied in a posted runnable, after the new text has been laid
              // out.
              trackInfoScrollView.post(new Runnable() {
                @Override
                public final void run() {
                  trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // A live stream is queried for stream info unless its URL equals lastBadHtml, which a
        // failed query recorded; in that case the info dialog opens at once with empty stream
        // info.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.url)) {
            pendingTrackItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(this, item));
            metadataTask = streamTask;
            streamTask.execute(new String[]{item.url});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingTrackItem = item;
        final UrlMetadataCallback callback = new UrlMetadataCallback(this, item);
        // Assets are read through a file descriptor. Example: playlist folder "music" and url
        // "a.mp3" give "music/a.mp3"; a null or empty folder uses the url alone. If opening fails,
        // the fetch state is cleared and the progress dialog removed.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          metadataTask = assetTask;
          try {
            String audioFilePath = item.url;
            final String audioFolder = (playlist != null) ? playlist.folder : null;
            String entryPath = (audioFolder != null) && !"".equals(audioFolder) ? audioFolder + "/" + audioFilePath : audioFilePath;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(entryPath)});
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingTrackItem = null;
            if (handler != null) handler.post(new TrackInfoFailedRunnable(this, item));
          }
          return;
        }
        // Any other item has its metadata read from its URL by a UrlMetadataTask.
        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
        metadataTask = urlTask;
        urlTask.execute(new String[]{item.url});
      } else {
        // No pending item, for example after a recreation, so the reset runnable removes the
        // progress dialog.
        if (handler != null) handler.post(new ResetTrackInfoRunnable(this));
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if ((id == DialogTypes.TRACK_INFO_DIALOG_TYPE)) {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
                }
              })
              .create();
    } else if (id == DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE) {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          // Cancelling the progress dialog stops the fetch with interruption and removes the
          // dialog, so the next showDialog creates a fresh one and starts a new fetch.
          if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingTrackItem = null;
            removeDialog(DialogTypes.GETTING_TRACK_INFO_DIALOG_TYPE);
          }
        }
      });
      return progressDialog;
    } else {
      return super.onCreateDialog(id);
    }
  }
}
