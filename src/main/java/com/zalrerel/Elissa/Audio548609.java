/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls, and plays
 * them through a bound AudioService while AudioCacheService tracks downloaded copies. The playlist
 * is built from resource arrays or, when expandable, loaded and expanded by a playlist manager
 * service whose results return as local broadcasts. onStart binds both services and registers the
 * receivers; onStop saves, unbinds and unregisters them, so the service fields are live only
 * between those calls. Player broadcasts drive the seek bar, times, title and play/pause buttons,
 * and context-menu actions pass through permission prompts that park their request in two pending
 * fields.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, which is why refreshList passes this activity as the first three
 * arguments of the PlaylistAdapter constructor.
 */
public class Audio548609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Managed dialog id for the track info box; showDialog and removeDialog use it, onCreateDialog
   * builds the dialog and onPrepareDialog fills it each time it is shown.
   */
  private static final int DIALOG_ID_TRACK_INFO = 2;
  /**
   * Managed dialog id for the indeterminate progress dialog that stays up while an item's details
   * are fetched.
   */
  private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

  // Action bar and main view
  protected RecyclerView recyclerView;
  /**
   * Kept so the list can scroll back to the saved listIndex preference and so the menu can jump to
   * the current track.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, or null before the menu is built or when the item was removed;
   * showRefreshProgress and hideRefreshProgress leave the menu alone while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the refresh spinner made before refreshMenuItem existed;
   * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the refresh item stays in the options menu; set for expandable playlists and saved
   * with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved so a
   * recreated activity knows the dialog was up, and onPrepareDialog fills the dialog only while it
   * is set.
   */
  boolean showingTrackInfo;

  // Playlists and track info
  private Playlist playlist;
  private CacheLoadTask cacheLoadTask;
  /**
   * Started each time the cache service connects and cancelled in onStop; its doInBackground reads
   * this activity's playlist and service fields.
   */
  private Audio548609.CacheSyncTask cacheSyncTask;

  // AudioService references
  private AudioService audioService;
  /**
   * Registered on the local broadcast manager only between onStart and onStop; null outside that
   * window so onStart knows to register a new one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Bound is set by onServiceConnected, binding just before bindService. onStart binds only when
   * both are false, and onStop unbinds when either is true, so a connection still in progress is
   * released as well.
   */
  private boolean audioServiceBound;
  private boolean audioServiceBinding;
  /**
   * Fills audioService on connection and reconciles the playlists; created once in the constructor
   * and reused for every bind.
   */
  private ServiceConnection audioServiceConnection;

  // AudioCacheService references
  private AudioCacheService cacheService;
  /**
   * Same bound and binding pair as for AudioService, guarding the cache service bind in onStart
   * and the unbind in onStop.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private ServiceConnection cacheServiceConnection;

  // Receivers
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set in onCreate before any receiver registers; all three receivers use local broadcasts, so
   * only senders inside this process reach them.
   */
  private LocalBroadcastManager broadcastManager;

  // Music controls
  private SeekBar seekBar;
  /**
   * Views are looked up lazily and cached; onStop clears trackTitleText and seekBar so they are
   * found again, and a null trackTitleText also makes updateControls fetch the now-playing text
   * anew.
   */
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Tint for play, pause, previous, next, title and times; iconTint colours the shuffle and repeat
   * indicators when inactive. applyToolbarColors recomputes both.
   */
  private int primaryColor;
  private int iconTint;

  // Other stuff
  private int controlsBackgroundColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; compared with the
   * no_track string to tell a real title from the placeholder, and saved as StatusText.
   */
  private String currentStatusText;
  /**
   * String resource id of the app name, -1 until onCreate resolves it; used for the share text
   * fallback.
   */
  int appNameResId;
  /**
   * Permission flow in progress: type 1 ringtone, 2 notification, 3 alarm, plus the playlist row
   * it applies to. -1 in either field means nothing is pending, and every end of the flow resets
   * both.
   */
  private int pendingPermissionType;
  private int pendingPermissionItem;
  private PlayerType playerType;
  /**
   * One Toast reused by showToast, so a new status replaces the text instead of stacking several
   * toasts.
   */
  private Toast toast;
  /**
   * Feature switches, all true from the constructor; onCreateContextMenu offers and
   * onContextItemSelected acts on only the enabled ones, and shareEnabled decides whether the
   * options menu keeps its share action.
   */
  private boolean ringtoneEnabled;
  private boolean notificationSoundEnabled;
  private boolean alarmSoundEnabled;
  private boolean shareTrackEnabled;
  private boolean shareEnabled;

  /**
   * True when the track resource arrays describe a playlist that the playlist manager must load or
   * expand rather than one built directly; gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistIsExpandable;
  /**
   * Pending auto-play request: autoPlayTrack comes from the AutoPlayTrack intent extra and wins
   * over autoPlayFirstTrack. Whichever of onServiceConnected or refreshList first sees both a
   * playlist and a service acts on it and clears it.
   */
  private boolean autoPlayFirstTrack;
  private int autoPlayTrack;
  private boolean retainingInstance;

  // Static stuff
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean enabledByDefault = true;

  // Track info dialog
  private View trackInfoView;
  /**
   * Contents of the track info dialog, filled by showTrackInfo or restored from the saved state
   * and read by onPrepareDialog; a null or empty field hides its section.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; non-null from the context-menu click until showTrackInfo
   * or a cancel clears it, and saved so a re-shown progress dialog can restart the fetch.
   */
  AudioItem pendingItem;
  /**
   * Running info task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared by isNewBadHtml against a track URL and carried through the saved state; volatile so
   * a write on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;

  /**
   * Rotation of the default display when onCreate ran, or -1 if no display was available.
   */
  private int displayRotation;

  // Stuff for blinking current track title
  private BlinkTimer blinkTimer;
  /**
   * Visibility applied on the next blink tick; the blink runnable flips it after every tick.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor, so it posts to the main thread where the framework creates
   * activities; showTrackInfo and onPrepareDialog post through it.
   */
  private final Handler handler;

  // SeekBar progress updates
  private Runnable progressUpdater;

  /**
   * Sets the sentinel defaults and builds the two service connections and the two runnables once,
   * so every later bind and post reuses the same objects.
   */
  public Audio548609()
  {
    appNameResId = -1;
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    // 1 << 29 is 0x20000000, so the XOR with -1 gives 0xDFFFFFFF, every bit set except bit 29; the
    // value therefore never equals -1.
    primaryColor = -1 ^ (1 << 29);
    iconTint = -1 ^ (1 << 29);
    audioServiceBound = false;
    audioServiceBinding = false;
    ringtoneEnabled = true;
    notificationSoundEnabled = true;
    alarmSoundEnabled = true;
    shareTrackEnabled = true;
    shareEnabled = true;
    blinkVisible = false;
    handler = new Handler();

    // -1 marks no rotation read yet and no track to auto-play.
    displayRotation = -1;
    autoPlayTrack = -1;

    audioServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder)
      {
        // The binder must be a ServiceBinder. The result of serviceReference.get() is null-checked before
        // use below.
        audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        // Set before updateControls runs so the controls see a bound service; audioServiceBinding
        // is left as is and is cleared only in onStop.
        audioServiceBound = true;

        // Make sure we're synchronized with the AudioService
        updateControls();

        // If we're paused, then we might need to start blinking again
        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
          if (blinkTimer != null)
            blinkTimer.start();

        // An empty service gets our playlist; a service already holding the same playlist keeps
        // its instance, which this activity adopts so both sides share one object and its current
        // index.
        if (playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0)
          {
            // Propagate our playlist to AudioService
            audioService.setPlaylist(playlist);
            // startPosition 0 with auto-play off is the same pair playTrack sets right after
            // setPlaylist.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
          }
          else
          {
            // Take over the playlist of AudioService if it is the same one
            if (playlist.isSameAs(servicePlaylist))
            {
              playlist = servicePlaylist;
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              // The adapter is pointed at the adopted instance so its rows follow the state the
              // service updates.
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          }

          // Example: launched with AutoPlayTrack 3, the connection plays row 3 and clears both
          // requests, so a later reconnect from onStart does not start it again.
          if (autoPlayTrack >= 0)
          {
            playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            autoPlayFirstTrack = false;
          }
          else if (autoPlayFirstTrack)
          {
            playTrack(0);

            autoPlayFirstTrack = false;
          }
        }

        // The indicators follow the persisted modes, because loadShuffleMode and loadRepeatMode
        // read preferences first.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName component)
      {
        // Only the flag is cleared; audioService still points at the old instance, so methods that
        // test audioService for null keep using it.
        audioServiceBound = false;
      }
    };

    cacheServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder)
      {
        // Unlike the audio connection, this reference is used with no null check, so the binder's
        // reference must still be set when the connection arrives.
        cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        cacheServiceBound = true;

        // Selects audio_cache.dat and then calls mergeAndDelete with this activity's own cache
        // file name; both run before the sync task reads any entries.
        cacheService.switchTo("audio_cache.dat");
        cacheService.mergeAndDelete("Audio548609_cache.dat");
        // activity must be assigned before execute because doInBackground reads its fields on a
        // worker thread.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio548609.this;
        cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName component)
      {
        // cacheService keeps its last value, so isCachedFilePresent and the cache actions of the
        // context menu can still reach it.
        cacheServiceBound = false;
        cacheLoadTask = null;
      }
    };

    // Blinking current time
    blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        // Example: blinkVisible starts false, so the first tick hides the current time and sets it
        // true; the next tick shows it again.
        if (currentTimeText != null)
        {
          currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

          blinkVisible = !blinkVisible;
        }
      }
    });

    progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        // Runs on the seek bar's UI thread once a second; it reposts itself only while the service
        // reports playing, so pausing or stopping ends the loop and updateControls starts it
        // again.
        if (audioService != null)
        {
          if (seekBar != null)
          {
            int pos = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when there is no position, and the label then falls
            // back to 0:00.
            if (pos != -1)
            {
              seekBar.setProgress(pos);
              setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
              seekBar.setProgress(pos);
              setCurrentTimeText("0:00");
            }

            // Reprogram the progress bar
            if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    };
  }

  /**
   * Builds title (artist, album, year) from the non-empty parts and appends the URL for remote
   * items. Example: title Intro, artist Band, empty album and year give Intro (Band); a remote
   * item then adds a space and its URL. The result is wrapped in the listening_to string.
   */
  private String buildShareText(AudioItem audioItem)
  {
    String s = "";

    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        // The year is named rest here and always comes last inside the parentheses.
        String rest = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasRest = rest != null && rest.length() > 0;

        // Parentheses are added only when at least one of the three parts is present, so a bare
        // title stays bare.
        if (hasArtist || hasAlbum || hasRest)
        {
          title += " (";

          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
              title += ", " + album;

            if (hasRest)
              title += ", " + rest;
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasRest)
              title += ", " + rest;
          }
          else if (hasRest)
          {
            title += rest;
          }

          title += ")";
        }

        if (audioItem.isRemote())
        {
          if (title.length() > 0)
            title += " ";

          title += audioItem.url;
        }

        s = title;
      }
      else
      {
        // Without a title only the URL is used, with no artist, album or year.
        String url = audioItem.url;
        if (url != null && url.length() > 0)
          s = audioItem.url;
      }
    }

    // Empty s stays empty, so callers fall back to the app name.
    return s.length() > 0 ? getString(R.string.listening_to, s) : "";
  }

  /**
   * The type doubles as the permission request code, and the row is parked in the pending fields
   * so onRequestPermissionsResult knows what to set. If access is already granted the sound is set
   * at once; otherwise a rationale dialog or a direct system request follows.
   */
  private void requestStoragePermission(int type, int itemIndex)
  {
    pendingPermissionType = type;
    pendingPermissionItem = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              // OK
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the pending field rather than type, because this runs later from the
                // dialog; it still holds the value set at the top of the method.
                ActivityCompat.requestPermissions(Audio548609.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;

              // Cancel
              case DialogInterface.BUTTON_NEGATIVE:
              // Any answer other than OK, including Cancel, abandons the request.
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        };

        // Dismissing with back or an outside tap fires no click, so the pending request is cleared
        // here instead.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), rationaleListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else
    {
      // Types other than 1 to 3 do nothing, but the pending fields are still cleared below.
      switch (type)
      {
        case 1:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the playlist manager to load Audio548609_playlist.json; the answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
   * maxAgeMillis is passed on unchanged as an extra.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.zalrerel.Elissa.Audio548609.PlaylistManager.action.LOAD", null, this, Audio548609_PlaylistManager.class);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548609_playlist.json");
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives fetched details and posts all dialog work to the handler, so it runs on the main
   * thread whichever thread calls this. Artist, album and year are cleared, so only title, stream
   * status and description can show.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
  {
    // Cleared before posting, so cancelling the progress dialog from now on finds no task to
    // cancel.
    pendingTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

          String shoutcast = "";

          // The empty instance is compared by reference and counts as no stream data, just like
          // null.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
          {
            String newline = System.getProperty("line.separator");

            String title = shoutcastInfo.getSongTitle();
            if (title.length() > 0)
            {
              // Example: track Radio One with current song Tune gives Radio One, two line
              // separators, then Tune.
              trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
            }
            else
            {
              trackInfoTitle = audioItem.title;
            }

            // Five lines: a non-zero status reads online and zero offline, then current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
             getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
             getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
             getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
             getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }
          else
          {
            trackInfoTitle = audioItem.title;
          }

          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // A new dialog always starts at the top; only a restored one reuses a saved scroll
          // offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // onPrepareDialog reads the fields set above when the dialog is shown.
          showDialog(DIALOG_ID_TRACK_INFO);

          isNewBadHtml(audioItem.url);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps whatever drawable is set and tints it with primaryColor; SEQUENTIAL and any
   * other value restore the shuffle icon tinted with iconTint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;

      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconTint;
          break;

        case SHUFFLE:
          color = primaryColor;
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which may be the
   * same object, persists it under PLAYLIST_MODE and toasts statusText if there is one. Menu
   * choices pass null and so show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Avoids shuffling twice: a service playlist that already has our order, for instance the
        // same object shuffled just above, is left alone.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next loadShuffleMode already reads the new value.
        editor.commit();
      }
    }

    if (statusText != null && statusText.length() > 0)
      showToast(statusText);
  }

  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the two active
   * modes are tinted with primaryColor, OFF with iconTint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      int color;

      switch (repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconTint;
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on the activity's playlist, updates the indicator and
   * persists it under REPEAT_MODE; a non-empty statusText is toasted.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (statusText != null && statusText.length() > 0)
      showToast(statusText);
  }

  /**
   * Both buttons share onClickListener, which tells them apart by its which argument; back or
   * outside taps go to cancelListener instead.
   */
  private void showConfirmDialog(String statusText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(statusText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener);

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Shows exactly one of play and pause: pause only when asked for and the service holds this
   * activity's playlist. Either button is looked up on first use if it is not cached yet.
   */
  private void updatePlayPauseButtons(boolean showPauseButton)
  {
    boolean show = showPauseButton && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
    {
      if (show)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (show)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // True if the cached file for the given name exists on disk
  private boolean isCachedFilePresent(String fileName)
  {
    // False without a cache service or with a null or empty name; otherwise the file at the path
    // the cache service gives for that name must exist.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null every
   * non-null value counts as new.
   */
  private boolean isNewBadHtml(String value)
  {
    return value != null && !value.equals(lastBadHtml);
  }

  /**
   * Null or empty text shows nothing; the Toast is created on first use with empty text and then
   * given new text each time.
   */
  private void showToast(String statusText)
  {
    if (statusText != null && statusText.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(statusText);
        toast.show();
      }
    }
  }

  /**
   * Always asks first: OK opens the system screen for changing system settings for this package,
   * and onActivityResult turns its return back into requestStoragePermission.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex)
  {
    pendingPermissionType = type;
    pendingPermissionItem = itemIndex;

    DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
          // OK
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zalrerel.Elissa"));

            // Request code 50 is the one onActivityResult matches; the pending fields stay set so
            // it can resume the same request.
            Audio548609.this.startActivityForResult(intent, 50);
            break;

          // Cancel
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), rationaleListener, cancelListener);
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the player's current track and
   * state. If the service holds another object for a different playlist nothing is attached; with
   * no service playlist the new one is attached as is.
   */
  private void attachPlaylist(Playlist playlistToAttach)
  {
    if (audioService != null && playlistToAttach != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Callers pass the playlist field itself, so the index fix-up is skipped when the service
        // already holds that very object.
        if (!servicePlaylist.equals((Object)playlist))
        {
          // The two playlists must be the same before we update the track position
          if (!servicePlaylist.isSameAs(playlistToAttach))
            return;

          int currentTrack = servicePlaylist.getCurrentIndex();
          // The index is recomputed when the service list has no current index or its item differs
          // from what is playing. Example: the playing item, index 2 in the old list, sits at
          // index 5 in the new one and is found there by identity or else by URL.
          if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
          {
            // Find the track of the player in the playlist to attach
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              currentTrack = playlistToAttach.indexOf(audioItem);
              if (currentTrack == -1)
                currentTrack = playlistToAttach.indexOfUrl(audioItem.url);
            }
            else
            {
              currentTrack = -1;
            }
          }

          // A failed lookup yields -1, which isValidIndex rejects, so the attached list keeps its
          // own index.
          if (playlistToAttach.isValidIndex(currentTrack))
            playlistToAttach.setCurrentIndex(currentTrack);
        }

        // Take over the state of the player
        playlistToAttach.playerState = audioService.getState();
      }

      // startPosition is reset here while auto-play is left untouched.
      audioService.setPlaylist(playlistToAttach);
      audioService.startPosition = 0;
    }
  }

  /**
   * -1 means derive the primary colour from the toolbar theme; if that theme attribute is missing,
   * primaryColor keeps its previous value. iconTint becomes the theme's secondary colour, or
   * primaryColor when no theme is found, and both are applied to whichever control views exist.
   */
  private void applyToolbarColors(int newPrimaryColor)
  {
    if (newPrimaryColor == -1)
    {
      int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResourceId != 0)
      {
        newPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResourceId));
        primaryColor = newPrimaryColor;
      }
    }
    else
    {
      primaryColor = newPrimaryColor;
    }

    // By default, set the icon tint to be the same color as the primary color
    iconTint = primaryColor;

    // The theme is resolved again so iconTint follows it whether or not a colour was passed in.
    int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResourceId != 0)
      iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResourceId), primaryColor);

    ImageView playIconImage = (ImageView)findViewById(R.id.play);
    if (playIconImage != null)
      playIconImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIconImage = (ImageView)findViewById(R.id.pause);
    if (pauseIconImage != null)
      pauseIconImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setTextColor(primaryColor);

    TextView curTimeText = (TextView)findViewById(R.id.time_current);
    if (curTimeText != null)
      curTimeText.setTextColor(primaryColor);

    ImageView prevIconImage = (ImageView)findViewById(R.id.prev);
    if (prevIconImage != null)
      prevIconImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIconImage = (ImageView)findViewById(R.id.next);
    if (nextIconImage != null)
      nextIconImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
      shuffleImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      repeatImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(primaryColor);
  }

  /**
   * Checks in order that external storage is mounted, a playlist and a valid row exist, the item
   * is not a live stream and a ringtone target has phone service; each failure shows a long toast
   * and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int listIndex, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        // An out-of-range index, such as the -1 reset value, yields null and the
        // could-not-get-item toast.
        AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, so
            // ringtoneType must be one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up on first use and does nothing if the layout has none.
   */
  private void setTotalTimeText(String time)
  {
    if (totalTimeText == null)
      totalTimeText = (TextView)findViewById(R.id.time_total);

    if (totalTimeText != null)
      totalTimeText.setText(time);
  }

  /**
   * Moves the playlist's current index first so the list reflects the choice at once, then needs
   * both an adapter item and a service; it hands over the playlist and starts the play action for
   * the row. If the connection was lost it rebinds with the same intent and leaves the control
   * update to onServiceConnected.
   */
  private void playTrack(int itemIndex)
  {
    // Update the playlist position here in the activity
    // as soon as the item is selected
    if (playlist != null)
      playlist.setCurrentIndex(itemIndex);

    // Find out which track was clicked
    AudioItem audioItem = null;
    // The item comes from the adapter, whose playlist refreshList or onServiceConnected set;
    // recyclerView must already exist.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      audioItem = (AudioItem)adapter.getItem(itemIndex);

    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      // Dropping the cached view makes the next updateControls fetch the now-playing text again.
      trackTitleText = null;

      // audioService can be non-null while unbound after a disconnect, since onServiceDisconnected
      // keeps the reference.
      if (!audioServiceBound)
      {
        audioServiceBinding = true;

        // Bind to the service
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updateControls();
    }
  }

  /**
   * Same lazy lookup as setTotalTimeText, for the current-time label.
   */
  private void setCurrentTimeText(String time)
  {
    if (currentTimeText == null)
      currentTimeText = (TextView)findViewById(R.id.time_current);

    if (currentTimeText != null)
      currentTimeText.setText(time);
  }

  /**
   * Returns audio_event: the literal Audio lower-cased plus a suffix.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display names for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String name;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  /**
   * Stores the text even when no title view exists, so it is still saved with the instance state
   * and used by later comparisons.
   */
  private void setTrackTitle(String trackTitle)
  {
    currentStatusText = trackTitle;

    if (trackTitleText == null)
      trackTitleText = (TextView)findViewById(R.id.track_title);

    if (trackTitleText != null)
      trackTitleText.setText(trackTitle);
  }

  /**
   * Registers a freshly built playlist with the manager, then starts the EXPAND action with the
   * ids of the four track resource arrays and asks for the result to be saved to the JSON file.
   * The spinner shown here is hidden by a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist()
  {
    // Make a new intent to start the service
    Intent intent = new Intent("com.zalrerel.Elissa.Audio548609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548609_PlaylistManager.class);

    // Prepare the expander
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Same path as the non-expandable branch of onCreate.
    expander.path = "Audio548609/playlist_990964_869643_548609";

    // Configure it with the standard settings
    expander.buildMode = Playlist.BuildMode.AUTOMATIC;
    // Modes come from preferences, so an expanded list keeps the user's shuffle and repeat
    // choices.
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();

    // Create the playlist
    Audio548609_PlaylistManager.setCurrentPlaylist(expander.build());

    // Give the refresh information to the service via the intent
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548609_track_files);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548609_track_titles);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548609_track_descriptions);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548609_track_types);

    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548609_playlist.json");
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Start the service
    startService(intent);

    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
   * listIndex, 0 by default. A pending auto-play starts only when the service is stopped, or
   * paused on another playlist, so nothing currently playing is interrupted; the request is
   * cleared either way.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548609);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // getPreferences is this activity's own private file, distinct from getPlayerPreferences;
    // savePlaybackPosition writes the same listIndex key.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Example: a service paused on this same playlist gets no play call, and the pending track
        // is dropped.
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
        autoPlayFirstTrack = false;
      }
      else if (autoPlayFirstTrack)
      {
        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
          playTrack(0);

        autoPlayFirstTrack = false;
      }
    }
  }

  /**
   * Fixed file name for the shuffle and repeat modes, separate from the getPreferences file tied
   * to this activity class that holds the list position.
   */
  private SharedPreferences getPlayerPreferences()
  {
    String preferencesFilename = "com.zalrerel.Elissa.AudioActivity";
    return getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode makes valueOf
   * throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }

    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's player
   * state name and current index; nothing is written before the layout manager exists.
   */
  private void savePlaybackPosition()
  {
    if (layoutManager != null)
    {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1)
        firstVisibleItem = 0;

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          // Same key refreshList reads to restore the scroll position.
          editor.putInt("listIndex", firstVisibleItem);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Main guard for the control bar: true only when the service holds a playlist that isSameAs this
   * activity's.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * From API 23 on, writing system settings needs the user's grant; earlier releases always allow
   * it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);

    return true;
  }

  /**
   * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having one.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets
   * startProgressWhenActionReady so onCreateOptionsMenu does it later.
   */
  private void showRefreshProgress()
  {
    boolean expandable = true;

    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      expandable = false;
    }

    startProgressWhenActionReady = expandable;
  }

  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  /**
   * Clears the pending flag too, so a menu created later does not show the spinner again.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);

    startProgressWhenActionReady = false;
  }

  /**
   * Re-syncs the control bar with the service. When the service holds this playlist and is
   * prepared, the seek bar gets the duration as maximum, the times are set and a playing track
   * restarts the progress loop; otherwise everything resets to no track and blinking stops. The
   * seek bar is looked up anew because onStop drops it.
   */
  private void updateControls()
  {
    // Find the SeekBar
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          // Make sure the SeekBar has its maximum value set to the track duration
          seekBar.setMax(audioService.getDuration());

          // Get track info
          if (trackTitleText == null || currentStatusText == null || currentStatusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          // Current time
          String curTimeText;
          int curTime = audioService.getCurrentPosition();
          if (curTime != -1)
          {
            seekBar.setProgress(curTime);
            curTimeText = TimeFormatter.format(curTime);
          }
          else
          {
            seekBar.setProgress(0);
            curTimeText = "0:00";
          }

          setCurrentTimeText(curTimeText);

          // Duration
          int totalTime = audioService.getDuration();
          // -1 from getDuration shows 0:00.
          setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

          // Reprogram the progress bar
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          // Before preparation there is no duration, so the bar only resets to 0 and the labels
          // keep their text.
          seekBar.setProgress(0);
        }

        // Add a listener to handle user movements to the SeekBar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this playlist is the service's; the label
            // follows the thumb in any case.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) { }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) { }
        });

        // updatePlayPauseButtons checks the playlist match itself, so passing isPlaying is enough
        // here.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // Rows are redrawn against the reset state; recyclerView must exist, which onCreate
        // ensures.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Sends SAVE for Audio548609_playlist.json; the resulting PLAYLIST_SAVED broadcast is received
   * but needs no action.
   */
  private void savePlaylist()
  {
    // Make a new intent to start the service
    Intent intent = new Intent("com.zalrerel.Elissa.Audio548609.PlaylistManager.action.SAVE", null, this, Audio548609_PlaylistManager.class);
    intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548609_playlist.json");

    // Set the current playlist so we don't have to reload it later
    Audio548609_PlaylistManager.setCurrentPlaylist(playlist);

    // Start the service
    startService(intent);
  }

  /**
   * Stops the timer and forces the label visible so a paused blink never leaves it hidden; does
   * nothing until the label has been looked up.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null)
    {
      if (currentTimeText != null)
      {
        blinkTimer.stop();

        currentTimeText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack is
   * called.
   */
  @Override
  public final void onItemClick(int position)
  {
    // If current position is invalid, we need to ignore the click
    if (position < 0)
      return;

    // Handle the click on the track in a service
    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Inflates the controls, wires the buttons, sets up the list and restores dialog and spinner
   * state, then obtains the playlist: built at once from resources, loaded through the playlist
   * manager, or left to a load already running. Service binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio548609_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id the inflated layout declares instead of overriding it, so later lookups
      // by that layout's own ids still work.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      // A failed inflate hides the stub, and the lookups below then find nothing and skip their
      // listeners.
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Play Icon
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    // Pause Icon
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    // Previous Icon
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    // Next Icon
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    // Shuffle Indicator
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    // Repeat Indicator
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // Set up a linear layout manager for the RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView is used without a null check here and elsewhere, so audio_main must contain
    // R.id.recycler.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1)
      appNameResId = AppInfo.getAppNameResId(this);

    // Restore a bunch of stuff from savedInstanceState
    boolean gettingTrackInfo;
    // gettingTrackInfo ends up true when the info dialog was up or an item was still being
    // fetched; it selects the value passed to loadPlaylist below.
    if (savedInstanceState != null)
    {
      // Restore track info in case we were showing a dialog
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      // Read under the same LastBad7Html key that onSaveInstanceState writes.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A restored item lets the re-shown progress dialog restart its fetch in onPrepareDialog.
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      currentStatusText = savedInstanceState.getString("StatusText");
      // Restores the title text before any service state arrives.
      if (currentStatusText != null)
        setTrackTitle(currentStatusText);

      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }

    // Check if we should start playing
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent, meaning no row to auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // The first-track request is always off at creation; only AutoPlayTrack can start playback
    // from here.
    autoPlayFirstTrack = false;

    // When the manager is idle this decides how to get the playlist; when it is already loading or
    // expanding, its broadcast will deliver the list instead.
    if (!Audio548609_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio548609_track_types, R.array.Audio548609_track_files);
      if (playlistIsExpandable)
      {
        // Example: a fresh start passes 86400000 ms, that is 24 x 60 x 60 x 1000, one day; a
        // recreation with the info dialog open or a fetch pending passes 0.
        needRefreshAction = true;

        // Load remote playlist and populate list
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable lists are built synchronously from the four resource arrays and shown
        // immediately.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio548609/playlist_990964_869643_548609";

        Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Audio548609_track_files, R.array.Audio548609_track_titles, R.array.Audio548609_track_descriptions, R.array.Audio548609_track_types);

        // Configure it with the standard settings
        configured.buildMode = Playlist.BuildMode.AUTOMATIC;
        configured.shuffleMode = loadShuffleMode();
        configured.repeatMode = loadRepeatMode();
        configured.ownerClassName = getClass().getName();

        // Create the playlist
        playlist = configured.build();

        refreshList();
      }
    }
    else
    {
      // Only a fresh start recomputes the flags; a recreation keeps the values read from the saved
      // state.
      if (savedInstanceState == null)
      {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio548609_track_types, R.array.Audio548609_track_files);
        needRefreshAction = playlistIsExpandable;
      }

      // Reattaches the spinner to an expansion started before recreation.
      if (Audio548609_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Set the hardware control stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // The content ad goes into the layout found here; onDelayedAdLoad repeats the same call.
    AdManager.loadContentAd(this, layout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // A null display leaves displayRotation at -1.
    if (display != null)
      displayRotation = display.getRotation();

    // -1 asks for the toolbar theme's primary colour; onToolbarSwatchReady may replace it later.
    applyToolbarColors(-1);
  }

  /**
   * -1 for the background means no swatch colour and the bar keeps its background; the primary
   * colour goes through applyToolbarColors, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultBackgroundColor, int newPrimaryColor)
  {
    if (defaultBackgroundColor != -1)
    {
      controlsBackgroundColor = defaultBackgroundColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(controlsBackgroundColor);
    }

    applyToolbarColors(newPrimaryColor);
  }

  /**
   * Share is pinned as an always-visible action or removed; refresh is kept only when
   * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    // Inflated first so the items below can be adjusted or removed.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareEnabled)
    {
      // Share Action
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Remove refresh button if we don't need it
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a showRefreshProgress call that arrived before the menu was built.
      if (startProgressWhenActionReady)
        showRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handles refresh, share, jump to current, the modes and stop. The shuffle choices leave handled
   * false, so super also sees them; the repeat choices count as handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    switch (menuItem.getItemId())
    {
      // The scroll position is saved before expanding so refreshList can scroll back once the new
      // playlist arrives.
      case R.id.refresh:
        // Save the state to disk
        savePlaybackPosition();

        // Load remote playlist and populate list
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      // Prefers the service's now-playing text while it is prepared, plus the URL of a remote
      // item; otherwise builds the text from the playlist's current item, and finally falls back
      // to the app name. Example: no service and no current item give listening_to with the app
      // name.
      case R.id.share:
        String statusText = "";
        if (audioService != null && audioService.isPrepared())
        {
          String audioTitle = audioService.getNowPlayingText();
          if (audioTitle != null && audioTitle.length() > 0)
            if (!audioTitle.equals(getString(R.string.no_track)))
              statusText = getString(R.string.listening_to, audioTitle);

          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isRemote())
          {
            if (statusText.length() > 0)
              statusText += " ";

            statusText += item.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          statusText = buildShareText(playlist.getCurrentItem());

        // The app-name fallback applies when neither source produced text.
        if (statusText.length() == 0)
          statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, statusText);
        startActivity(intent);

        handled = true;
        break;

      case R.id.goto_current_track:
        // Scrolls only when the current index is a valid row; otherwise a long toast says there is
        // no current track.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);

          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);

          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);

          handled = true;
        }
        break;

      // Only the service can stop playback; without one the choice is still reported as handled.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        handled = true;
        break;

      default:
        break;
    }

    return (handled ? true : super.onOptionsItemSelected(menuItem));
  }

  /**
   * Stores everything onCreate restores. The scroll offset is taken from the live dialog only
   * while it is showing; otherwise the key is left out and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Saved only while a fetch is pending, so its absence means there is no fetch to restart.
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    // Saved every time; the restored value also selects the value onCreate passes to loadPlaylist.
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Remember scroll position
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    savedInstanceState.putString("StatusText", currentStatusText);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Builds a dialog the first time its id is shown. The info dialog inflates trackInfoView, kept
   * for onPrepareDialog and the scroll offset; the progress dialog cancels its task when the user
   * backs out.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case DIALOG_ID_TRACK_INFO:
        // Inflated with no parent because the AlertDialog hosts it; the reference is reused by
        // onPrepareDialog and onSaveInstanceState.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which)
                  {
                    // Clearing the flag stops onSaveInstanceState from reporting the dialog as
                    // open.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface)
                  {
                    showingTrackInfo = false;
                  }
                });

        dialog = builder.create();
        break;

      case DIALOG_ID_GETTING_TRACK_INFO:
        // Indeterminate, so it shows activity only, not a percentage.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);

        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Acts only while a task exists; removeDialog discards the dialog so the next
            // showDialog builds a fresh one.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;

              removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = pd;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown, including after recreation. For the info box it
   * fills each section or hides heading, rule and text together when the value is empty; for the
   * progress dialog it starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_ID_TRACK_INFO:
        // Nothing is filled unless showingTrackInfo is set and the view was inflated.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleTV = (TextView)trackInfoView.findViewById(R.id.title_text);
          // An empty title reads as track_has_no_title, while the other sections vanish instead.
          if (titleTV != null)
            titleTV.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
             trackInfoTitle : getString(R.string.track_has_no_title));

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTV = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeadingView != null)
              artistHeadingView.setVisibility(View.VISIBLE);

            if (artistLineView != null)
              artistLineView.setVisibility(View.VISIBLE);

            if (artistTV != null)
            {
              artistTV.setText(trackInfoArtist);
              artistTV.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeadingView != null)
              artistHeadingView.setVisibility(View.GONE);

            if (artistLineView != null)
              artistLineView.setVisibility(View.GONE);

            if (artistTV != null)
              artistTV.setVisibility(View.GONE);
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTV = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeadingView != null)
              albumHeadingView.setVisibility(View.VISIBLE);

            if (albumLineView != null)
              albumLineView.setVisibility(View.VISIBLE);

            if (albumTV != null)
            {
              albumTV.setText(trackInfoAlbum);
              albumTV.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeadingView != null)
              albumHeadingView.setVisibility(View.GONE);

            if (albumLineView != null)
              albumLineView.setVisibility(View.GONE);

            if (albumTV != null)
              albumTV.setVisibility(View.GONE);
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTV = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeadingView != null)
              yearHeadingView.setVisibility(View.VISIBLE);

            if (yearLineView != null)
              yearLineView.setVisibility(View.VISIBLE);

            if (yearTV != null)
            {
              yearTV.setText(trackInfoYear);
              yearTV.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeadingView != null)
              yearHeadingView.setVisibility(View.GONE);

            if (yearLineView != null)
              yearLineView.setVisibility(View.GONE);

            if (yearTV != null)
              yearTV.setVisibility(View.GONE);
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeadingView != null)
              shoutcastHeadingView.setVisibility(View.VISIBLE);

            if (shoutcastLineView != null)
              shoutcastLineView.setVisibility(View.VISIBLE);

            if (shoutcastTV != null)
            {
              shoutcastTV.setText(trackInfoShoutcast);
              shoutcastTV.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeadingView != null)
              shoutcastHeadingView.setVisibility(View.GONE);

            if (shoutcastLineView != null)
              shoutcastLineView.setVisibility(View.GONE);

            if (shoutcastTV != null)
              shoutcastTV.setVisibility(View.GONE);
          }

          final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTV = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeadingView != null)
              descriptionHeadingView.setVisibility(View.VISIBLE);

            if (descriptionLineView != null)
              descriptionLineView.setVisibility(View.VISIBLE);

            if (descriptionTV != null)
            {
              descriptionTV.setText(trackInfoDescription);
              descriptionTV.setVisibility(View.VISIBLE);

              // Restore scroll position
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll runs after the dialog has laid out; only this branch
                // restores the offset, so an info box without a description starts at the top.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeadingView != null)
              descriptionHeadingView.setVisibility(View.GONE);

            if (descriptionLineView != null)
              descriptionLineView.setVisibility(View.GONE);

            if (descriptionTV != null)
              descriptionTV.setVisibility(View.GONE);
          }
        }
        break;

      case DIALOG_ID_GETTING_TRACK_INFO:
        if (pendingItem != null)
        {
          AudioItem audioItem = pendingItem;

          // Live streams get their status from StreamInfoTask when isNewBadHtml accepts the URL;
          // otherwise the info box opens at once with the empty status object.
          if (audioItem.type.isLiveStream())
          {
            boolean isNewHtml = isNewBadHtml(audioItem.url);
            if (isNewHtml)
            {
              pendingItem = audioItem;

              Audio548609$16 streamInfoListener = new Audio548609$16(this, audioItem);

              StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
              // Stored so cancelling the progress dialog or onDestroy can cancel the running task.
              pendingTask = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem.url});
            }
            else
            {
              // The empty status object hides the stream section, since showTrackInfo treats it
              // like null.
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          }
          else
          {
            pendingItem = audioItem;

            Audio548609$17 trackInfoListener = new Audio548609$17(this, audioItem);

            // Bundled assets are read through a file descriptor; any other item is read from its
            // URL by UrlMetadataTask.
            if (audioItem.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
              pendingTask = assetInfoTask;
              try
              {
                // Get track path
                String trackPath = audioItem.url;
                // Assets live under the playlist folder when one is set. Example: folder music and
                // URL a.mp3 give music/a.mp3; with a null or empty folder the URL is used as is.
                String audioFolder = (playlist != null) ? playlist.folder : null;
                if (audioFolder != null && !"".equals(audioFolder))
                  trackPath = audioFolder + "/" + trackPath;

                // openFd can throw IOException, handled below; the descriptor is the task's only
                // parameter.
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, the pending state is cleared and the item is
                // posted without tags in place of a result.
                e.printStackTrace();

                pendingTask = null;
                pendingItem = null;

                if (handler != null)
                  handler.post(new Audio548609$18(this, audioItem));
              }
            }
            else
            {
              UrlMetadataTask urlMetadataTask = new UrlMetadataTask(trackInfoListener);
              pendingTask = urlMetadataTask;
              urlMetadataTask.execute(new String[]{audioItem.url});
            }
          }
        }
        else
        {
          // With no item to fetch, a runnable is posted to the handler instead of starting a task.
          if (handler != null)
            handler.post(new Audio548609$19(this));
        }
        break;
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Ticks the submenu entries for the persisted modes each time the menu opens, so they match
   * changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Set the shuffle mode menu item
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null)
      {
        // Anything other than SEQUENTIAL ticks the shuffle-on entry.
        int menuItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem item = submenu.findItem(menuItemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    // Set the repeat mode menu item
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        int menuItemId;
        // Any mode not listed maps to the off entry.
        switch (repeatMode)
        {
          case OFF:
          default:
            menuItemId = R.id.repeat_mode_off;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
        }

        MenuItem item = submenu.findItem(menuItemId);
        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Group ids carry the action, 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and item ids
   * carry the row, which onContextItemSelected reads back. Invalid rows get no entries.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null)
      {
        // The row's title heads the menu, and track info is offered only for a row with an item;
        // without one a generic title is used.
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs phone service, the same check setRingtoneFromItem makes.
      if (ringtoneEnabled && hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareTrackEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id is the row and the group id the action. Sound targets check write-settings access
   * first, then storage permission. Every listed group returns true whether or not its conditions
   * let it act; unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    // -1 marks an item that is not tied to a row.
    if (position == -1)
      return super.onContextItemSelected(item);

    AudioItem audioItem;

    switch (item.getGroupId())
    {
      case 1:
        if (ringtoneEnabled)
        {
          // Without write-settings access the system screen comes first, and onActivityResult then
          // continues with the storage step for the same type and row.
          if (canWriteSettings())
          {
            requestStoragePermission(1, position);
          }
          else
          {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;

      case 2:
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(2, position);
          }
          else
          {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;

      case 3:
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(3, position);
          }
          else
          {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;

      case 4:
        if (shareTrackEnabled)
        {
          // intent stays null on either error, so nothing is started.
          Intent intent = null;

          if (playlist != null)
          {
            // Find out which track was clicked
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String statusText = buildShareText(audioItem);
              // Same fallback as the share action: an item with neither title nor URL still shares
              // the app name.
              if (statusText.length() == 0)
                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

              // Make an intent to share
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, statusText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
            startActivity(intent);
        }
        break;

      case 6:
        if (playlist != null)
        {
          // Find out which track was clicked
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();

            // Setting pendingItem before showDialog is required, because onPrepareDialog starts
            // the fetch only when it is set.
            pendingItem = audioItem;
            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
          }
        }
        break;

      // Queues a download that plays the row when done. The play intent carries the row, player
      // type 0, playlist id, manager prefix, title and a pending intent for reloading the playlist
      // file.
      case 11:
        if (playlist != null)
        {
          // Find out which track was clicked
          audioItem = playlist.getItem(position);
          // Items that cannot be cached and live streams are skipped silently.
          if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
            break;

          // Each PendingIntent gets its own request code from IdGenerator, since PendingIntents
          // with the same code and equal intents resolve to the same token.
          int requestCode = IdGenerator.next();

          Playlist itemPlaylist = playlist;
          String titleText = audioItem.title;

          Intent audioIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
          audioIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
          // Player type 0 matches the value onClick and onStart send.
          audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

          if (itemPlaylist != null)
            audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", itemPlaylist.id);

          audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548609_PlaylistManager.getPrefix());

          if (titleText != null && !titleText.isEmpty())
            audioIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", titleText);

          // The load intent gets a separate IdGenerator request code, so it stays distinct from
          // the play PendingIntent.
          Intent loadIntent = Audio548609_PlaylistManager.createLoadIntent(this, "Audio548609_playlist.json");
          audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

          PendingIntent positionSyncIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
          if (positionSyncIntent != null)
          {
            if (cacheService != null)
            {
              // With the cache service bound the download is requested directly, carrying the play
              // pending intent.
              cacheService.download(audioItem.url, false, true, positionSyncIntent);
            }
            else
            {
              // Without a bound cache service the same request goes by intent to AudioCacheService
              // with auto-play on.
              Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
              intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", positionSyncIntent);

              startService(intent);
            }
          }
          else
          {
            // A null PendingIntent means nothing can be started, and a long toast reports it.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            break;
          }

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case 12:
        // Download without playing; the same skips apply as for group 11.
        if (playlist != null)
        {
          // Find out which track was clicked
          audioItem = playlist.getItem(position);
          if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
            break;

          if (cacheService != null)
          {
            // Same bound-or-intent choice as group 11, but auto-play is off.
            cacheService.downloadFile(audioItem.url);
          }
          else
          {
            Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);

            startService(intent);
          }
        }
        break;

      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && cacheService != null)
        {
          // Find out which track was clicked
          audioItem = playlist.getItem(position);
          if (audioItem != null)
            cacheService.cancelDownload(audioItem.url);
        }
        break;

      // Both plain play groups go through playTrack.
      case 14:
      case 15:
        // Handle the click on the track in a service
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause and stop apply only when the row is the current track of the playlist the service
        // holds; other rows are ignored.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 17:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Restarts a row from the beginning: for the current track of the service's playlist it
      // seeks to 0 and resets the stored progress; for other rows only the stored progress is
      // reset, which needs the cache service. Rows are redrawn when anything changed.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean updated = false;

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            audioService.seekTo(0);
            // Resets the progress the cache service stores for that URL to 0.
            if (cacheService != null)
              cacheService.setProgress2(playlist.getUrl(position), 0);

            updated = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress2(playlist.getUrl(position), 0);
            updated = true;
          }

          if (updated)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletes the cached file, directly through the bound service or by a DELETE intent when
      // unbound.
      case 19:
        if (playlist != null)
        {
          // Find out which track was clicked
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(audioItem.url);
            }
            else
            {
              Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);

              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Play hands the playlist to the service and starts at its current index, or 0 without a
   * playlist. Previous and next go to the service when it holds this playlist; otherwise they only
   * move the local current index and redraw the rows. The indicators toggle the persisted modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      final int viewId = view.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          // startPosition is reset here while auto-play is left as it is, unlike playTrack.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          // getCurrentIndex can be -1 on a list with no current track, and that value is sent as
          // is.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            // Nothing plays here; only the playlist's current index moves.
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        String statusText;

        // Toggles from the stored mode, not the playlist's field, so the button and the menu
        // agree.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          statusText = getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          statusText = getString(R.string.audio_shuffle_is_off);
        }

        setShuffleMode(shuffleMode, statusText);
      }
      else if (viewId == R.id.indicator_repeat)
      {
        String statusText;

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a stored ONE_TRACK
        // becomes ALL_TRACKS with the repeating_all_songs toast.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            statusText = getString(R.string.repeating_current_song);
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            statusText = getString(R.string.repeating_all_songs);
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            statusText = getString(R.string.repeat_is_off);
            break;

          default:
            return;
        }

        setRepeatMode(repeatMode, statusText);
      }
    }
  }

  /**
   * Expandable lists are refreshed when the activity comes back: EXPANDED triggers a new
   * expansion, SAVED a load with the same 86400000 ms value onCreate uses; any other status leaves
   * the list as is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistIsExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Audio548609_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Reads the player type, binds AudioService and AudioCacheService unless a bind is active or
   * pending, registers the three receivers once, then syncs the controls with whatever service
   * state is known; onServiceConnected syncs again when the bind completes.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the AudioService
    if (!audioServiceBound && !audioServiceBinding)
    {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // twice.
      audioServiceBinding = true;

      // Make a new intent for the AudioService
      Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

      // Bind to the service
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding)
    {
      cacheServiceBinding = true;
      bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register Receivers
    if (audioServiceReceiver == null)
    {
      // State, now-playing text, position, track and error broadcasts all go to
      // AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      // Ringtone results from SetRingtoneService.
      IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      // Load, save, expand and error results from the playlist manager.
      IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // On a cold start this runs before the bind completes, so the bar may show no track until
    // onServiceConnected syncs it.
    updateControls();
  }

  /**
   * Persists the list position and player state on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackPosition();

    // Not in a configuration change anymore
    retainingInstance = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, cancels the cache sync,
   * unbinds both services even while a bind is pending, unregisters the receivers, drops the
   * cached title and seek bar views and hides the spinner. onStart reverses each step.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Save the playlist if we still need to
    if (playlistIsExpandable && !Audio548609_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // The task reads activity fields and the cache service that is unbound just below, so it is
    // cancelled first.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from the AudioService
    if (audioServiceBound || audioServiceBinding)
    {
      // Both flags are reset so the next onStart binds again.
      unbindService(audioServiceConnection);

      audioServiceBound = false;
      audioServiceBinding = false;
    }

    if (cacheServiceBound || cacheServiceBinding)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
    }

    // Unregister receivers
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Lose track info reference
    trackTitleText = null;

    // Get rid of the SeekBar reference
    seekBar = null;

    // Hide the spinner
    hideRefreshProgress();
  }

  /**
   * Cancels a running info fetch and clears the pending item, then stops the blink timer so it no
   * longer toggles the label.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    // With the reference gone, a progress runnable still queued finds no service and does nothing.
    audioService = null;

    if (blinkTimer != null)
      blinkTimer.stop();

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }

  /**
   * Request 50 returns from the write-settings screen. If access is now granted and a request is
   * parked, the storage step runs; otherwise the parked request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
      case 50:
      {
        if (canWriteSettings())
        {
          // Both parked values must still be set; a request dropped in the meantime does nothing.
          if (pendingPermissionType != -1 && pendingPermissionItem != -1)
            requestStoragePermission(pendingPermissionType, pendingPermissionItem);
        }
        else
        {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }

        break;
      }

      default:
      {
        break;
      }
    }

    // super always receives the result, whichever branch ran.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Request codes 1 to 3 are the sound types from requestStoragePermission. Only the first result
   * is checked, and an empty result array, as from an interrupted request, does nothing; the
   * pending fields are cleared afterwards for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);

        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);

        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared checker with the material key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio548609_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set while the framework retains state across a configuration change, which comes after
    // onPause; the next onPause clears it.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Reconciles AudioCacheService entries for every playlist item with the files on disk and with
   * the player's state. It runs off the UI thread and reads the playlist and service once. The
   * result is true if any cache entry was changed. The activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set before execute and read from the worker thread.
     */
    Audio548609 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean result = false;

      // Sync cache info
      Playlist syncPlaylist = activity.playlist;
      // Playlist and service are read once into locals, so the loop works on one snapshot even if
      // the fields change.
      AudioService syncService = activity.audioService;
      if (syncPlaylist != null && activity.cacheService != null)
      {
        // keepCached decides whether downloaded files count at all; downloadQueued lets queued
        // items start downloading.
        boolean keepCached = CacheSettings.isAvailable();
        boolean downloadQueued = CacheSettings.isDownloadAllowed();

        if (syncService != null)
        {
          // Playback states are synced only when the service holds this same playlist.
          boolean isPlayingThisPlaylist = syncPlaylist.isSameAs(syncService.getPlaylist());
          // AudioItem.empty() stands in when the service is on another playlist, so no item in this
          // list matches it.
          AudioItem playingItem = isPlayingThisPlaylist ? syncService.getCurrentItem() : AudioItem.empty();

          int count = syncPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem audioItem = syncPlaylist.getItem(i);
            if (audioItem != null)
            {
              String fromUri = audioItem.url;

              boolean playingThisTrack = audioItem.isSameAs(playingItem);
              // Untracked URLs have no cache entry to reconcile.
              if (activity.cacheService.isTracked(fromUri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                // Sync downloaded states with files on disk
                if (cacheItem.downloaded)
                {
                  // An entry marked downloaded loses the mark when caching is unavailable or its
                  // file is gone.
                  if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloaded(fromUri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the mark is promoted when the file exists and reset
                  // to NONE otherwise; either way it counts as a change. Example: missing file
                  // gives NONE and result true.
                  if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.cacheService.setDownloaded(fromUri, true);
                  else
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                  result = true;
                }

                // Sync PLAYING, STREAMING, and QUEUED states
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded only when downloads are allowed.
                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                {
                  // Don't start downloading live streams
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    activity.cacheService.downloadFile(audioItem.url);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !playingThisTrack))
                {
                  // A PLAYING or STREAMING entry for a track that is not the one playing is left
                  // over and becomes STOPPED.
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The playing track's entry is set from the player, STREAMING or PLAYING while
              // playing and PAUSED while paused, whether or not its URL was tracked before.
              if (isPlayingThisPlaylist && playingThisTrack)
              {
                if (syncService.isPlaying())
                {
                  if (syncService.isStreaming())
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);

                  result = true;
                }
                else if (syncService.isPaused())
                {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are reconciled; playback states are left
          // untouched.
          int count = syncPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem audioItem = syncPlaylist.getItem(i);
            if (audioItem != null)
            {
              String fromUri = audioItem.url;
              if (activity.cacheService.isTracked(fromUri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                if (cacheItem.downloaded)
                {
                  // A valid cached file needs no change and is skipped without setting result.
                  if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                    continue;

                  activity.cacheService.setDownloaded(fromUri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;

                  if (keepCached && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.cacheService.setDownloaded(fromUri, true);
                  else
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                }

                // Every tracked entry that reaches this point was changed.
                result = true;
              }
            }
          }
        }
      }

      // Boxed because the raw AsyncTask passes Object; onPostExecute unboxes it.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      boolean changed = (Boolean)result;
      // The list is redrawn only for a change, and not after cancellation or once the list is
      // gone.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        // Update the UI
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies playlist manager results. Loaded and expanded lists replace this activity's playlist,
   * take the persisted modes, attach to the service and refresh the list; a list that could not be
   * loaded is expanded instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced, so it compares the service's list with the old
        // playlist: attach when the service has none or holds the same one.
        boolean attach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // The manager hands the list over in memory; null means there is nothing to apply.
        Playlist loadedPlaylist = Audio548609_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;

          // Propagate playlist mode to our playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylist(playlist);

          // refreshList also acts on any pending auto-play, now that a playlist exists.
          refreshList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // Saving right after a load writes the modes just applied.
          savePlaylist();

          // Propagate our playlist to the player
          if (attach)
          {
            // Pushed again after attachPlaylist, which may have returned early without attaching.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();

          // Restarts the blink when the service is paused on this playlist, as onServiceConnected
          // does.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the manager reports no loaded playlist, an expansion is started instead, with its
        // spinner.
        expandPlaylist();
      }
      else if ("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as a load, except that the list is not saved here, the controls are not
        // resynced and the blink is not restarted; the expansion itself was asked to save.
        boolean attach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist loadedPlaylist = Audio548609_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;

          // Propagate playlist mode to our playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylist(playlist);

          refreshList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // Propagate our playlist to the player
          if (attach)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Hidden even when no playlist came back, so the spinner never stays up after an expansion
        // ends.
        hideRefreshProgress();
      }
      else if ("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.zalrerel.Elissa.Audio548609.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus; only
          // ERROR_EXPANDING needs action, ending the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
          switch (playlistStatus)
          {
            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        ;
      }
      else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action))
      {
        ;
      }
    }
  }

  /**
   * Applies player broadcasts to the control bar, but only while the service holds this activity's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore broadcasts about other playlists
      if (!isPlayingThisPlaylist())
        return;

      if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
        intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

        // The state arrives as the enum's name; valueOf throws IllegalArgumentException for an
        // unknown name and NullPointerException when the STATE extra is missing.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state)
        {
          // Preparing shows the new title and the pause button and zeroes the bar before any
          // position arrives.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            // true shows pause here, since the receiver already checked that this playlist is the
            // service's.
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            break;

          case Stopped:
            // resetSeekBar also looks the bar up again if onStop had dropped it.
            resetSeekBar();

            updatePlayPauseButtons(false);
            stopBlinking();

            // A real title is blanked on stop, while the no_track placeholder is kept.
            if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
          {
            // Playing needs the full sync to pick up the new duration and restart the progress
            // loop.
            updateControls();

            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }

          // Paused shows play and blinks the current time until playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;

          default:
            break;
        }

        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra reads as 0.
          int newPosition = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);

          setCurrentTimeText(TimeFormatter.format(newPosition));
        }
      }
      else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String statusText = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; with the service stopped, a real title is
        // replaced by blank text, matching the Stopped branch above.
        if (statusText == null || statusText.length() == 0)
        {
          statusText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
        {
          if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track)))
            statusText = "";
        }

        // setTrackTitle also stores the text for the state checks above.
        setTrackTitle(statusText);
      }
      else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title text; a missing message changes nothing.
        String message = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }
}
