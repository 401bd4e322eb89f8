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

public class Audio548551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; the three receivers are registered on it, so they only receive
     * broadcasts sent through the in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at -1 and is replaced in onCreate with the value of AppInfo.getAppNameResId; it is
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on the
     * write-settings screen or the storage permission prompt; -1 in either field means nothing is
     * pending, and the paths that finish, deny or cancel a request set both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Found lazily and cached; trackTitleView also acts as a signal, since updateMediaControls
     * rewrites the title from the player when it is null, which is why playTrack and onStop clear
     * it.
     */
    private TextView timeTotalView, timeCurrentView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Looked up again on every updateMediaControls call and cleared in onStop, so progressUpdater
     * and the position broadcast do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a new title may replace
     * it.
     */
    private String statusText;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and for shuffle or repeat when on; inactiveColor tints them
     * when off. Both are recomputed by applyTheme from the theme or the accent color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and set
     * to null in onStop, which keeps at most one registration of each per instance.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; onStop leaves it in
     * place, so callers test it for null and use isPlayingThisPlaylist rather than relying on
     * serviceBound.
     */
    private AudioService playerService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrack do not bind a second time while the
     * connection is pending; onStop unbinds when either flag is set and resets both.
     */
    private boolean bindingStarted = false;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches checked when the context menu is built and again when an item is chosen;
     * shareActionEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Comes from cacheConnection; cacheBound and cacheBindingStarted mirror serviceBound and
     * bindingStarted for the cache binding and are reset together in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindingStarted;
    /**
     * Started once the cache service connects and cancelled in onStop; it reaches this activity
     * through its own field.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Created with the looper of the thread that builds the activity; track-info dialog changes
     * are posted through it from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Content for the track info dialog; onPrepareDialog reads these fields, and all of them are
     * saved and restored so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Lookup currently running for the track info dialog; kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved so onCreate knows a restore is needed.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is pending, and saved
     * as a parcelable so a recreated screen knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * URL of the last live stream whose info query returned null; isNewUrl rejects it so the same
     * stream is not queried again. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private CacheLoadTask cacheLoadTask;
    private int lastRotation = -1;
    /**
     * True when the track resources need the playlist manager to expand them; it selects the load
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * playFirstTrack and autoPlayTrack are requests to start playback once both the player and the
     * playlist exist; whichever of onServiceConnected and refreshAdapter sees both first acts on
     * them and clears them. autoPlayTrack comes from the "AutoPlayTrack" intent extra and is -1
     * when none is set.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item captured in onCreateOptionsMenu, or null when the menu has none;
     * startProgressWhenReady records a spinner request made before the menu existed, and
     * needRefresh decides whether the refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    /**
     * Playlist shown in the list; after onServiceConnected adopts the player's list it is the very
     * object the player holds, so index and shuffle changes then show up on both sides.
     */
    private Playlist playlist;
    private int autoPlayTrack = -1;
    /**
     * Reacts to the player binding; onStart and playTrack bind with this connection.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        // Picks up the service, refreshes the controls, then reconciles playlists in one of three
        // ways: an empty player receives this playlist, a player on the same list hands its own
        // instance back so both share one object, and a player on another list is left alone.
        // Pending autoplay requests run last, after the lists agree.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateMediaControls();
            // Restores the blinking time display when the screen reconnects to a player that is
            // paused on this list.
            if ( playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlayerState.Paused ) {
                if ( blinker != null ) {
                    blinker.start();
                }
            }

            if ( playlist != null && playerService != null ) {
                // A player whose list is null or has zero items gets this one with start position
                // 0 and autoplay off, so nothing plays until a track is chosen or an autoplay
                // request below fires.
                final Playlist pl = playerService.getPlaylist();
                if ( pl == null || pl.size() == 0 ) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                } else if ( playlist.isSameAs(pl) ) {
                    // Adopting the player's instance keeps its current index and order; the
                    // adapter is pointed at the same object so the rows draw from it rather than
                    // from the list loaded here.
                    playlist = pl;
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(pl);
                    }
                }

                // An explicit track from the intent wins over playFirstTrack; both requests are
                // cleared so a later reconnect does not start playback again.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if ( playFirstTrack ) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Runs on every connection, even before a playlist exists, since the modes are read
            // from preferences first.
            updateModeIndicators();
        }

        // Only serviceBound is reset here; playerService keeps its value until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The task starts only after switchTo with "audio_cache.dat" and mergeAndDelete with
        // "Audio548551_cache.dat" have run, so it reads the cache records as they stand after both
        // calls. The task gets this activity through its field rather than a constructor.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio548551_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio548551.this;
            cacheTask.execute();
        }

        // Clears the binding flag and the cache load task reference; cacheService itself keeps its
        // value.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };
    // Toggles the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Trace: with timeVisible false the view turns INVISIBLE and the flag becomes true, so the
        // next tick shows it again, one blink per two ticks. Nothing happens before the time view
        // has been looked up.
        @Override
        public final void run() {
            if ( timeCurrentView != null ) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the player once a second while it plays and writes the position to the seek bar and
     * current time label; it reposts itself only while isPlaying holds, so a pause or stop ends
     * the loop until updateMediaControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( playerService != null ) {
                if ( seekBar != null ) {
                    final int currentPosition = playerService.getCurrentPosition();
                    // -1 is taken as no position, so the label shows "0:00" instead of a formatted
                    // -1.
                    if ( currentPosition != -1 ) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if ( playerService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", followed by a space and the url when the item has one. Without a title
     * only the url is used, and with neither the result is empty.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";
        if ( audioItem != null ) {
            final String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String result = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    result += " (";
                    if ( hasArtist ) {
                        result += artist;
                        if ( hasAlbum ) {
                            result += ", " + album;
                        }
                        if ( hasYear ) {
                            result += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        result += album;
                        if ( hasYear ) {
                            result += ", " + year;
                        }
                    } else if ( hasYear ) {
                        result += year;
                    }
                    result += ")";
                }
                if ( audioItem.isRemote() ) {
                    if ( result.length() > 0 ) {
                        result += " ";
                    }
                    result += audioItem.url;
                }
                nowPlaying = result;
            } else {
                final String url = audioItem.url;
                if ( url != null && url.length() > 0 ) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        // Callers test for an empty string to choose their own fallback, so the listening_to
        // wrapper is added only when some text was found.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Last gate of the ringtone flow, reached once WRITE_SETTINGS is available. The request is
     * stored first so an asynchronous answer can finish it; with WRITE_EXTERNAL_STORAGE already
     * granted the sound is set at once, otherwise the permission is requested, through a rationale
     * dialog when the platform asks for one. The request type doubles as the permission request
     * code.
     */
    private void checkStoragePermission(final int requestType, final int menuItem) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = menuItem;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission still
        // has to be requested.
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK requests the permission; Cancel and any other button drop the pending
                        // request.
                        switch ( which ) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionRequest still holds requestType here, so
                            // onRequestPermissionsResult receives it as the request code and maps
                            // it back to a sound type.
                            ActivityCompat.requestPermissions(Audio548551.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt opens directly and the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types map onto sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3
            // to 4 (alarm), matching getTypeName. Other request types set nothing.
            switch ( requestType ) {
            case 1:
                setRingtone(menuItem, 1);
                break;
            case 2:
                setRingtone(menuItem, 2);
                break;
            case 3:
                setRingtone(menuItem, 4);
                break;
            }
            // The request is complete here, so nothing stays pending for a later callback.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load "Audio548551_playlist.json" and passes the allowed
     * age along; onCreate and onRestart pass 24 hours (86,400,000 ms), and onCreate passes 0 when
     * track info is being restored. The outcome arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.zalrerel.Elissa.Audio548551.PlaylistManager.action.LOAD", null, this, Audio548551_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548551_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and swaps the progress dialog for the info
     * dialog. The task and item are cleared first, so the progress dialog's cancel listener finds
     * nothing to cancel and onSaveInstanceState no longer records a pending lookup; the dialog
     * work itself is posted through handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog from onCreateDialog; removing it means the
                    // next showDialog(3) builds a new one.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // info is compared by reference with the value ShoutcastInfo.empty() returns.
                    // Only real station data adds the song title, after two line breaks, and the
                    // listener block.
                    if ( info != null && info != ShoutcastInfo.empty() ) {
                        final String lineFeed = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 ) {
                            trackInfoTitle = audioItem.title + lineFeed + lineFeed + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status 0 selects the offline text and any other value the online text;
                        // the listener counts, peak, maximum and bitrate follow, one per line.
                        shoutcastInfo = "" + (info.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + lineFeed + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed + getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // The artist, album and year sections are blanked on this path, so
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog fills it from the fields
                    // set above.
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is shown and tints it active; SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it inactive. A missing indicator view is skipped.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            int color;
            switch ( shuffleMode ) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the player's, repaints the indicator,
     * stores the mode name under "PLAYLIST_MODE" and shows the optional message. Passing null or
     * "" as message, as the options menu does, changes the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        // The player's list is handled separately because it can be a different list from the one
        // shown here.
        final Playlist playerPlaylist = playerService != null ? playerService.getPlaylist() : null;
        if ( playerPlaylist != null ) {
            playerPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                // The player's list is shuffled only when there is no list here or hasSameOrder
                // reports an order different from the one just produced.
                if ( playlist == null || !playerPlaylist.hasSameOrder(playlist) ) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes to disk before returning; getShuffleMode reads this key first, so it
        // decides the mode from now on.
        final SharedPreferences preferences = getPrefs();
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, and ALL_TRACKS the plain icon tinted active; any other value falls back to the plain
     * icon with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            int color;
            switch ( repeatMode ) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode straight to the bound player, stores it on the activity's playlist and under
     * "REPEAT_MODE", repaints the indicator, and shows the message when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if ( playerService != null ) {
            playerService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getPrefs();
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which branches on the button constant; back or
     * outside taps go to the cancel listener, so each caller resets its pending state in both
     * places.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One of play and pause is shown: pause only when the player is playing and its list is this
     * one, so playback started from another screen leaves the play button showing here.
     */
    private void setControlsPlaying(final boolean playing) {
        final boolean live_playing = playing && isPlayingThisPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( live_playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( live_playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or without a path, so PlaylistCacheTask treats those as
     * a missing file; the name is resolved through the service before the file check.
     */
    private boolean cachedFileExists(final String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last one that failed; a null URL gives false, so
     * onPrepareDialog shows the empty info at once instead of querying.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant WRITE_SETTINGS in the system settings screen. The request is stored
     * before the dialog so onActivityResult, reached through request code 50, can carry on with
     * checkStoragePermission once the grant is made.
     */
    private void requestWriteSettings(final int requestType, final int menuItem) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = menuItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch ( which ) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI names this app's package so the settings screen opens on its
                    // own entry.
                    intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the player, keeping its current track where possible.
    private void syncPlayerPlaylist(final Playlist newPlaylist) {
        if ( playerService != null && newPlaylist != null ) {
            final Playlist playerPlaylist = playerService.getPlaylist();
            if ( playerPlaylist != null ) {
                // When the player already holds a list equal to the activity's current one, the
                // current index is not transferred and only the state is copied.
                if ( !playerPlaylist.equals(playlist) ) {
                    // The player is on an unrelated list: return without touching it, so its
                    // playback continues as it was.
                    if ( !playerPlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // The player list's current index is trusted only if it still points at the
                    // player's current item; otherwise the item is searched in the new list, first
                    // as an item and then by URL. Example: index 3 no longer holding the playing
                    // item, which sits at 5 in the new list, gives fromIndex 5.
                    int fromIndex = playerPlaylist.getCurrentIndex();
                    if ( fromIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(fromIndex), playerService.getCurrentItem()) ) {
                        final AudioItem currentItem = playerService.getCurrentItem();
                        if ( currentItem != null ) {
                            fromIndex = newPlaylist.indexOf(currentItem);
                            if ( fromIndex == -1 ) {
                                fromIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            fromIndex = -1;
                        }
                    }
                    // isValidIndex filters out -1, so a track that vanished from the new list leaves
                    // its current position unchanged.
                    if ( newPlaylist.isValidIndex(fromIndex) ) {
                        newPlaylist.setCurrentIndex(fromIndex);
                    }
                }
                // The new list takes over the player's state, so a paused or playing track keeps
                // its status once the list is swapped in.
                newPlaylist.playerState = playerService.getState();
            }
            // Reached when the player had no list, held a list equal to the activity's, or held a
            // list matching the new one; only the unrelated-list case returns above.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means none was supplied, so the active tint comes from the primary color of
     * the toolbar theme if one resolves; the inactive tint starts equal to the active one and
     * becomes the theme's secondary color when the theme is found. Transport controls, time labels
     * and title get the active tint, shuffle and repeat the inactive one until their indicators
     * are next updated.
     */
    private void applyTheme(final int accentColor) {
        if ( accentColor == -1 ) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( themeRes != 0 ) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( themeRes != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), activeColor);
        }

        final ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if ( playIndicator != null ) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if ( pauseIndicator != null ) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null ) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if ( timeCurrent != null ) {
            timeCurrent.setTextColor(activeColor);
        }
        final ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if ( prevIndicator != null ) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if ( nextIndicator != null ) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if ( timeTotal != null ) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after checks in this order:
     * external storage mounted, a playlist present, a valid index with an item, not a live stream,
     * and for ringtone type 1 a telephone on the device. Each failing check shows its own long
     * toast.
     */
    private void setRingtone(final int menuItem, final int ringtoneType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex(menuItem) ) {
                    audioItem = playlist.getItem(menuItem);
                }
                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need telephony: types 2 and 4 pass even when hasPhone is
                        // false.
                        if ( hasPhone() || ringtoneType != 1 ) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and keeps it; nothing happens when the layout has no
     * time_total view.
     */
    private void setTotalTime(final String total) {
        if ( timeTotalView == null ) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText(total);
        }
    }

    /**
     * Starts the track at index: the activity playlist's current index moves first, then the item
     * is taken from the adapter, whose positions match playlist indexes. The player receives the
     * whole playlist with start position 0 and autoplay off, then a play intent carrying
     * TRACK_INDEX. Without a bound player or an item at that position nothing is sent, though the
     * current index has already moved.
     */
    private void playTrack(final int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ( track != null && playerService != null ) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateMediaControls write the player's
            // now-playing text.
            trackTitleView = null;
            // If not yet bound, binding with the play intent lets onServiceConnected refresh the
            // controls; otherwise they are refreshed at once.
            if ( !serviceBound ) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }
    }

    /**
     * Looks the label up on first use and keeps it.
     */
    private void setCurrentTime(final String current) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(current);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name for toasts: 1 ringtone, 2 notification sound, 4 alarm
     * sound.
     */
    private String getTypeName(final int ringtoneType) {
        final int rString;
        switch ( ringtoneType ) {
        case 4:
            rString = R.string.alarm_sound;
            break;
        case 2:
            rString = R.string.notification_sound;
            break;
        case 1:
            rString = R.string.ringtone;
            break;
        default:
            // setRingtone's callers pass only 1, 2 and 4; the alarm request type 3 is translated
            // to 4 before it gets here.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(rString);
    }

    /**
     * statusText is recorded even when no title view exists, so the text survives into saved state
     * and later comparisons.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A base playlist with the asset
     * path, the stored modes and this class's name is built and published through
     * setCurrentPlaylist, then the intent carries the resource array ids for files, titles,
     * descriptions and types and asks for a save after expanding. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zalrerel.Elissa.Audio548551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548551_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio548551/playlist_990964_869643_548551";
        playlistExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Set before startService, so the static playlist is in place when the intent reaches the
        // manager.
        Audio548551_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548551_track_files);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548551_track_titles);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548551_track_descriptions);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548551_track_types);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548551_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and afterwards given
     * the new playlist, the saved "listIndex" scroll position is restored, and any pending
     * autoplay request is honoured when the player is bound. Without a recycler nothing happens.
     */
    private void refreshAdapter() {
        if ( recycler == null ) {
            return;
        }
        if ( recycler.getAdapter() == null ) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548551));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        {
            // getPreferences is private to this activity and separate from the named file used by
            // getPrefs for the modes; saveListIndex writes "listIndex" here.
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if ( preferences != null ) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        }
        // Autoplay waits for both the playlist and the bound player; onServiceConnected covers the
        // case where the player arrives later.
        if ( playlist != null && playerService != null ) {
            if ( autoPlayTrack >= 0 ) {
                final boolean sameList = playlist.isSameAs(playerService.getPlaylist());
                // && binds tighter than ||, so this plays when the player is stopped, or when it is
                // paused on a different list. The pending autoplay flags are cleared whether or
                // not anything plays.
                if ( playerService.isStopped() || playerService.isPaused() && !sameList ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if ( playFirstTrack ) {
                final boolean sameList = playlist.isSameAs(playerService.getPlaylist());
                if ( playerService.isStopped() || playerService.isPaused() && !sameList ) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; any activity opening the
     * same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException on an unknown stored name, so the fallback chain below (playlist,
     * then player, then OFF) runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getPrefs();
        if ( preferences != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( playerService != null ) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: stored "PLAYLIST_MODE", default SEQUENTIAL, with playlist,
     * player and SEQUENTIAL as fallbacks when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getPrefs();
        if ( preferences != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( playerService != null ) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshAdapter can scroll back to it, plus the
     * playlist's player state name and current index. Called from onPause and before a manual
     * refresh.
     */
    private void saveListIndex() {
        if ( layoutManager != null ) {
            // NO_POSITION, returned when no row is fully visible or the list is empty, is stored
            // as 0.
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( visible == RecyclerView.NO_POSITION ) {
                visible = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if ( preferences != null ) {
                final SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", visible);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the player's list is the same as this one; control updates and
     * the service receiver are filtered through it, so playback of another list leaves this screen
     * idle.
     */
    private boolean isPlayingThisPlaylist() {
        if ( playerService != null && playlist != null ) {
            return playlist.isSameAs(playerService.getPlaylist());
        }
        return false;
    }

    /**
     * Before Android M there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a null TelephonyManager is taken as having one. The
     * ringtone menu entry and the ringtone sound type depend on this.
     */
    private boolean hasPhone() {
        final TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise the request
     * is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefresh() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu created later does not expand the item.
     */
    private void stopRefresh() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the player. When the player holds this list and is
     * prepared, the seek bar range, title, position, total time and progress loop are set; when it
     * holds this list but is not prepared only the progress resets; otherwise everything returns
     * to the idle state with the no_track title. The seek bar is looked up fresh on each call.
     */
    private void updateMediaControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( playerService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                if ( playerService.isPrepared() ) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is rewritten only when no view is cached, nothing was recorded
                    // yet, or it still reads no_track, so text from broadcasts or errors is not
                    // overwritten.
                    if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    final int position = playerService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = playerService.getDuration();
                    if ( duration != -1 ) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop; progressUpdater keeps it going while
                    // playback continues.
                    if ( playerService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only user drags seek, and only while the
                // player still holds this list, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if ( fromUser && playerService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                setControlsPlaying(playerService.isPlaying());
            } else {
                // Idle state for a missing player or a player on another list: controls reset,
                // blinking stopped and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsPlaying(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist; the SAVE intent only
     * names the file.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.zalrerel.Elissa.Audio548551.PlaylistManager.action.SAVE", null, this, Audio548551_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548551_playlist.json");
        Audio548551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time visible, so stopping mid-blink cannot leave it hidden. Does nothing until
     * the time view has been looked up.
     */
    private void stopBlinking() {
        if ( blinker != null && timeCurrentView != null ) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven by the stored modes, not by the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if ( position < 0 ) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist position and its group id the action that
     * onContextItemSelected switches on: 6 track info, 1 ringtone (only on a device with a phone),
     * 2 notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if ( playlist != null && playlist.isValidIndex(position) ) {
            final AudioItem audio = playlist.getItem(position);
            if ( audio != null ) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneEnabled && hasPhone() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareContextEnabled ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent can be reached, using the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. On return the
     * grant is checked again; with it and a complete pending request the flow continues with the
     * storage permission, without it the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionRequest != -1 && pendingPermissionTrack != -1 ) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop act only with a bound player;
     * previous and next go to the service when it holds this list and otherwise just move the
     * current index here and redraw the list.
     */
    @Override
    public void onClick(final View v) {
        if ( v == null ) {
            return;
        }
        final int id = v.getId();
        if ( id == R.id.play ) {
            if ( playerService != null ) {
                // The player is given this activity's list before the play intent, so pressing
                // play here switches the player to this list even if it held another.
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                // Without a playlist the index is 0; with one it is the current index, which can
                // be -1 when none is set.
                final int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( playerService != null ) {
                final Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.stop ) {
            if ( playerService != null ) {
                final Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.prev ) {
            if ( isPlayingThisPlaylist() ) {
                final Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            } else {
                if ( playlist != null ) {
                    playlist.previous();
                    final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingThisPlaylist() ) {
                final Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            } else {
                if ( playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch ( repeatMode ) {
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Runs the context action chosen for a row; the item id is the row's playlist position and the
     * group id the action. Handled groups return true, while unknown groups and an id of -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if ( index != -1 ) {
            switch ( item.getGroupId() ) {
            // Groups 1 to 3 share a permission chain: without WRITE_SETTINGS the settings screen
            // is requested first, and onActivityResult resumes with checkStoragePermission.
            case 1:
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Share uses the track's own text, falling back to the app name when getNowPlayingText
            // returns nothing; a missing playlist or item shows an error toast and nothing is
            // sent.
            case 4:
                if ( shareContextEnabled ) {
                    Intent intent = null;
                    final AudioItem audioItem;
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        if ( audioItem != null ) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if ( nowPlaying.length() == 0 ) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup
            // for trackInfoItem.
            case 6:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play: a PendingIntent for the PLAY action with this index, playlist
            // id, manager prefix, title and a nested load PendingIntent goes to the cache service,
            // directly when bound or inside a DOWNLOAD intent otherwise. Only cacheable, non-live
            // items qualify.
            case 11:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart:
                        // PendingIntent matching ignores extras, so a reused code with the same
                        // action and flags 0 would return an existing one still carrying its old
                        // track index.
                        final int requestCode = IdGenerator.next();
                        final Playlist savedPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent action = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
                        action.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
                        action.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                        if ( savedPlaylist != null ) {
                            action.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        action.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548551_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            action.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
                        }
                        // A second PendingIntent, also with a fresh code, carries the manager's
                        // load intent for "Audio548551_playlist.json" inside the play intent.
                        final Intent playlistAction = Audio548551_PlaylistManager.createLoadIntent(this, "Audio548551_playlist.json");
                        action.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistAction, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, action, 0);
                        if ( pendingIntent != null ) {
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                final Intent serviceIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download only; when the cache service is not bound the DOWNLOAD intent says autoplay
            // false.
            case 12:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            final Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancels a download; requires a bound cache service.
            case 13:
                if ( playlist != null && cacheService != null ) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null ) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups simply play the track at the row's position.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop in group 17, act only on the row that is the player's current track
            // in this list; other rows are ignored but still count as handled.
            case 16:
                if ( playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    final Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ( playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    final Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            // Restart from the beginning: for the player's current track in this list the player
            // seeks to 0 and the cached progress is reset; for other rows only the cached progress
            // is reset, which needs the cache service. The list is redrawn when something changed.
            case 18:
                if ( playerService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if ( cacheService != null ) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else {
                        if ( cacheService != null ) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                            changed = true;
                        }
                    }
                    if ( changed ) {
                        final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                if ( playlist != null ) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            final Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and picks the playlist source. Controls are inflated from a ViewStub and
     * wired to onClick, saved track info and title are restored, and the intent may request
     * autoplay. If the manager is idle, an expandable playlist is loaded from its saved file and a
     * plain one is built at once from resource arrays; if the manager is busy, its broadcast
     * delivers the list. Theme tinting runs last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548551_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if ( stub.inflate() == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Replaced only when no value was set yet.
        if ( themeColor == -1 ) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean needRestore = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRestore = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item also counts as a restore, so the playlist load below uses age
            // 0.
            if ( trackInfoItem != null ) {
                needRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The first-track request is off for this screen; only an AutoPlayTrack extra asks for
        // playback.
        playFirstTrack = false;
        // When the manager is neither loading nor expanding, this screen starts the work itself.
        if ( !Audio548551_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548551_track_types, R.array.Audio548551_track_files);
            if ( playlistExpandable ) {
                needRefresh = true;
                // Trace: a fresh start gives 24*3600*1000 = 86,400,000 ms; restoring track info
                // gives 0.
                final long age = !showingTrackInfo && !needRestore ? 24*3600*1000L : 0;
                loadPlaylist(age);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown straight away.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio548551/playlist_990964_869643_548551";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio548551_track_files, R.array.Audio548551_track_titles, R.array.Audio548551_track_descriptions, R.array.Audio548551_track_types);
                trackExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // Busy manager: on a fresh start the expandable flag is worked out here, while after
            // recreation the saved flags are kept. The spinner is resumed only for an expansion in
            // progress.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548551_track_types, R.array.Audio548551_track_files);
                needRefresh = playlistExpandable;
            }
            if ( Audio548551_PlaylistManager.isExpanding(this) ) {
                startRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            // The rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }
        applyTheme(-1);
    }

    /**
     * Builds the managed dialogs: 3 is an indeterminate progress dialog whose cancel stops the
     * running lookup, and 2 is the track info dialog. The platform keeps a built dialog and calls
     * onPrepareDialog before each show, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch ( id ) {
        case 3:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if ( trackInfoTask != null ) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
            break;
        case 2:
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            // OK and cancel both clear showingTrackInfo, so the dialog is not restored after the
            // next recreation.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu; the share item is forced onto the action bar when sharing is
     * enabled and removed otherwise. The refresh item is kept only while needRefresh is set, and a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareActionEnabled ) {
            final MenuItem share = menu.findItem(R.id.share);
            if ( share != null ) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( share != null ) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if ( needRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                startRefresh();
            }
        } else {
            refreshItem = null;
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
     * Cancels any running info lookup, drops the player reference and stops the blinker; the
     * service bindings were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        playerService = null;
        if ( blinker != null ) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items apply the mode but leave handled false, so they
     * are still passed to the superclass; the repeat items act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ) {
        case R.id.goto_current_track:
            // Scrolls the list to the current track; an invalid index, including -1, gives a toast
            // instead.
            if ( playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) ) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
            // return to it.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
            String nowPlaying = "";
            // Share text prefers the prepared player's now-playing text plus the URL of a remote
            // item, whichever list the player holds; then the current item of this list; then the
            // app name.
            if ( playerService != null && playerService.isPrepared() ) {
                final String title = playerService.getNowPlayingText();
                if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                final AudioItem audioItem = playerService.getCurrentItem();
                if ( audioItem != null && audioItem.isRemote() ) {
                    if ( nowPlaying.length() > 0 ) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                // getNowPlayingText already wraps its result in listening_to.
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            if ( nowPlaying.length() == 0 ) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if ( playerService != null ) {
                final Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        if ( !handled ) {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show. For dialog 2 each section (artist, album, year,
     * station info, description) has its heading, divider and text shown when the value is
     * non-empty and hidden otherwise, and the saved scroll position is reapplied. For dialog 3 the
     * lookup for trackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( title != null ) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View head = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( head != null ) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( artist != null ) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( head != null ) {
                        head.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( artist != null ) {
                        artist.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( head != null ) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( album != null ) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( head != null ) {
                        head.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( album != null ) {
                        album.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( head != null ) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( year != null ) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( head != null ) {
                        head.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( year != null ) {
                        year.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( head != null ) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcast != null ) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( head != null ) {
                        head.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( shoutcast != null ) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                head = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( head != null ) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( description != null ) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // The scroll is posted so it runs after the dialog content has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( head != null ) {
                        head.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( description != null ) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( id == 3 ) {
            // Live streams go to StreamInfoTask unless their URL failed before; other items get
            // tag metadata from an asset file descriptor or from the URL. With no item pending,
            // the progress dialog is just removed.
            final AudioItem audioItem = trackInfoItem;
            if ( audioItem != null ) {
                if ( audioItem.type.isLiveStream() ) {
                    if ( isNewUrl(audioItem.url) ) {
                        trackInfoItem = audioItem;
                        final StreamInfoTask getInfo = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public final void onComplete(final ShoutcastInfo info) {
                                // A failed query records the URL, so it is not queried again.
                                if ( info == null ) {
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        });
                        trackInfoTask = getInfo;
                        getInfo.execute(audioItem.url);
                    } else {
                        // A URL that failed before skips the query and shows title and description
                        // only.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // The listener below fills album, artist and year from the lookup while the
                    // title and description come from the playlist item.
                    trackInfoItem = audioItem;
                    final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onComplete(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Trace: with folder "music" and url "a.mp3" the asset opened is
                    // "music/a.mp3"; an empty or null folder leaves the url unchanged.
                    if ( audioItem.isAsset() ) {
                        final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uriPath = audioItem.url;
                            final String uriFolder = playlist != null ? playlist.folder : null;
                            if ( uriFolder != null && !"".equals(uriFolder) ) {
                                uriPath = uriFolder + "/" + uriPath;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(uriPath);
                            assetTask.execute(afd);
                        } catch ( final IOException e ) {
                            // A file that cannot be opened still gets a dialog, with title and
                            // description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlMetadataTask getInfo = new UrlMetadataTask(metadataListener);
                        trackInfoTask = getInfo;
                        getInfo.execute(audioItem.url);
                    }
                }
            } else {
                // Posted like the other dialog changes, so the progress dialog is removed on the
                // handler's thread.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            final SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            final SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final int id;
                switch ( repeatMode ) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = submenu.findItem(id);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the request types from checkStoragePermission and map to sound types 1, 2
     * and 4. An empty result array, which the platform delivers when the prompt is interrupted, or
     * a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch ( requestCode ) {
        case 1:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone(pendingPermissionTrack, 1);
            }
            break;
        case 2:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone(pendingPermissionTrack, 2);
            }
            break;
        case 3:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone(pendingPermissionTrack, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is dropped for every request code, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back from the stopped state refreshes an expandable playlist from the manager's last
     * status: EXPANDED re-expands from resources and SAVED reloads the file with a 24-hour age;
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.resume();
            final PlaylistStatus status = Audio548551_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                final long age = 24*3600*1000L;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state under the keys onCreate reads. The dialog's scroll offset is
     * taken from the live view only while it is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( trackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services unless bound or binding, registers the three local
     * receivers, and syncs the controls. BIND_AUTO_CREATE creates the player service with the
     * START action if it is not running, before any track is chosen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound ) {
            if ( !bindingStarted ) {
                bindingStarted = true;
                final Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if ( !cacheBound && !cacheBindingStarted ) {
            cacheBindingStarted = true;
            bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if ( serviceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if ( serviceReceiver != null ) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs with whatever playerService holds now; onServiceConnected refreshes the controls
        // again once the binding completes.
        updateMediaControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Unbinding also withdraws a
     * bind that is still pending, which is why bindingStarted is checked as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable && !Audio548551_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistToFile();
        }
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if ( serviceBound || bindingStarted ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if ( cacheBound || cacheBindingStarted ) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingStarted = false;
        }
        if ( serviceReceiver != null ) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; stopRefresh also forgets
        // any remembered spinner request.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * A swatch of -1 leaves the controls background as it was; the accent passes through to
     * applyTheme, where -1 means derive the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int accentColor) {
        if ( toolbarSwatch != -1 ) {
            toolbarColor = toolbarSwatch;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null ) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies R.layout.audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for the tracks of the activity's playlist with the
     * files on storage and, when the player is bound, with what it is playing. It reads activity
     * fields from the background thread and returns whether any record changed, so onPostExecute
     * redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio548551 activity;

        @Override
        protected final Object doInBackground(final Object[] during) {
            final Playlist playlist1 = activity.playlist;
            final AudioService playerService = activity.playerService;
            boolean result = false;
            if ( playlist1 != null && activity.cacheService != null ) {
                // Read once before the loop, so a change in storage or download settings during a
                // run is seen only by the next run.
                final boolean storageAvailable = CacheSettings.isAvailable();
                final boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if ( playerService != null ) {
                    final boolean sameList = playlist1.isSameAs(playerService.getPlaylist());
                    // When the player is on another list, items are compared with
                    // AudioItem.empty() and sameList is false, so no row becomes the current one
                    // and each tracked PLAYING or STREAMING record in this list is set to STOPPED.
                    final AudioItem audioItem = sameList ? playerService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist1.size();
                    for ( int index = 0; index < trackCount && !isCancelled(); ++index ) {
                        final AudioItem item = playlist1.getItem(index);
                        if ( item != null ) {
                            final String path = item.url;
                            final boolean handleSelected = item.isSameAs(audioItem);
                            if ( activity.cacheService.isTracked(path) ) {
                                final CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Trace for a tracked item: flagged downloaded but with the file
                                // gone or storage unavailable, the flag is cleared; not flagged
                                // but in state DOWNLOADED, the flag is set when the file exists
                                // and the state reset to NONE when it does not. Either reset
                                // counts as a change.
                                if ( cacheItem.downloaded ) {
                                    if ( !(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) ) {
                                        activity.cacheService.setDownloaded(path, false);
                                        result = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( storageAvailable && activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when downloads are allowed and the
                                // item is cacheable and not live.
                                if ( downloadAllowed && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isCacheable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !handleSelected) ) {
                                    // A record still marked as playing or streaming that is not
                                    // the player's current track in this list is set to STOPPED.
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The player's current track gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other state it
                            // is skipped and not counted as a change.
                            if ( sameList && handleSelected ) {
                                final CacheItem.CacheState newState;
                                if ( playerService.isPlaying() ) {
                                    if ( playerService.isStreaming() ) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if ( !playerService.isPaused() ) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(path, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; records that already match
                    // storage are skipped.
                    final int trackCount = playlist1.size();
                    for ( int index = 0; index < trackCount && !isCancelled(); ++index ) {
                        final AudioItem item = playlist1.getItem(index);
                        if ( item != null ) {
                            final String path = item.url;
                            if ( activity.cacheService.isTracked(path) ) {
                                final CacheItem cacheItem = activity.cacheService.getItem(path);
                                if ( cacheItem.downloaded ) {
                                    if ( storageAvailable && activity.cachedFileExists(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(path, false);
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( storageAvailable && activity.cachedFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if ( playlist1 != null ) {
                final AudioCacheService service = activity.cacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after cancellation, which onStop triggers, or when nothing changed.
         */
        @Override
        protected final void onPostExecute(final Object during) {
            final Boolean result = (Boolean) during;
            if ( !isCancelled() && result && activity.recycler != null ) {
                final RecyclerView.Adapter<?> adapter = activity.recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the player
     * holds this list, so another screen's playback does not move this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( !isPlayingThisPlaylist() ) {
                return;
            }
            if ( "com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action) ) {
                final String playerState = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
                intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch ( state ) {
                // Preparing shows the pause button, the player's now-playing text and a zero
                // position before any audio plays.
                case Preparing:
                    if ( playerService != null ) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    setControlsPlaying(true);
                    stopBlinking();
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped resets the position and buttons; the title is blanked unless it reads
                // no_track.
                case Stopped:
                    if ( seekBar == null ) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setControlsPlaying(false);
                    stopBlinking();
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle("");
                    }
                    break;
                // Playing goes through updateMediaControls, which sets the seek bar range and
                // restarts the progress loop.
                case Playing:
                    updateMediaControls();
                    setControlsPlaying(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts blinking the time; stopBlinking in the
                // other states ends it.
                case Paused:
                    setControlsPlaying(false);
                    if ( blinker != null ) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The list is redrawn after each state change.
                final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action) ) {
                // Applied only while the seek bar is cached; a missing extra reads as position 0.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ( "com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Trace: an empty text shows no_track; with a stopped player and a title other
                // than no_track, the new text becomes "" so the title is cleared; otherwise the
                // text is shown as sent.
                String text = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else if ( playerService != null && playerService.getState() == AudioService.PlayerState.Stopped ) {
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ( !"com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action) ) {
                // TRACK_CHANGED is received but changes nothing here; an ERROR message replaces
                // the title.
                if ( "com.zalrerel.Elissa.broadcast.ERROR".equals(action) ) {
                    final String errorMessage = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
                    if ( errorMessage != null ) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( !"com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED take the manager's static playlist,
     * apply the stored modes, sync it to the player, redraw and update the indicators, with LOADED
     * also saving it back and refreshing the controls. NOT_LOADED falls back to expanding from
     * resources, SAVED changes nothing, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean isCurrent = true;
                // && binds tighter than ||: isCurrent is false without a player, or when the
                // player has a list that is not the same as the old one shown here. Example: a
                // player with no list gives true, so the new list is handed over below.
                if ( playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist) ) {
                    isCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio548551_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    // The stored modes override whatever the loaded list carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the adopted list back to the file.
                    savePlaylistToFile();
                    // isCurrent was taken against the old list, so a player that followed this
                    // screen is given the new list again after syncPlayerPlaylist.
                    if ( isCurrent ) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updateMediaControls();
                    if ( playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlayerState.Paused ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            } else if ( "com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // The load failed, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ( "com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean isCurrent = true;
                if ( playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist) ) {
                    isCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio548551_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if ( isCurrent ) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefresh();
            } else if ( !"com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                if ( "com.zalrerel.Elissa.Audio548551.PlaylistManager.broadcast.ERROR".equals(action) ) {
                    String status_message = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
                    if ( status_message != null ) {
                        // valueOf throws if the STATUS extra is not a PlaylistStatus name; saving
                        // and loading errors change nothing, and only an expansion error stops the
                        // spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(status_message);
                        switch ( status ) {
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
    }
}
