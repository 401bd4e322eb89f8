/*
 * Runs a playlist screen: a RecyclerView of tracks, controls that drive a bound AudioService, and
 * a seek bar, time labels and title that follow the service while it plays this playlist. The
 * PlaylistManager service loads, expands or saves the playlist, answers with local broadcasts and
 * hands it over through a static shared slot; a playlist that cannot be expanded is built in
 * place. onStart binds the player and cache services and registers three receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters. Shuffle and repeat modes live in shared
 * preferences, and long-press actions set sounds after permission steps, share, show details or
 * manage cached downloads.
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
 * This class lets users listen to the audio files of a playlist.
 */
public class Audio548615 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned in onCreate; the receivers, playTrack, the prev/next handlers and
     * updatePlayerControls read its adapter without a null check, so it has to exist before any of
     * them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Supplies the first completely visible row that savePlaylistState stores as listIndex, and
     * scrolls back to that row or to the current track.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's working playlist, and the object itself can be replaced: onServiceConnected
     * adopts the service's instance when isSameAs matches, and the load and expand broadcasts swap
     * in the manager's shared playlist, so read the field rather than keeping the object.
     */
    private Playlist playlist;

    /**
     * The playlist adapter uses this listener to respond to item clicks.
     * @param position position of the item clicked
     *
     * Plays the track at the clicked position.
     */
    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is dropped here instead of
        // reaching playTrack.
        if (position < 0) {
            return;
        }

        // playTrack makes the position current, hands the playlist to the service and starts it
        // with a play action; if the service is not bound yet it binds first and the controls
        // refresh in onServiceConnected.
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist adapter uses this listener to respond to requests to create a context menu.
     * @param menu
     * @param position
     *
     * Fills the context menu for the item at the given position.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // With no playlist or an out-of-range position nothing is added, not even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        // A missing item still gets a generic header but no track-info entry, because group 6
        // needs an item to fetch details for.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The group id picks the action in onContextItemSelected and the item id carries the
            // list position, so the handler reads the position back from getItemId without
            // tracking which row was long-pressed.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices whose TelephonyManager reports a phone
        // type other than NONE; notification and alarm sounds do not need a phone radio.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        // Groups 2, 3 and 4 map to notification sound, alarm sound and share in
        // onContextItemSelected, and each handler checks the same enabled flag again.
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /* ===================================================================================== */

    /**
     * Listens for AudioService broadcasts (state, position, now playing text and errors)
     * and updates the player controls of this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receivers registered with LocalBroadcastManager are called on the main thread, so this
         * method can touch views directly.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Ignore events that are not for this activity.
            if (!Audio548615.this.isPlayingThisPlaylist()) {
                // Broadcasts about a playlist owned by another screen are dropped, so this screen
                // keeps the idle look that updatePlayerControls gave it.
                return;
            }

            if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
                intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

                // The extra has to hold the exact name of a PlayerState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

                switch (playerState) {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // any blinking left from a pause, and zero the seek bar and time label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped :
                        // onStop sets seekBar to null, so a Stopped event after a restart looks
                        // the view up again before zeroing it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is cleared unless it already shows the no_track text, so a
                        // stop does not wipe that message.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerControls reads duration and position from the service and,
                        // while playing, schedules progressUpdater.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current-time label flashes; resetBlink in the other
                        // states stops the timer and leaves the label visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change re-binds all rows so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is put on the seek bar as is and formatted by TimeFormatter for the
                // label; nothing is updated while seekBar has not been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a real text is blanked while the
                // service is Stopped unless the title already reads no_track, matching what the
                // Stopped branch does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String text = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * This broadcast receiver listens for SetRingtoneService intents.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully; nothing to do.
            } else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) {
                // Unable to set ringtone.
            }
        }
    }

    /**
     * This is the PlaylistManager broadcast receiver.
     *
     * * On PLAYLIST_LOADED, the loaded playlist replaces the current one and is saved.
     * * On PLAYLIST_NOT_LOADED, the activity calls expandPlaylist.
     * * On PLAYLIST_EXPANDED, the expanded playlist replaces the current one and the refresh
     *   progress is hidden.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Each branch reads the playlist from the manager's static shared slot, not from the
         * intent; the intent only names the event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded successfully from its file.
                boolean currentPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            currentPlaylist = false;
                        }
                    }
                } else {
                    currentPlaylist = false;
                }
                // The modes come from shared preferences, not from the loaded playlist, so the
                // user's last choice overrides whatever the playlist carried.
                Playlist.RepeatMode rm = getSavedRepeatMode();
                Playlist.ShuffleMode sm = getSavedShuffleMode();

                // A null slot means there is nothing to adopt, and the rest of this branch is
                // skipped.
                Playlist sharedPlaylist = Audio548615_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Runs before the adapter is refreshed so the new object already carries the
                    // service's current index and player state when rows are bound.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(sm);
                    updateRepeatIndicator(rm);

                    // Writes the adopted playlist back through the PlaylistManager under the same
                    // file name, with the modes just applied.
                    savePlaylist();
                    // currentPlaylist can only be true when audioService was non-null above, so
                    // the service is dereferenced here without another check; the comparison was
                    // made against the playlist held before the swap.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // If the service is paused on this playlist the blink is restarted, since
                    // updatePlayerControls does not start it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it again.
                expandPlaylist();
            } else if ("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that nothing is saved here, because
                // the expand request already asked the manager to save, and the player controls
                // are not refreshed.
                boolean currentPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            currentPlaylist = false;
                        }
                    }
                } else {
                    currentPlaylist = false;
                }
                Playlist.RepeatMode rm = getSavedRepeatMode();
                Playlist.ShuffleMode sm = getSavedShuffleMode();

                Playlist sharedPlaylist = Audio548615_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(sm);
                    updateRepeatIndicator(rm);

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // If we were refreshing, stop all that.
                hideRefreshProgress();
            } else if ("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved; nothing to do.
            } else if ("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A playlist error occurred; get the status.
                String statusName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored; otherwise the name must match a
                // PlaylistStatus constant for valueOf. Only an expansion error changes the screen,
                // by collapsing the refresh indicator; loading and saving errors leave it as it
                // is.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Expanding the playlist resulted in an error.
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            /* no break; fall through */
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This broadcast receiver listens for AudioCacheService intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Brings the cache status of the playlist's items up to date in the background.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it, and the task keeps the activity referenced until it finishes or is
         * cancelled.
         */
        Audio548615 audio;

        /**
         * Runs on a worker thread and reads the activity's playlist and player service once.
         * isCancelled is checked before each track, so cancel(true) in onStop ends the loop early.
         * The result is a Boolean that tells onPostExecute whether the rows need to be re-bound.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once on the worker thread; if the field is replaced later, the loop keeps
            // working on this object.
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;

            // Without a bound cache service nothing is reconciled and the result is false.
            if (currentPlaylist != null && audio.audioCacheService != null) {
                // When caching is not available, cached is forced false, so a tracked item flagged
                // downloaded is cleared; for example autoMode false and downloaded true give
                // setDownloaded(url, false) and changed true.
                boolean autoMode = CacheSettings.isAvailable();
                // Allows items left in QUEUED to be handed back to the downloader below.
                boolean cellularEnabled = CacheSettings.isDownloadAllowed();
                AudioService service = audio.audioService;

                if (service != null) {
                    // Decides whether the service's current item can be matched against these
                    // tracks at all.
                    boolean isPlayingThisPlaylist = currentPlaylist.isSameAs(service.getPlaylist());

                    AudioItem serviceItem;
                    if (isPlayingThisPlaylist) {
                        serviceItem = service.getCurrentItem();
                    } else {
                        // A placeholder from AudioItem.empty() stands in when the service plays
                        // another playlist; serviceTrack is read only together with
                        // isPlayingThisPlaylist below.
                        serviceItem = AudioItem.empty();
                    }

                    int count = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        // Checked before each track, so a cancel from onStop ends the loop between
                        // tracks.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.url;
                            boolean serviceTrack = item.isSameAs(serviceItem);

                            // Untracked URLs skip the cache reconciliation but can still get a
                            // play status from the block after it.
                            if (audio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                                // The downloaded flag and the file on disk are brought into
                                // agreement both ways: a flag without a file is cleared, and a
                                // DOWNLOADED state without the flag either regains the flag when
                                // the file exists or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean cached = autoMode && audio.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        audio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = autoMode && audio.cachedFileExists(cacheItem.fileName);
                                        if (cached) {
                                            audio.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Re-queues only cacheable, non-live items, and only when the
                                // cellular setting allows it.
                                if (cellularEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Mobile download is on, so queue it again
                                    // (only for regular audio files, not live streams).
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            audio.audioCacheService.downloadFile(item.url);
                                        }
                                    }
                                } else {
                                    // OK, the item is not queued.

                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A row can keep a PLAYING or STREAMING mark after
                                        // playback moved on; it is reset to STOPPED when the
                                        // service is on another track or another playlist. For
                                        // example, track 3 marked PLAYING while the service plays
                                        // track 5 here gives serviceTrack false and reset true.
                                        boolean reset = false;

                                        if (isPlayingThisPlaylist) {
                                            if (!serviceTrack) {
                                                reset = true;
                                            }
                                        } else {
                                            reset = true;
                                        }

                                        if (reset) {
                                            // The item is marked as playing but the service is not playing it.
                                            audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's own track takes its status straight from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and no
                            // change when stopped.
                            if (isPlayingThisPlaylist && serviceTrack) {
                                // This is the active track on this playlist.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (service.isPaused()) {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check the downloaded files.
                    int count = currentPlaylist.size();
                    // Without a player service only the downloaded flags are reconciled, using the
                    // same rules as the branch above.
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.url;

                            if (audio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean cached = autoMode && audio.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        audio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = autoMode && audio.cachedFileExists(cacheItem.fileName);
                                        if (cached) {
                                            audio.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            // The Boolean reaches onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Nothing is re-bound when the task was cancelled, nothing changed, or the list is
            // gone.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* ===================================================================================== */

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means not registered and onStart never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Started on every cache-service connection and cancelled in onStop.
     */
    private Audio548615.CacheUpdateTask cacheTask;

    /**
     * Toggled by the blinkTimer runnable; it holds the visibility the next tick will apply.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * posted runnables can update views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate stores the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Holds the value from AppInfo.getAppNameResId, set in onCreate while still -1, and passed
     * back to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * applyToolbarTheme replaces both colors; primary tints the play controls, texts and the
     * active mode indicator, secondary tints inactive indicators.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;
    /**
     * Non-null only while the options menu keeps the refresh item; while it is null,
     * showRefreshProgress records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track resources can be expanded; it chooses loading from the JSON file over
     * building from resources, and makes onStop save and onRestart reload. It is kept in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * One-shot autoplay requests: autoPlayTrack comes from the launching intent's AutoPlayTrack
     * extra, -1 meaning none, and refreshPlaylistView or onServiceConnected consumes it once both
     * a playlist and the service are available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * restored from the instance state.
     */
    private boolean refreshNeeded;
    /**
     * A refresh-progress request made before the menu existed; onCreateOptionsMenu replays it and
     * hideRefreshProgress drops it.
     */
    private boolean startProgressWhenReady;

    /**
     * Views looked up lazily and cached; onStop sets seekBar and titleView to null and playTrack
     * resets titleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Contents of the track info dialog (id 2); they are written to and read from the instance
     * state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching; onPrepareDialog reads it, and it is cleared
     * when the fetch finishes, fails or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared by isNewHtml and saved under the LastBad7Html key; volatile so a read on another
     * thread sees the latest assignment.
     */
    volatile String lastUrl;
    /**
     * bindService registers the connection before it connects, so onStop unbinds when either flag
     * is set; the binding flag is set when the request is made and the bound flag in
     * onServiceConnected.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * The same pair for the player service; playTrack also starts a binding when serviceBound is
     * false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    private static boolean defaultEnabled = true;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; several methods
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * The vibrant swatch color last applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and, in pendingRingtoneType, the list
     * position of the track; both survive the rationale dialog, the system prompt and the settings
     * screen, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Feature switches for the context menu; each one both adds the entry and gates its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as a toolbar action; otherwise it is removed from the
     * menu.
     */
    private boolean shareInMenu = true;
    /**
     * LocalBroadcastManager keeps the service and manager broadcasts inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask pendingTask;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the current one
     * rather than queuing another toast.
     */
    private Toast toast = null;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onServiceDisconnected; most code checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection; CacheUpdateTask and the context-menu download actions call it
     * directly when bound and fall back to start-service intents otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * The inflated layout of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; OK and cancel clear it, and a
     * restored true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Shared by all instances; isParentReachable is its only use in this class.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Asks the PlaylistManager service to load the JSON file; the answer arrives later as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast. maxAge goes into the
     * MAX_AGE_MILLISECS extra: onCreate passes 0 or 86400000 and onRestart 86400000.
     */
    private void loadPlaylist(long maxAge) {
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // reload intent, so all of them read and write one file.
        String fileName = "Audio548615_playlist.json";

        Intent loadIntent = new Intent("com.zalrerel.Elissa.Audio548615.PlaylistManager.action.LOAD",
                null,
                this,
                Audio548615_PlaylistManager.class);
        loadIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Shows the track info dialog for the item, with the stream details when there are any.
     * The progress dialog is removed first.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared first so a later showDialog(3) starts a new fetch instead of finding a stale
        // item.
        pendingInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            // The UI work is posted to handler so it runs on the main thread.
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The progress dialog is removed rather than dismissed, so the
                                 // next showDialog(3) builds it again through onCreateDialog.
                                 removeDialog(3);

                                 String infoText = "";
                                 String lineBreak = System.getProperty("line.separator");

                                 // The empty() instance is compared by reference. With stream
                                 // details the song title follows the item title after a blank
                                 // line, so item "Radio" and song "Tune" give "Radio", an empty
                                 // line, then "Tune".
                                 if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                     if (shoutcastInfo.getSongTitle().length() > 0) {
                                         trackInfoTitle = item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }

                                     // The status line reads online when status is non-zero and
                                     // offline otherwise; listener counts, peak, maximum and
                                     // bitrate follow, one per line, joined with the platform line
                                     // separator.
                                     infoText = getString(shoutcastInfo.status != 0
                                             ? R.string.metadata_status_online
                                             : R.string.metadata_status_offline);

                                     infoText += lineBreak +
                                             getString(R.string.metadata_current_listeners,
                                                     shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);

                                     infoText += lineBreak +
                                             getString(R.string.metadata_peak_listeners,
                                                     shoutcastInfo.peakListeners);

                                     infoText += lineBreak +
                                             getString(R.string.metadata_max_listeners,
                                                     shoutcastInfo.maxListeners);

                                     infoText += lineBreak +
                                             getString(R.string.metadata_bitrate,
                                                     shoutcastInfo.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                 }

                                 // Artist, album and year are always cleared here, so dialog 2
                                 // hides those sections for every item shown through this method.
                                 trackInfoShoutcast = infoText;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;

                                 // The dialog starts at the top; onPrepareDialog scrolls to this
                                 // value.
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 // The first showDialog(2) runs onCreateDialog; every call runs
                                 // onPrepareDialog, which copies the fields above into the views.
                                 showDialog(2);

                                 isNewHtml(item.url);
                             }
                         }
            );
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons against
     * no_track see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looked up on first use and cached; a missing view is simply skipped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button appears only when the service is playing this activity's playlist; if it
     * plays another playlist, this screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when the specified address differs from the last one.
     */
    private boolean isNewHtml(String urlString) {
        boolean changed = false;

        String lastUrlString = lastUrl;
        // A null address gives false; with no last address recorded, any non-null address gives
        // true.
        if (urlString != null) {
            if (!urlString.equals(lastUrlString)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * existence of the file at the service's path for that name decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * mode must not be null, since a switch on a null enum throws NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
            // value set the shuffle icon and the secondary tint.
            switch (mode) {
                case SEQUENTIAL :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, updates the indicator,
     * stores the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The local variable hides the field here; this.playlist still refers to the activity's
        // copy.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;
                if (this.playlist != null) {
                    // When the service playlist already has the same order as the one just
                    // shuffled it is left alone, which keeps the order in this list and in the
                    // service in step.
                    if (playlist.hasSameOrder(this.playlist)) {
                        shuffleNeeded = false;
                    }
                }
                if (shuffleNeeded) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is stored before
                // getSavedShuffleMode is next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so toasts appear only for the control-bar toggles.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The tint set last decides the color: primary for ALL_TRACKS and ONE_TRACK, secondary for OFF
     * and anything else; ONE_TRACK also switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor = 0;
            switch (mode) {
                case ALL_TRACKS :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = primaryIconColor;
                    break;
                case ONE_TRACK :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatColor = primaryIconColor;
                    break;
                case OFF :
                default :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatColor = secondaryIconColor;
                    break;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes from preferences, so the indicators follow the stored choice rather than
     * the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Sets the repeat mode to the specified value on the audio service and in shared preferences.
     * @param mode
     * @param toastMessage
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode first, then the activity's playlist, the indicator and
        // REPEAT_MODE in preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * position is a list index and soundType a RingtoneManager type; every failed check ends in a
     * long toast, and success starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setTrackAsSound(int position, int soundType) {
        String extState = Environment.getExternalStorageState();
        // External storage has to be mounted before anything else is checked.
        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio548615.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A Wi-Fi-only device has no phone radio.
                        boolean phoneCapable = true;
                        if (!isPhoneCapable()) {
                            phoneCapable = false;
                        }

                        // Can't set the phone ringtone if this is a Wi-Fi-only device.
                        if (phoneCapable || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(Audio548615.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(Audio548615.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Labels feed the failure toasts; anything other than the alarm, ringtone and notification
     * types throws, and setTrackAsSound passes only those three.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelResId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM :
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE :
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                labelResId = R.string.notification_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelResId);
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and position is stored in
     * pendingRingtoneType. With storage permission already granted the sound is set now and the
     * pending values are cleared; otherwise the request goes through the rationale dialog or
     * straight to the system prompt, and onRequestPermissionsResult finishes it.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStoragePermission) {
            // Show an explanation for the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog with the reason why we want this access,
                // with OK and Cancel buttons.
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is reused as the permission request code, so
                                // onRequestPermissionsResult sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio548615.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other, abandons the request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with back or a tap outside also abandons it.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(rationale,
                        onClickListener,
                        onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have permission.
            switch (requestCode) {
                case 1 :
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M (API 23) there is no write-settings grant to check, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Keeps the request and position, explains why, and on OK opens the system write-settings
     * screen for this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent showWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this application so the settings screen opens on
                        // its own entry.
                        showWriteSettings.setData(Uri.parse("package:com.zalrerel.Elissa"));
                        startActivityForResult(showWriteSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(rationale,
                onClickListener,
                onCancelListener);
    }

    /**
     * Counts as phone-capable unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a
     * missing service still gives true.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        TelephonyManager telephoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager != null && telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Colors the music controls with the specified icon color, or with the toolbar theme's
     * icon color when it is -1.
     * @param iconColor
     */
    private void applyToolbarTheme(int iconColor) {
        // -1 derives the primary color from the toolbar_theme attribute; when that attribute is
        // missing, the previous primary color stays.
        if (iconColor == -1) {
            int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttribute));
                primaryIconColor = iconColor;
            }
        } else {
            primaryIconColor = iconColor;
        }

        // Without a toolbar theme the secondary color equals the primary.
        secondaryIconColor = primaryIconColor;

        int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, toolbarThemeAttribute), primaryIconColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryIconColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryIconColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator give the active mode the primary tint when they run.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryIconColor);
        }
    }

    /**
     * Builds the share text from the item's title, album, artist and year. For example title
     * "Intro", album "Live" and artist "Band" give "Intro (Live, Band)", followed by a space and
     * the URL when the item has a web URL. With no title, only the URL is used. A non-empty result
     * is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }

                String trackDisplayText = trackTitle;

                // Further examples: only a year "1999" gives "Intro (1999)", artist and year give
                // "Intro (Band, 1999)", and all three give "Intro (Live, Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackDisplayText += " (";

                    if (hasAlbum) {
                        trackDisplayText = trackDisplayText + trackAlbum;
                        if (hasArtist) {
                            trackDisplayText = trackDisplayText + ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackDisplayText = trackDisplayText + ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            trackDisplayText = trackDisplayText + trackArtist;
                            if (hasYear) {
                                trackDisplayText = trackDisplayText + ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                trackDisplayText = trackDisplayText + trackYear;
                            }
                        }
                    }

                    trackDisplayText += ")";
                }

                // Remote items get their URL after a space, so the shared text points at the
                // track.
                if (item.isRemote()) {
                    if (trackDisplayText.length() > 0) {
                        trackDisplayText += " ";
                    }
                    trackDisplayText += item.url;
                }

                listeningTo = trackDisplayText;
            } else {
                // An untitled item shares its URL alone; with no URL either, the result stays
                // empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }

        // Callers replace an empty result with the app-name fallback.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Stores the scroll row and the playlist's player state and current index in the activity's
     * own getPreferences file, separate from the getPrefs file that holds the modes;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        // Save the list index and other info so we can recreate the playlist in the next session
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list, and is stored
            // as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (prefs != null) {
                editor = prefs.edit();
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
     * A named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.zalrerel.Elissa.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Needs both objects; isSameAs decides whether the service's playlist is this one, even when
     * it is a different instance.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view; before the menu exists, the request is remembered
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request so a later menu build does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row, then runs a pending autoplay
     * once a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both its click and its context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack wins over autoPlayPending. Playback starts when the service is
                // stopped, or paused on another playlist; a service that is playing, or paused on
                // this playlist, is left alone. Both flags are cleared either way, so
                // autoPlayTrack 4 with the service paused here plays nothing and becomes -1.
                if (autoPlayTrack >= 0) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (!audioService.isStopped()) {
                        if (audioService.isPaused()) {
                            if (!currentPlaylist) {
                                playTrack(autoPlayTrack);
                            }
                        }
                    } else {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (!audioService.isStopped()) {
                            if (audioService.isPaused()) {
                                if (!currentPlaylist) {
                                    playTrack(0);
                                }
                            }
                        } else {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the service's current track selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals the activity's current one, no index search
                // is done; otherwise a service on an unrelated playlist is left untouched by the
                // early return.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the item is looked up in the new playlist by
                    // item, then by URL. A stale index 2 with the item now at 5 in the new list
                    // gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new object reports the same player state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service and a playlist exist and the early return was not taken,
            // including when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Writes the playlist through the PlaylistManager service to the JSON file; completion arrives
     * as PLAYLIST_SAVED or an error broadcast.
     */
    private void savePlaylist() {
        // Hand the playlist to the PlaylistManager and let it write the playlist file.

        String fileName = "Audio548615_playlist.json";

        Intent saveIntent = new Intent("com.zalrerel.Elissa.Audio548615.PlaylistManager.action.SAVE",
                null,
                this,
                Audio548615_PlaylistManager.class);
        saveIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);

        // The shared slot is filled before startService, so it already holds this playlist when
        // the manager handles the SAVE action.
        Audio548615_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gets the saved Playlist.ShuffleMode, falling back to the playlist's or the service's.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL, while a stored name that is not a ShuffleMode
            // constant makes valueOf throw; the fallbacks below run only when getPrefs returns
            // null.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            rm = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    rm = audioService.getShuffleMode();
                } else {
                    rm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return rm;
    }

    /**
     * Gets the saved Playlist.RepeatMode, falling back to the playlist's or the service's.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF, unknown names make valueOf throw, and the fallbacks apply
            // only when getPrefs returns null.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(modeName);
        }

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    rm = audioService.getRepeatMode();
                } else {
                    rm = Playlist.RepeatMode.OFF;
                }
            }
        }
        return rm;
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        String fileName = "Audio548615_playlist.json";

        Intent expandIntent = new Intent("com.zalrerel.Elissa.Audio548615.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio548615_PlaylistManager.class);

        // The expander gets the path, build mode, saved modes and owner class, and its result goes
        // into the shared slot from which PlaylistManagerReceiver later reads the expanded
        // playlist; the track resource arrays travel as IDs in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path is used in onCreate when the playlist is built in place.
        expander.path = "Audio548615/playlist_990964_869643_548615";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio548615_PlaylistManager.setSharedPlaylist(expander.build());

        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548615_track_files);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548615_track_titles);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548615_track_descriptions);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548615_track_types);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", fileName);
        expandIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If the grant is now present and a
        // request is pending, the storage permission step follows; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The controls, list and layout manager are set up before the playlist, because building the
     * playlist in place calls refreshPlaylistView, which returns early without recyclerView and
     * needs layoutManager to restore the scroll row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleResId = R.string.Audio548615_activity_title;
        setToolbarTitle(titleResId);

        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout
        // instead of replacing it.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View songsView = musicControlsViewStub.inflate();
            if (songsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons route clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip a full relayout when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean loadedFirst = false;
        // Restores the dialog texts, title and refresh flags. A track-info fetch that was in
        // progress sets loadedFirst, which, like showingTrackInfo, makes the playlist load with a
        // zero max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                loadedFirst = true;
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
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent did not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load playlist in the background thread.
        if (Audio548615_PlaylistManager.isLoadingOrExpanding(this)) {
            // Already loading or expanding, so don't take up another thread.
            if (savedInstanceState == null) {
                // A load or expansion already running, for example one started by the instance
                // before a rotation, is not repeated; this instance waits for its broadcast. On a
                // fresh start expandability is computed here, after recreation it came from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548615_track_types, R.array.Audio548615_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expansion shows the refresh indicator; a plain load does not.
            if (Audio548615_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio548615_track_types, R.array.Audio548615_track_files);
            // An expandable playlist is loaded from its file, and PLAYLIST_NOT_LOADED falls back
            // to expandPlaylist; otherwise the playlist is built from resources right here and
            // shown immediately.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0l;
                if (!showingTrackInfo && !loadedFirst) {
                    // A normal start passes 86400000; a recreation while the track info dialog was
                    // up or a fetch was pending passes 0.
                    maxAge = 86400000l; // 24 hours
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio548615/playlist_990964_869643_548615";
                // fromResources returns the expander that is configured and built below.
                expander = expander.fromResources(this, R.array.Audio548615_track_files,
                        R.array.Audio548615_track_titles,
                        R.array.Audio548615_track_descriptions,
                        R.array.Audio548615_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // Volume control keys affect the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content ad into this layout; onDelayedAdLoad does the same again.
        AdManager.loadContentAd(this, adsLayout);

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            Display display = manager.getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

        // -1 takes the icon colors from the toolbar theme; onToolbarSwatchReady may apply another
        // color later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs the first time an id is shown or after
        // removeDialog, and onPrepareDialog runs on every show.
        Dialog dialog = null;

        switch (id) {
            case 2 :
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // Both ways of closing clear the flag that onPrepareDialog,
                                // onSaveInstanceState and onCreate consult.
                                showingTrackInfo = false ;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false ;
                            }
                        })
                        .create();
                break;
            case 3 :
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back-cancelling the progress dialog cancels the fetch and discards the dialog;
                // with no task pending, cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * showToast is called by the various menu listeners to display brief messages.
     * @param text
     */
    private void showToast(String text) {
        // Null or empty texts show nothing.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548615_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        final boolean detailActivity = false;

        return detailActivity;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int backgroundColor) {
        // -1 means no vibrant color; the background then stays as it was, but the icon colors are
        // still applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        // backgroundColor becomes the icon color; -1 makes applyToolbarTheme fall back to the
        // toolbar theme.
        applyToolbarTheme(backgroundColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or index 0 without a playlist; nothing happens until the service is bound.
            if (viewId == R.id.play) {   // play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntentService = new Intent(audioService.getPlayAction(), null, Audio548615.this, audioService.getClass());
                    startIntentService.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntentService.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                    startService(startIntentService);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {           // pause
                // Pause sends the service's own action; the service applies it to whichever
                // playlist it holds.
                if (audioService != null) {
                    Intent startIntentService = new Intent(audioService.getPauseAction(), null, Audio548615.this, audioService.getClass());
                    startService(startIntentService);
                }

            }
            else if (viewId == R.id.stop) {
                // Stop likewise goes to whichever playlist the service holds.
                if (audioService != null) {
                    Intent startIntentService = new Intent(audioService.getStopAction(), null, Audio548615.this, audioService.getClass());
                    startService(startIntentService);
                }

            } else if (viewId == R.id.prev) {
                // Only when the service holds this playlist does previous go to the service;
                // otherwise it just moves the current index in the local playlist and re-binds the
                // rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent startIntentService = new Intent(audioService.getPreviousAction(), null, Audio548615.this, audioService.getClass());
                    startService(startIntentService);
                } else {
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

            } else if (viewId == R.id.next) {
                // Next works the same way, moving the local index with the MANUAL reason when the
                // service plays something else.
                if (isPlayingThisPlaylist()) {
                    Intent startIntentService = new Intent(audioService.getNextAction(), null, Audio548615.this, audioService.getClass());
                    startService(startIntentService);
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
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, based on the stored mode rather than the
                // playlist's field.
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {   // turn it on
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                    case OFF :      // Repeat the current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK : // Repeat all tracks in the list
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :   // Turn repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the superclass.
        boolean handled = false;

        int menuItemId = item.getItemId();

        if (menuItemId == R.id.goto_current_track) {
            // Scrolls only when the current index is valid; -1 or an out-of-range index shows a
            // toast.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;

        }
        else if (menuItemId == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one they fall through to the superclass. The
            // shuffle items below leave handled false, so the superclass also receives them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (menuItemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (menuItemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent startIntentService = new Intent(audioService.getStopAction(), null, Audio548615.this, audioService.getClass());
                startService(startIntentService);
            }

            handled = true;
        }
        else if (menuItemId == R.id.refresh) {
            // The scroll row is stored first so refreshPlaylistView can restore it after the
            // expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (menuItemId == R.id.share) {
            String listeningTo = "";
            // With a prepared service the text is its now-playing text, unless empty or the
            // no_track string, plus the URL of a remote current item; otherwise it is built from
            // the playlist's current item, and if still empty it names the app.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(currentItem);
                }
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

            startActivity(shareIntent);

            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareInMenu decides between promoting share to an always-visible toolbar action and
        // removing it.
        if (shareInMenu) {
            // Set the shareMenuItem to be shown as an action on the Toolbar.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; a progress request made before the
        // menu existed is replayed now that refreshMenuItem is set.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 :	// track_info
                // Each section's heading, divider line and text are shown only when its field is
                // non-empty and hidden otherwise; the title alone falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the scroll position of the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                );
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
                break;
            case 3 :	// tinfo_progress
                {
                    // The item decides the fetch: a live stream with a new address fetches stream
                    // details, a live stream whose address is not new shows the dialog at once,
                    // and any other item reads file metadata from an asset or from its URL.
                    final AudioItem trackItem = gettingTrackItem;
                    if (trackItem != null) {
                        if (trackItem.type.isLiveStream()) {
                            String url = trackItem.url;

                            // isNewHtml compares the address against lastUrl.
                            if (Audio548615.this.isNewHtml(url)) {
                                gettingTrackItem = trackItem;
                                StreamInfoTask.Listener infoListener = new Audio548615$16(this, trackItem);
                                StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                                // Kept in pendingInfoTask so cancelling the progress dialog or
                                // destroying the activity can cancel it.
                                pendingInfoTask = streamInfoTask;

                                String urlString = trackItem.url;
                                streamInfoTask.execute(new String[]{urlString});
                            } else {
                                showTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        } else {
                            gettingTrackItem = trackItem;
                            TrackInfoTask.Listener metadataListener = new Audio548615$17(this, trackItem);

                            if (trackItem.isAsset()) {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                                pendingInfoTask = assetInfoTask;

                                try {
                                    String assetName = trackItem.url;

                                    // Assets inside a playlist folder are opened under that
                                    // folder: folder "tracks" and url "a.mp3" give "tracks/a.mp3";
                                    // a null or empty folder uses the name as is.
                                    String folderName = (playlist != null) ? playlist.folder : null;
                                    String filename = assetName;
                                    if (folderName != null && !"".equals(folderName)) {
                                        filename = folderName + "/" + assetName;
                                    }

                                    // openFd throws IOException when the asset cannot be opened as
                                    // a file descriptor.
                                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    // Reset so we're ready for next time.
                                    pendingInfoTask = null;
                                    gettingTrackItem = null;

                                    // On failure the dialog still opens with the title and
                                    // description, since showTrackInfo runs with empty stream
                                    // details.
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                                    }
                                                }
                                        );
                                    }
                                }
                            } else {
                                UrlMetadataTask urlMetadataTask = new UrlMetadataTask(metadataListener);
                                pendingInfoTask = urlMetadataTask;

                                String urlString = trackItem.url;
                                urlMetadataTask.execute(new String[]{urlString});
                            }
                        }
                    } else {
                        // With no item to fetch, the progress dialog is removed in a posted
                        // runnable, after showDialog has returned.
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    }
                            );
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout once the delayed load fires.
        super.onDelayedAdLoad();

        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu is shown.
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = getSavedShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleModeMenuItem = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL :
                        // Play the tracks in order.
                        shuffleModeMenuItem = R.id.shuffle_mode_off;
                        break;
                    default :
                        break;
                }
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleModeMenuItem);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode;
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = getSavedRepeatMode();
                // Modes other than ALL_TRACKS and ONE_TRACK check the off item.
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS :
                        // Repeat all tracks in the list
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK :
                        // Repeat the current track
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    default :
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position set by onCreateContextMenu, and the group id selects
        // the action.
        int position = menuItem.getItemId();
        if (position != RecyclerView.NO_POSITION) {

            int menuGroup = menuItem.getGroupId();
            switch (menuGroup) {
                // Ringtone, notification and alarm first need the write-settings grant, then
                // storage permission; either step may finish later through onActivityResult or
                // onRequestPermissionsResult. A disabled feature breaks out and still returns
                // true.
                case 1 :
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }
                    break;
                case 2 :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }
                    break;
                case 3 :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }
                    break;
                case 4 :
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // do-while(false) acts as a block that break can leave early after an
                        // error toast.
                        do {
                            if (playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                break;
                            }

                            AudioItem item = playlist.getItem(position);
                            if (item == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                break;
                            }

                            String listeningTo = buildListeningText(item);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } while (false);

                        if (shareIntent != null) {
                            startActivity(shareIntent);

                            return true;
                        }
                    }
                    break;
                // Showing dialog 3 starts the fetch, because onPrepareDialog reads
                // gettingTrackItem and picks the task; true is returned even when no item was
                // found.
                case 6 :	// track info
                    // get the info and show it in a dialog
                    do {
                        if (playlist == null) {
                            break;
                        }

                        AudioItem item = playlist.getItem(position);
                        if (item == null) {
                            break;
                        }

                        item.type.isLiveStream();

                        gettingTrackItem = item;

                        showDialog(3);	// loading_track_info
                    } while (false);

                    return true;
                // Only cacheable, non-live items qualify. The PLAY intent carries the position,
                // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
                // file, and is itself wrapped in a PendingIntent handed to the cache service with
                // the download request.
                case 11 :
                    // download and play
                    do {
                        if (playlist == null) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            break;
                        }

                        if (!audioItem.isCacheable()) {
                            break;
                        }

                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        // Distinct request codes from IdGenerator.next keep these PendingIntents
                        // apart, because the system treats PendingIntents whose intents differ
                        // only in extras as the same one when the request code matches.
                        int requestCode = IdGenerator.next();

                        final Playlist finalPlaylist = playlist;

                        String title = audioItem.title;

                        Intent callbackIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY",
                                null, Audio548615.this, AudioService.class);
                        callbackIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
                        callbackIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

                        if (finalPlaylist != null) {
                            callbackIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", finalPlaylist.id);
                        }

                        callbackIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            callbackIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
                        }

                        String fileName = "Audio548615_playlist.json";
                        Intent loadPlaylistIntent = Audio548615_PlaylistManager.createLoadIntent(Audio548615.this, fileName);
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(Audio548615.this, IdGenerator.next(), loadPlaylistIntent, 0);
                        callbackIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent audioIntent = PendingIntent.getService(Audio548615.this, requestCode, callbackIntent, 0);
                        if (audioIntent != null) {
                            // A bound cache service gets the call directly; otherwise it is
                            // started with a DOWNLOAD intent carrying the same PendingIntent and
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, audioIntent);
                            } else {
                                // Let the AudioCacheService download the file and then start the audio service
                                Intent startIntentService = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntentService.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                                startIntentService.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
                                startIntentService.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", audioIntent);
                                startService(startIntentService);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } while (false);

                    return true;
                // Download only: the same checks as download and play, with no callback, and
                // AUTOPLAY false on the start-service path.
                case 12 :
                    // download file
                    do {
                        if (playlist == null) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            break;
                        }

                        if (!audioItem.isCacheable()) {
                            break;
                        }

                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            // Let the AudioCacheService start the download
                            Intent startIntentService = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntentService.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                            startIntentService.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
                            startService(startIntentService);
                        }
                    } while (false);
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13 :
                    // cancel download
                    do {
                        if (playlist == null || audioCacheService == null) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            break;
                        }

                        audioCacheService.cancelDownload(audioItem.url);
                    } while (false);
                    return true;
                // Both groups play the track at this position.
                case 14 :
                case 15 :
                    // play the track
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                // Pause applies only when the service holds this playlist and the position is its
                // current track; autoplay is switched off first.
                case 16 :
                    // pause
                    do {
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (!currentPlaylist) {
                            break;
                        }
                        if (!playlist.isCurrentIndex(position)) {
                            break;
                        }
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent startServiceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio548615.this,
                                audioService.getClass());
                        startService(startServiceIntent);
                    } while (false);
                    return true;
                // Stop follows the same checks as pause.
                case 17 :
                    // stop
                    do {
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (!currentPlaylist) {
                            break;
                        }
                        if (!playlist.isCurrentIndex(position)) {
                            break;
                        }
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent startServiceIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio548615.this,
                                audioService.getClass());
                        startService(startServiceIntent);
                    } while (false);
                    return true;
                // On the current track of the playing playlist the service seeks to 0 and the
                // saved progress is reset; on any other track only the saved progress is reset,
                // which needs the cache service. Rows are re-bound when something changed.
                case 18 :
                    // rewind to the start
                    do {
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        boolean changed = false;
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // - clear the bookmark
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } while (false);
                    return true;
                // Deletes the cached file directly when bound, otherwise through a DELETE
                // start-service intent.
                case 19 :
                    do {
                        if (playlist == null) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            // Let the AudioCacheService delete the file
                            Intent startIntentService = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntentService.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
                            startService(startIntentService);
                        }
                    } while (false);
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Groups that break out of the switch still count as handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // Plays the track at the given position.
    private void playTrack(int position) {
        // The index is set before the item is read, so playlist and adapter agree on the current
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // recyclerView has to be set; a null adapter or item, or no service, means nothing is
        // started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Start the audio service for our audio file.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntentService = new Intent(audioService.getPlayAction(),
                    null, Audio548615.this, audioService.getClass());

            startIntentService.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
            startService(startIntentService);

            // Forces the next setTrackTitle to look the title view up again.
            titleView = null;

            // audioService can still be set after onServiceDisconnected; the same play intent is
            // then used to bind again, and onServiceConnected refreshes the controls instead of
            // the call below.
            if (serviceBound == false) {
                // begin waiting for service binding
                serviceBinding = true;
                bindService(startIntentService, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Runs when the player service binds, after a bind from onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The get result is checked for null before the steps that need a service;
            // updatePlayerControls and isPlayingThisPlaylist handle a null service themselves.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null) {
                // A service found paused on this playlist restarts the blinking time label.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getState();

                    if (playerState == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes the activity's playlist
                    // without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Use the service's copy of this playlist.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // When the service holds this playlist under another instance, the
                            // activity adopts the service's object and rebinds the adapter to it,
                            // so both sides share one object from here on.
                            playlist = servicePlaylist;

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Pending autoplay runs here when the service was not yet available as the
                    // playlist was shown; the flags are reset so it runs once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // Indicators are refreshed from the stored modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is switched to the shared cache file and the per-activity file is merged
            // and deleted before the CacheUpdateTask starts, so the task reads cache state after
            // both calls have returned.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // Switch to the cache file shared by all playlists.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio548615_cache.dat");
            // A new task per connection; the field is overwritten and onStop cancels whichever
            // task it holds last.
            cacheTask = new CacheUpdateTask();
            cacheTask.audio = Audio548615.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, and does nothing until
     * currentTimeView has been looked up; paused states start the timer and resetBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Re-finds the seek bar on every call. When the service plays this playlist the bar is enabled
     * and, if prepared, gets the duration as maximum, the position, both time labels and, while
     * playing, a progressUpdater tick a second later; otherwise everything is zeroed, the title
     * reads no_track and rows are re-bound.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // an error message or text from a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String position = "";
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service shows as 0 with the label "0:00"; the total time uses
                    // the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        position = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);

                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    String total = "";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        total = TimeFormatter.format(totalTime);
                    } else {
                        total = "0:00";
                    }
                    setTotalTimeText(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags seek, and
                // only while the service plays this playlist; the label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            boolean currentPlaylist = isPlayingThisPlaylist();

                            if (currentPlaylist) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking only after the time view has been looked up, and leaves the label visible.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service once a second and reschedules itself only while the service is playing and
     * seekBar is set, so a pause or onStop, which sets seekBar to null, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // A -1 position goes to the seek bar as is, and the label shows "0:00".
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row and player state each time the activity leaves the foreground.
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded: after a completed expansion it is expanded
        // again, and after a save it is loaded from the file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio548615_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000l);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceStateBundle) {
        super.onSaveInstanceState(saveInstanceStateBundle);

        // The keys written here have to match the ones onCreate reads.
        if (gettingTrackItem != null) {
            saveInstanceStateBundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        String lastUrlString = lastUrl;
        saveInstanceStateBundle.putString("LastBad7Html", lastUrlString);

        saveInstanceStateBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset replaces trackInfoScrollY before saving, so the dialog
                // reopens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceStateBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveInstanceStateBundle.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceStateBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceStateBundle.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceStateBundle.putString("TrackInfoYear", trackInfoYear);
        saveInstanceStateBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceStateBundle.putString("TrackInfoDescription", trackInfoDescription);

        saveInstanceStateBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveInstanceStateBundle.putBoolean("NeedRefreshAction", refreshNeeded);

        saveInstanceStateBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstanceStateBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true ;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind while one is pending; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound) {   // Not bound yet?  Better do it now.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntentService = new Intent("com.zalrerel.Elissa.audio.action.START", null, Audio548615.this, AudioService.class);
                startIntentService.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
                bindService(startIntentService, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound the same way; its connection starts the cache reconciliation.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when not already registered.
        if (audioServiceReceiver == null) {
            IntentFilter servicesFilter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
            servicesFilter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            servicesFilter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
            servicesFilter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
            servicesFilter.addAction("com.zalrerel.Elissa.broadcast.ERROR");

            servicesFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio548615.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, servicesFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter servicesFilter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
            servicesFilter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");

            servicesFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio548615.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, servicesFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter servicesFilter = new IntentFilter("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            servicesFilter.addAction("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            servicesFilter.addAction("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            servicesFilter.addAction("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            servicesFilter.addAction("com.zalrerel.Elissa.Audio548615.PlaylistManager.broadcast.ERROR");

            servicesFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio548615.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, servicesFilter);
            }
        }

        // Shows the idle or current player state before any binding completes.
        updatePlayerControls();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio548615_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // After cancel(true), onCancelled runs instead of onPostExecute, so no rows are re-bound
        // from a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when either flag is set, because a connection that is still binding is
        // registered too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next onStart and updatePlayerControls find them
        // again; progressUpdater also stops once seekBar is null.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the item being fetched is forgotten.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        gettingTrackItem = null;

        // Clearing audioService makes the null checks in receivers and handlers treat the service
        // as gone.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored position
        // when the first result is a grant; an empty result array means the request was cancelled.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

}
