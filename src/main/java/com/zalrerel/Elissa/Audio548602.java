/*
 * Runs a playlist screen for audio tracks: it shows the list in a RecyclerView, mirrors playback
 * state in a transport bar, and sends every playback command as an Intent to AudioService while
 * reading live state from the bound service. onCreate either builds the playlist straight from
 * resource arrays or asks Audio548602_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result and reconciles it with whatever playlist the service
 * already holds. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes each of these, so code that talks to the service must
 * tolerate a null audioService. Shuffle and repeat modes live in shared preferences and are
 * re-applied to every playlist the screen adopts, while context-menu actions cover downloads,
 * cache cleanup, track info dialogs and setting a track as a system sound behind two permission
 * steps.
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
 * PlaylistAdapter calls back into this activity for row taps and row context menus, and the
 * transport bar's buttons send their clicks to onClick, so all user input ends up in the methods
 * of this one class.
 */
public class Audio548602 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; it is consulted only by isParentReachable with the
     * theme name "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate and never cleared; playTrack, onClick and updatePlaybackUi call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState to read the first fully visible row, and by refreshPlaylistView and
     * the go-to-current menu entry to scroll back to a row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on every updatePlaybackUi call and set to null in onStop, so progressUpdater
     * stops touching the bar once the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lazily by setTrackTitle; onStop and playTrack reset it to null, which also changes
     * the title test in updatePlaybackUi, where a null view lets the service's now-playing text
     * overwrite the title.
     */
    private TextView trackTitleView;
    /**
     * Exactly one of playButton and pauseButton is visible at a time, chosen by
     * updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Non-null only after onCreateOptionsMenu ran with needRefreshAction set; while it is null,
     * startRefreshAnimation records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it with each loaded or
     * expanded list, and onServiceConnected may swap it for the service's own instance when both
     * describe the same list, after which the activity, adapter and service share one object and
     * its current index.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTrackTitle. It survives recreation through the saved
     * bundle and is compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it selects loading over direct building in onCreate and enables the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable and restored from the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * Remembers that the refresh spinner should run while the menu item did not exist yet;
     * onCreateOptionsMenu starts the animation when it sees this flag, and stopRefreshAnimation
     * clears it.
     */
    private boolean progressPending;
    /**
     * When true, track 0 is played once the service connects or the list is refreshed, unless
     * autoPlayTrack names a specific row; either path clears it so playback starts only once.
     */
    private boolean playFirstPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, -1 meaning none.
     * onServiceConnected or refreshPlaylistView, whichever runs with both a playlist and a
     * service, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean enabled = true;

    /**
     * Taken from the binder when the connection is made; it keeps its value after
     * onServiceDisconnected and is cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true in onServiceConnected, while audioServiceBinding marks a
     * bindService call that has been issued; onStart skips binding when either is set, and onStop
     * unbinds when either is set so a bind still in flight is released as well.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The same pair of flags as for the audio service, applied to the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Null until the cache connection is made; while it is null, download and delete actions fall
     * back to a started service Intent, and cancel and progress resets are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so at most one instance of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the transport controls.
     */
    private int toolbarColor;

    /**
     * Tint for the transport buttons, time labels and active mode indicators; the fixed starting
     * value is used only until applyToolbarTheme assigns a theme colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for mode indicators in their off state; applyToolbarTheme sets it to the toolbar
     * theme's secondary colour or, without that theme, to activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * Which sound action a permission flow is for: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as context-menu group ids and as permission request codes; -1 means no flow is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Row whose track should become the sound once permission arrives; reset to -1 together with
     * permissionRequestCode whenever the flow finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel listener clear it,
     * and it is saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. They are filled in before showDialog(2)
     * and stored in the bundle so onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; it must be
     * assigned before showDialog(3), because onPrepareDialog reads it to pick the fetch task.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and nulled when showTrackInfo receives a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's views.
     */
    private View trackInfoView;
    /**
     * Compared with a live stream's url by isNewHtml; a stream whose url equals it skips the
     * network fetch and shows its info without stream details. Saved and restored across
     * recreation under the LastBad7Html key, and volatile so a write from any thread is visible to
     * the others.
     */
    volatile String lastBadHtml;

    /**
     * Filled once in onCreate from AppInfo.getAppNameResId, -1 meaning not yet set, and passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * The four menu flags gate both the creation of context menu entries and their handling, so an
     * entry disabled here does nothing even if it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Chooses between pinning the share item to the action bar and removing it from the options
     * menu.
     */
    private boolean shareOnActionBar = true;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Next visibility for the blinking time label; the blink step flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to post dialog
     * changes so they run after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * One Toast reused by showMessage so that repeated mode changes update the visible message
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask pendingTask;

    /**
     * Reconciliation task started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the name from fixed parts: "Audio" lowercased gives "audio", joined by "_" to
     * "event", giving "audio_event".
     */
    private static String getEventName() {
        String activityNameTag = "Audio".toLowerCase();
        String separator = "_";
        return activityNameTag + separator + "event";
    }

    /**
     * Every entry stores the row position as its item id and an action number as its group id,
     * which onContextItemSelected decodes. Nothing is added for a missing playlist or invalid
     * position; a null item still gets the sound and share entries, with a generic header and no
     * track info entry, and the ringtone entry additionally needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Row entries always carry a position of 0 or more, so an id of -1 belongs to some other
        // menu and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id selects the action; groups 1 to 3 map to ringtone, notification and alarm
        // and run the same two-step permission path.
        switch (menuItem.getGroupId()) {
            // Writing system settings is checked first; if it is not allowed, the request is
            // parked in permissionRequestCode and pendingTrackIndex and resumed from
            // onActivityResult. A disabled flag breaks out to the final return true.
            case 1: if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAsSound(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
            case 2: if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAsSound(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
            case 3: if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAsSound(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
            // Shares a text line for the row; an item without title or url gives empty text, which
            // falls back to the listening_to string with the app name. Errors are shown as toasts
            // and the selection still counts as handled.
            case 4: if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String text = getNowPlayingText(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            break;
            // trackInfoItem is set before showDialog(3) because the progress dialog's
            // onPrepareDialog reads it to start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service together with the url. Live streams and items that are
            // not cacheable fall through to the return at the end of the case without doing
            // anything.
            case 11: if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // A fresh request code on every call keeps each play PendingIntent distinct;
                    // intents that differ only in extras match an existing PendingIntent, which
                    // with flags 0 would come back carrying its old extras, such as another row's
                    // TRACK_INDEX.
                    int playIntentRequestCode = IdGenerator.next();
                    Playlist playlistCopy = playlist;
                    String title = item.title;

                    Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, Audio548602.this,
                            AudioService.class);
                    // The row index, a player type of 0, the playlist id and the manager's action
                    // prefix go into the extras so the play request names its playlist and track
                    // by itself.
                    playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null) {
                        playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", playlistCopy.id);
                    }

                    playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio548602_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
                    }

                    // Wraps a load request for the saved playlist file, attached to the play
                    // intent as PLAYLIST_LOAD_INTENT.
                    Intent intent = Audio548602_PlaylistManager.createLoadIntent(this, "Audio548602_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                            intent, 0);
                    playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, playIntentRequestCode,
                            playIntent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the same url, autoplay flag and play PendingIntent travel in a
                        // started DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }
            return true;
            // Download only: the same checks as group 11 but with AUTOPLAY false and no play
            // intent.
            case 12: if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.url);
                    } else {
                        Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            return true;
            // Cancelling needs the bound cache service; there is no started-service fallback here.
            case 13: if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.url);
                    return true;
                }
            }
            return true;
            // Both groups simply play the row, the same as tapping it.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the service holds this playlist and the row is its current
            // track; startPosition is reset and autoplay turned off before the pause request is
            // sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistSame) {
                        isPlaylistSame = playlist.isCurrentIndex(position);
                    }
                    if (isPlaylistSame) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio548602.this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            // Stop uses the same guard as pause: same playlist, and the row is the current track.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistSame) {
                        isPlaylistSame = playlist.isCurrentIndex(position);
                    }
                    if (isPlaylistSame) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio548602.this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            // Rewinds a row. For the service's current track it seeks to 0 and also resets the
            // cached progress; for any other row only the stored progress is reset, which needs
            // the cache service. The list is redrawn only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistSame) {
                        isPlaylistSame = playlist.isCurrentIndex(position);
                    }
                    if (isPlaylistSame) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file, directly through the bound service or by a started
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only when a disabled sound or share flag breaks out of its case.
        return true;
    }

    /**
     * Row taps start playback of the tapped row; a negative position such as
     * RecyclerView.NO_POSITION is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so after a pause or stop the loop ends by itself; a position of -1 shows "0:00" on
     * the label while the raw -1 goes to the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Transport bar clicks. Play hands the activity's playlist to the service and starts at the
     * playlist's current index, or 0 with no playlist. Previous and next go to the service when it
     * holds this playlist; otherwise they only move the local cursor and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio548602.this,
                            audioService.getClass());
                    intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio548602.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio548602.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio548602.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio548602.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Loads the content ad into contentAdLayout after the superclass's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio548602.this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Runs when binding to AudioService completes. The order matters: the UI is refreshed first,
     * then the activity and service playlists are reconciled, then pending auto-play is consumed,
     * and the indicators are refreshed last from the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service on this playlist restarts the blinking time label so the paused
                // state shows right after binding.
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    isPlayingThisPlaylist = audioService.getState() == AudioService.PlayerState.Paused;
                    if (isPlayingThisPlaylist) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this one without starting
                // playback; a service already holding the same list keeps its instance, which the
                // activity and adapter adopt so current index and player state stay shared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)){
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit row from the launching intent takes precedence over
                // playFirstPending; both are cleared so the play happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to "audio_cache.dat" first, then
     * "Audio548602_cache.dat" is passed to mergeAndDelete, and only afterwards does a
     * CacheSyncTask reconcile the cache with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio548602_cache.dat");
            // A new task is created on every connection because an AsyncTask can be executed only
            // once; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548602.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and drops pendingTask; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Blink step used while playback is paused: starting from blinkOn false, the first tick hides
     * the time label and sets blinkOn true, the next shows it again, and so on until stopBlinking
     * makes it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Non-empty text is wrapped in the listening_to string, empty text is not. An untitled item
     * uses its uri alone. For example title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)", and a url item adds a space and its uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present fields go in parentheses in the order artist, album, year, separated by
                // commas, with the first present one unprefixed; with only an album "Live", the
                // title "Intro" becomes "Intro (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // In this branch the title is never empty, so a remote item always gets a space
                // before its url.
                boolean isUrl = item.isRemote();
                if (isUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            }
        }
        // An empty result tells the callers to fall back to the app name.
        return (nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "");
    }

    /**
     * SHUFFLE keeps the current drawable and takes activeColor; SEQUENTIAL and any other mode
     * reset the plain shuffle icon and take inactiveColor. A layout without the indicator makes
     * this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted activeColor
     * and OFF inactiveColor, through the SRC_IN filter applied at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the activity's playlist, then to the service's playlist, then to
     * preferences, which getShuffleMode reads back, so the stored preference is what later code
     * sees.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are the same object it was already shuffled above, so
                // hasSameOrder is true and it is not shuffled a second time; with no local
                // playlist the service's list is always reshuffled.
                boolean isDifferent = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (isDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the next getShuffleMode call
                // already sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the indicator, then stores it
     * under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by its which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Parks the action and row, then asks the user; OK opens the system write-settings screen for
     * this app's package with request code 50, which onActivityResult uses to resume. Declining or
     * cancelling forgets the parked action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Request codes 1 to 3 are the sound actions requested by setTrackAsSound. A grant starts the
     * service for pendingTrackIndex and a denial does nothing. The parked state is cleared
     * afterwards for every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as delivered for an interrupted request, counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second permission step after the settings check: writing external storage. With the
     * permission, the matching RingtoneManager type is sent to the service at once; without it, a
     * rationale dialog or the system request follows, using requestCode as the permission request
     * code so onRequestPermissionsResult maps the answer back to the sound type.
     */
    private void setTrackAsSound(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale dialog asks the system only after the user confirms; its listener uses
            // the parked permissionRequestCode, which equals requestCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio548602.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548602.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(Audio548602.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Code 50 is the write-settings screen; its resultCode is not used and the permission is
     * checked again instead. If it is granted and an action is still parked, setTrackAsSound
     * continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the first completely visible row, 0 when none is, plus the playlist's player state and
     * current index in the activity's private preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped; UI updates and service broadcasts are applied only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    /**
     * Before API level 23 there is no runtime check for writing system settings, so it is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23){
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; a phone type of
     * PHONE_TYPE_NONE reports none, which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null){
            int type = tm.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /** Checks that a cached file for the given name exists on storage. */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Keys written here are the ones onCreate reads back, so a renamed key must change in both
     * places. The scroll offset is read from the live dialog only while it is showing; otherwise
     * TrackInfoScrollY is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the transport bar in line with the service. With a service holding this playlist, the
     * bar is enabled, sized to the track duration when prepared, and the poll loop starts if
     * playing; otherwise every control returns to its idle state with "0:00" times and the
     * no_track title. A layout without a seek bar skips all of it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    String title;
                    // The title is overwritten only when no title view is cached yet, there is no
                    // status text, or the status still shows no_track, so a message such as an
                    // error set through setTrackTitle is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String position = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown and leaves the bar and label at zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        position = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(position);

                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalTime);

                    // Starts the progress loop; progressUpdater keeps it going while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only when it plays this playlist, but the time label
                // follows the thumb either way; programmatic updates arrive with fromUser false
                // and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String position = TimeFormatter.format(progress);
                            setCurrentTime(position);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Button state follows the service's playing flag, further limited to this
                // playlist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws so rows drop any playback indicator once the service no longer holds
                // this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Without the menu item yet, the request is parked in progressPending and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when no menu item exists, so a parked request is dropped
     * too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so updates about another
     * playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateInfo = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
                    intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlayerState name; Enum.valueOf throws for a null
                    // or unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateInfo);
                    switch (state) {
                        // Preparing shows the new title and the pause button and rewinds the bar;
                        // Playing does a full refresh; Paused shows the play button and starts
                        // blinking; Stopped rewinds and blanks the title.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The no_track placeholder is left in place; any other title is
                            // blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Every state change redraws the list so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0.
                        int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String newTime = TimeFormatter.format(position);
                        setCurrentTime(newTime);
                    }
                } else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; text arriving while stopped is
                    // blanked unless the title already shows the placeholder, matching the Stopped
                    // case above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title, so they stay visible until the next title
                    // change.
                    String error = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saving and the no_track checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A colour of -1 means none was supplied: the primary colour of the theme named by the
     * toolbar_theme attribute is used, and if that attribute resolves to 0 activeColor keeps its
     * previous value. inactiveColor starts equal to activeColor and becomes the theme's secondary
     * colour when that theme exists. Transport buttons and time labels get activeColor, the two
     * mode indicators inactiveColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView endTime = (TextView) findViewById(R.id.time_total);
        if (endTime != null) {
            endTime.setTextColor(activeColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) { }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist with the stored shuffle and repeat modes and reconcile it with the service;
     * NOT_LOADED triggers an expansion from resources; ERROR stops the spinner only for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and either
                // holds no playlist or holds one matching the old list; only then is the new list
                // handed over again below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548602_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes come from preferences rather than from the loaded file, so the user's
                    // current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through savePlaylist; the expanded branch
                    // instead relies on the SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a paused service on this playlist restarts the
                    // blinking label.
                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                        if (isPlayingThisPlaylist) {
                            isPlayingThisPlaylist = audioService.getState() == AudioService.PlayerState.Paused;
                            if (isPlayingThisPlaylist) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist expandedPlaylist = Audio548602_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws
                    // otherwise; only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track
     * when it is still playing an earlier copy of the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist to newPlaylist before calling, so
        // equals(playlist) asks whether the service already holds this exact object. When
        // it does, no track index has to be carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left alone and the new list is
                    // not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is searched in the new list, first as the
                    // same item and then by url; for example index -1 with the current item at row
                    // 5 of the new list yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied so the new list's rows reflect the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service holds no playlist, so the service ends up with
            // newPlaylist in every case except the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache records with files on storage and with playback state on a background
     * thread, reading the activity's fields through activity, which the connection sets before
     * execute. It returns whether anything changed, and onPostExecute redraws the list on the UI
     * thread only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548602 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // playlist and audioService are captured once at the start; a later change to either
            // field does not affect a pass in progress.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage availability and the download permission are sampled once for the whole
                // pass.
                boolean storageReady = CacheSettings.isAvailable();
                boolean online = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    // Only when the service plays this playlist is its current item compared with
                    // each row. Otherwise AudioItem.empty() stands in, so no row counts as current.
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row so the cancel issued in onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag. A record in state
                                // DOWNLOADED without the flag gains it when the file is present
                                // and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started when downloading is allowed; a row
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item is marked STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state its status is left
                            // as it is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run and no playback status is
                    // touched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Flag and file agree, so nothing changes for this row.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so it passes through the Object-typed AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task never redraws.
         */
        @Override
        protected void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid row, not a live stream, and telephony when the type is a ringtone. The
     * service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Cancels any track info fetch and stops the blink timer before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Stopping the timer and forcing the label visible together keeps a blink cycle from leaving
     * the time hidden; nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by saveListState. Pending auto-play starts only if the service is stopped or paused on
     * a different playlist, so it never interrupts playback of this list; the request is consumed
     * either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio548602);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isPlaylistSame;
            // For example autoPlayTrack 2 while the service is paused on this same playlist:
            // isStopped is false and isPlaylistSame is true, so nothing plays and autoPlayTrack
            // returns to -1.
            if (autoPlayTrack >= 0) {
                isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, sending maxAgeMsecs as
     * MAX_AGE_MILLISECS; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.LOAD", null,
                Audio548602.this, Audio548602_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548602_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager: a PlaylistExpander with the current modes is
     * built and set as the manager's current playlist, the resource array ids travel in the EXPAND
     * intent, and the spinner starts; a PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548602_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio548602.this);
        expander.path = "Audio548602/playlist_990964_869643_548602";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // Set before startService, because the start request is delivered later on the main
        // thread, so the expander's playlist is already in place when the request is handled.
        Audio548602_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548602_track_files);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548602_track_titles);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548602_track_descriptions);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548602_track_types);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548602_playlist.json");
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shared, named preferences holding shuffle and repeat modes, kept apart from the
     * activity-private preferences used for list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when absent; getString with a non-null
     * default never returns null, so the fallback chain below runs only without a preferences
     * object. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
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

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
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

    /**
     * Saves the list position whenever the screen loses focus, so refreshPlaylistView can restore
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, where each optional section shows its heading,
     * divider and text only when non-empty. Dialog 3, the progress dialog, starts the fetch for
     * trackInfoItem: live streams use StreamInfoTask, assets AssetInfoTask and other items
     * UrlMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A url equal to lastBadHtml skips the network request and shows the item's
                    // own info with empty stream details.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio548602$16(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoTask.Listener listener = new Audio548602$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path, so folder
                            // "music" and url "a.mp3" open "music/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the item's own fields are shown
                            // instead; the dialog changes are posted so removing dialog 3 does not
                            // happen inside its own onPrepareDialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // No item to fetch, so the progress dialog is removed once this callback returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView, and its OK button or
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio548602.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audio548602.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When a stopped screen with an expandable list comes back, the manager's saved status
     * decides: EXPANDED re-expands, SAVED reloads a file up to a day old, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio548602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Receives fetched info and shows it in dialog 2; task references are cleared at once and the
     * rest is posted to the handler. A non-empty song title is appended after a blank line, so
     * "Station" and "Song" give "Station", two separators, then "Song"; the status block lists
     * online state, listeners, peak, maximum and bitrate, one per line, and artist, album and year
     * are emptied.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String  shoutcast = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as having no stream details.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online.
                        shoutcast = getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is pinned to the action bar with its icon or removed; refresh is kept only when
     * needRefreshAction is set, and a parked progressPending request starts its animation now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleSubMenu.findItem(menuId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(menuId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled entries set processed; anything else goes to the superclass, whose answer becomes
     * the result. The shuffle entries leave processed false, so they also reach the superclass
     * after changing the mode, and the repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track only when the playlist has a valid current index.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // A prepared service supplies the title, skipped when it is the no_track
                // placeholder, and a remote current item adds its url; otherwise the playlist's
                // current item is formatted by getNowPlayingText. Empty text falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        String text = title;
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isUrl = currentItem.isRemote();
                        if (isUrl) {
                            String url = currentItem.url;
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before re-expanding so the list returns to the same
                // row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio548602.this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            default:
                break;
        }

        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548602_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services including binds still pending,
     * unregisters the receivers, and drops cached views so they are looked up again after the next
     * start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio548602_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548602.PlaylistManager.action.SAVE", null,
                Audio548602.this, Audio548602_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548602_playlist.json");
        Audio548602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showMessage(String message) {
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
     * Moves the local current index, then asks the service to play the row. The item is fetched
     * through the adapter, so with no adapter or no service nothing is sent and only the index
     * moves. The PLAY intent is also used to bind when no connection exists yet; otherwise the bar
     * is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem)a.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio548602.this,
                    audioService.getClass());
            intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackUi take the service's now-playing
            // text as the title.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Binds both services unless a bind is done or in flight, registers the three receivers once,
     * and draws the idle bar until the audio connection refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, Audio548602.this,
                    AudioService.class);
            intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers listen on the local broadcast manager, so they see only broadcasts sent
        // within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrerel.Elissa.Audio548602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Playing counts only for this playlist: the pause button shows while it plays and the play
     * button otherwise, so exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the theme colour is applied either
     * way, and -1 there makes applyToolbarTheme resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, then picks the playlist source: when the
     * manager is idle, an expandable list is loaded through it and any other list is built
     * straight from the resource arrays and shown; when the manager is busy, its pending broadcast
     * supplies the result and only the flags and spinner are restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548602_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // Local flag for the load age below; besides the saved ShowingTrackInfo it is also true
        // when a track info fetch was in progress, while the field keeps only the saved value.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (!Audio548602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548602_track_types,
                    R.array.Audio548602_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being shown.
                long age = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio548602.this);
                expander.path = "Audio548602/playlist_990964_869643_548602";
                expander = expander.fromResources(Audio548602.this, R.array.Audio548602_track_files,
                        R.array.Audio548602_track_titles,
                        R.array.Audio548602_track_descriptions,
                        R.array.Audio548602_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; with saved state they come from the
            // bundle read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548602_track_types,
                        R.array.Audio548602_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio548602_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Audio548602.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
