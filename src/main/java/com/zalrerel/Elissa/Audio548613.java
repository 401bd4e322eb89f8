/*
 * Runs a single-playlist audio screen: a RecyclerView of tracks above a player bar whose buttons
 * send start-service intents to a bound AudioService. The playlist is either built straight from
 * resource arrays or, when expandable, loaded or expanded by Audio548613_PlaylistManager. The
 * manager answers through local broadcasts, and PlaylistManagerReceiver turns each answer into a
 * new playlist for both the list and the service. AudioServiceReceiver mirrors player state,
 * position and now-playing text onto the bar, and PlaylistCacheTask reconciles per-track cache
 * states once the cache service connects. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so service references may be null between those
 * calls.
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
import android.content.res.Resources;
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

public class Audio548613 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing DIALOG_TRACKINFO_BUSY
     * is what starts a metadata fetch, because onPrepareDialog launches the task there;
     * showTrackInfo later removes the busy dialog and shows DIALOG_TRACKINFO.
     */
    private static final int DIALOG_TRACKINFO = 0x02;
    private static final int DIALOG_TRACKINFO_BUSY = 0x03;

    /**
     * Context-menu group ids. onCreateContextMenu puts the action in the group and the track
     * position in the item id, and onContextItemSelected switches on the group. The literal codes
     * 1, 2 and 3 passed to requestStorageAndSetRingtone have the same values as the first three
     * groups and name the same three sound kinds.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 0x06;
    /**
     * Playback, download and cache groups handled by onContextItemSelected for a single track;
     * onCreateContextMenu does not add entries with these groups.
     */
    private static final int GROUP_PLAY_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK_POSITION = 18;
    private static final int GROUP_DELETE_TRACK = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult compares against this
     * constant, while requestWriteSettingsAndSetRingtone passes a local literal 50, so the two
     * values must stay equal.
     */
    private static final int MODIFY_AUDIO_SETTINGS_REQUEST_CODE = 50;

    /**
     * Actions of the ringtone service's result broadcasts; onStart registers SetRingtoneReceiver
     * for exactly these two.
     */
    private static final String RINGTONE_ERROR = "com.zalrerel.Elissa.SetRingtoneService.ERROR";
    private static final String RINGTONE_SET = "com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET";

    /**
     * Actions the audio service broadcasts locally. onStart adds all five to
     * AudioServiceReceiver's filter and the receiver compares against the same constants, so a
     * rename must change both places.
     */
    private static final String STATE_CHANGED = "com.zalrerel.Elissa.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.zalrerel.Elissa.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.zalrerel.Elissa.broadcast.TRACK_CHANGED";
    private static final String SERVICE_ERROR = "com.zalrerel.Elissa.broadcast.ERROR";

    /**
     * PlaylistManager result actions, registered for PlaylistManagerReceiver in onStart. On LOADED
     * and EXPANDED the receiver takes the playlist from
     * Audio548613_PlaylistManager.getCurrentPlaylist rather than from an intent extra.
     */
    private static final String PLAYLIST_LOADED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.zalrerel.Elissa.Audio548613.PlaylistManager.broadcast.ERROR";
    /**
     * On an ERROR broadcast this extra carries a PlaylistStatus name, which the receiver turns
     * back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.zalrerel.Elissa.PlaylistManager.extra.STATUS";

    /**
     * Keys shared by onSaveInstanceState and onCreate. The TRACKINFO_* values equal the string
     * literals onCreate reads, so saved and restored keys line up even though one side uses
     * constants and the other literals.
     */
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the player bar background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Receivers
     * compare it with the no_track string to decide whether to blank the title, and it survives in
     * the saved state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; it is null until the first bind
     * completes, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, before any connection arrives, so onStop
     * unbinds even a bind that has not connected yet.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Download and delete actions fall back to start-service
     * intents on AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Cache reconciliation task started each time the cache service connects and cancelled in
     * onStop.
     */
    private PlaylistCacheTask infoTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog draws them and
     * onSaveInstanceState carries them, so the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is saved as a parcelable, and a non-null value on
     * restore counts as a pending fetch in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the busy dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream URL before a stream lookup starts; volatile, so reads
     * see the latest write from any thread. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides whether onCreate loads from the JSON file, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshTrackList or service connection plays track 0. onCreate clears it,
     * and each of those two consumers clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu and only while needRefresh holds.
     * refreshProgress remembers a request to start the refresh animation that came while no menu
     * item existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgress;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the details dialog's OK or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate restores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadTask pendingConnection;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share actions
     * later pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Pending sound request. pendingPermissionRequest holds the code 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingPermissionType holds the track index. -1 in both means
     * nothing is pending; a denial, cancel or completed request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Fallback tint until applyThemeColors replaces it with the toolbar theme's primary color;
     * secondaryColor below starts from the same value.
     */
    private int primaryColor = -536870913; // Primary text color from current theme
    private int secondaryColor = -536870913; // Secondary text color from current theme
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu sound and share entries; each is checked again when the entry is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick gives the current-time view; it starts false, so the first
     * tick hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1; // Current rotation of the display
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; refreshTrackList
     * or onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * One connection object per service, reused across binds, so unbindService in onStop receives
     * the same instance that bindService was given.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection();
    private ServiceConnection cacheConnection = new AudioCacheConnection();
    /**
     * The blinker runs BlinkRunnable while playback is paused; progressRunnable reposts itself
     * every second while playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());
    private Runnable progressRunnable = new ProgressRunnable();

    /**
     * Looks the view up only once and reuses the cached reference; a layout without time_total
     * just makes this a no-op.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle drawable dimmed with secondaryColor.
     * SHUFFLE keeps the current drawable and tints it with primaryColor. The default branch
     * returns early, so the shared tint at the end runs only for the two named modes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Change the Shuffle mode indicator
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ibShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses drawable and tint per mode. OFF dims the plain repeat icon, ONE_TRACK shows the
     * repeat-one icon in primaryColor, and ALL_TRACKS shows the plain icon in primaryColor. A
     * missing indicator view makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Change the Repeat mode indicator
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ivRepeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the given track as a system sound once WRITE_EXTERNAL_STORAGE is granted. requestCode
     * 1, 2 or 3 selects ringtone, notification or alarm and also serves as the permission request
     * code, so onRequestPermissionsResult can finish the same request with the stored index. The
     * pending fields are written first because the permission prompt answers asynchronously.
     */
    private void requestStorageAndSetRingtone(int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemIndex;
        // Three outcomes. If permission is already granted, the sound is set now. If Android wants
        // a rationale, the confirm dialog asks first and OK re-requests. Otherwise the system
        // prompt is shown directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog registers this one listener for both buttons,
                                // so which tells OK (BUTTON_POSITIVE) from cancel; any other value
                                // clears the pending request just as cancel does.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Give it another shot
                                    {
                                        // Uses pendingPermissionRequest as the request code, the
                                        // same 1, 2 or 3 stored on entry.
                                        ActivityCompat.requestPermissions(Audio548613.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission to write to storage so just set the sound
            switch (requestCode) {
                // Example: GROUP_SET_ALARM passes 3 here, which maps to
                // RingtoneManager.TYPE_ALARM. Any other code sets nothing but still clears the
                // pending fields below.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here only on the granted path. On the other paths,
            // onRequestPermissionsResult or the dialog callbacks clear these fields.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Starts the PlaylistManager LOAD action for Audio548613_playlist.json and passes maxAgeMs
     * along with the file name. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * NOT_LOADED falls back to expandPlaylist. Callers pass one day, 24*60*60*1000 = 86,400,000
     * ms, or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMs) {
        // Load playlist in the background
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548613.PlaylistManager.action.LOAD",
                null, this, Audio548613_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548613_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and an optional ShoutcastInfo, then shows the
     * details dialog. Clearing trackInfoTask and pendingItem first marks the fetch as finished, so
     * a later save or spinner cancel no longer treats it as running. The UI work is posted to
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Make sure the busy dialog isn't showing
                    removeDialog(DIALOG_TRACKINFO_BUSY);

                    // Platform line separator; it is used twice between the station title and the
                    // song title and once between the station status lines.
                    String screen = System.getProperty("line.separator");

                    // Build the track title and internet radio station info
                    String shoutcast = "";
                    if (info != null) {
                        // Compared by reference with the object ShoutcastInfo.empty() returns;
                        // that object yields the plain item title. Example: item title "Jazz FM"
                        // with song title "Blue" gives "Jazz FM", two line breaks, then "Blue"; an
                        // empty song title leaves just "Jazz FM".
                        if (info != ShoutcastInfo.empty()) {

                            // Use the Shoutcast info to further identify the track
                            trackInfoTitle = ((info.getSongTitle().length() > 0) ? item.title + screen + screen + info.getSongTitle() : item.title);
                            // Five lines in a fixed order: online or offline status (status 0
                            // counts as offline), current and unique listeners, peak, maximum and
                            // bitrate. Only the last line has no trailing separator.
                            StringBuilder sb = new StringBuilder();
                            sb.append(getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(screen);
                            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(screen);
                            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(screen);
                            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(screen);
                            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                            shoutcast = sb.toString();

                        } else {
                            // Shoutcast failed; use just the track title
                            trackInfoTitle = item.title;
                        }

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Album, artist and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every track shown through this method.
                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoShoutcast = shoutcast;
                    // A freshly shown dialog starts at the top; a restored dialog gets its scroll
                    // position from onCreate instead.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the preferences, then shows an optional toast. Switching to SHUFFLE reorders the activity's
     * playlist right away.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the mode in the copy of the playlist that in this Activity
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the copy in the service
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when hasSameOrder(playlist) is false or the
            // activity has no playlist; otherwise its order is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator we display the new mode to the user
        updateShuffleIcon(shuffleMode);

        // Save the modes to preferences
        SharedPreferences preferences = getPrefs();
        // Stored as the enum name, which getShuffleMode reads back with valueOf, so renaming a
        // ShuffleMode constant makes it throw on previously saved values. commit writes
        // synchronously before returning.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Finally, show a toast with a message for the user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds a description of the given track using the pattern "Title",
     * "Title (Artist)", or "Title (Artist, Album, Year)", with the track URI
     * appended when the item has one. Tracks without a title fall back to
     * the URI alone.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty only when the item is null or has neither title nor URL; the share action
        // then substitutes the app name.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", no artist, album "LP" and year "1999" give "Song (LP,
                // 1999)"; adding artist "Ann" gives "Song (Ann, LP, 1999)". With none of the
                // three, the result is just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                // Only remote items get their URL appended, separated by one space, e.g. "Song
                // (Ann)" followed by the stream address.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.url;
                }
            }
        }
        // Wraps the text in the listening_to format string; an empty description stays empty
        // rather than becoming a bare listening-to phrase.
        return (trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "");
    }

    /**
     * Asks the user to allow system-settings writes, and is used when canWriteSettings is false.
     * The pending request is stored first so onActivityResult can continue it. OK opens the system
     * screen for this package; cancel or dismiss clears the pending fields.
     */
    private void requestWriteSettingsAndSetRingtone(int itemType, int itemIndex) {
        pendingPermissionRequest = itemType;
        pendingPermissionType = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the default Android Settings (ACTION_MANAGE_WRITE_SETTINGS
                                // is only available with SDK 23 and above) activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app's
                                // own package.
                                intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
                                // Must equal MODIFY_AUDIO_SETTINGS_REQUEST_CODE, which
                                // onActivityResult checks to resume the stored request.
                                int modifyAudioSettingsRequestCode = 50;
                                startActivityForResult(intent, modifyAudioSettingsRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
                // Ringtone set successfully
            } else if (RINGTONE_ERROR.equals(action)) {
                // Ringtone failed to set
            }
        }
    }

    /**
     * Applies audio service broadcasts to the player bar. Every action is ignored unless the
     * service plays this activity's playlist, so events for another playlist never touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String playerStateTag = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
                intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is null or not a PlayerState name, so the service
                // must always send a valid state tag.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateTag);
                switch (playerState) {
                    case Preparing:
                        // Display the new track title and the playback time info
                        // Note: At this point, the position should still be zero
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseVisibility(true);
                        // Preparing, Stopped and Playing stop blinking and make the time visible
                        // again; only Paused starts the blinker.
                        stopBlinking(); // metadata may have changed
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // A Stopped player blanks the title, except when it already shows the
                        // no_track text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking(); // metadata may have changed
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change so they can reflect the new state;
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String s = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is loaded and shows no_track. Non-empty text while the
                // service is stopped blanks the title, unless the title already reads no_track, in
                // which case the incoming text is shown.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);

            } else if (TRACK_CHANGED.equals(action)) {
                // Nothing to do

            } else if (SERVICE_ERROR.equals(action)) {
                // Error messages take the title slot; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the service's copy of the playlist in line with the given
     * playlist, keeping the service's current track selected where possible.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                // When the service already plays this activity's playlist object, the
                // selection is left alone. When the service holds a different playlist that isn't
                // the same as the new one, the method returns without replacing it.
                if (!existingPlaylist.equals(playlist)) {
                    // If it's a different playlist, there's nothing to do
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Preserve the current selection by searching for the
                    // existing track in the new list and setting the current index
                    // to that track's index.
                    int newIndex = existingPlaylist.getCurrentIndex();
                    // The existing index is kept only while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first with
                    // indexOf and then by URL. Example: the current track moved from index 4 to 1
                    // in the reloaded list, so indexOf returns 1 and that becomes the selection.
                    if (newIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's selection
                    // as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Update the player state
                newPlaylist.playerState = audioService.getState();
            }

            // Unless the early return fired, the service always gets the new playlist here, with
            // startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles PlaylistManager results. On LOADED and EXPANDED it takes the manager's current
     * playlist, reapplies the stored repeat and shuffle modes, pushes it to the service and
     * redraws the list. NOT_LOADED falls back to expanding from resources, and the refresh
     * animation stops on EXPANDED or an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Evaluated before playlist is replaced below, so it compares the service against
                // the previous playlist: it is true when the service has no playlist or already
                // plays the old one.
                boolean needToPlay = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get the repeat and shuffle modes the user has set
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist travels through a static on the manager, not through the intent; a
                // null value leaves the screen as it was.
                Playlist playlist2 = Audio548613_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    // Set the new playlist and the repeat and shuffle modes before using.
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before refreshTrackList, so any preserved current
                    // index is already set when the adapter and the auto-play check read the
                    // playlist.
                    updateServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only LOADED writes the playlist back here, with the modes just applied;
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // Hands the new object to the service again when it had no playlist or the old
                    // one, after whatever updateServicePlaylist chose.
                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A player paused on this playlist blinks the time, just as a Paused broadcast
                    // would.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // The PlaylistManager was unable to load the playlist
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean needToPlay = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Get the repeat and shuffle modes the user has set
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Audio548613_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    // Set the new playlist and the repeat and shuffle modes before using.
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner stops after
                // every EXPANDED broadcast.
                stopRefreshAnimation();

            } else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            } else if (ERROR.equals(action)) {
                String statusTag = intent.getStringExtra(EXTRA_STATUS);
                if (statusTag != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect here; save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // The PlaylistManager was unable to create the playlist
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Same lazy lookup as setTotalTimeText, for the current-position label that BlinkRunnable and
     * stopBlinking also use.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the track at position through the service. The playlist's current index is set first;
     * if the adapter has no item at position, nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item == null) {
            return;
        }

        // Without a connected service nothing plays. The service gets this playlist, startPosition
        // 0 and auto-play off before the explicit PLAY intent names the track.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
            startService(intent);

            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;

            // Binding again here lets onServiceConnected refresh the controls once connected; when
            // already bound, they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in error toasts. Only the three
     * types setAsSound receives are valid; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-cases "Audio" at run time, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when the view can't be found, so the comparisons with
     * no_track and the saved state still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist with PlaylistExpander (path, automatic build mode, stored shuffle and
     * repeat modes, this class as owner) and sets it as the manager's current playlist before
     * sending the EXPAND intent. The intent names the four resource arrays and the JSON file, with
     * saving after the expansion enabled. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        // Ask PlaylistManager to expand the playlist
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548613.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548613_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio548613/playlist_990964_869643_548613";

        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio548613_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548613_track_files);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548613_track_titles);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548613_track_descriptions);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548613_track_types);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548613_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Started last; if the options menu isn't built yet, startRefreshAnimation only records
        // the request.
        startRefreshAnimation();

    }

    /**
     * Shows playlist in the list, restores the saved scroll position, then consumes any pending
     * auto-play request. Returns at once while recyclerView is not yet set.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as row-click and context-menu
        // listener; later calls only hand the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548613));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's own file, separate from getPrefs; "listIndex" is
        // written by savePlaylistPosition on pause and before a refresh.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null ) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-play starts a track only while the player is stopped, or paused on a different
        // playlist. Either way the request is consumed, so it never fires twice.
        if (playlist != null && audioService != null) {
            // An explicit autoPlayTrack wins over autoPlayPending. Example: if the service is
            // paused on this playlist, needToPlay is true and nothing starts; if it is paused on
            // another playlist, the requested track starts here.
            if (autoPlayTrack >= 0) {
                boolean needToPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToPlay)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean needToPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToPlay)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", 0);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf never returns null, so
     * the playlist, service and OFF fallbacks apply only when getPrefs returns null; an
     * unrecognised stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = (preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);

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
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = (preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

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
     * Saves the first fully visible row plus the playlist's player state and current index to the
     * activity's preferences. A -1 from the layout manager, when no row is completely visible, is
     * stored as 0. playerState must be non-null whenever a playlist exists, since name() is called
     * on it.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both the service and a playlist exist and isSameAs matches them; most bar
     * updates and receiver events depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier releases have no run-time
     * write-settings permission, so they count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as phone-capable; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, turns ringtones off.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Resolves a cache file name through the cache service and checks that the file exists.
     * Returns false when the service isn't connected or the name is empty. Called from
     * PlaylistCacheTask's worker thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is active on this
     * activity's playlist, so a player busy with another playlist shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause button in line with the service. When the
     * service plays this playlist, the bar is enabled and, once prepared, sized to the track
     * duration; otherwise everything resets to zero and no_track.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view isn't cached
                    // yet, no text has been set, or it reads no_track, so an error message already
                    // in the title survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    // -1 from the service means no position is known, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; ProgressRunnable reposts itself
                        // while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only drags by the user seek
                // the player, and only while it still plays this playlist; the time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // recyclerView is set in onCreate, before onStart first calls this method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets playlist as the manager's current playlist, then starts the SAVE action for
     * Audio548613_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548613.PlaylistManager.action.SAVE",
                null, this, Audio548613_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548613_playlist.json");
        Audio548613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the audio service once bound. It refreshes the controls, blinks the time if paused
     * on this playlist, makes the activity and service share one playlist object when they hold
     * the same list, then runs any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serv) {
            // The binder is cast to ServiceBinder, so any other binder type fails here with a
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) serv).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Were we waiting on the service to auto-play a track?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this activity's playlist without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When the service already holds the same list, the activity adopts the
                    // service's object, so index and state changes made by the service show up in
                    // the list.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs here as well as in refreshTrackList, whichever first has both a
                // playlist and the service; each clears the request so it fires once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost, not after unbindService;
            // audioService keeps its last value.
            serviceBound = false;
        }
    }

    /**
     * Receives the cache service and calls switchTo("audio_cache.dat") and then
     * mergeAndDelete("Audio548613_cache.dat"). Only after both calls does it start the
     * reconciliation task, so the task reads the cache after they have run.
     */
    private class AudioCacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serv) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serv).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio548613_cache.dat");
            // A new task for each connection, because an AsyncTask instance can execute only once;
            // onStop cancels the previous one.
            infoTask = new PlaylistCacheTask();
            infoTask.activity = Audio548613.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingConnection = null;
        }
    }


    private class BlinkRunnable implements Runnable {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // One blink tick: applies blinkVisible, then flips it. Starting from false, the
                // first tick hides the time and the second shows it again. Nothing happens until
                // the time view has been looked up.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }

    private class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Copies the service position into the seek bar and label, then reposts itself
                    // a second later only while playing, so pausing or stopping ends the loop.
                    // Nothing is reposted once the service or seek bar is gone, as after onStop
                    // clears seekBar.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    }

    /**
     * Hands a playlist track to SetRingtoneService as the given RingtoneManager type. It refuses
     * with a toast when external storage isn't mounted, there is no playlist, the index is
     * invalid, the track is a live stream, or a ringtone is asked for on a device without
     * telephony.
     */
    private void setAsSound(int position, int type) {
        // Check to see if external storage is writable, and if not let the user know
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only, counts as unusable.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones can't be set on devices without telephony
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's folder and the type travel as extras;
                // SetRingtoneReceiver listens for the RINGTONE_SET and RINGTONE_ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Every entry uses the action as group and the position as item id, which
        // onContextItemSelected reads back. A null item still gets the sound and share entries
        // under a generic header, but no track-info entry; the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no track position and goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // The item ID holds the track position set in onCreateContextMenu. Most cases return
        // directly; only a started download-and-play and groups 14 and 15 fall through to the
        // analytics calls below.
        switch (item.getGroupId()) {
            // Only stores the item and shows the busy dialog; onPrepareDialog for
            // DIALOG_TRACKINFO_BUSY starts the actual fetch from pendingItem.
            case GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        boolean pleaseWaitMessage = trackItem.type.isLiveStream();
                        // Store the item so that the onPrepareDialog method can access and display it
                        pendingItem = trackItem;
                        // Show the info in a dialog
                        showDialog(DIALOG_TRACKINFO_BUSY);
                    }
                }
                return true;

            // When canWriteSettings is false, sound actions first go through the write-settings
            // screen, and the stored request continues in onActivityResult. With access, the
            // storage-permission step follows, using codes 1, 2 and 3 for ringtone, notification
            // and alarm.
            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, index);
                    }
                }
                return true;

            case GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, index);
                    }
                }
                return true;

            case GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, index);
                    }
                }
                return true;

            case GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Falls back to the app name when the track has neither title nor URL.
                            String trackInfo = describeTrack(trackItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Builds an AudioService PLAY intent for this track and playlist, wraps it in a
            // PendingIntent and hands it to the download as its auto-play intent.
            case GROUP_PLAY_TRACK:
            {
                // Download the track and have the cache service start playback when it's done
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(index);
                    // Only cacheable, non-live tracks qualify; anything else returns true without
                    // a message.
                    if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct.
                        // PendingIntents whose intents differ only in extras are told apart by
                        // request code, so reusing a code would return an existing one with its
                        // old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlistTmp = this.playlist;
                        String title = item4.title;

                        Intent launchIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
                        launchIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
                        launchIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

                        if (playlistTmp != null) {
                            launchIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", playlistTmp.id);
                        }

                        // The extras identify the playlist for the service: its id, the manager's
                        // action prefix and a PendingIntent that starts the manager's load of
                        // Audio548613_playlist.json.
                        launchIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548613_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            launchIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
                        }

                        // Intent that reloads the playlist for the player
                        Intent loadIntent = Audio548613_PlaylistManager.createLoadIntent(this, "Audio548613_playlist.json");
                        launchIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);
                        // The download starts through the bound cache service, or through a
                        // DOWNLOAD start intent when it isn't connected; either way, break leads
                        // to the analytics calls after the switch.
                        if (pendingIntent != null) {
                            // Start downloading the file
                            if (audioCacheService != null) {
                                audioCacheService.download(item4.url, false, true, pendingIntent);

                            } else {
                                Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item4.url);
                                downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // Reached only when getService returned null; nothing is downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Same eligibility as download-then-play, but the download runs without
                    // auto-play.
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.url);

                        } else {
                            downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it, this choice has no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item5 = playlist.getItem(index);
                    if (item5 != null) {
                        audioCacheService.cancelDownload(item5.url);
                    }
                }
                return true;

            // Groups 14 and 15 play the track directly and, unlike most groups, continue to the
            // analytics calls.
            case 14:
            case 15:
                playTrackAt(index);
                break;

            case GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    // Pause acts only on the track the service is currently on in this same
                    // playlist; for any other track the choice does nothing. Stop below follows
                    // the same rule.
                    boolean executeCommand = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (executeCommand) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean executeCommand = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (executeCommand) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case GROUP_RESET_TRACK_POSITION:
                if (audioService != null && playlist != null) {
                    boolean foundTrack = false;
                    // For the playing track, the player seeks to 0 and the cached progress resets;
                    // for any other track, only the cached progress resets, which needs the cache
                    // service.
                    boolean executeCommand = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (executeCommand) {
                        // Reset the player playback position
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        foundTrack = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        foundTrack = true;
                    }
                    // Redraws the rows only when something was actually reset.
                    if (foundTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the track's cached file through the bound service, or through a DELETE start
            // intent when it isn't connected.
            case GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        Intent deleteIntent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item3.url);

                        } else {
                            deleteIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", item3.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Player bar clicks. Play, pause and stop need the service. Prev and next use the service when
     * it plays this playlist and otherwise only move the selection. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts from its current track, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this playlist, prev and next only change the
                    // highlighted track; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle then switches to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the
     * preferences, then shows an optional toast. Unlike shuffle, the service is updated through
     * setRepeatMode rather than through its playlist object.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Update the mode in the player
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the mode in the copy of the playlist that lives in this Activity
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the modes to preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name that getRepeatMode parses with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Finally, show a toast with a message for the user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so a quick series of mode changes updates the text of a single toast
     * instead of queuing several. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and cancel share clickListener, so callers must switch on which; cancelListener covers
     * back presses and outside taps, which call neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null value that differs from lastHtml, including when lastHtml is still
     * null.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Stops the blink timer and forces the time visible, because a timer stopped mid-cycle could
     * leave it hidden. Before the time view has been looked up, this returns without stopping the
     * timer.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the key "material".
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548613_activity_title);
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
        Resources resources = getResources();
        // Parent class names come from the activity_000_classes string array.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshProgress, which onCreateOptionsMenu and the saved state keep until the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Always clears the pending flag, so a stop that comes before the menu exists cancels a
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the system write-settings screen. The decision rests on canWriteSettings
        // rather than on resultCode; if writes are now allowed and a request is still pending, it
        // continues into the storage-permission step.
        if (requestCode == MODIFY_AUDIO_SETTINGS_REQUEST_CODE) {
            // Check to see if the permission request succeeded
            if (canWriteSettings()) {
                // Now go back and complete the user's original request if there is still one pending
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    // May still show a storage permission prompt before the sound is set.
                    requestStorageAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // Disregard the user's previous request if it no longer applies
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart, which uses it to register the receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548613_activity_title);

        // Replaces the stub with the music_controls layout; if inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // use the handle to inflate the expandable child layout
            musicControls.setLayoutResource(R.layout.music_controls);

            // Have to set the view ID because the inflate method takes no parameters
            musicControls.setInflatedId(View.NO_ID);

            // inflate the layout
            View inEx = musicControls.inflate();
            if (inEx == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Caches the play and pause buttons and routes all six bar buttons to onClick.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Several methods read recyclerView without a null check, so it must be set here before
        // they run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; -1 means unset.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Set when the track info dialog is showing or its details are still being fetched
        boolean trackInfoPending;

        // Restores the track-info dialog state and status text. A saved pendingItem means a fetch
        // was in progress, which counts as pending even if the dialog wasn't showing.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text keeps it visible until updatePlayerControls replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a refresh animation that was running, plus the menu and expandability
            // flags.
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent i = this.getIntent();
        if(i != null) {
            // Determine whether to auto-play the selected track
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every creation, so only autoPlayTrack can request playback from the
        // intent.
        autoPlayPending = false;

        // When the manager is already loading, no new load starts and its broadcast delivers the
        // playlist.
        if (!Audio548613_PlaylistManager.isLoading(this)) {
            // PlaylistManager is not currently loading the playlist so we should do it
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548613_track_types, R.array.Audio548613_track_files);

            // Expandable playlists come from the manager through the JSON file; fixed ones are
            // built here synchronously from the four resource arrays.
            if (playlistExpandable) {
                needRefresh = true;

                // Note: loadPlaylistIfStale checks the age of the playlist json file
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
                // 86,400,000 ms (24*60*60*1000) is one day; 0 is passed while track info is
                // showing or being fetched.
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio548613/playlist_990964_869643_548613";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio548613_track_files, R.array.Audio548613_track_titles,
                        R.array.Audio548613_track_descriptions, R.array.Audio548613_track_types);
                resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // A fixed playlist is shown at once; no broadcast is involved.
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh launch during a load, expandability is recomputed; after recreation, the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548613_track_types, R.array.Audio548613_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner when an expansion is still in progress.
            if (Audio548613_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 selects the toolbar theme's primary color.
        applyThemeColors(-1); // Start from default
    }

    /**
     * Tints the player bar: primaryColor for play, pause, prev, next, the title and both time
     * labels, and secondaryColor for the shuffle and repeat indicators. -1 takes the primary color
     * from the toolbar theme; without a toolbar theme, primaryColor keeps its previous value.
     * secondaryColor is then derived from that theme and primaryColor.
     */
    private void applyThemeColors(int swatchColor) {
        // Without a given color, use the primary color of the toolbar theme
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        // Play button in the player bar
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Pause button in the player bar
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // Current playback position
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        // Previous track button
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Next track button
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle button
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Both indicators get secondaryColor regardless of the current modes;
            // updateShuffleIcon and updateRepeatIcon reapply the mode tints when they next run.
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Repeat button
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Total track duration
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog once; onPrepareDialog refreshes its content every time it is
        // shown.
        switch (id) {
            case DIALOG_TRACKINFO:
            {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end showingTrackInfo, so the dialog is not
                                // restored after a configuration change.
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

            case DIALOG_TRACKINFO_BUSY:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the running metadata task and forgets the
                        // pending item; without a task, the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACKINFO_BUSY);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item
     * exists only when needRefresh is set, and a start request deferred by startRefreshAnimation
     * is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item !=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into its container again when the superclass reports a delayed ad
        // load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata task, drops the pending item and the service reference, and stops
        // the blinker before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When handled is false, the superclass sees the item too. Shuffle items always pass
        // through after being applied; repeat items pass through only when there is no playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            // Saves the scroll position first so refreshTrackList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                // Save current list position
                savePlaylistPosition();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.goto_current_track:
                // Scrolls to the current track only when its index is valid; otherwise a toast
                // says there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text prefers what the service is playing: its now-playing text, plus the URL
            // for remote items. Without a prepared service it describes the playlist's current
            // track, and with nothing at all it names the app.
            case R.id.share:
            {
                // Create a summary of what's currently playing, if anything at all
                String trackInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so a recreated screen
     * scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current list position
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Prepares a managed dialog before each showing. DIALOG_TRACKINFO copies the track info
        // fields into the view, and DIALOG_TRACKINFO_BUSY starts the metadata fetch for
        // pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
            {
                // Artist, album, year, station info and description each show heading, divider
                // line and text only when their field is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_TRACKINFO_BUSY:
            {
                // Chooses the fetch by track kind: live streams use StreamInfoTask, assets use
                // AssetInfoTask, and other URLs use UrlMetadataTask. Each task is stored in
                // trackInfoTask so the spinner's cancel can abort it.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A null URL or one equal to lastHtml skips the lookup, and the item is
                        // shown with ShoutcastInfo.empty(), which gives the plain title.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            Audio548613$16 streamInfoListener = new Audio548613$16(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio548613$17 listener = new Audio548613$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            // Open the asset, inside the playlist's folder if it has one
                            try {
                                String assetName = item.url;
                                // Assets sit under the playlist's folder when it has one. Example:
                                // folder "tracks" and URL "intro.mp3" open "tracks/intro.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetName = playlist.folder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset can't be opened, the fetch is dropped and a
                                // runnable is posted to the handler instead.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio548613$18(this, item));
                                }
                            }
                        } else {
                            // We're dealing with a URL at this point
                            UrlMetadataTask task = new UrlMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, a runnable is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio548613$19(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Set the selected option according to the current shuffle mode
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Set the selected option according to the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF is the default if the switch matches no case.
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Completes a storage request started by requestStorageAndSetRingtone: when granted, codes
        // 1, 2 and 3 set the stored track as ringtone, notification or alarm. The pending fields
        // are cleared afterwards in every case, including denial and unrelated codes.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When a stopped activity with an expandable playlist comes back, an EXPANDED manager
        // status expands again, and a SAVED status reloads the file with a one-day maximum age;
        // other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio548613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check to see if our playlist is old and needs to be refreshed
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis);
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
        // Records the retain request; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every field that onCreate restores. The dialog scroll position is captured only
        // while the dialog shows; otherwise the key is absent and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved under "LastBad7Html", the same key onCreate reads.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio and cache services when not already bound, registers the three local
        // receivers, then refreshes the controls. Until onServiceConnected runs,
        // updatePlayerControls sees no service and shows the reset state.
        super.onStart();

        // Get the playback mode from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding does not deliver the START intent to the service's onStartCommand; playback is
        // started by the separate start-service intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, true when the bind was started, so a failed
            // bind is retried on the next onStart.
            cacheBound = bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls them, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Now update the status based on the current playlist and player state
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache task, unbinds both services, unregisters the receivers, and drops view
        // references so the next start looks them up again.
        super.onStop();

        if (playlistExpandable && !Audio548613_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Also unbinds a bind still in progress, since serviceBinding is set as soon as
        // bindService is called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references to views
        titleView = null;
        // updatePlayerControls looks the seek bar up again, and setTrackTitle does the same for
        // the title view.
        seekBar = null;

        // Reset the state of the options menu
        stopRefreshAnimation();
    }

    /**
     * Colors the player bar background with the toolbar swatch when one is given, then re-tints
     * the controls with headerColor; a headerColor of -1 falls back to the toolbar theme's primary
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headerColor) {
        // Recolor the player bar with the toolbar swatch
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout eclair = (LinearLayout) findViewById(R.id.music_controls);
            if (eclair != null) {
                eclair.setBackgroundColor(toolbarColor);
            }
        }

        // Re-theme the player controls
        applyThemeColors(headerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * on storage and the current player state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Owning activity, assigned before execute(); doInBackground reads its playlist, services
         * and cache helper on the worker thread.
         */
        Audio548613 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on the AsyncTask worker thread. The playlist and player service are read once,
            // so a later swap on the main thread doesn't affect this run. Returns whether any
            // cache entry was changed.
            Playlist currentPlaylist = activity.playlist;
            // Stays false when the playlist or cache service is missing, so onPostExecute then
            // skips the redraw.
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run; both flags apply to every track in the loop.
                boolean storageAvailable = CacheSettings.isAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // Checked once, so if the service switches playlists during the run, this run
                    // keeps the earlier answer.
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // For a different playlist, currentItem is AudioItem.empty(), and since
                    // playingThisPlaylist is false, the PLAYING or STREAMING cleanup below applies
                    // to every track.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Stops before the next track once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // Reconciles the downloaded flag with storage. A track flagged as
                                // downloaded whose file is gone loses the flag. A track in state
                                // DOWNLOADED without the flag gets the flag when its file exists,
                                // and otherwise its state becomes NONE.
                                if (entry.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(entry.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued downloads restart when downloading is allowed and the
                                // track is cacheable and not live. A PLAYING or STREAMING state on
                                // a track that isn't the player's current one becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track in this playlist gets STREAMING, PLAYING
                            // or PAUSED to match the service; a stopped player leaves its state
                            // untouched through continue.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the download reconciliation runs, and playing states
                    // are not touched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                if (entry.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for AsyncTask's untyped result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread and redraws the list only for a run that finished uncancelled,
         * changed a cache entry, and still has a list to draw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
