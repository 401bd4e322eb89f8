/*
 * An activity that lists audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with transport buttons, a seek bar, shuffle and repeat indicators, a track-info
 * dialog and per-track context actions for system sounds, sharing and the download cache. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them, so service-dependent work happens between those two calls.
 * Commands reach the player as started intents built from the service's action getters, and state
 * comes back as STATE_CHANGED, POSITION_CHANGED and similar broadcasts that update the controls.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio548607_PlaylistManager, which returns it through a static current playlist plus a
 * broadcast. Shuffle and repeat modes are persisted in SharedPreferences and copied onto both the
 * local and the service playlist.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

/**
 * Provides user interface for selecting and playing audio tracks.
 */
public class Audio548607
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean defaultFlag = true;

  /**
   * Static, so every instance shares one checker; isParentReachable passes it this activity and
   * the "material" tag.
   */
  private static AndromoActivity.ParentChecker parentHelper =
    new AndromoActivity.ParentChecker();

  /**
   * Managed dialog ids: the track info dialog is built in onCreateDialog and filled in
   * onPrepareDialog, while preparing the progress dialog (DIALOG_GETTING_TRACK_INFO_ID) is what
   * starts the metadata fetch.
   */
  static final int DIALOG_TRACK_INFO_ID = 2;
  static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * ringtone, notification or alarm request that was waiting on that permission.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Set from the binder in playerConnection.onServiceConnected; many handlers test it for null
   * before sending commands.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * Set just before bindService so onStart and playTrack do not bind twice while a connection is
   * still pending; onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Last text passed to setTrackTitle. It is saved in instance state, and handlers compare it with
   * the no_track string to decide whether a new now-playing text may replace it.
   */
  private String statusText;

  /**
   * Started when the cache service connects and cancelled in onStop, so it runs only while the
   * cache binding is live.
   */
  private Audio548607.CacheUpdateTask cacheUpdateTask;

  /**
   * True when the track list comes from Audio548607_PlaylistManager rather than being built
   * directly; it gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started by refreshList or onServiceConnected once both the service and a
   * playlist are present; either path clears it.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  private MenuItem refreshMenuItem;
  /**
   * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this is
   * false.
   */
  private boolean needRefresh;
  /**
   * Records that startRefreshAnimation ran before the menu item existed, so onCreateOptionsMenu
   * starts the animation on creation; it is also saved across recreation.
   */
  private boolean progressWhenReady;

  /**
   * The activity's own playlist; onServiceConnected may replace it with the service's instance so
   * both sides share one object and its current index.
   */
  private Playlist playlist;
  private AudioCacheService audioCacheService;
  private CacheLoadTask cacheItemHolder;

  /**
   * True while the track info dialog is visible; saved in instance state and cleared by that
   * dialog's OK and cancel listeners.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
   * reapplied by onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means a fetch is pending, and onSaveInstanceState
   * stores it so onCreate knows a fetch was under way.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose info query returned null; isTrackInfoChanged compares
   * against it to skip repeating that query. Declared volatile, so a write from any thread is
   * visible to later reads.
   */
  volatile String lastHtml;

  private int toolbarColor;

  /**
   * Starting tints; applyToolbarColors replaces both from the toolbar theme or the swatch
   * callback.
   */
  private int accentColor = 0xDFFFFFFF;
  private int controlColor = 0xDFFFFFFF;

  /**
   * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu;
   * each context action is offered and handled only while its switch is true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  protected RecyclerView list;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means unset; onCreate fills it with AppInfo.getAppNameResId, and the share fallbacks use it
   * to get the app name.
   */
  int defaultIconRes = -1;
  /**
   * Replaced in onStart from PodcastPreferences, so the initial STREAM value holds only until the
   * first start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private boolean blinkState = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
   * onServiceConnected or refreshList consumes it, whichever first finds both a playlist and the
   * service.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the share text for a track. The parentheses hold only the metadata that is present:
   * title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Streams append a space
   * and the url. Without a title only the url is used, stream or not. A non-empty result goes
   * through the listening_to format; an empty one is returned as "".
   */
  private String describeItem(AudioItem item) {
    String text = "";
    String description = "";

    if (item != null) {
      String title = item.title;
      if (title != null  &&  title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null  &&  artist.length() > 0);
        boolean hasAlbum = (album != null  &&  album.length() > 0);
        boolean hasYear = (year != null  &&  year.length() > 0);
        if (hasArtist  ||  hasAlbum  ||  hasYear) {
          title += " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
              if (hasYear) title = title + ", " + year;
            }
            else if (hasYear) title = title + ", " + year;
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear) title = title + ", " + year;
          }
          else if (hasYear) title += year;
          title += ")";
        }

        description = title;
        if (item.isRemote()) {
          if (description.length() > 0) description = description + " ";
          description = description + item.url;
        }
      }
      else {
        String url = item.url;
        if (url != null  &&  url.length() > 0)
          description = item.url;
      }
    }

    text = ((description.length() > 0) ? getString(R.string.listening_to, description) : "");

    return text;
  }

  /**
   * Pending system-sound request while a permission dialog or the settings screen is open: the
   * request type (1 ringtone, 2 notification, 3 alarm, matching the context-menu groups) and the
   * track position. -1 in either means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  /**
   * Ensures external storage write permission before setting a system sound. Without it, either a
   * rationale dialog is shown whose OK button requests the permission, or the permission is
   * requested directly; in both cases the request type doubles as the request code, so
   * onRequestPermissionsResult can map the code back to a ringtone type. With permission held, the
   * type is translated to a RingtoneManager constant, and the pending fields are cleared in every
   * case where nothing further is awaited.
   */
  private void prepareSystemSound(int permissionRequest, int trackIndex) {
    pendingPermissionRequest = permissionRequest;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog is shown only when the system reports that the user has declined
      // before; otherwise the request goes straight to the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener clickListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case Dialog.BUTTON_POSITIVE:
                  // Reads the field rather than the parameter because the listener runs later; the
                  // field still holds the same value unless another request replaced it in
                  // between.
                  ActivityCompat.requestPermissions(Audio548607.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                  break;

                case Dialog.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          };

        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          };

        showConfirmDialog(message, clickListener, cancelListener);

        // Returns with the pending fields still set, so the permission callback can read
        // pendingTrackIndex.
        return;
      }

      // request permission (the request type is the request code;
      // callback will complete the operation)
      ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
      return;
    }

    // Types other than 1, 2 or 3 fall through without action; only the clearing below runs.
    switch (permissionRequest) {
      case 1:
        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }

    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The request code is the ringtone type number passed by prepareSystemSound, and
   * pendingTrackIndex supplies the track. An empty grant array (the request was interrupted) or a
   * denial skips the action. The pending fields are cleared after every code, including codes
   * handed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0  &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case 2:
        if (grantResults.length > 0  &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case 3:
        if (grantResults.length > 0  &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks preconditions in order, each failure showing a toast and returning: external storage
   * mounted, a playlist present, a valid index that yields an item, not a live stream, and
   * telephony present when a ringtone is requested. When all pass, the item, the playlist folder
   * and the type are handed to SetRingtoneService, which does the work off this activity.
   */
  private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        else item = null;

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
          }

          // Only the ringtone type needs telephony; notification and alarm sounds proceed on
          // devices without a phone radio.
          if (!hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this,
                   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                   Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its display label for the toast messages; any type other than
   * ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int nameRes;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameRes = R.string.ringtone;
          break;

        case RingtoneManager.TYPE_NOTIFICATION:
          nameRes = R.string.notification_sound;
          break;

        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else nameRes = R.string.alarm_sound;

    return getString(nameRes);
  }

  /**
   * Receives the AudioService instance through the binder's serviceReference, then refreshes the
   * controls and restarts the time blink if the service is paused on this playlist. It then
   * reconciles playlists: a non-empty service playlist that isSameAs ours replaces ours so both
   * share one object, an empty or missing one is given ours, and a service busy with a different
   * non-empty playlist is left alone. Finally a pending auto-play request is served.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      refreshControls();

      if (audioService != null  &&  isPlayingCurrentPlaylist()  &&
          audioService.getState() == AudioService.PlayerState.Paused) {
        startTimeBlink();
      }

      if (playlist != null  &&  audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // After this swap, setCurrentIndex calls and adapter updates act on the very object
            // the service plays, so the highlighted row and the playing track stay in step.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the intent wins over the generic autoPlayPending start at track
        // 0; both flags are cleared so refreshList does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private boolean cacheBinding;
  /**
   * On connection the cache service is switched to the shared audio_cache.dat file and
   * mergeAndDelete is called with this activity's own cache file name; then a CacheUpdateTask
   * reconciles cache records with the playlist. The task's activity field must be set before
   * execute because doInBackground reads the activity's fields.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio548607_cache.dat");
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = Audio548607.this;
      cacheUpdateTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheItemHolder = null;
    }
  };

  // toggles the current time view while playback is paused
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState)
          currentTimeView.setVisibility(View.VISIBLE);
        else currentTimeView.setVisibility(View.INVISIBLE);

        blinkState = !blinkState;
      }
    }
  });

  /**
   * Polls the service position once a second while audio plays. It reposts itself through
   * seekBar.postDelayed only while isPlaying is true, so polling ends on pause or stop and
   * refreshControls restarts it. A position of -1 shows the time as 0:00.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Fills the track info fields for a live stream. Real stream info (anything but the instance
   * returned by ShoutcastInfo.empty(), compared by identity) adds the current song under the title
   * after a blank line, e.g. "Radio X" and song "Tune" give "Radio X", blank line, "Tune", and
   * builds five status lines: online or offline (status non-zero means online), current and unique
   * listeners, peak, maximum and bitrate. Artist, album and year are cleared so onPrepareDialog
   * hides those rows.
   */
  private void setStreamTrackInfo(AudioItem item, ShoutcastInfo streamInfo) {
    String shoutcast;
    if (streamInfo != null  &&  streamInfo != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ?
                        item.title + newline + newline + streamInfo.getSongTitle() :
                        item.title);
      shoutcast = new StringBuilder()
        .append(getString(streamInfo.status != 0 ?
                          R.string.metadata_status_online :
                          R.string.metadata_status_offline)).append(newline)
        .append(getString(R.string.metadata_current_listeners,
                          Integer.valueOf(streamInfo.currentListeners),
                          Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
        .append(getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(streamInfo.peakListeners))).append(newline)
        .append(getString(R.string.metadata_max_listeners,
                          Integer.valueOf(streamInfo.maxListeners))).append(newline)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
        .toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Resolves a cache file name to a full path through the cache service and checks the disk; false
   * when the cache service is not bound or the name is null or empty.
   */
  private boolean isCachedFilePresent(String path) {
    return (audioCacheService != null  &&  path != null  &&  path.length() > 0  &&
            new File(audioCacheService.getPath(path)).exists());
  }

  /**
   * True when the URL is non-null and differs from lastHtml; a stream whose earlier query failed
   * therefore gets the empty-info dialog instead of a new query. A null URL gives false.
   */
  private boolean isTrackInfoChanged(String url) {
    return (url != null  &&  !url.equals(lastHtml));
  }

  /**
   * Finishes a stream info request. The task and pending item are cleared first so
   * onSaveInstanceState no longer records a fetch in progress; the dialog swap is queued on
   * handler, which was created on the activity's thread. The progress dialog is removed before the
   * info dialog is shown, and the scroll is reset so the new content opens at the top.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            setStreamTrackInfo(item, streamInfo);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO_ID);
            isTrackInfoChanged(item.url);
          }
        }
      );
    }
  }

  /**
   * Hands a newly loaded playlist to the service while keeping the service's current track. Index
   * matching runs only when the service playlist is not equal to the activity's current one and
   * isSameAs the new one; if it is some other list the method returns without touching the
   * service. The service's index is kept when it still points at the service's current item,
   * otherwise the item is searched by identity and then by URL; e.g. index 4 now holding another
   * track, with the current track found at 7, makes 7 current.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null  &&  newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.equals((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) return;

          int index = servicePlaylist.getCurrentIndex();
          if (index == -1  ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.url);
            }
            else index = -1;
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  public class AudioCacheServiceReceiver
                extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver
                extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies player broadcasts only while the service holds this activity's playlist; broadcasts
   * about any other playlist are dropped. The state extra is parsed with PlayerState.valueOf,
   * which throws on a null or unknown name.
   */
  public class AudioServiceReceiver
                extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;

      if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");

        intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlayerState.valueOf(stateString)) {
          // A new track is being prepared: show its title, show the pause button, stop any blink
          // and reset the position to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);

            stopTimeBlink();

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");

            break;

          // Clears the title on stop unless it already shows the no_track text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);

            stopTimeBlink();

            if (statusText != null  &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          // refreshControls re-reads the duration and restarts the one-second position updater.
          case Playing:
            refreshControls();

            updatePlayPauseButtons(true);

            stopTimeBlink();

            break;

          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();

            break;

          default:
            break;
        }

        // Every state change redraws the rows so per-row play state matches the service.
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
                    intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");

        if (nowPlayingText != null  &&  nowPlayingText.length() != 0) {
          if (audioService != null  &&
              audioService.getState() == AudioService.PlayerState.Stopped  &&
              statusText != null  &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        else nowPlayingText = getString(R.string.no_track);

        setTrackTitle(nowPlayingText);
      }
      else if (!"com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)  &&
               "com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }

  /**
   * Receives results from Audio548607_PlaylistManager, which publishes the playlist through its
   * static getCurrentPlaylist. On load or expansion, the stored shuffle and repeat modes are
   * applied to the new playlist before it is synced, shown and passed on. trackRunning is computed
   * before the playlist field is replaced, so it reflects whether the service had no playlist or
   * the same one as the previous list.
   */
  public class PlaylistManagerReceiver
                extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // True when the service is bound and either holds no playlist or one that isSameAs the
        // list being replaced.
        boolean trackRunning =
                    !(audioService == null  ||
                      (audioService.getPlaylist() != null  &&
                       !audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist tempPlaylist = Audio548607_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);

          refreshList();
          updateModeIndicators();

          // Only a freshly loaded playlist is saved here; expansion saves through the
          // SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
          savePlaylist();

          if (trackRunning) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshControls();

          if (audioService != null  &&  isPlayingCurrentPlaylist()  &&
              audioService.getState() == AudioService.PlayerState.Paused) {
            startTimeBlink();
          }
        }
      }
      else if ("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A saved playlist that could not be loaded, for example one older than the requested
        // maximum age, is rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean trackRunning =
                    !(audioService == null  ||
                      (audioService.getPlaylist() != null  &&
                       !audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist tempPlaylist = Audio548607_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (trackRunning) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The refresh animation stops even when the manager offered no playlist.
        stopRefreshAnimation();
      }
      else if (!"com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)  &&
               "com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName =
                    intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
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

  /**
   * Reconciles cache records with the playlist off the main thread and returns a Boolean telling
   * whether any record changed; onPostExecute redraws the list only then and only when not
   * cancelled. Each loop checks isCancelled, so the cancel issued in onStop ends the work early.
   * keepCached false marks every downloaded track as not downloaded, since its file no longer
   * counts as present.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio548607 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changed = false;

      if (playlist != null  &&  activity.audioCacheService != null) {
        boolean keepCached = CacheSettings.isAvailable();
        boolean downloadEnabled = CacheSettings.isDownloadAllowed();

        // With the player bound, playback state is also mirrored into the cache. currentItem is
        // AudioItem.empty() when the service plays another playlist, so no track counts as current.
        if (audioService != null) {
          boolean matchedPlaylist = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem = (matchedPlaylist ?
                                   audioService.getCurrentItem() : AudioItem.empty());

          int trackCount = playlist.size();
          for (int i = 0; i < trackCount  &&  !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) continue;

            String url = item.url;
            boolean currentTrack = item.isSameAs(currentItem);

            // A record flagged downloaded whose file is gone, or any record when caching is
            // unavailable, loses the flag; a record in state DOWNLOADED without the flag gets the
            // flag back if its file exists, else drops to NONE.
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.downloaded) {
                if (!(keepCached  &&  activity.isCachedFilePresent(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCached  &&  activity.isCachedFilePresent(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(url, true);
                else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued tracks start downloading only when downloads are allowed and the track is
              // cacheable and not a live stream.
              if (downloadEnabled  &&  state == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable()  &&  !item.type.isLiveStream())
                  activity.audioCacheService.downloadFile(item.url);
              }
              else if ((state == CacheItem.CacheState.PLAYING  ||
                        state == CacheItem.CacheState.STREAMING)  &&
                       (!matchedPlaylist  ||  !currentTrack)) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track takes the live player state: STREAMING or PLAYING while playing,
            // PAUSED while paused. In any other state the continue leaves its record untouched.
            if (matchedPlaylist  &&  currentTrack) {
              CacheItem.CacheState newState;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming())
                  newState = CacheItem.CacheState.STREAMING;
                else newState = CacheItem.CacheState.PLAYING;
              }
              else {
                if (!audioService.isPaused()) continue;

                newState = CacheItem.CacheState.PAUSED;
              }

              activity.audioCacheService.setStatus(url, newState);
              changed = true;
            }
          }
        }
        else {
          // Without a bound player only the downloaded-flag reconciliation runs; the play-state
          // marks are left as they are.
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount  &&  !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) continue;

            String url = item.url;
            if (!activity.audioCacheService.isTracked(url)) continue;

            CacheItem cacheItem = activity.audioCacheService.getItem(url);
            if (cacheItem.downloaded) {
              if (keepCached  &&  activity.isCachedFilePresent(cacheItem.fileName)) continue;

              activity.audioCacheService.setDownloaded(url, false);
            }
            else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

              if (keepCached  &&  activity.isCachedFilePresent(cacheItem.fileName))
                activity.audioCacheService.setDownloaded(url, true);
              else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
            }

            changed = true;
          }
        }
      }
      else if (playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      if (!isCancelled()  &&  changed  &&  activity.list != null) {
        RecyclerView.Adapter adapter = activity.list.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private static String getAnalyticsEvent() {
    return ("Audio".toLowerCase() + "_event");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so only newer systems
   * need Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Records the pending request and asks the user to grant write-settings access. OK opens this
   * package's page in the system settings with request code 50; onActivityResult then resumes the
   * request. Cancel or dismissal clears the pending fields, so nothing resumes.
   */
  private void requestWriteSettings(int permissionRequest, int trackIndex) {
    pendingPermissionRequest = permissionRequest;
    pendingTrackIndex = trackIndex;

    final String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener clickListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case Dialog.BUTTON_POSITIVE:
              Intent intent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.zalrerel.Elissa"));

              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
              break;

            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      };

    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      };

    showConfirmDialog(message, clickListener, cancelListener);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-track menu. The group id carries the action (6 info, 1 ringtone, 2 notification
   * sound, 3 alarm sound, 4 share), and onContextItemSelected switches on it. An invalid position
   * or missing playlist yields an empty menu, and a null entry gets a generic header and no info
   * item. The ringtone item is offered only on devices with telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    Playlist currentList = playlist;

    if (currentList != null  &&  currentList.isValidIndex(position)) {
      AudioItem entry = currentList.getItem(position);
      if (entry != null) {
        menu.setHeaderTitle(entry.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneMenuEnabled  &&  hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  /**
   * The settings screen's result code is not used; canWriteSettings is asked again instead. On
   * success the stored request resumes through prepareSystemSound, which may still ask for storage
   * permission; pending values of -1 (cleared by a cancelled dialog) resume nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1  &&  pendingTrackIndex != -1) {
          prepareSystemSound(pendingPermissionRequest, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Play hands the activity's playlist to the service and starts it at the playlist's current
   * index, or 0 with no playlist. Previous and next go to the service only while it holds this
   * playlist; otherwise they just move the local current index and redraw the rows without
   * starting audio. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;

    int id = v.getId();

    if (id == R.id.play)  {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                       Audio548607.this, audioService.getClass());
        playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
        playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

        startService(playIntent);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)  {
      if (audioService != null) {
        // create the intent using the action and start the service
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        Audio548607.this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        // create the intent using the action and start the service
        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                       Audio548607.this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        // create the intent using the action and start the service
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                       Audio548607.this, audioService.getClass());
        startService(prevIntent);
      }
      else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(Audio548607.this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        // create the intent using the action and start the service
        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                       Audio548607.this, audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(Audio548607.this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
      else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                          getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Groups 1 to 3 first need write-settings access and then storage permission; 4 shares; 6
   * fetches track info; 11 to 19 drive the download cache and playback, with started-service
   * intents used when the cache service is not bound. A case that breaks out still reaches the
   * final return true, so a disabled or failed action also consumes the event.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onCreateContextMenu; -1 goes to super.
    int position = item.getItemId();

    if (position == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings())
            prepareSystemSound(1, position);
          else requestWriteSettings(1, position);

          return true;
        }

        break;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings())
            prepareSystemSound(2, position);
          else requestWriteSettings(2, position);

          return true;
        }

        break;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings())
            prepareSystemSound(3, position);
          else requestWriteSettings(3, position);

          return true;
        }

        break;

      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;

          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              // An empty description, from an item with neither title nor URL, falls back to
              // "listening to" plus the app name.
              String description = describeItem(selectedItem);
              if (description.length() == 0)
                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio548607.this, defaultIconRes));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
            }
            else Toast.makeText(Audio548607.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
          }
          else Toast.makeText(Audio548607.this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();

          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }

        break;

      case 6:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();

            // Only records the item and opens the progress dialog; onPrepareDialog reads
            // pendingTrackInfoItem and starts the matching fetch.
            pendingTrackInfoItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }

        break;

      // download the track and play it once it is available
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null  &&  track.isCacheable()  &&  !track.type.isLiveStream()) {
            // A fresh request code per download keeps PendingIntents for different tracks from
            // matching each other, since PendingIntent matching ignores extras.
            int requestCode = IdGenerator.next();
            Playlist currentList = playlist;
            String title = track.title;

            Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY",
                                           null, this, AudioService.class);
            playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
            if (currentList != null)
              playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", currentList.id);
            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548607_PlaylistManager.getActionPrefix());
            if (title != null  &&  !title.isEmpty())
              playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);

            // The playback intent also carries, under PLAYLIST_LOAD_INTENT, a PendingIntent for
            // the playlist manager's load of the saved playlist file.
            Intent loadIntent =
              Audio548607_PlaylistManager.createLoadIntent(this, "Audio548607_playlist.json");
            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null)
                audioCacheService.download(track.url, false, true, playPendingIntent);
              else {
                Intent downloadIntent =
                  new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
                             null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", track.url);
                downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }

              getAnalyticsEvent();
              getActivityTitleForAnalytics();
              return true;
            }

            Toast.makeText(Audio548607.this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
            return true;
          }
        }

        break;

      // download the track
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null  &&  track.isCacheable()  &&  !track.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(track.url);
              return true;
            }

            Intent downloadIntent =
              new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
                         null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", track.url);
            downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }

        break;

      // cancel the download
      case 13:
        if (playlist != null  &&  audioCacheService != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            audioCacheService.cancelDownload(track.url);
            return true;
          }
        }

        break;

      // play the track
      case 14:
      case 15:
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;

      // pause the track
      case 16:
        if (audioService != null  &&  playlist != null  &&
            playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                          this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }

        break;

      // stop the track
      case 17:
        if (audioService != null  &&  playlist != null  &&
            playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                         this, audioService.getClass());
          startService(stopIntent);
          return true;
        }

        break;

      // reset the play position
      case 18:
        // The current track of the service's playlist is rewound in the player and its stored
        // cache progress zeroed; any other track has only its cache progress zeroed, which needs
        // the cache service. Rows are redrawn when either path ran.
        if (audioService != null  &&  playlist != null) {
          boolean proceed = false;
          if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress2(playlist.getUrl(position), 0);
            proceed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUrl(position), 0);
            proceed = true;
          }

          if (proceed) {
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }

        break;

      // delete the cached file
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(track.url);
              return true;
            }

            Intent deleteIntent =
              new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE",
                         null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", track.url);
            startService(deleteIntent);
            return true;
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Inflates the control bar and wires the buttons, restores the track info and status state, then
   * obtains the playlist. If the manager is idle, an expandable playlist is loaded from its saved
   * file and otherwise built directly from resource arrays; if the manager is already busy, the
   * result arrives later through PlaylistManagerReceiver. Colors are applied last, after the
   * controls exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio548607_activity_title);

    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared in the inflated layout instead of overriding it.
      controlStub.setInflatedId(View.NO_ID);
      View inflated = controlStub.inflate();

      if (inflated == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    list = (RecyclerView) findViewById(R.id.recycler);
    // Lets RecyclerView skip relayout of the list itself when row contents change.
    list.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    list.setLayoutManager(layoutManager);

    if (defaultIconRes == -1)
      defaultIconRes = AppInfo.getAppNameResId(this);

    // true while track info is shown or still being fetched
    boolean trackInfoPending;

    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The key name stays as written because saved bundles from earlier runs are read with it.
      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else trackInfoPending = false;

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    if (!Audio548607_PlaylistManager.isLoadingOrExpanding(this)) {
      // The assignment both stores and tests expandability, so playlistExpandable is also set when
      // the result is false.
      if (playlistExpandable = Playlist.isExpandable(this,
                           R.array.Audio548607_track_types, R.array.Audio548607_track_files)) {
        needRefresh = true;
        // The maximum age is 24*60*60*1000 = 86,400,000 ms, one day, in normal starts and 0 while
        // the info dialog is shown or being fetched.
        loadPlaylist(!showingTrackInfo  &&  !trackInfoPending ?
                     24L*60L*60L*1000L : 0L);
      }
      else {
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FILE;
        Playlist.PlaylistExpander resourceExpander =
           expander.fromResources(this,
                                  R.array.Audio548607_track_files,
                                  R.array.Audio548607_track_titles,
                                  R.array.Audio548607_track_descriptions,
                                  R.array.Audio548607_track_types);
        resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else {
      // A recreated activity keeps the restored flags; only a fresh start recomputes them here.
      if (savedInstanceState == null)
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio548607_track_types, R.array.Audio548607_track_files);

      if (Audio548607_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 tells applyToolbarColors to derive the colors from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView =
                LayoutInflater.from(Audio548607.this)
                              .inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(Audio548607.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      showingTrackInfo = false;
                    }
                  }
                )
                .setOnCancelListener(
                  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                    }
                  }
                )
                .create();

        break;

      case DIALOG_GETTING_TRACK_INFO_ID:
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        // Cancelling stops a running fetch and discards the dialog so the next request builds it
        // anew; the fetch callbacks would otherwise still show the info dialog.
        pDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;

                pendingTrackInfoItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
              }
            }
          }
        );

        return pDialog;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Adds the share action as an always-shown icon when enabled and keeps the refresh item only
   * when needRefresh is set. A refresh requested before the menu existed (progressWhenReady)
   * starts now that the item is available.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else menu.removeItem(R.id.share);

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    if (blinkController != null) blinkController.stop();

    audioService = null;

    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position and player state before re-expanding the playlist. Share
   * text prefers the service's now-playing text while it is prepared (plus the URL for remote
   * items), then the playlist's current item through describeItem, then the app name. The shuffle
   * items leave handled false, so super decides their return value; the repeat items count as
   * handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int resourceId = item.getItemId();

    boolean handled = false;

    if (resourceId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                       Audio548607.this, audioService.getClass());
        startService(stopIntent);
      }

      handled = true;
    }
    else if (resourceId == R.id.refresh) {
      savePlaybackState();
      expandPlaylist();

      getAnalyticsEvent();
      getActivityTitleForAnalytics();

      handled = true;
    }
    else if (resourceId == R.id.goto_current_track) {
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      }
      else {
        Toast.makeText(Audio548607.this, R.string.no_current_track,
                       Toast.LENGTH_LONG).show();
      }

      handled = true;
    }
    else if (resourceId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (resourceId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
    else if (resourceId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
    else if (resourceId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if (resourceId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (resourceId == R.id.share) {
      String description = "";
      if (audioService != null  &&  audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();

        if (title != null  &&  title.length() > 0  &&
            !title.equals(getString(R.string.no_track))) {
          description = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();

        if (currentItem != null  &&  currentItem.isRemote())  {
          if (description.length() > 0)
            description += " ";
          description += currentItem.url;
        }
      }
      else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
        description = describeItem(playlist.getCurrentItem());
      }

      if (description.length() == 0)
        description =
            getString(R.string.listening_to,
                      AppInfo.getAppName(Audio548607.this, defaultIconRes));

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, description);
      startActivity(sendIntent);

      handled = true;
    }

    if (!handled  &&  !super.onOptionsItemSelected(item))
      return false;

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position, player state and current track index every time the activity leaves
    // the foreground.
    savePlaybackState();

    retainedInstance = false;
  }

  /**
   * For the info dialog, each optional section (artist, album, year, stream status, description)
   * shows its heading, divider and text only when its text is non-empty; otherwise all three are
   * GONE. For the progress dialog, the fetch is chosen by item kind: stream info for live streams
   * (unless isTrackInfoChanged rejects the URL), an asset file descriptor for assets and a URL
   * metadata task otherwise. With no pending item the progress dialog is simply removed.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo  &&  trackInfoView != null) {
        TextView titleView =
            (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(((trackInfoTitle != null  &&  trackInfoTitle.length() > 0) ?
                             trackInfoTitle :
                             getString(R.string.track_has_no_title)));
        }

        View artistHeading =
            trackInfoView.findViewById(R.id.artist_heading);
        View artistLine =
            trackInfoView.findViewById(R.id.artist_line);
        TextView artistView =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistView != null) artistView.setVisibility(View.GONE);
        }

        View albumHeading =
            trackInfoView.findViewById(R.id.album_heading);
        View albumLine =
            trackInfoView.findViewById(R.id.album_line);
        TextView albumView =
            (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumView != null) albumView.setVisibility(View.GONE);
        }

        View yearHeading =
            trackInfoView.findViewById(R.id.year_heading);
        View yearLine =
            trackInfoView.findViewById(R.id.year_line);
        TextView yearView =
            (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearView != null) yearView.setVisibility(View.GONE);
        }

        View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine =
            trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
        }

        View descriptionHeading =
            trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine =
            trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView =
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new description has been laid out;
            // scrolling earlier would be clamped to the old content height.
            final ScrollView scrollView =
                   (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                }
              );
            }
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionView != null)
            descriptionView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
      final AudioItem item = pendingTrackInfoItem;

      if (item != null) {
        String url = item.url;

        if (item.type.isLiveStream()) {
          if (isTrackInfoChanged(url)) {
            pendingTrackInfoItem = item;

            StreamInfoTask streamInfoTask =
              new StreamInfoTask(
                new StreamInfoTask.Listener() {
                  @Override
                  public void onComplete(
                                                 ShoutcastInfo streamInfo) {
                    // A failed query records the URL, so it is not queried again.
                    if (streamInfo == null) lastHtml = item.url;
                    showTrackInfo(item, streamInfo);
                  }
                }
              );
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] {url});
          }
          else showTrackInfo(item, ShoutcastInfo.empty());

          return;
        }

        pendingTrackInfoItem = item;

        // Shared by the asset and URL tasks. It clears the pending state at once and moves the
        // dialog work onto handler.
        TrackInfoTask.Listener callback =
          new TrackInfoTask.Listener() {
            @Override
            public void onComplete(final String title, final String album,
                                         final String artist, final String year) {
              pendingTrackInfoItem = null;
              trackInfoTask = null;

              if (handler != null) {
                handler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                      // An empty or missing fetched title falls back to the item's title. Without
                      // tags, artist, album and year stay null.
                      trackInfoTitle = ((title != null  &&  title.length() > 0) ? title : item.title);
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;

                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO_ID);
                    }
                  }
                );
              }
            }
          };

        if (item.isAsset()) {
          AssetInfoTask assetInfoTask =
              new AssetInfoTask(callback);
          trackInfoTask = assetInfoTask;

          try {
            String folder = ((playlist != null) ? playlist.folder : null);
            // The playlist folder prefixes the asset name: folder "sounds" and URL "a.mp3" give
            // "sounds/a.mp3"; a null or empty folder leaves the URL as is.
            String assetPath = ((folder != null  &&  !"".equals(folder)) ?
                                folder + "/" + url : url);

            assetInfoTask.execute(
              new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
          }
          catch (IOException e) {
            e.printStackTrace();

            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
              handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                  }
                }
              );
            }
          }

          return;
        }

        UrlMetadataTask urlMetadataTask =
            new UrlMetadataTask(callback);
        trackInfoTask = urlMetadataTask;
        urlMetadataTask.execute(new String[] {url});
      }
      else {
        if (handler != null) {
          handler.post(
            new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
              }
            }
          );
        }
      }
    }
  }

  /**
   * Checks the radio items that match the stored modes; the repeat menu defaults to OFF for any
   * mode other than ONE_TRACK and ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (modeMenuItem != null) {
      SubMenu modeMenu = modeMenuItem.getSubMenu();
      if (modeMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = modeMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                           R.id.shuffle_mode_off : R.id.shuffle_mode_on));
        if (item != null)
          item.setChecked(true);
      }
    }

    modeMenuItem = menu.findItem(R.id.repeat_mode);
    if (modeMenuItem != null) {
      SubMenu modeMenu = modeMenuItem.getSubMenu();
      if (modeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem item = modeMenu.findItem(menuItemId);

        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * For managed playlists, the manager's last status decides how to refresh: EXPANDED re-expands
   * and SAVED reloads the file if under a day old. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus playlistStatus =
                 Audio548607_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(24L*60L*60L*1000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys mirror those read in onCreate. The scroll position is stored only while the info dialog
   * is showing and its view exists; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

    outState.putString("LastBad7Html", lastHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player with its START action and the cache service, guarded by the bound and binding
   * flags, and registers the three receivers. onStop unregisters them and nulls the fields, so
   * each start registers them afresh.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound)  &&  (!serviceBinding)) {
      serviceBinding = true;

      Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this,
                                     AudioService.class);
      playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound  &&  !cacheBinding) {
      cacheBinding = true;
      bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalrerel.Elissa.Audio548607.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    refreshControls();
  }

  /**
   * Means the service holds a playlist that isSameAs this one, whatever its play state; the
   * receivers and buttons use it to ignore another playlist's playback.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService != null  &&
        playlist != null  &&
        playlist.isSameAs(audioService.getPlaylist())) {
      return true;
    }

    return false;
  }

  /**
   * Marks the position current on the local playlist, reads the item from the adapter, which must
   * be a PlaylistAdapter, and asks the service to play that index. Nothing is sent when the
   * adapter yields no item or the service is not bound yet. titleView is reset so the next
   * setTrackTitle looks the view up again. If the binding has dropped, it binds again and leaves
   * the control refresh to onServiceConnected.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem) adapter.getItem(position);
    if (item != null  &&  audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(),
                                     null, this, audioService.getClass());

      playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);

      startService(playIntent);

      titleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshControls();
    }
  }

  /**
   * Shows pause only while playing and while the service holds this playlist; in every other case
   * play is shown. Both buttons are looked up lazily in case the controls were inflated late.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isCurrentPlaylist = false;

    if (playing  &&  isPlayingCurrentPlaylist())
      isCurrentPlaylist = true;

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isCurrentPlaylist)
        playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isCurrentPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Applies the mode to the local list, shuffling it for SHUFFLE, and stores the mode name under
   * PLAYLIST_MODE with a synchronous commit. A null or empty message, as from the options menu,
   * shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    Playlist servicePlaylist = ((audioService != null) ?
                                audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service playlist is shuffled separately only when hasSameOrder reports it differs from the
      // local list, so a list already shuffled above is not shuffled again.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE  &&
          (playlist == null  ||  !servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null  &&  message.length() > 0)
      showToast(message);
  }

  /**
   * A single reused Toast, so rapid toggles replace its text instead of queueing several toasts.
   */
  private Toast toast = null;

  private void showToast(String message) {
    if (message != null  &&  message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * SHUFFLE tints the button with the accent color and keeps its current drawable; SEQUENTIAL and
   * any other mode restore the base icon tinted with the control color.
   */
  @SuppressWarnings("deprecation")
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int tintColor;

      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tintColor = controlColor;
          break;

        case SHUFFLE:
          tintColor = accentColor;
          break;

        default:
          shuffleButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent
   * color and OFF with the control color. The final setColorFilter decides the tint shown.
   */
  @SuppressWarnings("deprecation")
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int tintColor;

      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tintColor = controlColor;
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tintColor = accentColor;
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          tintColor = accentColor;
          break;

        default:
          repeatButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * The service receives the mode through setRepeatMode while the local playlist field is set
   * directly; the name is stored under REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null  &&  message.length() > 0)
      showToast(message);
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the button id; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The modes live in a named preferences file, separate from the per-activity getPreferences file
   * that holds list position and playback state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name is parsed with valueOf, so an unknown name throws; a missing key gives OFF.
   * The playlist and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(
                     prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    else repeatMode = null;

    if (repeatMode == null) {
      if (playlist != null) return playlist.repeatMode;
      if (audioService != null) return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(
                      prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    else shuffleMode = null;

    if (shuffleMode == null) {
      if (playlist != null) return playlist.shuffleMode;
      if (audioService != null) return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
   * TelephonyManager is treated as having it.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null  ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise the request is kept in
   * progressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    // no menu item yet; start once the options menu is created
    else pending = true;

    progressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  /**
   * Looks up the seek bar on each call and returns early without it. While the service holds this
   * playlist, a prepared player sets the bar's range to the duration, shows position and total
   * time and restarts the one-second updater; the listener seeks only for user drags and only
   * while the playlist still matches. Otherwise everything resets to 0:00 with the no_track title.
   */
  private void refreshControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (audioService != null  &&  isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The now-playing text replaces the title only when nothing meaningful is shown yet, so an
        // error message or other status text is not overwritten on every refresh.
        if (titleView == null  ||  statusText == null  ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int seekPosition = audioService.getCurrentPosition();
        String currentTime;
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          currentTime = TimeFormatter.format(seekPosition);
        }
        else {
          seekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTime(currentTime);

        int duration = audioService.getDuration();
        setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else seekBar.setProgress(0);

      seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
            if (fromUser  &&  audioService != null) {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(seekPosition);
              setCurrentTime(TimeFormatter.format(seekPosition));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { }
        }
      );

      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }

    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopTimeBlink();

    RecyclerView.Adapter adapter = list.getAdapter();
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void startTimeBlink() {
    if (blinkController != null) blinkController.start();
  }

  /**
   * Skipped while the time view is unknown; otherwise the view is made visible again because the
   * blink may have stopped on its hidden phase.
   */
  private void stopTimeBlink() {
    if (blinkController != null  &&  currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * listIndex saved by savePlaybackState. With both playlist and service present, any pending
   * auto-play request is served and cleared.
   */
  private void refreshList() {
    if (list == null) return;

    if (list.getAdapter() == null) {
      PlaylistAdapter trackAdapter =
          new PlaylistAdapter(this,
                              this,
                              this,
                              playlist,
                              R.layout.audio_list_row_audio548607);

      list.setAdapter(trackAdapter);
    }
    else {
      PlaylistAdapter trackAdapter = (PlaylistAdapter) list.getAdapter();
      if (trackAdapter != null) trackAdapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    if (playlist == null  ||  audioService == null) return;

    if (autoPlayTrack >= 0) {
      final boolean matchedPlaylist = playlist.isSameAs(audioService.getPlaylist());

      // The requested track starts only when the service is stopped or is paused on another
      // playlist. autoPlayTrack is consumed either way.
      if (audioService.isStopped()  ||
          (audioService.isPaused()  &&  !matchedPlaylist)) {
        playTrack(autoPlayTrack);
      }

      autoPlayTrack = -1;
    }
    else {
      if (!autoPlayPending) return;

      final boolean matchedPlaylist = playlist.isSameAs(audioService.getPlaylist());

      if (audioService.isStopped()  ||
          (audioService.isPaused()  &&  !matchedPlaylist)) {
        playTrack(0);
      }
    }

    autoPlayPending = false;
  }

  /**
   * Asks the playlist manager to load the saved JSON file if it is not older than maxAgeMillis;
   * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent =
       new Intent("com.zalrerel.Elissa.Audio548607.PlaylistManager.action.LOAD", null, this,
                  Audio548607_PlaylistManager.class);

    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548607_playlist.json");
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Seeds the manager's static current playlist from the playlist path and stored modes, then
   * sends the resource array ids for the manager to expand and save. The refresh animation runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent =
       new Intent("com.zalrerel.Elissa.Audio548607.PlaylistManager.action.EXPAND", null,
                  getApplicationContext(), Audio548607_PlaylistManager.class);

    Playlist.PlaylistExpander expander =
      new Playlist.PlaylistExpander(this);
    expander.path = PLAYLIST_FILE;

    expander.buildMode = Playlist.BuildMode.AUTOMATIC;
    expander.shuffleMode = Audio548607.this.getShuffleMode();
    expander.repeatMode = Audio548607.this.getRepeatMode();
    expander.ownerClassName = Audio548607.this.getClass().getName();

    Audio548607_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio548607_track_files);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio548607_track_titles);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio548607_track_descriptions);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio548607_track_types);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548607_playlist.json");
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Saves a managed playlist unless the manager is already saving or expanding, cancels the cache
   * task, and unbinds both services when bound or still binding, since a pending bind must be
   * released too. Receivers are unregistered and nulled so onStart registers them again, and view
   * references are dropped for a fresh lookup.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable)  {
      if (!Audio548607_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    if (serviceBound  ||  serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound  ||  cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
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

    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * The playlist goes through the manager's static slot before the intent is sent, because the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent =
       new Intent("com.zalrerel.Elissa.Audio548607.PlaylistManager.action.SAVE", null, this,
                  Audio548607_PlaylistManager.class);

    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548607_playlist.json");
    Audio548607_PlaylistManager.setCurrentPlaylist(Audio548607.this.playlist);

    startService(intent);
  }

  /**
   * Stores the first fully visible row (NO_POSITION, as in an empty list, becomes 0) plus the
   * player state name and current index in the activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;

    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) position = 0;

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        if (playlist != null) {
          editor.putString("playerState",
                           playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * statusText is updated even when the title view is missing, so the text is kept for instance
   * state and comparisons.
   */
  private void setTrackTitle(String s) {
    statusText = s;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null)
      titleView.setText(s);
  }

  private void setCurrentTime(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
      currentTimeView.setText(s);
  }

  private void setTotalTime(String s) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
      totalTimeView.setText(s);
  }

  @Override
  protected void onUserLeaveHint() { }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * -1 derives the accent from the toolbar theme's primary color; if the theme attribute is
   * missing, the accent keeps its previous value. The control color is the theme's secondary color
   * with the accent as fallback. Transport buttons and time texts get the accent; the shuffle and
   * repeat buttons get the control color.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarThemeRes =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
        accentColor = color;
      }
    }
    else accentColor = color;

    controlColor = accentColor;

    int toolbarThemeRes =
              ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes),
                                                accentColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(accentColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(accentColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (buttonView != null)
      buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    buttonView = (ImageView) findViewById(R.id.indicator_repeat);
    if (buttonView != null)
      buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(accentColor);
  }

  /**
   * A swatch of -1 leaves the control bar background unchanged; the text color is passed on, so -1
   * there re-derives the colors from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textControlColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(textControlColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio548607_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Playlist path given to PlaylistExpander, and the preference keys under which the shuffle and
   * repeat mode names are stored.
   */
  private static final String PLAYLIST_FILE = "Audio548607/playlist_990964_869643_548607";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";
}
