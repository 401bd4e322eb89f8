package com.zalrerel.Elissa;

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

public class Audio548616 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

  // Preference keys
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * PLAYLIST_MODE and REPEAT_MODE live in the named file returned by getPrefs(), while the three
   * keys that follow go to the activity's own getPreferences(MODE_PRIVATE) file, so the two groups
   * are read and written through different SharedPreferences objects.
   */
  private static final String REPEAT_MODE = "REPEAT_MODE";
  /**
   * Written by savePreferences(); refreshList() reads this one back to scroll the list to the
   * first fully visible row recorded when the activity last paused or started a refresh.
   */
  private static final String SHARED_PREF_LIST_INDEX = "listIndex";
  private static final String SAVED_PLAYER_STATE = "playerState";
  private static final String SAVED_TRACK_INDEX = "currentTrack";

  // Instance state keys
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Keys from here to PLAYLIST_IS_EXPANDABLE go into the Bundle written by onSaveInstanceState()
   * and read in onCreate(), so an open track info dialog, a running info lookup or a refresh
   * spinner is rebuilt after a configuration change.
   */
  private static final String LAST_BAD_URL = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Read from the launching Intent in onCreate(); a value of 0 or more is a track index started
   * once both the playlist and the player service are available, and -1 means no request.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  // One day
  private static final long PLAYLIST_MAX_AGE_MS = 86400000L;

  // Context menu groups
  private static final int ACTION_SHARE = 4;
  /**
   * Context menu group ids select the action in onContextItemSelected(), while each menu item's
   * own id carries the playlist position. They must stay distinct from RINGTONE_TYPE,
   * NOTIFICATION_SOUND_TYPE and ALARM_SOUND_TYPE (1 to 3), which are used as group ids as well.
   */
  private static final int TRACK_INFO = 6;
  private static final int DOWNLOAD_AND_PLAY = 11;
  private static final int DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY = 14;
  private static final int RESUME = 15;
  private static final int PAUSE = 16;
  private static final int STOP = 17;
  private static final int RESET_POSITION = 18;
  private static final int CLEAR_CACHED = 19;

  // Dialog ids
  private final static int TRACK_INFO_DIALOG = 2;
  /**
   * Ids of the two managed dialogs: onCreateDialog() builds them, onPrepareDialog() fills
   * TRACK_INFO_DIALOG and starts the lookup behind GETTING_INFO_DIALOG, and removeDialog()
   * discards the progress dialog so the next showDialog() prepares a fresh one.
   */
  private final static int GETTING_INFO_DIALOG = 3;

  /**
   * Each of these three values is at once a context menu group id, the request code handed to
   * requestPermissions(), and the value held in pendingType; onRequestPermissionsResult() maps
   * each back to the matching RingtoneManager type.
   */
  private final int RINGTONE_TYPE = 1;
  private final int NOTIFICATION_SOUND_TYPE = 2;
  private final int ALARM_SOUND_TYPE = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult() matches it to continue a
   * pending sound request once the user returns.
   */
  private final int CANWRITE_REQUEST = 50;

  private static boolean firstRun = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable() asks
   * it about this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  /**
   * Last text put on the track title line, kept apart from the view so it survives view lookups
   * and the instance state, and compared against the no_track string to decide whether a broadcast
   * or updatePlayerUi() may overwrite it.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected() and set to null in onDestroy(); clicks and
   * broadcasts can arrive before binding completes, so callers check it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBindRequested stops onStart() from binding twice while a connection is pending; onStop()
   * unbinds when either flag is set, because a requested but not yet connected binding still has
   * to be released.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Started from cacheConnection each time the cache service connects, and cancelled in onStop().
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Inflated each time onCreateDialog() builds TRACK_INFO_DIALOG; onPrepareDialog() fills its text
   * views and onSaveInstanceState() reads its scroll offset.
   */
  private View trackInfoView;

  /**
   * The fields from here to trackDescription hold what TRACK_INFO_DIALOG shows; the metadata
   * callbacks fill them, and they are saved and restored so the dialog can be rebuilt after
   * rotation.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info is being fetched while GETTING_INFO_DIALOG is up; it is saved as a Parcelable
   * so that after rotation the restored progress dialog's onPrepareDialog() starts the lookup
   * again.
   */
  AudioItem pendingInfoItem;
  /**
   * The running metadata task, kept so cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * URL of the last live stream whose info query returned nothing; isNewUrl() makes later lookups
   * for that URL skip the network and show the playlist entry instead. Declared volatile so a
   * write made in a task callback is seen by later reads on any thread.
   */
  volatile String lastBadUrl;

  /**
   * True when the resource arrays describe a playlist the manager service can expand; it enables
   * the load, save and refresh paths in onCreate(), onRestart() and onStop().
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once the playlist and player service are both ready;
   * refreshList() and onServiceConnected() consume it and set it back to false.
   */
  private boolean playFirstOnLoad;
  private boolean retainingInstance;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item whose action view is expanded to show progress; null until
   * onCreateOptionsMenu() runs or when refresh is not offered.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu() can
   * start it; also saved in the instance state.
   */
  private boolean showingRefresh;
  /**
   * Whether the options menu keeps its refresh item; set in onCreate() when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoadTask cacheLoadTask;
  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton, pauseButton;

  /**
   * -1 means the app name resource has not been resolved yet; onCreate() fills it and the share
   * actions use it as the fallback text.
   */
  int appNameId = -1;
  /**
   * pendingType and pendingTrack carry a sound request across permission dialogs and the settings
   * screen; -1 in either means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  /**
   * Re-read from PodcastPreferences in each onStart().
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * mainColor tints the play, pause, previous and next buttons, the title and both time labels;
   * applyTheme() replaces this initial value unless it is called with -1 and no toolbar theme
   * resolves.
   */
  private int mainColor = -536870913;
  private int altColor = -536870913;
  /**
   * serviceBound is set when the player connection is live; bindRequested stays true from
   * bindService() until onStop() unbinds, which keeps onStart() from binding twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * These flags gate both the context menu entries in onCreateContextMenu() and their handling in
   * onContextItemSelected(); showShareAction controls the toolbar share item.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;

  private boolean blinkOn = false;
  /**
   * A Handler built with no Looper argument uses the Looper of the thread that constructs the
   * activity; showTrackInfo() and the info lookups post dialog work through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate().
   */
  private int displayRotation = -1;
  /**
   * Track index from EXTRA_AUTO_PLAY_TRACK, or -1; consumed by onServiceConnected() or
   * refreshList(), whichever finds both playlist and service ready first.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {

    // After taking the service out of the binder this reconciles the two playlists: when the
    // service already holds a non-empty list with the same tracks, the activity adopts the
    // service's own object so current index and player state are shared; when the service holds
    // nothing, it is handed this activity's list. Any pending auto-play or play-first request is
    // then carried out.
    @Override public void onServiceConnected(ComponentName className,
    IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;

      updatePlayerUi();
      // Restores the blinking elapsed time when this playlist is paused in the service, matching
      // what the Paused broadcast does.
      if (audioService != null && isPlayingThisPlaylist()
      && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        if (current != null && current.size() != 0) {
          // Adopting the service's object rather than copying it lets the list rows show the
          // service's current index and player state directly.
          if (playlist.isSameAs(current)) {
            playlist = current;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter
            = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        } else {
          // The service holds no tracks, so it receives this activity's list with its start
          // position reset to 0 and auto-play turned off.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // Runs after the handover above, so playTrack() gives the service the list it has just
        // been aligned with.
        if (autoPlayTrack >= 0) {
          // Play a selection passed in with the launching Intent
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
          playTrack(0);
          playFirstOnLoad = false;
        }
      }
      // Re-reads the stored shuffle and repeat modes so the indicator icons match once the service
      // is known.
      updateModeIcons();
    }

    @Override public void onServiceDisconnected(ComponentName arg0) {
      // Only serviceBound is cleared; bindRequested stays set, so onStart() does not bind again
      // until onStop() has unbound.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Calls switchTo() with audio_cache.dat and mergeAndDelete() with this activity's own cache
    // file name, then starts PlaylistCacheTask; the task needs cacheService, so it can only begin
    // once this connection exists.
    @Override public void onServiceConnected(ComponentName className,
    IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      cacheService.switchTo("audio_cache.dat");
      cacheService.mergeAndDelete("Audio548616_cache.dat");
      cacheTask = new PlaylistCacheTask();
      cacheTask.execute();
    }

    @Override public void onServiceDisconnected(ComponentName arg0) {
      // cacheService itself is left set; only the flag and cacheLoadTask are cleared.
      cacheBound = false;
      cacheLoadTask = null;
    }
  };

  // Makes the current time blink while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick flips currentTimeView between visible and invisible, and blinkOn holds the state
    // to apply next, so two ticks make one blink. stopBlink() forces the view visible because the
    // timer may stop during an invisible phase.
    @Override public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(
        blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second while it plays, copying the position into the seek bar and the
   * elapsed-time label. It reschedules itself only while isPlaying() is true, so a pause ends the
   * loop and updatePlayerUi() starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has none to report, and the label falls back to
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Reschedule itself while playing
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one track. With title "Song", artist "A", no album and year "1999"
   * the description is "Song (A, 1999)", and a remote track then gets a space and its URL
   * appended. With no title the URL alone is used. The result is wrapped in the listening_to
   * string, or is empty when nothing was found.
   */
  private String describeTrack(AudioItem track) {
    String description = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String i1 = track.artist;
        String i2 = track.album;
        String i3 = track.year;
        boolean hasInfo1 = i1 != null && i1.length() > 0;
        boolean hasInfo2 = i2 != null && i2.length() > 0;
        boolean hasInfo3 = i3 != null && i3.length() > 0;
        // Parentheses are added only when at least one of artist, album or year is present, and
        // the present ones are joined with commas in that order.
        if (hasInfo1 || hasInfo2 || hasInfo3) {
          title += " (";
          if (hasInfo1) {
            title += i1;
            if (hasInfo2) {
              title += ", " + i2;
            }
            if (hasInfo3) {
              title += ", " + i3;
            }
          } else if (hasInfo2) {
            title += i2;
            if (hasInfo3) {
              title += ", " + i3;
            }
          } else if (hasInfo3) {
            title += i3;
          }
          title += ")";
        }
        // Remote tracks append their URL so the receiver of the share can open the stream or file.
        if (track.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += track.url;
        }
        description = title;
      } else {
        String url = track.url;
        if (url != null && url.length() > 0) {
          description = track.url;
        }
      }
    }
    // An empty description yields an empty string rather than listening_to with a blank argument,
    // so callers can substitute the app name.
    return description.length() > 0
    ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Records the request in pendingType and pendingTrack, then either shows a rationale dialog,
   * asks for WRITE_EXTERNAL_STORAGE with the sound type as request code, or, when already granted,
   * calls setAsSound() at once and clears the pending request.
   */
  private void checkWriteStoragePermission(int type, int itemIndex) {
    pendingType = type;
    pendingTrack = itemIndex;
    if (ContextCompat.checkSelfPermission(
    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // The rationale dialog's OK leads to the real permission request; Cancel, back or a touch
        // outside clears the pending request instead.
        showPermissionDialog(
        getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog,
          int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // pendingType is the request code, so onRequestPermissionsResult() knows which sound
              // type was asked for and can use pendingTrack for the track.
              ActivityCompat.requestPermissions(
              Audio548616.this,
              new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
              pendingType);
              // The pending request is handled in
              // onRequestPermissionsResult()
              break;
            // Cancel shares the default branch, so any button other than OK drops the pending
            // request.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingType = -1;
              pendingTrack = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
        });

      } else {

        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(this,
        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        type);
      }
    } else {

      // Permission has already been granted
      switch (type) {
      // Maps this class's sound codes to RingtoneManager types; a code outside the three cases
      // sets nothing but the pending request is still cleared below.
      case RINGTONE_TYPE:
        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_SOUND_TYPE:
        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_SOUND_TYPE:
        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingType = -1;
      pendingTrack = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
   * through as an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * handled by PlaylistManagerReceiver; the latter falls back to expandPlaylist().
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent
    = new Intent(
    "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.LOAD",
    null,
    this,
    Audio548616_PlaylistManager.class);
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
    "Audio548616_playlist.json");
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
    maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from a lookup callback. It clears infoTask and pendingInfoItem immediately, then posts
   * the dialog work to handler, where the progress dialog is removed and TRACK_INFO_DIALOG is
   * shown with the stream's current song appended to the title after a blank line and its server
   * statistics in trackShoutcast. Artist, album and year are left blank.
   */
  private void showTrackInfo(final AudioItem track,
  final ShoutcastInfo shoutcastInfo) {
    infoTask = null;
    pendingInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(GETTING_INFO_DIALOG);
          // The empty result is recognised by reference comparison with ShoutcastInfo.empty(); in
          // that case, or with null, only the playlist title is shown and the statistics section
          // stays hidden.
          if (shoutcastInfo != null
          && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackTitle
              = track.title
              + lineSeparator
              + lineSeparator
              + shoutcastInfo.getSongTitle();
            } else {
              trackTitle = track.title;
            }
            trackShoutcast
            = getString(
            shoutcastInfo.status != 0
            ? R.string.metadata_status_online
            : R.string.metadata_status_offline)
            + lineSeparator
            + getString(
            R.string.metadata_current_listeners,
            shoutcastInfo.currentListeners,
            shoutcastInfo.uniqueListeners)
            + lineSeparator
            + getString(
            R.string.metadata_peak_listeners,
            shoutcastInfo.peakListeners)
            + lineSeparator
            + getString(
            R.string.metadata_max_listeners,
            shoutcastInfo.maxListeners)
            + lineSeparator
            + getString(
            R.string.metadata_bitrate,
            shoutcastInfo.bitrate);
          } else {
            trackTitle = track.title;
            trackShoutcast = "";
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = track.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewUrl(track.url);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in altColor, SHUFFLE keeps the current drawable and
   * tints it mainColor, and any other value gets the plain icon in altColor and returns early.
   */
  private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator
    = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (shuffleMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(
        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = altColor;
        break;
      case SHUFFLE:
        color = mainColor;
        break;
      default:
        indicator.setImageDrawable(
        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(altColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this activity's playlist, shuffling it when switching on, then to the
   * service's playlist, stores the mode name in getPrefs() and shows the optional toast.
   */
  private void setShuffleMode(
  Playlist.ShuffleMode shuffleMode, String message) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist current
    = audioService != null ? audioService.getPlaylist() : null;
    if (current != null) {
      current.shuffleMode = shuffleMode;
      // The service's list is shuffled only when its order differs from the already shuffled
      // activity list; when both fields hold the same object hasSameOrder() is true and the list
      // is not shuffled a second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
      && (playlist != null ? !current.hasSameOrder(playlist) : true)) {
        current.shuffle();
      }
    }

    setShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in altColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
   * plain icon, both in mainColor; any other value gets the plain icon in altColor and returns
   * early.
   */
  private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicator
    = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(
        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = altColor;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(
        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = mainColor;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(
        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(
        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = mainColor;
        break;
      default:
        indicator.setImageDrawable(
        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(altColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on this playlist, updates the indicator, stores the mode name
   * in getPrefs() and shows the optional toast; the menu handlers pass null to skip the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    setRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or a
   * touch outside goes to the cancel listener.
   */
  private void showPermissionDialog(String text,
  DialogInterface.OnClickListener clickListener,
  DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder
    = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(text);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * The pause button shows only when playing is true and the service holds this playlist; if the
   * service is playing another activity's list, this screen still shows play.
   */
  private void updatePlayPause(boolean playing) {

    boolean show = playing && isPlayingThisPlaylist();

    // Looked up lazily because onCreate() may run before the controls stub is inflated, and a
    // failed lookup is retried on the next call.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Takes whatever string the caller passes, which PlaylistCacheTask supplies as the cache item's
   * file name, and checks for a file at cacheService.getPath(); without a cache service or with an
   * empty argument the answer is false.
   */
  private boolean cachedFileExists(String url) {
    return cacheService != null && url != null && url.length() > 0
    && new File(cacheService.getPath(url)).exists();
  }

  /**
   * False for a null URL. While lastBadUrl is null any non-null URL counts as new; once a stream
   * query has failed, that exact URL is no longer new.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * OK opens the system screen that grants this package write-settings access, using
   * CANWRITE_REQUEST; onActivityResult() then continues with the storage check, and Cancel or back
   * clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex) {
    pendingType = type;
    pendingTrack = itemIndex;
    showPermissionDialog(
    getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent
          = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
          startActivityForResult(intent, CANWRITE_REQUEST);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingType = -1;
          pendingTrack = -1;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingTrack = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the current
  // track position when the service already plays the same tracks
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Carries the current track over when the service holds a different object with the same
    // tracks. The service playlist's current index is kept when its item matches the service's
    // current item; otherwise the service's current item is searched in the new list, first as an
    // item and then by URL. If the service plays some other playlist altogether, nothing is handed
    // over.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        // When the service already holds an object equal to this activity's playlist, no index
        // needs carrying over and only the player state is copied.
        if (!current.equals(playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // An index of -1, or one whose item differs from what the service is playing, is not
          // trusted, so the track is looked up again.
          if (index == -1
          || !AudioItem.areSame(
          current.getItem(index),
          audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              index = newPlaylist.indexOf(currentTrack);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentTrack.url);
              }
            } else {
              index = -1;
            }
          }
          // An index not found in the new list (-1) leaves the new list's own current index as it
          // was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state lets the rows show playing or paused on the new list before
        // any broadcast arrives.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is created and then reused, so successive messages change its text and show it again
   * rather than creating a separate toast for each.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * With -1 the main color comes from the toolbar theme's primary color; any other value is used
   * as given. altColor is the theme's secondary color with mainColor as fallback, and both are
   * applied to the player controls. onCreate() calls this with -1 and onToolbarSwatchReady() with
   * the title color.
   */
  private void applyTheme(int themeColor) {

    if (themeColor == -1) {
      int themeRes = ThemeUtils.resolveResourceId(
      this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        themeColor = ThemeUtils.getPrimaryColor(
        ThemeUtils.obtainTheme(this, themeRes));
        mainColor = themeColor;
      }
    } else {
      mainColor = themeColor;
    }

    // For the shuffle and repeat indicators
    altColor = mainColor;
    int themeRes = ThemeUtils.resolveResourceId(
    this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      altColor = ThemeUtils.getSecondaryColor(
      ThemeUtils.obtainTheme(this, themeRes),
      mainColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(mainColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(mainColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator
    = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(altColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator
    = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(altColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeView = (TextView)findViewById(R.id.time_total);
    if (timeView != null) {
      timeView.setTextColor(mainColor);
    }
  }

  /**
   * Checks in turn that external storage is mounted, that a playlist and a valid track exist, that
   * the track is not a live stream and, for ringtones, that the device has telephony; the first
   * failure shows a long toast. Otherwise SetRingtoneService is started with the item, the
   * playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int trackNumber, int ringtoneType) {

    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      if (playlist != null) {

        AudioItem track = playlist.isValidIndex(trackNumber)
        ? playlist.getItem(trackNumber) : null;
        if (track != null) {

          if (track.type.isLiveStream()) {
            Toast.makeText(this,
            getString(
            R.string.unable_to_set_live_stream,
            getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG)
            .show();
            return;
          }

          // isPhone() is false only when the device reports no phone type, so tablets without
          // telephony cannot get a ringtone but can still set notification and alarm sounds.
          if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
            this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG)
            .show();
            return;
          }

          Intent intent = new Intent(
          this, SetRingtoneService.class);
          intent.putExtra(
          "com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM",
          track);
          intent.putExtra(
          "com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER",
          playlist.folder);
          intent.putExtra(
          "com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE",
          ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(
          this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG)
          .show();
        }
      } else {
        Toast.makeText(
        this,
        R.string.error_no_playlist,
        Toast.LENGTH_LONG)
        .show();
      }
    } else {
      Toast.makeText(this,
      getString(
      R.string.unable_to_set_no_external_storage,
      getSoundTypeName(ringtoneType)),
      Toast.LENGTH_LONG)
      .show();
    }
  }

  /**
   * Looked up lazily like the other control views, and retried on each call while the view is
   * missing.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Moves the playlist cursor, takes the item from the adapter and sends the service a play intent
   * for that index. If the service is not yet bound, the same intent is used to bind and the UI
   * refresh waits for onServiceConnected(). With no adapter or no service, only the cursor moves.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
      null, this, audioService.getClass());
      intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached view makes updatePlayerUi() treat the title as unknown and fetch the
      // service's now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // The play intent doubles as the bind intent, and bindRequested keeps onStart() from
        // binding a second time.
        bindService(
        intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Expects RingtoneManager constants, not this class's sound codes: TYPE_ALARM is 4, while
   * ALARM_SOUND_TYPE is 3, so passing the latter would throw IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int soundType;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      soundType = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      soundType = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      soundType = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(soundType);
  }

  /**
   * statusText is updated even when the view cannot be found, so the text is still saved in the
   * instance state and compared by the broadcast handlers.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Builds the base playlist with the stored shuffle and repeat modes, places it in the manager's
   * static slot, and sends EXPAND with the resource array ids and file name, asking the manager to
   * save the result. The spinner starts here and stops when PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
    "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.EXPAND",
    null,
    getApplicationContext(),
    Audio548616_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio548616/playlist_990964_869643_548616";
    builder.buildMode = Playlist.BuildMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The playlist is handed to the manager service statically
    Audio548616_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
    R.array.Audio548616_track_files);
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
    R.array.Audio548616_track_titles);
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    R.array.Audio548616_track_descriptions);
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    R.array.Audio548616_track_types);
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
    "Audio548616_playlist.json");
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    true);
    startService(intent);

    startRefresh();
  }

  /**
   * Creates the adapter on first call or gives the existing one the current playlist, scrolls to
   * the saved row, then handles any pending auto-play or play-first request once both the playlist
   * and the service exist.
   */
  private void refreshList() {

    if (recycler == null) {
      return;
    }
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(
      this,
      this,
      this,
      playlist,
      R.layout.audio_list_row_audio548616));
    } else {
      PlaylistAdapter adapter
      = (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the saved list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt(SHARED_PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    if (playlist != null && audioService != null) {
      // Auto-play happens only while the service is stopped, or is paused on a different
      // playlist. In every other case the service keeps what it is doing. The request is used up
      // either way.
      if (autoPlayTrack >= 0) {
        // For example, a service paused on another activity's playlist makes this track start,
        // while a service paused or playing on this same playlist keeps doing what it does.
        boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
        || (audioService.isPaused() && !samePlaylists)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no play-first request there is nothing more to do, and playFirstOnLoad is already
        // false.
        if (!playFirstOnLoad) {
          return;
        }
        boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
        || (audioService.isPaused() && !samePlaylists)) {
          playTrack(0);
        }
      }
      playFirstOnLoad = false;
    }
  }

  /**
   * A named preferences file rather than getPreferences(), so the shuffle and repeat choices are
   * kept apart from the per-activity list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
    "com.zalrerel.Elissa.AudioActivity",
    Context.MODE_PRIVATE);
  }

  /**
   * The stored name, or OFF when nothing is stored, is used whenever getPrefs() returns an object;
   * the playlist and service fallbacks run only when it returns null. A stored name that is not a
   * RepeatMode constant makes valueOf() throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
      prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Works like getRepeatMode(): the stored name, defaulting to SEQUENTIAL, wins whenever
   * preferences are available, and an unknown stored name makes valueOf() throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
      prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Records the first fully visible row, 0 when none is fully visible, plus the playlist's player
   * state and current index; onPause() and the refresh menu item call it so refreshList() can
   * scroll back afterwards.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int position
      = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(SHARED_PREF_LIST_INDEX, position);
          if (playlist != null) {
            editor.putString(
            SAVED_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(
            SAVED_TRACK_INDEX, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both objects exist and the service's playlist has the same tracks as this one;
   * the UI and the broadcast receiver use it to ignore playback that belongs to another screen.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
    && playlist != null
    && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below Android 6.0 write-settings access is granted with the app, so only newer versions need
   * the runtime check.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT
    < Build.VERSION_CODES.M
    || Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE returns false.
   */
  private boolean isPhone() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null
    || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view to show progress. showingRefresh ends true only when
   * the item does not exist yet, so onCreateOptionsMenu() starts the spinner later.
   */
  private void startRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    // Remember to start once the refresh item exists
    showingRefresh = refreshItem == null;
  }

  /**
   * Looks the seek bar up again if onStop() cleared it, then puts both the bar and the elapsed
   * label back to zero.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Collapses the action view if there is one and clears the deferred request, so a later menu
   * rebuild will not restart the spinner.
   */
  private void stopRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    showingRefresh = false;
  }

  /**
   * When the service is playing this playlist, enables seeking, copies duration, position and
   * title from a prepared player, starts the once-a-second progress poll and sets play or pause.
   * Otherwise the controls are reset to an idle state showing no_track and the rows are redrawn.
   */
  private void updatePlayerUi() {

    // Always looked up afresh because onStop() sets seekBar to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // Restore the currently active track status
          if (trackTitleView == null
          || statusText == null
          || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          // A duration of -1 means the service does not know the length, so 0:00 is shown.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }

        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override public void onProgressChanged(SeekBar seekBar,
          int progress, boolean fromUser) {
            // Only user drags are acted on, so the progress updates made by code do not seek the
            // player back; the label follows the drag even when another playlist is playing.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPause(audioService.isPlaying());
        return;
      }

      // Reached when the service is missing or plays another playlist.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPause(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Places this playlist in the manager's static slot, then asks it to write the playlist file;
   * the manager answers with PLAYLIST_SAVED or an ERROR broadcast carrying ERROR_SAVING.
   */
  private void savePlaylistToFile() {
    Intent intent
    = new Intent(
    "com.zalrerel.Elissa.Audio548616.PlaylistManager.action.SAVE",
    null,
    this,
    Audio548616_PlaylistManager.class);
    intent.putExtra(
    "com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
    "Audio548616_playlist.json");
    Audio548616_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The timer toggles currentTimeView on each tick until stopBlink() is called.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops the timer and leaves the elapsed time visible; with no time view found yet, the call
   * does nothing.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both modes are read from stored preferences rather than from the playlist.
   */
  private void updateModeIcons() {
    setShuffleIcon(getShuffleMode());
    setRepeatIcon(getRepeatMode());
  }

  @Override public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group is the action and its id is the row position, which onContextItemSelected()
   * reads back. Track info is offered only for a non-null item, and the ringtone entry only on a
   * device with telephony.
   */
  @Override public final void onCreateContextMenu(ContextMenu menu,
  int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneItem && isPhone()) {
        menu.add(RINGTONE_TYPE,
        position,
        0,
        R.string.audio_context_menu_ringtone);
      }
      if (showNotificationItem) {
        menu.add(NOTIFICATION_SOUND_TYPE,
        position,
        0,
        R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmItem) {
        menu.add(ALARM_SOUND_TYPE,
        position,
        0,
        R.string.audio_context_menu_alarm_sound);
      }
      if (showShareItem) {
        menu.add(ACTION_SHARE,
        position,
        0,
        R.string.audio_context_menu_share);
      }
    }
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio548616_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Passes this activity and the string "material" to the shared static checker.
   */
  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected void onActivityResult(int requestCode,
  int resultCode, Intent data) {
    // Returning from the write-settings screen: if access was granted, the pending request
    // continues to the storage permission check; otherwise it is dropped. The superclass sees
    // every result either way.
    if (requestCode == CANWRITE_REQUEST) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrack != -1) {
          checkWriteStoragePermission(pendingType, pendingTrack);
        }
      } else {
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play resumes this playlist at its current index, or index 0 without a playlist. Previous and
   * next go through the service when it plays this list, and otherwise only move the highlighted
   * row. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
   * and back to OFF.
   */
  @Override public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(
        audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());
        intent.putExtra(
        "com.zalrerel.Elissa.extra.TRACK_INDEX",
        playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(
        "com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(
        audioService.getPauseAction(),
        null,
        this,
        audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(
        audioService.getStopAction(),
        null,
        this,
        audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(
        audioService.getPreviousAction(),
        null,
        this,
        audioService.getClass()));
      } else if (playlist != null) {
        // Without the service playing this list nothing starts; only the playlist cursor moves and
        // the rows are redrawn to show the new current track.
        playlist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(
        this, R.string.error_no_playlist,
        Toast.LENGTH_LONG)
        .show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(
        audioService.getNextAction(),
        null,
        this,
        audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(
        this, R.string.error_no_playlist,
        Toast.LENGTH_LONG)
        .show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
        getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
        getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // For example, a stored OFF becomes ONE_TRACK with the repeating_current_song toast; a
      // second press gives ALL_TRACKS, a third OFF again.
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
        setRepeatMode(Playlist.RepeatMode.OFF,
        getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * The item id is the row position and the group id is the action. Menu items with id -1 belong
   * to the superclass. Cases that break out without acting still end at the final return true, so
   * the selection counts as handled.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if (groupId == TRACK_INFO) {
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          track.type.isLiveStream();
          pendingInfoItem = track;
          // pendingInfoItem must be set before showDialog(), because onPrepareDialog() reads it to
          // decide which lookup to start.
          showDialog(GETTING_INFO_DIALOG);
        }
      }
      return true;
    }

    switch (groupId) {
    // Without write-settings access the request first passes through the settings screen and
    // onActivityResult(); with it, it goes straight to the storage permission check.
    case RINGTONE_TYPE:
      if (showRingtoneItem) {
        if (canWriteSettings()) {
          checkWriteStoragePermission(RINGTONE_TYPE, position);
        } else {
          requestWriteSettingsPermission(RINGTONE_TYPE, position);
        }
        return true;
      }
      break;
    case NOTIFICATION_SOUND_TYPE:
      if (showNotificationItem) {
        if (canWriteSettings()) {
          checkWriteStoragePermission(NOTIFICATION_SOUND_TYPE, position);
        } else {
          requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, position);
        }
        return true;
      }
      break;
    case ALARM_SOUND_TYPE:
      if (showAlarmItem) {
        if (canWriteSettings()) {
          checkWriteStoragePermission(ALARM_SOUND_TYPE, position);
        } else {
          requestWriteSettingsPermission(ALARM_SOUND_TYPE, position);
        }
        return true;
      }
      break;
    case ACTION_SHARE:
      if (showShareItem) {
        Intent intent = null;
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            String description = describeTrack(track);
            // An empty description falls back to listening_to with the app name, as the toolbar
            // share action does.
            String text = description.length() == 0
            ? getString(R.string.listening_to,
            AppInfo.getAppName(this, appNameId))
            : description;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG)
            .show();
          }
        } else {
          Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG)
          .show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      break;
    case DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
          // Each PendingIntent gets its own request code, because PendingIntents that differ only
          // in extras would otherwise be matched as the same one and reuse the first extras.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = track.title;

          // Plays the track once the download has finished
          Intent playIntent = new Intent(
          "com.zalrerel.Elissa.audio.action.PLAY",
          null,
          this,
          AudioService.class);
          playIntent.putExtra(
          "com.zalrerel.Elissa.extra.TRACK_INDEX", position);
          playIntent.putExtra(
          "com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra(
            "com.zalrerel.Elissa.extra.PLAYLIST_ID",
            currentPlaylist.id);
          }
          playIntent.putExtra(
          "com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
          Audio548616_PlaylistManager.getPackagePrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra(
            "com.zalrerel.Elissa.extra.TITLE",
            title);
          }

          // A second PendingIntent, for reloading the playlist file, rides inside the play intent,
          // so the service can get the playlist named by PLAYLIST_ID even if this activity is gone
          // when the download ends.
          Intent loadIntent
          = Audio548616_PlaylistManager.createLoadIntent(
          this, "Audio548616_playlist.json");
          playIntent.putExtra(
          "com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(
          this,
          IdGenerator.next(),
          loadIntent,
          0));

          PendingIntent playDownloadIntent
          = PendingIntent.getService(
          this, requestCode, playIntent, 0);
          if (playDownloadIntent != null) {
            // With the cache service bound the download is requested directly; otherwise a
            // DOWNLOAD command is started with the auto-play extras and the same play
            // PendingIntent.
            if (cacheService != null) {
              cacheService.download(
              track.url, false, true,
              playDownloadIntent);
            } else {
              Intent download
              = new Intent(
              "com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
              null,
              getApplicationContext(),
              AudioCacheService.class);
              download.putExtra(
              "com.zalrerel.Elissa.extra.FROM_URI",
              track.url);
              download.putExtra(
              "com.zalrerel.Elissa.extra.AUTOPLAY",
              true);
              download.putExtra(
              "com.zalrerel.Elissa.extra.AUTOPLAY_INTENT",
              playDownloadIntent);
              startService(download);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // Reached only when PendingIntent.getService() returned null; the menu event is still
          // consumed.
          Toast.makeText(
          this,
          R.string.error_unable_to_start_audio_service,
          Toast.LENGTH_LONG)
          .show();
          return true;
        }
      }
      break;
    // The same download path as above without the play intent, and with the auto-play extra false
    // when started by command.
    case DOWNLOAD:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
          if (cacheService != null) {
            cacheService.downloadFile(track.url);
            return true;
          }
          Intent download
          = new Intent(
          "com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
          null,
          getApplicationContext(),
          AudioCacheService.class);
          download.putExtra(
          "com.zalrerel.Elissa.extra.FROM_URI",
          track.url);
          download.putExtra(
          "com.zalrerel.Elissa.extra.AUTOPLAY",
          false);
          startService(download);
          return true;
        }
      }
      break;
    case CANCEL_DOWNLOAD:
      // Cancelling needs the bound cache service; without it the menu event is consumed and
      // nothing happens.
      if (playlist != null && cacheService != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          cacheService.cancelDownload(track.url);
          return true;
        }
      }
      break;
    case PLAY:
    // Resume and play take the same path, so the track starts from whatever position the service
    // uses.
    case RESUME:
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case PAUSE:
      // Pause and stop act only when the clicked row is the service's current track in this same
      // playlist; any other row leaves playback alone.
      if (audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist())
      && playlist.isCurrentIndex(position)) {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(
        audioService.getPauseAction(),
        null,
        this,
        audioService.getClass()));
        return true;
      }
      break;
    case STOP:
      if (audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist())
      && playlist.isCurrentIndex(position)) {
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(
        audioService.getStopAction(),
        null,
        this,
        audioService.getClass()));
        return true;
      }
      break;
    case RESET_POSITION:
      // The service seeks to 0 only for its current track of this playlist; the stored progress
      // for the row's URL is reset through the cache service in either case when that service is
      // bound.
      if (audioService != null && playlist != null) {
        boolean changed = false;
        if (playlist.isSameAs(audioService.getPlaylist())
        && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress2(playlist.getUrl(position), 0);
          }
          changed = true;
        } else if (cacheService != null) {
          cacheService.setProgress2(playlist.getUrl(position), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case CLEAR_CACHED:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          if (cacheService != null) {
            cacheService.deleteCachedFile(track.url);
            return true;
          }
          Intent deleter = new Intent(
          "com.zalrerel.Elissa.AudioCache.action.DELETE",
          null,
          getApplicationContext(),
          AudioCacheService.class);
          deleter.putExtra(
          "com.zalrerel.Elissa.extra.FROM_URI",
          track.url);
          startService(deleter);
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
   * Inflates the player controls and wires their clicks, sets up the list, restores saved state
   * and reads the launch intent. When the playlist manager is idle, an expandable playlist is
   * loaded from its file and a plain one is built from resources at once; when the manager is
   * busy, its broadcast will deliver the list later. Volume keys, ad, rotation and theme follow.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio548616_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own root id, and the buttons below can only be
      // found after inflate() has run.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameResId(this);
    }

    boolean hasTrackInfo;
    if (savedInstanceState != null) {
      hasTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = hasTrackInfo;
      lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(
      GETTING_TRACK_INFO);
      // A lookup interrupted by rotation counts as open track info, which makes the playlist load
      // below pass a maximum age of 0.
      if (pendingInfoItem != null) {
        hasTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      showingRefresh = savedInstanceState.getBoolean(
      START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(
      NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(
      PLAYLIST_IS_EXPANDABLE);
    } else {
      hasTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    playFirstOnLoad = false;

    // Starting another load or build while the manager is already loading or expanding is avoided;
    // the result of the running job arrives through PlaylistManagerReceiver.
    if (!Audio548616_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
      this,
      R.array.Audio548616_track_types,
      R.array.Audio548616_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Use a saved playlist only while no track info is pending
        loadPlaylist(!showingTrackInfo && !hasTrackInfo ? PLAYLIST_MAX_AGE_MS : 0L);
      } else {
        Playlist.PlaylistExpander playlistBuilder
        = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio548616/playlist_990964_869643_548616";
        // Built straight from the four resource arrays with the stored modes, so no manager
        // service or broadcast is involved.
        Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
        R.array.Audio548616_track_files,
        R.array.Audio548616_track_titles,
        R.array.Audio548616_track_descriptions,
        R.array.Audio548616_track_types);
        resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // With saved state these flags were already restored from the Bundle above; only a fresh
      // start needs them computed.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable
        = Playlist.isExpandable(this,
        R.array.Audio548616_track_types,
        R.array.Audio548616_track_files);
      }
      // Shows the spinner for an expansion still running, so it can be stopped by
      // PLAYLIST_EXPANDED or the error broadcast.
      if (Audio548616_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this,
    (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyTheme() derive the colors from the toolbar theme; onToolbarSwatchReady() may
    // apply a title color later.
    applyTheme(-1);
  }

  /**
   * The info dialog gets a new view on each creation; OK or cancel clear showingTrackInfo so
   * onSaveInstanceState() will not bring it back. Cancelling the progress dialog cancels a running
   * lookup and removes the dialog so the next request builds a new one.
   */
  @Override protected Dialog onCreateDialog(int id) {
    switch (id) {
    case TRACK_INFO_DIALOG:
      trackInfoView = LayoutInflater.from(this).inflate(
      R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      })
      .create();
    case GETTING_INFO_DIALOG:
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          // When no task is running the progress dialog is dismissed by the cancel itself and no
          // state is changed.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(GETTING_INFO_DIALOG);
          }
        }
      });
      return progress;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is forced onto the toolbar with its icon, or removed when showShareAction is
   * false. The refresh item is kept only when needRefreshAction is set, and a spinner requested
   * earlier is started on it now.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (showingRefresh) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Loads the content ad again into the same layout after the base class's delayed ad load.
   */
  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this,
    (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info lookup and stops the blink timer; services were already unbound and receivers
   * unregistered in onStop().
   */
  @Override protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * Shuffle items apply the mode and then set handled to false, so the base class's handler also
   * sees them. Refresh saves the list position first, so refreshList() can scroll back after
   * expansion.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(
        this, R.string.no_current_track, Toast.LENGTH_LONG)
        .show();
      }
      break;
    case R.id.refresh:
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
      } else {
        handled = false;
      }
      break;
    case R.id.share:
      String text = "";
      // With a prepared player the text is listening_to with the now-playing text, plus the URL of
      // a remote item; otherwise the playlist's current entry is described. For example, a remote
      // stream playing with no now-playing text shares its URL alone.
      if (audioService != null && audioService.isPrepared()) {
        String track = audioService.getNowPlayingText();
        if (track != null && track.length() > 0
        && !track.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, track);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        text = describeTrack(playlist.getCurrentItem());
      }
      // Nothing describable gives listening_to with the app name, so the share sheet never gets
      // empty text.
      if (text.length() == 0) {
        text = getString(
        R.string.listening_to, AppInfo.getAppName(this, appNameId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(
        audioService.getStopAction(),
        null,
        this,
        audioService.getClass()));
      }
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Runs on every move to the background, keeping the scroll row and player state current in
   * preferences.
   */
  @Override protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  /**
   * TRACK_INFO_DIALOG gets its fields filled, and each empty field hides together with its heading
   * and separator line. GETTING_INFO_DIALOG starts the lookup that suits the pending item: stream
   * statistics for a live stream, tags from an asset file, or tags from a URL.
   */
  @Override protected void onPrepareDialog(
  int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {

    case TRACK_INFO_DIALOG:

      if (showingTrackInfo && trackInfoView != null) {

        TextView dataView = (TextView)trackInfoView.findViewById(
        R.id.title_text);
        if (dataView != null) {
          // A missing or empty title shows the track_has_no_title string instead of a blank line.
          dataView.setText(trackTitle != null && trackTitle.length() > 0
          ? trackTitle : getString(R.string.track_has_no_title));
        }

        // The same show-or-hide pattern repeats below for album, year, stream statistics and
        // description.
        View headView = trackInfoView.findViewById(R.id.artist_heading);
        View separatorView = trackInfoView.findViewById(R.id.artist_line);
        dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (dataView != null) {
            dataView.setText(trackArtist);
            dataView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (dataView != null) {
            dataView.setVisibility(View.GONE);
          }
        }

        headView = trackInfoView.findViewById(R.id.album_heading);
        separatorView = trackInfoView.findViewById(R.id.album_line);
        dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (dataView != null) {
            dataView.setText(trackAlbum);
            dataView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (dataView != null) {
            dataView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.year_heading);
        separatorView = trackInfoView.findViewById(R.id.year_line);
        dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (dataView != null) {
            dataView.setText(trackYear);
            dataView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (dataView != null) {
            dataView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.shoutcast_heading);
        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (dataView != null) {
            dataView.setText(trackShoutcast);
            dataView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (dataView != null) {
            dataView.setVisibility(View.GONE);
          }
        }
        headView = trackInfoView.findViewById(R.id.description_heading);
        separatorView = trackInfoView.findViewById(R.id.description_line);
        dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (headView != null) {
            headView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (dataView != null) {
            dataView.setText(trackDescription);
            dataView.setVisibility(View.VISIBLE);

            // Restore the scroll position of the info text
            final ScrollView scrollView = (ScrollView)
            trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the dialog has laid out its text;
              // trackInfoScrollY is 0 for a new dialog and the saved offset after rotation.
              scrollView.post(new Runnable() {
                @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headView != null) {
            headView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (dataView != null) {
            dataView.setVisibility(View.GONE);
          }
        }
      }
      break;
    case GETTING_INFO_DIALOG:
      // Copied into a final local so the listeners below still see this item after the field is
      // cleared.
      final AudioItem item = pendingInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose query failed before skips the network and shows the entry with empty
          // statistics.
          if (isNewUrl(item.url)) {
            pendingInfoItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(
            new StreamInfoTask.Listener() {
              @Override public void onComplete(ShoutcastInfo info) {
                // A failed query records the URL, so it is not queried again.
                if (info == null) lastBadUrl = item.url;
                showTrackInfo(item, info);
              }
            });
            // Stored so cancelling the progress dialog or destroying the activity can cancel the
            // query.
            infoTask = streamTask;
            streamTask.execute(new String[] {item.url});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingInfoItem = item;
        // The same listener serves the asset and URL lookups; it runs the dialog changes directly,
        // so it must be called on the thread that owns the dialogs.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override public void onComplete(String title, String album, String artist, String year) {
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(GETTING_INFO_DIALOG);
            // A tag the lookup did not find (null, or an empty title) falls back to the playlist
            // entry. The description always comes from the entry.
            trackTitle = title != null && title.length() > 0 ? title : item.title;
            trackArtist = artist != null ? artist : item.artist;
            trackAlbum = album != null ? album : item.album;
            trackYear = year != null ? year : item.year;
            trackShoutcast = "";
            trackDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;
          try {
            String url = item.url;
            String folder = (playlist != null) ? playlist.folder : null;
            // For example, folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
            // folder uses the URL alone.
            String path = folder != null && !"".equals(folder)
            ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] {
              getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override public void run() {
                  removeDialog(GETTING_INFO_DIALOG);
                  trackTitle = item.title;
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                  trackShoutcast = "";
                  trackDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
            return;
          }
        }
        UrlMetadataTask remoteTask = new UrlMetadataTask(listener);
        infoTask = remoteTask;
        remoteTask.execute(new String[] {item.url});
        return;
      }
      // No pending item is left, for example after cancellation, so the progress dialog is just
      // removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override public void run() {
            removeDialog(GETTING_INFO_DIALOG);
          }
        });
      }
      break;
    default:
      break;
    }
  }

  /**
   * Runs each time the menu is shown, checking the submenu items that match the stored shuffle and
   * repeat modes.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(
        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public void onRequestPermissionsResult(int requestCode,
  String[] permissions, int[] grantResults) {
    // The request code is the sound type, so a grant calls setAsSound() with the matching
    // RingtoneManager type for pendingTrack; a denial does nothing. The pending request is cleared
    // in every case.
    switch (requestCode) {
    case RINGTONE_TYPE: {
      if (grantResults.length > 0
      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case NOTIFICATION_SOUND_TYPE: {
      if (grantResults.length > 0
      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case ALARM_SOUND_TYPE: {
      if (grantResults.length > 0
      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * Only expandable playlists react: if the manager reports EXPANDED the expansion runs again, and
   * if it reports SAVED the saved file is loaded with the one-day limit.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status
      = Audio548616_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MS);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause() clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is captured only while the info dialog is showing, and a pending
   * lookup item is saved only when one exists.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
    }
    outState.putString(LAST_BAD_URL, lastBadUrl);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackTitle);
    outState.putString(TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackArtist);
    outState.putString(TRACK_INFO_YEAR, trackYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
    showingRefresh);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds the player service with a START intent and the cache service, each guarded by its
   * requested flag so repeated starts do not bind twice, registers the three local receivers, then
   * refreshes the player UI. onStop() reverses each step.
   */
  @Override protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent(
      "com.zalrerel.Elissa.audio.action.START",
      null,
      this,
      AudioService.class);
      intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
      "com.zalrerel.Elissa.broadcast.STATE_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcast.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
      "com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
      "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlayerUi();
  }

  /**
   * Saves an expandable playlist while the manager is neither saving nor expanding, cancels the
   * cache task, unbinds both services, unregisters the receivers and drops the cached views so
   * onStart() looks them up again.
   */
  @Override protected void onStop() {
    super.onStop();

    if (playlistExpandable
    && !Audio548616_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested) {
      // A binding counts even when only requested, because a bindService() call awaiting its
      // connection still needs a matching unbindService().
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Looked up again in updatePlayerUi()
    trackTitleView = null;
    seekBar = null;

    stopRefresh();
  }

  /**
   * A swatch color other than -1 paints the controls bar; the title color is then applied to the
   * controls, with -1 falling back to the toolbar theme.
   */
  @Override protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(titleColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    // Supplies the audio_main layout that holds the list and the stub for the player controls.
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart() for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop().
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's static playlist, reapply the stored modes and sync it
   * with the service; LOADED also saves it and refreshes the player UI, while EXPANDED stops the
   * spinner. NOT_LOADED falls back to building the list from resources, and an ERROR with
   * ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      // Whether the service should be switched to the new playlist
      boolean updateService = true;
      if ("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_LOADED"
      .equals(action)) {

        // Checked against the previous playlist before it is replaced: without a bound service, or
        // when the service plays another list, the service is not switched.
        if (audioService == null
        || (audioService.getPlaylist() != null
        && !audioService.getPlaylist().isSameAs(playlist))) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist
        = Audio548616_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          // The stored preferences override whatever modes the loaded playlist carries.
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIcons();
          savePlaylistToFile();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlink();
          }
        }
        return;
      }
      if ("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
      .equals(action)) {
        // A missing or rejected saved file leads to a full expansion from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
      .equals(action)) {
        if (audioService == null
        || (audioService.getPlaylist() != null
        && !audioService.getPlaylist().isSameAs(playlist))) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist
        = Audio548616_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefresh();
        return;
      }
      // PLAYLIST_SAVED needs no handling; only ERROR is examined, and valueOf() throws if its
      // status names no PlaylistStatus.
      if (!"com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.PLAYLIST_SAVED"
      .equals(action)
      && "com.zalrerel.Elissa.Audio548616.PlaylistManager.broadcast.ERROR"
      .equals(action)) {
        String errorName = intent.getStringExtra(
        "com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
        if (errorName != null) {
          switch (PlaylistStatus.valueOf(errorName)) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefresh();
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

  /**
   * Broadcasts are ignored unless the service is playing this activity's playlist. State changes
   * update the buttons, blink and title, position changes the seek bar, text changes the title,
   * and errors put their message on the title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Only broadcasts about this activity's playlist matter
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
        intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
        // valueOf() throws if the state extra is missing or names no PlayerState.
        switch (AudioService.PlayerState.valueOf(state)) {
        // Preparing counts as playing for the buttons, and the position starts at zero until the
        // track is ready.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPause(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPause(false);
          stopBlink();
          // A stopped player blanks a real track title but leaves no_track in place.
          if (statusText != null
          && !statusText.equals(
          getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlayerUi();
          updatePlayPause(true);
          stopBlink();
          break;
        case Paused:
          updatePlayPause(false);
          startBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(
          "com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED"
      .equals(action)) {
        String message = intent.getStringExtra(
        "com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
        if (message != null && message.length() != 0) {
          // For example, a new now-playing text arriving while stopped and showing a track name
          // becomes blank; an empty text always becomes no_track.
          if (audioService != null
          && audioService.getState() == AudioService.PlayerState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track))) {
            message = "";
          }
        } else {
          message = getString(R.string.no_track);
        }
        setTrackTitle(message);
        return;
      }
      // TRACK_CHANGED is received but changes nothing here.
      if (!"com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)
      && "com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra(
        "com.zalrerel.Elissa.extra.ERROR_MESSAGE");
        if (status != null) {
          setTrackTitle(status);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the
  // cached files and the player state
  private class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

    /**
     * Returns whether any cache state changed. With a service, each tracked track has its
     * downloaded flag checked against the file, is downloaded when queued and downloads are
     * allowed, and loses a stale PLAYING or STREAMING state, while the current track gets the
     * player's state. Without a service only the downloaded flags are checked.
     */
    @Override protected Object doInBackground(Object... params) {
      // Read once: the main thread may replace the playlist or null the service meanwhile.
      final Playlist playlist = Audio548616.this.playlist;
      final AudioService audioService = Audio548616.this.audioService;
      boolean result = false;
      if (playlist != null && cacheService != null) {
        boolean storageMounted = CacheSettings.isAvailable();
        boolean online = CacheSettings.isDownloadAllowed();
        if (audioService != null) {
          boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
          // When another playlist is playing, the empty item is the comparison target for
          // isCurrentTrack, and the current-track step below runs only for this playlist.
          AudioItem currentItem = playingThis
          ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String url = track.url;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if (cacheService.isTracked(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                // A track marked downloaded whose file is gone, or whose storage is unmounted,
                // loses the flag.
                if (cacheItem.downloaded) {
                  if (!(storageMounted && cachedFileExists(cacheItem.fileName))) {
                    cacheService.setDownloaded(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageMounted && cachedFileExists(cacheItem.fileName)) {
                    cacheService.setDownloaded(url, true);
                  } else {
                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (online && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    cacheService.downloadFile(track.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                || state == CacheItem.CacheState.STREAMING)
                && (!playingThis || !isCurrentTrack)) {
                  // Only the track the service is currently playing from this playlist may keep a
                  // playing or streaming state.
                  cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              if (playingThis && isCurrentTrack) {
                CacheItem.CacheState playState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A current track that is neither playing nor paused keeps whatever state it
                  // has.
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(url, playState);
                result = true;
              }
            }
          }
        } else {
          // Without a player only the downloaded flags and DOWNLOADED states are reconciled;
          // tracks already in agreement are skipped and do not count as changes.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = playlist.getItem(i);
            if (track != null) {
              String url = track.url;
              if (cacheService.isTracked(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (storageMounted && cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageMounted && cachedFileExists(cacheItem.fileName)) {
                    cacheService.setDownloaded(url, true);
                  } else {
                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(result);
    }

    @Override protected void onCancelled() {
    }

    @Override protected void onPostExecute(Object result) {
      // The rows are redrawn only when the task finished uncancelled and reported a change.
      if (!isCancelled() && (Boolean)result && recycler != null) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
