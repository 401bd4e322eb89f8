/*
 * Drives a music-player screen that lists a playlist in a RecyclerView and mirrors playback in a
 * seek bar, time labels, a title and play/pause buttons. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService, and both bindings exist only
 * between onStart and onStop. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by the Audio548605_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local and the service playlist. Context-menu
 * actions set a track as ringtone, notification or alarm after a chain of permission steps, share
 * it, manage its cached download, or fetch its metadata into a track info dialog.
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
import android.widget.AdapterView;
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
 * Acts as click listener for its own control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so list taps land in onItemClick and
 * onCreateContextMenu of this class.
 */
public class Audio548605 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs shown with showDialog and dropped with removeDialog;
     * onCreateDialog builds each one and onPrepareDialog fills it before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes double as permission request codes: requestStoragePermissionAndSet matches them
     * by their literal values 1, 2 and 3, and onRequestPermissionsResult maps each back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request when the user comes back.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateContextMenu puts the row position in the item id, so
     * onContextItemSelected tells the actions apart by group alone and reads the position from
     * getItemId.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_AUDIO_CONTEXT_MENU3 = 6;
    private static final int GROUP_DOWNLOAD_PLAY_CONTEXT_MENU = 11;
    private static final int GROUP_DOWNLOAD_CONTEXT_MENU = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_CONTEXT_MENU = 13;
    private static final int GROUP_PLAY_CONTEXT_MENU1 = 14;
    private static final int GROUP_PLAY_CONTEXT_MENU2 = 15;
    private static final int GROUP_PAUSE_CONTEXT_MENU = 16;
    private static final int GROUP_STOP_CONTEXT_MENU = 17;
    private static final int GROUP_RESET_PROGRESS_CONTEXT_MENU = 18;
    private static final int GROUP_DELETE_CONTEXT_MENU = 19;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat mode names read by
     * getShuffleMode and getRepeatMode.
     */
    private static final String PREFS_NAME = "com.zalrerel.Elissa.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the saved instance state bundle; saveListPosition also uses the first three as keys
     * in the activity's private preferences.
     */
    private static final String BUNDLE_LIST_INDEX = "listIndex";
    private static final String BUNDLE_PLAYER_STATE = "playerState";
    private static final String BUNDLE_CURRENT_TRACK = "currentTrack";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_SEVEN_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Extra names placed on play intents sent to the audio service, including the
     * download-then-play request built in onContextItemSelected.
     */
    private static final String EXTRA_TRACK_INDEX = "com.zalrerel.Elissa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.zalrerel.Elissa.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrerel.Elissa.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so the description keeps its place when the activity is
     * recreated.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. setTrackInfoFields or the metadata listener fill them,
     * the saved state bundle carries them across recreation, and onPrepareDialog hides the section
     * of any null or empty one.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched while the progress dialog is up. Non-null means a fetch
     * is pending; it is parcelled in onSaveInstanceState so onCreate can treat the info request as
     * still pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Task running the current metadata lookup, cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Url of the last live stream whose info lookup returned null; hasNewBadHtml compares against
     * it so the same stream is not looked up again. Volatile, so a write made on another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. refreshPlaybackUi and the broadcast handlers compare it
     * with the no_track text, and it is saved across recreation.
     */
    private String statusText;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; decides
     * whether onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean playFromStart;
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingConfig;
    /**
     * Background task that reconciles cache records with files on disk; started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action item, set in onCreateOptionsMenu only when needRefreshAction is true; its
     * action view is expanded as a progress spinner while a playlist expansion runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which changes made through one are seen
     * through the other.
     */
    private Playlist playlist;
    private CacheLoadTask cacheCallback;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id passed to AppInfo.getAppName when share text falls back to the app name; -1
     * until onCreate fills it.
     */
    int themeId = -1;
    /**
     * Pending sound request, kept while a permission dialog or the settings screen is open.
     * pendingRingtoneType actually holds the list position of the chosen track, as
     * onContextItemSelected passes it; both return to -1 when the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Primary color tints active icons and labels; secondary tints the inactive shuffle and repeat
     * indicators. applyThemeColors replaces both from the theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true only while connected; serviceBindRequested marks a bind call not yet
     * undone, so onStart does not bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for context-menu entries and the share action; all start true and no code in this
     * class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blink tick so the current-time label alternates between visible and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks go through it
     * before touching dialogs or fields the UI reads.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Consumed once
     * by onServiceConnected or refreshList, whichever finds both service and playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound audio service; null until the first connection and cleared in onDestroy, so each use
     * checks it for null.
     */
    private AudioService audioService;

    /**
     * On connect this syncs the controls, restarts the pause blink, reconciles the local and
     * service playlists, then performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the reference held by the binder; later steps still check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshing first makes the controls show whatever the service is already doing
            // before playlists are reconciled.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused current track restarts the blinking time label, the same reaction the
                // Paused broadcast triggers.
                if (isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, adopts this screen's list from
                    // position 0 without auto-play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both describe the same list the activity switches to the service's
                        // instance, so the current index and state shown match playback, and the
                        // adapter is pointed at it too.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track requested by the launching intent wins over playFromStart; both are
                    // cleared so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFromStart = false;
                    } else if (playFromStart) {
                        playTrack(0);
                        playFromStart = false;
                    }
                }
            }

            // The indicators show the modes stored in preferences, not those of the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect this selects the shared cache file, hands the per-screen file to mergeAndDelete,
     * then starts CacheSyncTask to reconcile cache entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio548605_cache.dat");
            // The task receives the activity through a field rather than its constructor and reads
            // the playlist, both services and isCachedFileOnDisk through it; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548605.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding in onStop does not trigger this callback, which is why onStop also resets
            // cacheServiceBound itself.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and hidden; stopBlink stops the timer
     * and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time label.
     * It reposts itself only while isPlaying is true, so a pause ends the loop and
     * refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A known position is shown as formatted time; -1 means the service has none.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // The -1 goes to the bar unchanged and the bar clamps it to its minimum of
                        // 0, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // Only a playing service schedules the next tick one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Toolbar color from the swatch callback, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Example: title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)". A linked item
     * then gets " " plus its uri. With no title, only the uri is used. Non-empty text is wrapped
     * in the listening_to string; empty text is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                nowPlayingText = item.title;

                // The parenthesised part appears only when at least one of artist, album and year
                // is non-empty; present parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;

                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // isRemote decides whether the url is appended; a local item keeps only title and
                // details.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlayingText = item.url;
            }
        }

        String result = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return result;
    }

    /**
     * Stores the request, then explains and asks, asks directly, or, when write-storage permission
     * is already held, sets the sound at once. The second argument is the track's list position
     * despite its name; it travels through pendingRingtoneType to setAsRingtoneOrSound. Example:
     * the notification entry on row 4 with permission held calls setAsRingtoneOrSound(4,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the app's own confirm dialog comes first; the
            // permission is requested only on OK, and cancel, back or any other button drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Passes the stored pendingRequestCode so
                                        // onRequestPermissionsResult receives the code that
                                        // chooses the sound type.
                                        ActivityCompat.requestPermissions(Audio548605.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested straight away and the
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // The literal cases match REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION and
            // REQUEST_SET_ALARM; any other code sets nothing.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared here because a direct set gets no later callback that would clear it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist json, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver answers the latter by starting an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548605.PlaylistManager.action.LOAD",
                null, Audio548605.this, Audio548605_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
                "Audio548605_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Without stream info, null or the empty instance,
     * only the item title shows; with it, the stream's current song appears two lines below the
     * title and a five-line status block fills the stream section. Artist, album and year are
     * blanked so their sections hide.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine
                        + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online; the lines are joined with the platform line
            // separator.
            String shoutcastString = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            trackInfoShoutcast = shoutcastString;
        }

        // Live streams carry no artist, album or year here, so these are blanked rather than left
        // from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch state at once, then on the main thread swaps the progress dialog
     * for the info dialog. The dialog's contents come from the fields set by setTrackInfoFields,
     * which onPrepareDialog reads when the dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFields(item, shoutcastInfo);

                    // A fresh dialog starts at the top; only a recreated one restores a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button primary while shuffling and secondary otherwise; SEQUENTIAL and
     * unknown modes also reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playbackMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color = secondaryColor;

            switch (playbackMode) {
                case SEQUENTIAL: {
                    color = secondaryColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, toasts any feedback and stores the mode name where getShuffleMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or hasSameOrder
                // reports an order different from the local one, so a list already shuffled just
                // above is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name; getShuffleMode turns it back into a mode with valueOf.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS end up tinted primary, OFF and unknown modes secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView shuffleDrawable = (ImageView) findViewById(R.id.indicator_repeat);

        if (shuffleDrawable != null) {
            int color = secondaryColor;

            switch (repeatMode) {
                case OFF: {
                    shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleDrawable.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {
                    shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    shuffleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // This SRC_IN filter replaces any filter set inside the switch, so the chosen color is
            // what shows.
            shuffleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and onto the local playlist, then
     * updates the indicator, toasts and persists it the same way setPlaylistMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its button argument; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this screen's list. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the given
     * name to; CacheSyncTask passes a cache item's file name here.
     */
    private boolean isCachedFileOnDisk(String uri) {
        boolean result = false;

        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String path = audioCacheService.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True for a non-null url different from the last stream url whose info came back null.
     * Example: with lastBadHtml set to a stream's url, asking again for that url gives false and
     * the lookup is skipped.
     */
    private boolean hasNewBadHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);

        return result;
    }

    /**
     * Stores the pending request and, if the user agrees, opens the system screen that grants this
     * package write-settings access; onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS then
     * continues with the storage step. Declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. A service playing
     * another list keeps it; for the same list the current index is carried over, recovered from
     * the service's current item when its index is missing or points at a different item, and the
     * player state is copied before the hand-over.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // Callers assign the new list to the field before calling, so equality here means
                // the service already holds it and no index needs carrying over.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    // The service is playing some other list, so the method returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 3 but its item 3 is not the item playing; the
                    // playing item is then looked up in the new list as an object, then by url,
                    // giving -1 if neither matches.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            position = playlist.indexOf(item);

                            if (position == -1) {
                                position = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // A position of -1 or out of range leaves the new list's own current index as
                    // it was.
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }

                // Copies the service's state into the new list, so its saved player state matches
                // playback.
                playlist.playerState = audioService.getState();
            }

            // Reached both when the service had no playlist and after reconciliation. startPosition
            // is reset on every hand-over.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and then given each
     * new message.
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
     * Sets primaryColor from the argument, or from the toolbar theme when it is -1, derives
     * secondaryColor from the toolbar theme, then tints the controls. onCreate passes -1 and
     * onToolbarSwatchReady passes bodyColor. If the toolbar theme attribute resolves to 0, a -1
     * argument keeps the previous primaryColor and secondaryColor equals it.
     */
    private void applyThemeColors(int secondary) {
        if (secondary == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbar_theme != 0) {
                secondary = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbar_theme));
                primaryColor = secondary;
            }
        } else {
            primaryColor = secondary;
        }
        secondaryColor = primaryColor;
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbar_theme),
                    primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take the secondary color here; their update methods
        // retint them by mode afterwards.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks a track and hands it to SetRingtoneService: external storage must be mounted, the
     * position must be valid, live streams are refused, and a ringtone is refused on a device
     * without telephony. Each refusal shows a long toast, naming the sound type where it applies.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go as extras;
                        // the service reports back through broadcasts that SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it; with no such view the call does nothing.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Marks the position current, then, when the adapter has an item there and the service is
     * known, hands over the playlist and sends a play intent carrying the index. If the connection
     * is gone it binds again; otherwise it refreshes the controls at once. With audioService still
     * null nothing plays, and playback waits for the pending requests handled in
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Hand-overs in this class set startPosition to 0 and turn auto-play off the same
                // way before sending a play action.
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(startIntent);
                // Clearing the cached title view makes the next refreshPlaybackUi take the
                // now-playing text from the service.
                trackTitleView = null;

                // The bind reuses the play intent; serviceBindRequested lets onStop undo this bind
                // even before the connection arrives.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Gives the constant event name audio_event.
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its label text; any other value throws
     * IllegalArgumentException, so callers pass only the three type constants.
     */
    private String getSoundTypeLabel(int type) {
        int result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String label = getString(result);

        return label;
    }

    /**
     * statusText is set even when the view is missing, so saved state and later comparisons with
     * the no_track text still see the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a new automatic playlist from the asset path with the stored modes, publishes it
     * through the manager's static current playlist, then asks the manager service to expand it
     * from the four track resource arrays and save the json. The spinner runs until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548605.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548605_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio548605/playlist_990964_869643_548605";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Set before the intent is sent; PlaylistManagerReceiver later reads the result back with
        // getCurrentPlaylist.
        Audio548605_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548605_track_files);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548605_track_titles);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548605_track_descriptions);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548605_track_types);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548605_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first visible row, then handles
     * pending auto-play. The requested track, or track 0 with playFromStart, starts only when the
     * service is stopped, or paused on a different list, so the list it is playing is not
     * interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio548605));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Row saved by saveListPosition in the activity's private preferences; 0 when nothing was
        // saved.
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt(BUNDLE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Example: launched with AutoPlayTrack 2 while the service is paused on another
                // list, track 2 plays; if the service is playing or paused on this list, the
                // request is dropped and autoPlayTrack still returns to -1.
                if (autoPlayTrack >= 0) {
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    if (playFromStart) {
                        boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }

                // Reached only after a request was handled, so playFromStart is cleared even when
                // playback was skipped.
                playFromStart = false;
            }
        }
    }

    /**
     * Named file shared for the modes, separate from getPreferences which holds the list row.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        return result;
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws on a name that is no
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String playbackModeName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(playbackModeName);
        }

        // Reached only if preferences were unavailable; then the playlist, the service and finally
        // OFF supply the mode.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode: the stored name with SEQUENTIAL as default, and fallbacks used
     * only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String playbackModeName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(playbackModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state name and current index
     * in the activity's private preferences; in this class only the row is read back, by
     * refreshList.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row, as with an empty list, is saved as row 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(BUNDLE_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(BUNDLE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(BUNDLE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist describes the same list as this screen's; most controls and
     * broadcast handlers act only in that case, and a true result also means audioService is
     * non-null.
     */
    private boolean isPlayingCurrent() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing telephony service counts as cellular; only PHONE_TYPE_NONE reports a device
     * without a phone.
     */
    private boolean isCellularDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists the wish is kept
     * in startProgressWhenReady; for example onCreate during a running expansion sets the flag,
     * and onCreateOptionsMenu later starts the spinner.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the spinner and drops any deferred start; onStop calls it so the next start begins
     * without a stale request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and resets every control from the service. Without a service, or
     * with one playing another list, the controls return to 0:00 and no_track and rows redraw.
     * Otherwise the bar's max becomes the duration, position and total show when known, polling
     * restarts while playing and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when it is unset or still the no_track
                    // text, so an error message or other text set by a broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // An unprepared service leaves the bar at 0; the time labels keep their
                    // earlier text.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this screen's list; the current-time
                        // label follows the thumb whenever a service exists.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = (audioService != null) && audioService.isPlaying();

                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager
     * service to write it to the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548605.PlaylistManager.action.SAVE",
                null, Audio548605.this, Audio548605_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
                "Audio548605_playlist.json");
        Audio548605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops only when the label view is cached, then forces it visible so a stop in the middle of
     * a blink cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the bar and current-time label to the start, looking the bar up first if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Negative indexes are ignored; any other goes to playTrack, which also checks the adapter has
     * an item there.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id, which onContextItemSelected reads back.
     * Invalid positions get no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_AUDIO_CONTEXT_MENU3, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only where isCellularDevice accepts the device, matching
            // the refusal in setAsRingtoneOrSound.
            if (showRingtoneMenu) {
                if (isCellularDevice()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationMenu) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the write-settings screen. If access is now granted and a
     * request is pending, the flow continues to the storage-permission step with the stored code
     * and position; otherwise the request is dropped. The base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intentData) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intentData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the music controls. Play hands this screen's list to the service and starts
     * its current index, or 0 without a list; pause and stop go straight to the service. Prev and
     * next drive the service when it plays this list, otherwise only move the local current index
     * and redraw rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrent being true also ensures audioService is non-null here.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Not playing this list: the step happens locally so the highlighted row moves
                    // without starting playback.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playbackMode = getShuffleMode();

                if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles the repeat mode: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
                // ALL_TRACKS becomes OFF, each with its own toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Each handled group returns
     * true; entries from other groups, or with INVALID_POSITION, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != AdapterView.INVALID_POSITION) {
            boolean skipSuper = false;
            int groupId = item.getGroupId();

            switch (groupId) {
                // Records the item and shows the progress dialog; onPrepareDialog for that dialog
                // then starts the actual lookup.
                case GROUP_AUDIO_CONTEXT_MENU3: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_RINGTONE: {
                    // A missing write-settings grant is requested first, then the storage
                    // permission; both paths end in setAsRingtoneOrSound with this position.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_NOTIFICATION_SOUND: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_ALARM_SOUND: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_SHARE: {
                    if (showShareMenu) {
                        // Share text is the item's now-playing text, or the app name wrapped in
                        // listening_to when that text is empty; with no item or no playlist a
                        // toast shows and nothing is sent.
                        String shareText = null;

                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);

                            if (sharedItem != null) {
                                shareText = buildNowPlayingText(sharedItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        Intent intent = null;

                        if (shareText != null) {
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_PLAY_CONTEXT_MENU1:
                case GROUP_PLAY_CONTEXT_MENU2: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    skipSuper = true;
                    break;
                }

                // Pause and stop reach the service only when it plays this list and the row is its
                // current track; other rows are ignored.
                case GROUP_PAUSE_CONTEXT_MENU: {
                    boolean isCurrent = false;

                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(position);
                    }

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_STOP_CONTEXT_MENU: {
                    boolean isCurrent = false;

                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(position);
                    }

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }

                    skipSuper = true;
                    break;
                }

                // On the current track the player seeks to 0 and its cached progress is zeroed; on
                // another track only the cached progress is zeroed, which needs the cache service.
                // Rows redraw whenever either happens.
                case GROUP_RESET_PROGRESS_CONTEXT_MENU: {
                    boolean reset = false;

                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    skipSuper = true;
                    break;
                }

                // Deletes through the bound cache service, or by a DELETE intent to it when
                // unbound.
                case GROUP_DELETE_CONTEXT_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.zalrerel.Elissa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_DOWNLOAD_CONTEXT_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only cacheable items that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    skipSuper = true;
                    break;
                }

                case GROUP_CANCEL_DOWNLOAD_CONTEXT_MENU: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    skipSuper = true;
                    break;
                }

                // Download-then-play: a PendingIntent for a PLAY request to the audio service
                // carries the index, player type, playlist id, manager prefix, optional title and
                // a second PendingIntent that loads the playlist json. It goes to the cache
                // service with the url, bound or by intent.
                case GROUP_DOWNLOAD_PLAY_CONTEXT_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // play and load intents do not match and replace one another.
                            int requestCode = IdGenerator.next();
                            String name = audioItem.title;
                            Intent intent = new Intent("com.zalrerel.Elissa.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, position);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (playlist != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }

                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio548605_PlaylistManager.getActionPrefix());

                            if (name != null && !name.isEmpty()) {
                                intent.putExtra("com.zalrerel.Elissa.extra.TITLE", name);
                            }

                            Intent loadIntent = Audio548605_PlaylistManager.createLoadIntent(this,
                                    "Audio548605_playlist.json");
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);

                            // A null PendingIntent shows an error toast instead of starting the
                            // download.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false,
                                            true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    skipSuper = true;
                    break;
                }

                default: {
                    break;
                }
            }

            if (skipSuper) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into the stub, wires click listeners and the list, restores dialog and
     * spinner state from the bundle, reads auto-play from the launching intent, then either builds
     * the playlist from resources or asks the manager service to load the saved one. Volume keys,
     * the content ad and theme colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean trackInfoPending = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548605_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which keeps the inflated layout's own id.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // A pending metadata fetch counts like an open info dialog, so the playlist is requested
        // with no age limit below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_SEVEN_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // The restored title is shown now; refreshPlaybackUi later keeps it unless it is the
            // no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // While the manager service is already loading, nothing new is requested; the screen waits
        // for its broadcast and only restarts the spinner if an expansion is running.
        if (!Audio548605_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548605_track_types,
                    R.array.Audio548605_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload at once while a track info dialog is being restored, else only when a day old
                boolean checkPlaylist = showingTrackInfo || trackInfoPending;
                long maxAgeMillis = 0;

                if (!checkPlaylist) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio548605/playlist_990964_869643_548605";
                expander = expander.fromResources(this, R.array.Audio548605_track_files,
                        R.array.Audio548605_track_titles,
                        R.array.Audio548605_track_descriptions,
                        R.array.Audio548605_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation these flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548605_track_types,
                        R.array.Audio548605_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio548605_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; the info dialog's inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Closing it by OK or cancel clears showingTrackInfo,
     * so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Keeps the refresh item only for expandable lists; a spinner requested before the menu
     * existed starts as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem is null whenever the item is removed, so startRefreshSpinner then only
        // records the wish.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Refresh saves the list row and re-expands the playlist. Shuffle entries apply the mode and
     * still pass to the base class; repeat entries return true only when a playlist exists,
     * otherwise they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean skipSuper = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                skipSuper = true;
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                skipSuper = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    skipSuper = true;
                    break;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    skipSuper = true;
                    break;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    skipSuper = true;
                    break;
                }
                break;
            }

            // Share prefers the service's now-playing text and adds the url of a remote item;
            // without a prepared service the playlist's current item is described; an empty result
            // falls back to the app name. Example: text Song and a remote item give listening_to
            // of Song, a space, then the url.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();

                    // The no_track placeholder is never wrapped into share text.
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                skipSuper = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                skipSuper = true;
                break;
            }

            default:
                break;
        }

        if (skipSuper) {
            return true;
        } else if (!super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Saves the list row each time the screen leaves the foreground, so refreshList can scroll
     * back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the stored
     * fields into the view, hiding heading, divider and text of each empty section. For the
     * progress dialog it starts the lookup: stream info for live streams, embedded metadata for
     * assets, url metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String text;

                    // An empty title shows the track_has_no_title text instead of hiding the
                    // title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                // Artist, album, year, stream and description each use the same heading, line and
                // text trio, all shown or all gone together.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the scroll view knows
                            // its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                // A live stream whose url equals lastBadHtml skips the network and opens the
                // dialog with empty stream info.
                if (item.type.isLiveStream()) {
                    final String resultString = item.url;

                    if (hasNewBadHtml(resultString)) {
                        gettingTrackInfo = item;

                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onComplete(ShoutcastInfo shoutcastInfo) {
                                // A null result records the url so later requests for it skip the
                                // lookup; the dialog still opens with empty info.
                                if (shoutcastInfo == null) {
                                    lastBadHtml = resultString;
                                    shoutcastInfo = ShoutcastInfo.empty();
                                }

                                showTrackInfoDialog(item, shoutcastInfo);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[] { resultString });
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onComplete(final String title, final String album,
                                                   final String artist, final String year) {
                            // Pending state is cleared at once, while views and dialogs are
                            // touched only inside the posted runnable.
                            pendingInfoTask = null;
                            gettingTrackInfo = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // A missing or empty fetched title falls back to the
                                        // item's title; the description always comes from the
                                        // item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;
                        try {
                            String path = item.url;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder music and url a.mp3 open music/a.mp3.
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if (assetFolder != null &&
                                    !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            gettingTrackInfo = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio548605.this,
                                                getString(R.string.getting_metadata_failed,
                                                        item.title), Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(listener);
                        pendingInfoTask = task;

                        task.execute(new String[] { item.url });
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio548605.this, R.string.metadata_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkableItem = menu.findItem(R.id.shuffle_mode);
        if (checkableItem != null) {
            SubMenu subMenu = checkableItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        checkableItem = menu.findItem(R.id.repeat_mode);
        if (checkableItem != null) {
            SubMenu subMenu = checkableItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three sound codes sets the sound on the pending position; any result,
     * granted or not, ends the pending request. Example: an alarm grant with pendingRingtoneType 5
     * calls setAsRingtoneOrSound(5, TYPE_ALARM).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed by the manager's last
     * status: EXPANDED expands again, SAVED reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio548605_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to restore an open or pending info dialog and the refresh state; the
     * bundle keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(BUNDLE_LAST_BAD_SEVEN_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog, so it is stored only while the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once per start cycle, binds the cache service, registers the three
     * local receivers if absent, then refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent bindIntent = new Intent("com.zalrerel.Elissa.audio.action.START", null,
                        this, AudioService.class);
                bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // The return value is kept, so onStop unbinds only when the bind was accepted or the
            // connection arrived.
            cacheServiceBindRequested = bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = null;

            audioServiceIntentFilter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = null;

            intentFilter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = null;

            playlistManagerIntentFilter = new IntentFilter(
                    "com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops the spinner, so the next onStart
     * rebinds and re-registers from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio548605_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when only a request was made, since a bind call must be matched by an
        // unbind even before the connection arrives.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        // Both are looked up again when next needed; clearing trackTitleView also makes the next
        // refresh take the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch color paints the controls' background, and bodyColor, possibly -1, drives
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout that holds the list, the control stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's list. State changes
     * switch buttons, blinking and title and redraw rows; position changes move the bar; text
     * changes update the title; errors show their message as the title. TRACK_CHANGED passes the
     * last test and does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrent()) {
                if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws for a state name not in the enum or a missing extra.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);

                    switch (playerState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                            break;
                        }

                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // On stop a real track title is blanked, while the no_track text
                            // stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            refreshPlaybackUi();

                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }

                        // Paused leaves the position where it is and flashes the time label.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
                    // The bar and label jump to the position the service reports after a seek.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra(
                                "com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setTimeCurrent(TimeFormatter.format(newPosition));
                    }
                } else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");

                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlayerState state = audioService.getState();

                            if (state == AudioService.PlayerState.Stopped) {
                                // While stopped, a real title is replaced by an empty one,
                                // matching the Stopped case above; a no_track title is replaced by
                                // the new text.
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if (!"com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.zalrerel.Elissa.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one with the
     * stored modes applied, is handed to the service and redraws list and indicators; NOT_LOADED
     * starts an expansion; an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field changes: the service counts as playing this list when
                // it has none or has the same list as the old field.
                boolean playingCurrent = (audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio548605_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // This hand-over uses the check against the old list, so it also reaches a
                    // service whose playlist applyPlaylistToService left alone because the new
                    // list differs from it.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingCurrent = (audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548605_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zalrerel.Elissa.Audio548605.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status extra names no PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Off the main thread, walks the playlist and reconciles each tracked cache entry with disk: a
     * downloaded flag without its file is cleared, a DOWNLOADED state gains the flag if the file
     * exists or drops to NONE, queued items download when allowed, and stale PLAYING or STREAMING
     * marks become STOPPED. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548605 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            AudioService service = activity.audioService;
            boolean refreshList = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With caching unavailable every file counts as missing, so downloaded entries
                // lose their flag.
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean queueEnabled = CacheSettings.isDownloadAllowed();

                if (service != null) {
                    boolean playlistCurrent = currentPlaylist.isSameAs(service.getPlaylist());
                    // When the service plays another list, playlistCurrent is false, so the
                    // current-track marking further down is skipped for every row.
                    AudioItem currentTrack = playlistCurrent
                            ? service.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    // isCancelled is checked on each row, so the cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = cacheEnabled &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);

                                    if (!fileOnDisk) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOnDisk = cacheEnabled &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);

                                    if (fileOnDisk) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            if (playlistCurrent && isCurrentTrack) {
                                CacheItem.CacheState playState;

                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // current track's status as it was.
                                    if (!service.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, playState);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk check runs; play states are left
                    // alone.
                    int size = currentPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = cacheEnabled &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);

                                    if (fileOnDisk) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileOnDisk = cacheEnabled &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);

                                    if (fileOnDisk) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can read it back from the untyped result.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;

            // Runs on the main thread and redraws only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && refreshList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
