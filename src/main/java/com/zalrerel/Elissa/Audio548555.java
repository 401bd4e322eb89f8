/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through AudioService instead of playing audio itself. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers. onStop
 * saves the playlist, unbinds the services and unregisters the receivers, so state between the two
 * is held in bound/binding flag pairs and in nullable receiver fields. The playlist is built from
 * resource arrays, or, when it is expandable, loaded or expanded by Audio548555_PlaylistManager,
 * which returns results through its static current playlist and PLAYLIST_* broadcasts.
 * Context-menu actions set a track as ringtone, notification or alarm after permission prompts,
 * share it, show track info through numbered dialogs, and manage cached downloads.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for each transport button wired in onCreate, and as the adapter's
 * item-click and context-menu callback, so row taps reach onItemClick and menu building reaches
 * onCreateContextMenu(ContextMenu, int) with the row position.
 */
public class Audio548555 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances of this activity; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both are created in onCreate. savePosition reads the first fully visible row through
     * layoutManager, and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays null until onCreate builds it from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast supplies one, so most actions check it first. It is replaced by the service's own
     * instance when the two are isSameAs.
     */
    private Playlist currentPlaylist = null;
    /**
     * Item whose details are being fetched for the track info dialog. It is set before
     * showDialog(3), cleared when a result arrives or the fetch is cancelled, and saved across
     * restarts under "GettingTrackInfo".
     */
    AudioItem pendingInfoItem;
    /**
     * Running fetch for pendingInfoItem. The progress dialog's cancel listener and onDestroy
     * cancel it with interruption.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * isNewHtml compares it with a live stream URL to skip a refetch. It is volatile, so a value
     * written on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog. onPrepareDialog reapplies it after layout, and
     * it resets to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these strings, onPrepareDialog(2) reads them, and the instance state
     * bundle saves and restores them; an empty or null value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen; its OK button or a cancel clears it. It also sets
     * the playlist load age in onCreate to 0.
     */
    boolean showingTrackInfo;
    /**
     * String resource id of the app name used in the fallback share text; -1 means not yet
     * resolved.
     */
    int appId = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. The player connection or
     * refreshPlaylistView consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean isRetaining;
    /**
     * When true, the list comes from the playlist manager instead of resources. It gates saving in
     * onStop and reloading in onRestart, and survives restarts in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh indicator was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the indicator when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Held so startRefreshProgress and stopRefreshProgress can expand and collapse its action
     * view; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    private AudioService audioService;
    /**
     * cacheConnected and cacheBinding mirror serviceBound and serviceBinding for the cache
     * service. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean cacheConnected;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheLoadTask;
    /**
     * Delivers in-process broadcasts. The three receiver fields below are registered with it in
     * onStart and unregistered in onStop; null means not registered.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding turns true when bindService is called, and serviceBound when the connection
     * arrives; onStart binds only when neither is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Asks for track 0 to start once both the service and a playlist are ready. onCreate sets it
     * false, and each consumer clears it after use.
     */
    private boolean startPlayWhenReady;
    /**
     * Last text put in the title view, recorded even when the view is missing and saved as
     * "StatusText". Several branches compare it with the no_track string to decide whether to
     * overwrite it.
     */
    private String statusText;
    /**
     * Views are looked up lazily on first use. onStop and playTrack null trackTitleView, and
     * onStop nulls seekBar, so the next use finds them again in the current layout.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick; see blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Tint colors recomputed by applyThemeColors. The shuffle and repeat icons use inactiveColor
     * for their off state and activeColor for on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each tick makes the current-time text visible when blinkVisible is true and invisible
     * otherwise, then flips the flag. Starting from false, the ticks hide, show, hide, and so on.
     * It runs while the player is paused and is stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skips the tick until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Feature switches, all true here. Each adds its context menu entry in onCreateContextMenu and
     * enables the matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position, kept across permission
     * dialogs; -1 means no request is pending. The type also serves as the permission request
     * code, which onRequestPermissionsResult maps back to a ringtone type.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reads the position from the service once, moves the seek bar and time label to it, and
     * reposts itself 1000 ms later while the service is playing. Once playback stops, the chain
     * ends until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread, so runnables posted from task callbacks update views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the bound AudioService; both onStart and playTrack bind with this connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Adopts the service or hands it a playlist, then consumes at most one pending play
            // request. The service's playlist is taken over only when it is non-empty and
            // isSameAs matches, so the list shows the service's own current index and state.
            // When the service holds a different non-empty playlist, it is left untouched.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder carries the service through serviceReference. get() can return null, and
            // the null checks below allow for that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before any playlist hand-over, so the seek bar reflects the service's current
            // state.
            updateControls();
            // A paused service on this playlist restarts the blinking time label, as the
            // STATE_CHANGED receiver does for Paused.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // The hand-over and pending play requests need both a local playlist and a live
            // service.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is re-pointed so rows reflect the adopted instance's current
                        // index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it takes this activity's playlist. Every
                    // hand-over in this class resets startPosition to 0 and turns auto-play off.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit intent track takes precedence over startPlayWhenReady. Both are
                // cleared, so the request runs once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayWhenReady = false;
                } else if (startPlayWhenReady) {
                    playTrack(0);
                    startPlayWhenReady = false;
                }
            }

            // Icons are refreshed from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and starts a cache sync against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;

            // Selects "audio_cache.dat", then calls mergeAndDelete with this screen's own cache
            // file name. The sync task starts after both calls, so it reads the cache state they
            // leave.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio548555_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and service fields from this activity in the background, so
            // the reference must be set before execute.
            cacheSyncTask.activity = Audio548555.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The task and service references stay set; onStop is what cancels the sync task.
            cacheConnected = false;
            cacheLoadTask = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Shared by the three receivers registered in onStart.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548555_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) keeps
        // the id declared in music_controls, which onToolbarSwatchReady later looks up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The null checks let these fields keep buttons found earlier; updatePlayPauseButtons uses
        // the same lazy lookup.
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
        // Each optional transport button is wired to onClick only when the current layout contains
        // it.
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

        // The layout must contain R.id.recycler: this line and later uses such as playTrack call
        // it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // A fixed size tells RecyclerView that adapter updates do not change its own dimensions,
        // so it can skip requesting a layout of its parent on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // Whether track info was showing or being fetched before the restart.
        boolean restoringTrackInfo;

        // Restores track info, title text, refresh state and expandability. The playlist itself is
        // not in the bundle; it is rebuilt or reloaded below.
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending,
            // which makes the playlist load below use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title goes to the view at once, so it shows before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; the player connection or refreshPlaylistView consumes
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayWhenReady = false;

        // When the manager is already loading or expanding, no new request is sent; the screen
        // waits for its broadcast instead.
        if (!Audio548555_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are requested from the manager with a maximum cache age.
            // Example: a fresh start with no info dialog asks for a copy at most 24*60*60*1000 =
            // 86,400,000 ms (one day) old, while restoring the info dialog passes 0.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548555_track_types, R.array.Audio548555_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(((!showingTrackInfo && !restoringTrackInfo) ? (24*60*60*1000) : 0));
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This name must stay identical to the one used in expandPlaylist. isSameAs
                // checks between the resource-built and the expanded playlists depend on them
                // naming the same playlist.
                expander.path = "Audio548555/playlist_990964_869643_548555";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio548555_track_files, R.array.Audio548555_track_titles,
                    R.array.Audio548555_track_descriptions, R.array.Audio548555_track_types);
                resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                // Creates the adapter for the new list and runs any pending auto-play request.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after a restart the saved values already
            // hold.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548555_track_types, R.array.Audio548555_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the playlist is being expanded, show a progress indicator.
            if (Audio548555_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout slot; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * With swatchColor -1, the active color becomes the toolbar theme's primary color, or keeps
     * its previous value when the theme attribute does not resolve; any other value is used as is.
     * The inactive color is the theme's secondary color derived from the active one, or equals the
     * active color when there is no theme. Transport buttons and labels get the active color; the
     * shuffle and repeat indicators get the inactive one until updateShuffleIcon and
     * updateRepeatIcon retint them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, id));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, id), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Saves what onCreate reads back under the same keys. The scroll offset is read from the live
     * dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending, so a restart can show the progress dialog again.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View pv = (View)trackInfoView.findViewById(R.id.scrollview);
            if (pv != null) {
                trackInfoScrollY = pv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The default swatch then goes to
     * applyThemeColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int defaultSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout ln = (LinearLayout)findViewById(R.id.music_controls);
            if (ln != null) {
                ln.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultSwatch);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
     * Marks a retain for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry. Repeat modes OFF, ONE_TRACK and
     * ALL_TRACKS map to off, single and all, with off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu item = mode.getSubMenu();
            if (item != null) {
                MenuItem sub = item.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu item = mode.getSubMenu();
            if (item != null) {
                Playlist.RepeatMode curMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (curMode) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem sub = item.findItem(optionId);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu from audio_list_options_menu, then trims it. Share becomes an always-visible
     * action when enabled and is removed otherwise; refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = (MenuItem)menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshItem is kept for the progress indicator, and a start requested before the
            // menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater already used above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true when the item is handled here or by the base class. The shuffle entries change
     * the mode but leave handled false, so their return value comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    // Scrolls to the current track only when its index is valid; otherwise a toast
                    // reports that there is none.
                    if (currentPlaylist != null && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
                        layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                }
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved first, so the list returns to the same row
                    // after the expanded playlist arrives.
                    savePosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffle, null);
                    // Do not handle!
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffle, null);
                    // Do not handle!
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a local playlist; without one, the item is passed to the
                // base class.
                if (currentPlaylist != null) {
                    Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode newRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                {
                    // Stop is sent to the service as an intent for its own class, not as a direct
                    // call.
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    // Share text comes from the service when it has a prepared track, otherwise
                    // from the local playlist. Example: now-playing text "Song" and a remote
                    // current item with URL U give listening_to("Song") + " " + U. Text equal to
                    // the no_track string is ignored, and an empty result falls back to
                    // listening_to with the app name.
                    String textToSend = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            textToSend = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                String url = audioItem.url;
                                if (textToSend.length() > 0) {
                                    textToSend += " ";
                                }
                                textToSend += url;
                            }
                        }
                    } else {
                        if (currentPlaylist != null) {
                            // -1 means the playlist has no current track, which leaves the text
                            // empty for the fallback.
                            int track = currentPlaylist.getCurrentIndex();
                            if (track != -1) {
                                AudioItem audioItem = currentPlaylist.getCurrentItem();
                                textToSend = getListeningText(audioItem);
                            }
                        }
                    }
                    if (textToSend.length() == 0) {
                        textToSend = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Yields "audio_event": "Audio" + "_event" is "Audio_event", which is then lowercased.
     */
    private static String getEventName() {
        String eventName = "Audio" + "_event";
        return eventName.toLowerCase();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548555_activity_title);
    }

    /**
     * Builds the share text from an item. For example, title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". A remote item appends " " and its URL. Without a title, the URL alone is
     * used. A non-empty result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            // A missing or empty title falls to the URL-only branch below; a non-empty title
            // builds "title (details)" here.
            String titleStr = item.title;
            if (titleStr != null && titleStr.length() > 0) {
                String artistStr = item.artist;
                String albumStr = item.album;
                String yearStr = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artistStr != null && artistStr.length() > 0) {
                    hasArtist = true;
                }
                if (albumStr != null && albumStr.length() > 0) {
                    hasAlbum = true;
                }
                if (yearStr != null && yearStr.length() > 0) {
                    hasYear = true;
                }
                // Details are joined with ", " in the order artist, album, year, skipping empty
                // ones. Example: no artist, album "B" and year "1999" give "Song (B, 1999)"; with
                // none of them, the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    titleStr += " (";
                    if (hasArtist) {
                        titleStr += artistStr;
                        if (hasAlbum) {
                            titleStr += ", " + albumStr;
                        }
                        if (hasYear) {
                            titleStr += ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        titleStr += albumStr;
                        if (hasYear) {
                            titleStr += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        titleStr += yearStr;
                    }
                    titleStr += ")";
                }
                // Remote items get a space and the URL after the title and details.
                if (item.isRemote()) {
                    if (titleStr.length() > 0) {
                        titleStr += " ";
                    }
                    titleStr += item.url;
                }
                text = titleStr;
            } else {
                String urlStr = item.url;
                if (urlStr != null && urlStr.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Example: "Song (A, 1999)" becomes listening_to("Song (A, 1999)"); with no title and no
        // URL the method returns "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The group id selects the action, and the item id carries the row position given by
     * onCreateContextMenu, so itemId serves as a playlist index throughout. An item id of -1 and
     * unknown groups go to the base class. Most branches return true directly; the play and
     * play-and-download paths break out to the shared tail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound first needs WRITE_SETTINGS, then the storage
                    // permission that setSoundWithPermission checks.
                    if (canWriteSettings()) {
                        // We can set the ringtone immediately, but the user might not have given
                        // permission to write to external storage. Check for this and prompt for
                        // permission if necessary.
                        setSoundWithPermission(1, itemId);
                    } else {
                        // We need to get the WRITE_SETTINGS permission from the user.
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:  // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        // We need to get the WRITE_SETTINGS permission from the user.
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:  // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        // We need to get the WRITE_SETTINGS permission from the user.
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:  // Share
                // Builds the share text for the tapped row, falling back to listening_to with the
                // app name. A missing playlist or item shows an error toast instead.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String textToSend = getListeningText(audioItem);
                            if (textToSend.length() == 0) {
                                textToSend = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 6:  // Track info
                if (currentPlaylist != null) {
                    // The item is stored before dialog 3 appears, because onPrepareDialog(3) reads
                    // pendingInfoItem to start the fetch.
                    final AudioItem item2 = currentPlaylist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;

            case 11:  // Play and download
                // Only cacheable, non-live items are downloaded. The play request is wrapped in a
                // PendingIntent carrying the track index, player type 0, playlist id, manager
                // action prefix, optional title, and a second PendingIntent that reloads
                // Audio548555_playlist.json. It goes to the cache service with the download,
                // either directly or through a DOWNLOAD intent with autoplay set.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras and share a request
                        // code resolve to the same PendingIntent, which would keep an older
                        // request's extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio548555_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio548555_PlaylistManager.createLoadIntent(this,
                            "Audio548555_playlist.json");
                        playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent skips the download and shows the service error
                        // toast.
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, service);
                            } else {
                                Intent i = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                                i.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", service);
                                startService(i);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:  // Play
                // Groups 14 and 15 both start the row's track through playTrack.
                playTrack(itemId);
                break;

            case 12:  // Download
                // Downloads without playing. It calls the bound cache service directly, otherwise
                // starts the service with a DOWNLOAD intent that has autoplay false.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            } else {
                                Intent i = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                return true;

            case 13:  // Cancel download
                // Cancelling needs the bound cache service; this branch has no intent fallback.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            case 16:  // Pause
                // Pause is sent only when the service is on this playlist and the row is its
                // current track; pausing any other row does nothing.
                if (audioService != null &&
                    currentPlaylist != null) {
                    boolean canPause = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                        canPause = true;
                    }
                    if (canPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(i);
                    }
                }
                return true;

            case 17:  // Stop
                // Same guard as pause: only the current track of the active playlist can be
                // stopped from its row.
                if (audioService != null &&
                    currentPlaylist != null) {
                    boolean canStop = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                        canStop = true;
                    }
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(i);
                    }
                }
                return true;

            case 18:  // Set position to start.
                // For the current track of the active playlist, the service seeks to 0 and the
                // cached progress for its URL is reset. For any other row, only the cached
                // progress is reset, which needs the cache service. Both paths redraw the list so
                // the row shows the reset.
                if (audioService != null &&
                    currentPlaylist != null) {
                    boolean canStop = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                        canStop = true;
                    }
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUrl(itemId), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUrl(itemId), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            case 19:  // Delete the cached file
                // Deletes through the bound cache service when connected, otherwise through a
                // DELETE intent that starts the service.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent i = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                            startService(i);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from the cases that break out of the switch: play, and play-and-download
        // with a non-null PendingIntent.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setSound runs.
     * Without the permission, the user may first see a rationale dialog, and the request code is
     * the sound type so onRequestPermissionsResult knows which sound to set. When the permission
     * is already granted, the sound is set now and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(Audio548555.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio548555.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pending type as request code because this runs
                                    // later, after the dialog, when the method's own parameters
                                    // are no longer available.
                                    ActivityCompat.requestPermissions(Audio548555.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                // Declining clears the pending request, so a later permission
                                // result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio548555.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // We have permission!
            switch (type) {
                case 1:
                    {
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    {
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    {
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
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
     * Request code 50 is the one requestWriteSettingsPermission uses for the system settings
     * screen. The result code is ignored and canWriteSettings is queried again; on success the
     * request continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 this permission is granted at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
             return true;
        }
    }

    /**
     * Stores the request and asks the user to open the system screen where this package can be
     * allowed to modify system settings; onActivityResult resumes under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. The pending request is
     * cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams, and ringtones
     * on devices without telephony, are refused with a toast. Otherwise the item, playlist folder
     * and RingtoneManager type go to SetRingtoneService, whose result actions SetRingtoneReceiver
     * listens for.
     */
    private void setSound(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * When the stopped screen comes back, an expandable playlist is refreshed. An EXPANDED status
     * re-runs expansion, a SAVED status requests a load at most 86,400,000 ms (one day) old, and
     * any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio548555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Binds both services unless a binding exists or is in flight, and registers the three
     * receivers unless already registered. It then updates the controls, which show the idle state
     * until the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure we're connected to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The same START intent, with player type 0, serves as the bind intent;
            // BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for service notifications if we aren't already
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to one receiver, which ignores them while the service is on another playlist.
            IntentFilter intentFilter = new IntentFilter(
                "com.zalrerel.Elissa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            // Start listening for set-ringtone notifications if we aren't already
            IntentFilter intentFilter = new IntentFilter(
                "com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            // Start listening for playlist manager notifications if we aren't already
            IntentFilter intentFilter = new IntentFilter(
                "com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache sync and releases everything onStart acquired. The flags are reset after
     * unbinding, so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio548555_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
        }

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

        // Dropped so they are looked up again after a restart; the refresh indicator is also
        // collapsed and its pending start cleared.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and playback state to the activity's preferences each time the screen
     * is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        isRetaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A pending fetch is cancelled and both pending fields are cleared before the service
        // reference is dropped and the blink timer stopped.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the progress dialog shown while info is
     * fetched. The inflated info view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                }
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling removes the dialog and drops the fetch only while a task is
                    // pending, so the next showDialog(3) builds a new dialog and starts a new
                    // fetch.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (pendingInfoTask != null) {
                                pendingInfoTask.cancel(true);
                                pendingInfoTask = null;
                                pendingInfoItem = null;
                                Audio548555.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called each time a dialog is shown. For dialog 2 it fills the info view from the trackInfo
     * fields; for dialog 3 it starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (heading, divider line and text) is shown when its field is non-empty
            // and set to GONE otherwise. The title row shows track_has_no_title instead of hiding.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View hv = (View)trackInfoView.findViewById(R.id.artist_heading);
                View lv = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView bv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (bv != null) {
                        bv.setText(trackInfoArtist);
                        bv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (bv != null) {
                        bv.setVisibility(View.GONE);
                    }
                }

                hv = (View)trackInfoView.findViewById(R.id.album_heading);
                lv = (View)trackInfoView.findViewById(R.id.album_line);
                bv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (bv != null) {
                        bv.setText(trackInfoAlbum);
                        bv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (bv != null) {
                        bv.setVisibility(View.GONE);
                    }
                }

                hv = (View)trackInfoView.findViewById(R.id.year_heading);
                lv = (View)trackInfoView.findViewById(R.id.year_line);
                bv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (bv != null) {
                        bv.setText(trackInfoYear);
                        bv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (bv != null) {
                        bv.setVisibility(View.GONE);
                    }
                }

                hv = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                bv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (bv != null) {
                        bv.setText(trackInfoShoutcast);
                        bv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (bv != null) {
                        bv.setVisibility(View.GONE);
                    }
                }

                hv = (View)trackInfoView.findViewById(R.id.description_heading);
                lv = (View)trackInfoView.findViewById(R.id.description_line);
                bv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (bv != null) {
                        bv.setText(trackInfoDescription);
                        bv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height it has at the time
                            // of the call.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (bv != null) {
                        bv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // A live stream URL that isNewHtml accepts is queried with StreamInfoTask.
                // Otherwise the item's own title and description are shown without stream
                // statistics, which also removes the progress dialog.
                if (item.type.isLiveStream()) {
                    // Don't fetch again from a stream that failed last time.
                    if (isNewHtml(item.url)) {
                        pendingInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(
                            new TrackResultListener(this, item));
                        pendingInfoTask = task;
                        task.execute(item.url);
                        return;
                    }
                    // Pass "empty" information but still dismiss the dialog.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingInfoItem = item;
                TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);
                // Assets are opened from the APK, with the playlist folder prefixed to the file
                // name. Example: folder "music" and url "a.mp3" open "music/a.mp3"; an empty or
                // null folder opens "a.mp3".
                if (item.isAsset()) {
                    // Read the tags from the asset file bundled with the APK.
                    AssetInfoTask task = new AssetInfoTask(infoCallback);
                    pendingInfoTask = task;
                    try {
                        String fileName = item.url;
                        String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Fetch off a thread and then update when done.
                UrlMetadataTask task = new UrlMetadataTask(infoCallback);
                // Any other item has its metadata read from the URL by a background task.
                pendingInfoTask = task;
                task.execute(item.url);
                return;
            }
            // With no item there is nothing to fetch, so the progress dialog is removed and an
            // error toast is shown.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(Audio548555.this));
            }
        }
    }

    /**
     * Posted to the handler, so removing dialog 3 and showing the toast happen on the main thread.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private Audio548555 activity;

        public TrackInfoErrorRunnable(Audio548555 activity) {
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_unable_to_obtain_track_info,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending fetch, then posts the rest to the handler so it runs on the main thread.
     * Without stream info, the title is the item title. With stream info, a non-empty song title
     * is added after two line separators: "Radio" and "Tune" give "Radio", a blank line, "Tune".
     * Status, listeners, peak, maximum and bitrate lines fill the stream section. Album, artist
     * and year are cleared, scroll resets to 0, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo inShoutcastInfo) {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    ShoutcastInfo shoutcastInfo = inShoutcastInfo;

                    String text = "";
                    if (shoutcastInfo == ShoutcastInfo.empty() || shoutcastInfo == null) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + shoutcastInfo.getSongTitle();
                        }
                        // Status reads online for any nonzero status and offline for 0.
                        String status = getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        text = status + newline +
                            getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = text;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    // True if the cached file for this name is present on storage.
    private boolean cacheFileExists(String fileName) {
        // Needs the cache service to build the path; a null service, null name or empty name gives
        // false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on storage and
     * with the service's current playback, then redraws the list if any record changed.
     * doInBackground runs off the main thread, reads activity fields directly, and stops early
     * once onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548555 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // calcSize gates the file existence checks; when it is false, downloaded records
                // cannot be confirmed and are cleared below.
                boolean calcSize = CacheSettings.isAvailable();
                boolean download = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    // playing means the service is on this playlist. In that case each row is
                    // compared with the item the service is on; otherwise a placeholder item is
                    // used for the comparison.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isPlaying = item.isSameAs(playItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded loses the mark unless its file can be
                                // confirmed. A record in state DOWNLOADED without the mark gains
                                // it when the file exists, or falls back to NONE. Example:
                                // calcSize false with downloaded true gives setDownloaded(false).
                                if (cacheItem.downloaded) {
                                    // Verify that the file still exists.
                                    if (!(calcSize && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (calcSize && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the item is cacheable and not live.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isPlaying)) {
                                    // This is no longer the current item.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; in any other state its record is left as
                            // is.
                            if (playing && isPlaying) {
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
                                service.setStatus(url, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file checks run; continue skips records
                    // that need no change.
                    int count = playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Verify that the file still exists.
                                    if (calcSize && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (calcSize && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or a missing list view skips the redraw.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the local playlist to the service and asks it to play the current index, or 0
     * when there is no playlist. Pause and stop go straight to the service. Previous and next go
     * through the service while this playlist is active; otherwise they only move the local
     * current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastText);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String toastText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, toastText);
                        }
                        break;
                    case ONE_TRACK:
                        {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            String toastText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, toastText);
                        }
                        break;
                    case ALL_TRACKS:
                        {
                            repeatMode = Playlist.RepeatMode.OFF;
                            String toastText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, toastText);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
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
     * The group ids here must match the cases in onContextItemSelected, and the row position is
     * stored as the item id. The info entry needs a non-null item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneCapable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Sets the local current index, then fetches the row from the adapter; nothing plays if the
     * adapter has no item there or the service is missing. The service receives this playlist and
     * a PLAY intent with the index. If the connection is not up yet, the service is bound and the
     * connection callback refreshes the controls; otherwise the controls refresh now.
     */
    private void playTrack(int position) {
        // Set the current track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioItem newItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            newItem = (AudioItem)adapter.getItem(position);
        }
        if (newItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX",
                    position);
                startService(playIntent);

                // Dropping the view makes setTrackTitle look it up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }

    }

    /**
     * The three setters look their view up on first use and change nothing on screen if the layout
     * lacks it; setTrackTitle still records the text in statusText.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds a playlist shell with the same path and the stored modes, publishes it as the
     * manager's current playlist, and sends EXPAND with the four resource array ids and the JSON
     * file name, asking for a save after expanding. The result arrives as PLAYLIST_EXPANDED or
     * ERROR; both collapse the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548555.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio548555_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio548555/playlist_990964_869643_548555";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio548555_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio548555_track_files);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio548555_track_titles);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio548555_track_descriptions);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio548555_track_types);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
            "Audio548555_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and re-points it afterwards, restores the list to the row
     * saved under "listIndex", then runs a pending play request once the service is known. A
     * request plays only when the service is stopped, or paused on another playlist. Example:
     * autoPlayTrack 3 with the service paused on this playlist plays nothing but still resets
     * autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                currentPlaylist, R.layout.audio_list_row_audio548555);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (currentPlaylist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistLoaded = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistLoaded)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no request pending, the method ends here and leaves startPlayWhenReady
                    // unchanged.
                    if (!startPlayWhenReady) {
                        return;
                    }
                    boolean playlistLoaded = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistLoaded)) {
                        playTrack(0);
                    }
                }
                startPlayWhenReady = false;
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            String action = intent.getAction();
            if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; getPreferences, by contrast,
     * holds this activity's list state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException if the stored name is not a mode. The fallback chain runs only if
     * prefs comes back null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs !=  null) {
            String localMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(localMode);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE keeps the current icon
     * tinted active; any other mode gets the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            Drawable drawable = null;
            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            if (drawable != null) {
                button.setImageDrawable(drawable);
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist. The service copy is
     * shuffled only when hasSameOrder reports it differs from the local one. The mode is then
     * persisted for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The local list is shuffled first, so hasSameOrder below compares the service copy
        // against the new local order.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (currentPlaylist != null) {
                    needShuffle = !playlist.hasSameOrder(currentPlaylist);
                }
                if (needShuffle) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode returns the new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Reads the stored repeat mode with the same defaults and fallbacks as getShuffleMode, using
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs !=  null) {
            String localRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(localRepeat);
        }
        if (repeat == null) {
            if (currentPlaylist != null) {
                repeat = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; the last SRC_IN filter applied is the one the icon keeps.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            Drawable drawable = null;
            switch (repeat) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(drawable);
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            if (drawable != null) {
                image.setImageDrawable(drawable);
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and persists the
     * mode for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the local playlist's player state
     * and current index, in the activity's own preferences; refreshPlaylistView reads "listIndex"
     * back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs the local one. Playback broadcasts, play/pause
     * button state and seeking all depend on this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && currentPlaylist != null &&
            currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist playlist) {
        // If the service holds this very instance, nothing is re-indexed. If it holds a different
        // playlist that is not isSameAs, the method returns without handing over. Otherwise the
        // service's current track is located in the new list: the service index is kept when it
        // still points at that item; else the item is searched for, then its URL. Example: service
        // index -1 with current item X at position 6 in the new list gives index 6.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is the same instance.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist. startPosition is reset, but auto-play
            // is not changed here.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast while the service is on some other playlist, so these controls
     * follow only this playlist's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name, and valueOf turns it back into a PlayerState.
                String stateStr = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
                intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState st =
                    AudioService.PlayerState.valueOf(stateStr);
                switch (st) {
                    // Preparing shows the new title and the pause button and resets the position.
                    // Paused starts blinking. Playing refreshes all controls. Stopped resets the
                    // position and blanks a title other than no_track. After each case the list is
                    // redrawn.
                    case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;
                    case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                        break;
                    case Playing:
                        {
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                    case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar only after it has been looked up.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while stopped becomes ""
                // when the current title is something other than no_track, so a title is not
                // brought back after stopping.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves the title as it is.
                String error = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies playlists sent by the manager. For LOADED and EXPANDED, onSameTrack is worked out
     * against the old local playlist before it is replaced: true when the service has no playlist
     * or one that isSameAs the old one, false when there is no service. The new playlist gets the
     * stored modes, is synced with the service and shown, and is handed to the service again when
     * onSameTrack holds. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            String action = intent.getAction();
            if ("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean onSameTrack = true;
                if (audioService == null) {
                    onSameTrack = false;
                } else {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        if (!oldPlaylist.isSameAs(currentPlaylist)) {
                            onSameTrack = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio548555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is sent back to the manager for saving; the expanded
                    // branch skips this because expansion was asked to save.
                    savePlaylistToService();
                    if (onSameTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean onSameTrack = true;
                if (audioService == null) {
                    onSameTrack = false;
                } else {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        if (!oldPlaylist.isSameAs(currentPlaylist)) {
                            onSameTrack = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio548555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(currentPlaylist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (onSameTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the indicator even when the manager supplied no playlist.
                stopRefreshProgress();
            } else if ("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrerel.Elissa.Audio548555.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Of the error statuses, only ERROR_EXPANDING changes the screen, by
                    // collapsing the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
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
     * The manager receives the playlist through its static current playlist, so that playlist is
     * set before the SAVE intent starts the service.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548555.PlaylistManager.action.SAVE", null,
            this, Audio548555_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
            "Audio548555_playlist.json");
        Audio548555_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis as the maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver handles the
     * latter by expanding.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrerel.Elissa.Audio548555.PlaylistManager.action.LOAD", null,
            this, Audio548555_PlaylistManager.class);
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME",
            "Audio548555_playlist.json");
        intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Stops the timer and leaves the time visible; if the time view was never looked up, the timer
     * is not stopped.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        boolean shouldPlay = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules
        // ringtones out.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * built yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean delayed = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayed = false;
        }
        startProgressWhenReady = delayed;
    }

    /**
     * Collapses the indicator and drops any pending start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh on each call. While this playlist is active, the bar is
     * enabled, sized to the track duration and moved to the current position; the title and time
     * labels are filled, polling starts while playing, and a listener seeks on user drags.
     * Otherwise all controls reset to the idle state, with no_track as the title.
     */
    private void updateControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view is missing, the recorded text is
                    // null, or it is still no_track, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service shows 0 and "0:00"; a duration of -1 below
                    // is handled the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active; the label
                        // follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
