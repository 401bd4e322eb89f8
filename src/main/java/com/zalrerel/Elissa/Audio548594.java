/*
 * Shows a playlist screen and drives playback of it through a bound AudioService. The playlist is
 * built directly from resource arrays when it is not expandable. Otherwise
 * Audio548594_PlaylistManager loads, expands and saves it as JSON, and hands the result back
 * through a static shared slot plus a local broadcast. Both AudioService and AudioCacheService are
 * bound and three local receivers are registered in onStart, and all of them are released in
 * onStop. Each cache connection starts a background pass that reconciles per-URL cache state with
 * the playlist and the player. Context-menu actions download, delete, share, show track metadata
 * or set a track as a system sound, and the sound path runs through a write-settings screen and a
 * storage permission request before SetRingtoneService is started.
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
 * Activity that is the click listener for the transport buttons and also the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshList, so row taps and long presses
 * come back here carrying a track index.
 */
public class Audio548594
	extends AndromoActivity
	implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//region Constants
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the waiting dialog
	 * is also what starts the metadata fetch for gettingTrackInfo.
	 */
	private static final int DIALOG_WAITING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to continue the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes are both the runtime-permission request code and the pending permission
	 * type; requestSaveAudioPermission and onRequestPermissionsResult map 1, 2 and 3 to
	 * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Each context menu item carries its action as the group id and the playlist row index as the
	 * item id; onContextItemSelected switches on the group and reads the index back from
	 * getItemId.
	 */
	private static final int CONTEXT_MENU_GROUP_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_SELECTED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_PLAYER = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_PLAYER = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	//endregion

	//region Helper Methods
	private static String getEventName() {
		// Produces "audio_event": the lowercased type name followed by the suffix.
		return "Audio".toLowerCase() + "_event";
	}
	//endregion

	//region Fields
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; kept even when the title view is missing, saved in the
	 * instance state, and compared with the no_track string to decide whether a new title should
	 * replace it.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder's service reference and cleared in onDestroy; most
	 * playback actions check it for null and do nothing without it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with cacheBindingRequested, this tracks the cache service binding: the request flag
	 * is set before bindService so onStart does not bind twice before the connection arrives, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindingRequested;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started on every cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track-info fields below are the contents of the track info dialog; onSaveInstanceState
	 * and onCreate carry them across recreation so the dialog can be refilled by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched; set before the waiting dialog is shown and cleared
	 * when the fetch completes, fails or is cancelled. A non-null value restored in onCreate makes
	 * an expandable playlist load with a zero age limit.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task; cancelled in onDestroy and when the waiting dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info query returned null; hasChangedHtml is false for it,
	 * so the next request for that stream skips the query. Written from the stream task's listener
	 * and read in onPrepareDialog.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list is expandable; selects the playlist-manager path (load,
	 * expand, save) instead of building the playlist directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected plays track 0 once and clears it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; null until the options menu is created, or when the menu has no refresh
	 * item, so showRefreshIndicator must defer through progressShown.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Pending-spinner flag: true means the refresh spinner should appear as soon as
	 * refreshMenuItem exists; saved across rotation.
	 */
	private boolean progressShown;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open; cleared by its OK button or cancel, saved across
	 * rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list; replaced by the manager's shared playlist on PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED, or by the service's own object when onServiceConnected finds the same
	 * playlist there.
	 */
	private Playlist playlist;
	private CacheLoadTask playlistTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it with the application name resource id, which share texts use when
	 * a track gives no text.
	 */
	int sourceId = -1;
	/**
	 * Pending sound request: the request type and row index are held here while the write-settings
	 * screen or the permission dialog is up; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, skip buttons and time texts; applyToolbarColor replaces this
	 * starting value when an accent color is given or a toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyToolbarColor derives it
	 * from the toolbar theme and primaryColor.
	 */
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Visibility phase of the blinking current-time text, flipped on each progressBlinker tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main thread; dialog work from task callbacks and
	 * onPrepareDialog is posted through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play from the AutoPlayTrack intent extra, -1 for none; whichever of refreshList or
	 * onServiceConnected plays it first resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	//endregion

	//region Boolean Properties: isDetailActivity, isParentReachable, isToolbarEnabled, getHandleCustomWindowColor
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	//endregion

	//region String Properties: getActivityTitleForAnalytics, getActivityTypeForAnalytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548594_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	//endregion

	//region Overrides
	@Override
	protected void setContentView() {

		// Inflates audio_main, which must contain the music_controls stub, the recycler and the
		// content ad layout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region Overrides: onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Needed before onStart registers the three local receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		/*
		 * Set up the toolbar.
		 */

		setToolbarTitle(R.string.Audio548594_activity_title);

		// Replaces the stub with the music_controls layout; with the inflated id set to NO_ID, the
		// inflated root keeps whatever id its own layout gives it instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need this activity as their click listener.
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
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// refreshList returns early until this field is set, so the default playlist below must be
		// built after this point for its adapter to be attached.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);  // Improves performance if the RecyclerView size does not change.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled when no value was set before onCreate.
		if (sourceId == -1) {
			sourceId = AppInfo.getAppNameResId(this);
		}

		/*
		 * Read the saved instance state
		 */

		boolean useDefaultPlaylist = true;
		// On recreation the dialog and menu state are restored first; a restored gettingTrackInfo
		// means a metadata fetch was in flight, which turns off the default one-day age limit for
		// the load below.
		if (savedInstanceState != null) {

			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfo != null) {
				useDefaultPlaylist = false;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Puts the saved title back on the control bar at once, before any service
				// broadcast arrives.
				setTrackTitle(this.statusText);
			}
			this.progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/*
		 * Get the intent information
		 */

		Intent intent = getIntent();
		if (intent != null) {
			// Row to auto-play, or -1; refreshList or onServiceConnected consumes it once the
			// playlist and service are both available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on every creation, so auto-play of track 0 only happens if something later sets
		// this flag.
		autoPlayOnLoad = false;

		/*
		 * Prepare the expandable playlist.
		 */

		if (Audio548594_PlaylistManager.isLoading(this)) {

			/*
			 * Playlist manager is already loading: update the UI.
			 */
			if (savedInstanceState == null) {
				// The manager is already loading; on a first creation expandability is read from
				// the resources, on recreation the restored flags are kept. The refresh item is
				// kept exactly when the playlist is expandable.
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548594_track_types, R.array.Audio548594_track_files);
			}
			// Shows the spinner if the running job is an expansion; the result arrives later as a
			// PLAYLIST_EXPANDED broadcast.
			if (Audio548594_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}
		else {

			/*
			 * Playlist manager is NOT loading: start the load process if necessary, or set up the default playlist.
			 */
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548594_track_types, R.array.Audio548594_track_files);
			// Expandable: ask the manager to load the saved JSON. The age limit is 0 when track
			// info is showing or being fetched, and 86400000 ms (24 hours) otherwise.
			if (this.playlistExpandable) {
				/*
				 * This is an expandable playlist so load it, unless we're viewing track info or getting track info.
				 */
				this.refreshNeeded = true;
				loadPlaylist((this.showingTrackInfo || !useDefaultPlaylist) ? 0L : 86400000L);
			}
			else {
				/*
				 * This isn't an expandable playlist so just set the default playlist.
				 */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path and ownerClassName here must stay in step with those used in expandPlaylist.
				expander.path = "Audio548594/playlist_990964_869643_548594";
				// Builds the playlist straight from the four parallel resource arrays (files,
				// titles, descriptions, types); the shuffle and repeat modes come from the stored
				// preferences.
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio548594_track_files, R.array.Audio548594_track_titles, R.array.Audio548594_track_descriptions, R.array.Audio548594_track_types);
				trackExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				// Building the playlist before refreshList matters: refreshList hands this field
				// to the adapter and may start an auto-play track.
				this.playlist = trackExpander.build();
				refreshList();
			}
		}

		// Lets the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no accent color is known yet, so the toolbar theme's primary color is used for
		// the controls.
		applyToolbarColor(-1);
	}
	//endregion

	//region loadPlaylist, savePlaylist, expandPlaylist
	private void loadPlaylist(long maxAgeMillisecs) {

		// Asks the playlist manager to read the JSON file if it is newer than the age limit; the
		// outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
		// starts expandPlaylist.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548594.PlaylistManager.action.LOAD", null, this, Audio548594_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548594_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	private void savePlaylist() {

		// Saves through the manager service under the same JSON file name used by loadPlaylist and
		// expandPlaylist.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548594.PlaylistManager.action.SAVE", null, this, Audio548594_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548594_playlist.json");
		// The static shared slot is filled before startService so the manager reads this playlist
		// when it handles SAVE.
		Audio548594_PlaylistManager.setSharedPlaylist(this.playlist);
		this.startService(intent);
	}

	private void expandPlaylist() {

		// Rebuilds the playlist from the resource arrays in the manager service, which also saves
		// it (SAVE_AFTER_EXPANDING); the result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548594_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio548594/playlist_990964_869643_548594";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// An empty playlist carrying the path, modes and owner is shared before the service starts;
		// the tracks come from the resource arrays named in the extras.
		Audio548594_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548594_track_files);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548594_track_titles);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548594_track_descriptions);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548594_track_types);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548594_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it, or
		// until onStop.
		showRefreshIndicator();
	}
	//endregion

	//region refreshList
	private void refreshList() {

		// Called from onCreate, playlist broadcasts and nowhere before the recycler exists, so the
		// early return only guards an unset field.
		if (recyclerView == null) {
			// View hasn't been created yet.
			return;
		}
		// First call creates the adapter with this activity as all three listeners; later calls
		// only swap the playlist, so the adapter and its listeners stay in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548594));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		/*
		 * Restore the list index the user was viewing when the activity paused.
		 */

		SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
		// Scrolls back to listIndex, the first fully visible row stored by savePlaybackState, with
		// 0 when nothing was stored.
		if (sharedPreferences != null) {

			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		/*
		 * Start the requested track if the player is stopped, or paused on another playlist.
		 */

		if (playlist != null && audioService != null) {

			// Auto-play starts only when the player is stopped, or paused on a different playlist.
			// For example, with autoPlayTrack 2 and the service paused on this same playlist,
			// nothing restarts, yet autoPlayTrack is still reset to -1.
			boolean isPlayingThisPlaylist;
			if (autoPlayTrack >= 0) {
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not playback started, so the extra is acted on at most once.
				autoPlayTrack = -1;
			}
			else {
				// Without a requested row, playback of row 0 happens only when autoPlayOnLoad is
				// set; otherwise the method ends here.
				if (!autoPlayOnLoad) {
					return;
				}
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}
	//endregion

	//region UserLeaveHint

	@Override
	protected void onUserLeaveHint() {
	}
	//endregion

	//region Context Menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {

		// An invalid index, or no playlist yet, leaves the menu empty.
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			return;
		}

		// Every item added below uses the row index as its item id so onContextItemSelected can
		// find the row again.
		AudioItem item = this.playlist.getItem(index);
		if (item != null) {

			menu.setHeaderTitle(item.title);

			// Track info is offered only when the row has an item.
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else {

			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a device with phone service.
		if (ringtoneMenuEnabled && hasPhoneService()) {

			menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {

			menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {

			menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {

			menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist row index set in onCreateContextMenu.
		int itemId = item.getItemId();
		// -1 is never a row index, so such items go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem sourceItem = this.playlist.getItem(itemId);
					if (sourceItem != null) {
						sourceItem.type.isLiveStream();
						// Has to be set before showDialog, because onPrepareDialog for the waiting
						// dialog reads this field to choose and start the metadata task.
						this.gettingTrackInfo = sourceItem;  // Used for showing/hiding the dialog
						showDialog(DIALOG_WAITING_TRACK_INFO);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_STOP_PLAYER:
				// Stops only when the service holds this playlist and the selected row is its
				// current track; any other row is consumed without effect.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;
			case CONTEXT_MENU_RESET_POSITION: {
				// If the row is the current track of this playlist in the service, playback seeks
				// to 0 and the cached progress is reset too; for any other row only the cached
				// progress is reset. The list is redrawn so the row's progress display updates.
				boolean positionReset = false;
				if (audioService != null && playlist != null) {
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
						}
						positionReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			case CONTEXT_MENU_GROUP_PAUSE_PLAYER:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;
			// Downloads the track and asks the service to play it once the download is done; items
			// that are not cacheable, or are live streams, are ignored.
			case CONTEXT_MENU_GROUP_CACHE:
				if (this.playlist == null) {
					return true;
				}
				AudioItem cacheCandidateItem = this.playlist.getItem(itemId);
				if (cacheCandidateItem == null) {
					return true;
				}
				if (!cacheCandidateItem.isCacheable() || cacheCandidateItem.type.isLiveStream()) {
					return true;
				}

				/*
				 * The track can be downloaded and it's not a live stream, so download it.
				 */
				int requestCode = IdGenerator.next();
				// The PLAY intent carries the row index, this playlist's id, the manager's action
				// prefix, the title when not empty, and a nested PendingIntent that reloads the
				// playlist from its JSON file.
				Playlist p = this.playlist;
				String itemTitle = cacheCandidateItem.title;
				Intent autoPlayIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
				autoPlayIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", itemId);
				autoPlayIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
				if (p != null) {
					autoPlayIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", p.id);
				}
				autoPlayIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548594_PlaylistManager.getActionPrefix());
				if (itemTitle != null && !itemTitle.isEmpty()) {
					autoPlayIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", itemTitle);
				}
				Intent loadPlaylistIntent = Audio548594_PlaylistManager.createLoadIntent(this, "Audio548594_playlist.json");
				// Each PendingIntent gets a fresh request code from IdGenerator; since extras do
				// not count when Android matches PendingIntents, distinct request codes keep one
				// request from reusing another's intent.
				autoPlayIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
				PendingIntent autoPlayIntentPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
				if (autoPlayIntentPending != null) {

					// Use the Audio Cache Service, if available, to download and resume playback
					if (this.audioCacheService != null) {

						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// starts the service with the same URL and play-after-download
						// PendingIntent.
						this.audioCacheService.download(cacheCandidateItem.url, false, true, autoPlayIntentPending);
					}
					else {

						// Ask the Audio Cache Service to download and resume playback
						Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", cacheCandidateItem.url);
						downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", autoPlayIntentPending);
						this.startService(downloadIntent);
					}
				}
				else {
					// Shown when no PendingIntent could be obtained; nothing is downloaded.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				break;
			// Plain download with AUTOPLAY false: the file is cached but nothing plays afterwards.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (this.playlist == null) {
					return true;
				}
				AudioItem downloadCandidateItem = this.playlist.getItem(itemId);
				if (downloadCandidateItem == null) {
					return true;
				}
				if (!downloadCandidateItem.isCacheable() || downloadCandidateItem.type.isLiveStream()) {
					return true;
				}

				if (this.audioCacheService != null) {
					this.audioCacheService.downloadFile(downloadCandidateItem.url);
				}
				else {
					Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", downloadCandidateItem.url);
					downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
				}
				return true;
			// Cancelling needs a bound cache service; without one the request is dropped.
			case CONTEXT_MENU_GROUP_CANCEL:
				if (this.playlist == null || audioCacheService == null) {
					return true;
				}
				AudioItem cancelCandidateItem = this.playlist.getItem(itemId);
				if (cancelCandidateItem == null) {
					return true;
				}

				audioCacheService.cancelDownload(cancelCandidateItem.url);
				return true;
			// Both play groups start the selected row through playTrack.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_SELECTED:
				this.playTrack(itemId);
				break;
			// Removes the row's cached file, directly through the bound service or through the
			// DELETE action when unbound.
			case CONTEXT_MENU_DELETE_FROM_CACHE:
				if (this.playlist == null) {
					return true;
				}
				AudioItem deleteCandidateItem = this.playlist.getItem(itemId);
				if (deleteCandidateItem == null) {
					return true;
				}

				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(deleteCandidateItem.url);
				}
				else {
					Intent deleteIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", deleteCandidateItem.url);
					this.startService(deleteIntent);
				}
				return true;
			// Sound requests run in up to three steps: the write-settings screen when
			// canWriteSettings is false, then the storage permission, then setAudioAsSound; the
			// row index travels in pendingTrackIndex between steps.
			case CONTEXT_MENU_GROUP_SET_AS_ALARM:
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
					}
					else {
						requestSaveAudioPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
					}
					else {
						requestSaveAudioPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
					else {
						requestSaveAudioPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(itemId);
						if (shareItem != null) {

							// Share text is the row's listening text, or the listening_to string
							// with the app name when the row yields no text.
							String listeningText = buildListeningText(shareItem);
							String shareText = listeningText.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, sourceId))
								: listeningText;

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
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
	//endregion

	//region Other Menu Handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu. This adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The share and refresh items are then kept or removed according to the flags below.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share menu item as an action button, or remove it.
		if (shareButtonEnabled) {
			// With the share button enabled, the share item is always shown as an action with the
			// share icon; otherwise it is removed from the menu.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item; a spinner deferred by progressShown is
		// shown now that the item exists.
		if (refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShown) {

				showRefreshIndicator();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the menu item that corresponds to the current shuffle mode
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored shuffle mode: off for SEQUENTIAL, on
		// for every other mode.
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		// Check the menu item that corresponds to the current repeat mode
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				// Starts with repeat off; ONE_TRACK and ALL_TRACKS replace it.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(id);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items that set this to false are passed on to the base class at the end.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:

				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh: {

				// Saves the scroll position and current track, then rebuilds the playlist from
				// resources through the manager.
				this.savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				}
				break;
			case R.id.share: {

					String shareText = "";
					// When the service has a prepared track, its now-playing text is used; e.g.
					// now-playing text "Song" on a remote item gives the listening_to text for
					// "Song", a space, then the item's URL.
					if (this.audioService != null && this.audioService.isPrepared()) {

						String audioTitle = this.audioService.getNowPlayingText();
						if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, audioTitle);
						}

						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + audioItem.url;
						}
					}
					else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						// Without a prepared track, the text comes from this playlist's current
						// row.
						shareText = buildListeningText(playlist.getCurrentItem());
					}
					// Empty text falls back to the listening_to string with the app name.
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
					}

					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);

				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				break;
			// The shuffle items change the mode but report unhandled, so the base class also sees
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Repeat items apply only when a playlist exists; without one they are left to the
			// base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				handled = false;
				break;
			default:
				handled = false;
				break;
		}

		// Handled items return true without calling the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the stored PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored;
	 * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {

			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Playlist, service and SEQUENTIAL are consulted only when no shuffle mode was read from
		// preferences.
		if (shuffleMode == null) {

			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same pattern as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {

			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes, separate from the
	 * getPreferences store that savePlaybackState uses for the scroll position.
	 */
	private SharedPreferences getActivityPreferences() {
		return this.getSharedPreferences("com.zalrerel.Elissa.AudioActivity", MODE_PRIVATE);
	}
	//endregion

	//region Pause and Resume
	@Override
	protected void onPause() {

		super.onPause();

		// Stores the first fully visible row and current track on every pause, so refreshList can
		// scroll back later.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Coming back to an expandable playlist re-syncs with the manager: EXPANDED status expands
		// again, SAVED loads the file with the one-day limit, any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio548594_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		// Retries the content ad in the same layout that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	//endregion

	//region onRestoreInstanceState
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}
	//endregion

	//region onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

		// Written only while a fetch is pending; onCreate treats its presence as a sign of an
		// interrupted fetch.
		if (this.gettingTrackInfo != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}

		bundle.putString("LastBad7Html", this.lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Scroll offset is read from the live dialog view so the description reopens at the same
		// spot after recreation.
		if (this.showingTrackInfo && this.trackInfoView != null) {

			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save the refresh menu state for when we onRestore for rotation
		bundle.putBoolean("StartProgressWhenActionReady", this.progressShown);
		// progressShown, saved on the line above, lets the spinner come back once the menu is
		// rebuilt after rotation.
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	//endregion

	//region onRetainCustomNonConfigurationInstance
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//endregion

	//region onDestroy
	@Override
	protected void onDestroy() {

		// Cancels any metadata fetch and forgets the pending item before the activity goes away.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfo = null;

		// Stops the current-time blinking.
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		// Bindings and receivers are already released in onStop; only the service reference is
		// dropped here.
		audioService = null;

		super.onDestroy();
	}
	//endregion

	//region onStart
	@Override
	protected void onStart() {

		super.onStart();

		// Player type is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Bind to the AudioService.
		 */

		if (!serviceBound && !bindingRequested) {

			// Flag is set before bindService so a second onStart before the connection arrives
			// does not bind twice; START with player type 0 and BIND_AUTO_CREATE creates the
			// service if it is not running.
			bindingRequested = true;
			Intent startServiceIntent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			this.bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; its connection starts the cache sync pass.
		if (!cacheBound && !cacheBindingRequested) {
			cacheBindingRequested = true;
			bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/*
		 * Register broadcast receivers
		 */

		if (audioServiceReceiver == null) {
			// Each receiver is registered with the local broadcast manager only while started; the
			// null checks keep one registration each, and onStop unregisters and clears them.
			IntentFilter broadcastFilter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneSetFilter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
			ringtoneSetFilter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
			ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Until the service connects this shows the no-track state; onServiceConnected refreshes
		// again with real state.
		refreshPlaybackUi();
	}
	//endregion

	//region onStop
	@Override
	protected void onStop() {

		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio548594_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// Stops the cache pass; its loop checks isCancelled and its onPostExecute is skipped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is done when either the binding is live or only requested, and both flags are
		// reset so the next onStart binds again.
		if (serviceBound || bindingRequested) {
			this.unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (cacheBound || cacheBindingRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingRequested = false;
		}

		// Unregistered in onStop to match registration in onStart, and cleared so onStart creates
		// new receivers.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes the next lookup find them again, and a null seekBar
		// stops the progressUpdater chain.
		titleView = null;
		seekBar = null;
		// Collapses the spinner and drops any pending spinner request.
		hideRefreshIndicator();
	}
	//endregion

	//region setTrackTitle, setTotalTimeText, setCurrentTimeText
	private void setTrackTitle(String title) {

		// statusText is updated even when no title view is found, so the saved instance state
		// still holds the latest title.
		statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void setTotalTimeText(String time) {

		// Time views are looked up once and cached; onStop does not clear them.
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {

		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}
	}
	//endregion

	//region Refresh Action
	private void showRefreshIndicator() {

		// Without the menu item the flag stays true and onCreateOptionsMenu shows the spinner
		// later; once the item is expanded the request is consumed.
		progressShown = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressShown = false;
		}
	}

	private void hideRefreshIndicator() {

		// Collapses the refresh action view and clears any pending spinner request.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressShown = false;
	}
	//endregion

	//region User Action Methods

	@Override
	public void onClick(View sourceView) {

		// The id of the clicked view selects the action.
		if (sourceView == null) {
			return;
		}
		int id = sourceView.getId();

		// Play hands this playlist to the service and plays its current row, or row 0 when there
		// is no playlist.
		if (id == R.id.play) {
			if (this.audioService != null) {

				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				startIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(stopIntent);
			}

		}
		else if (id == R.id.prev) {
			// When the service holds this playlist it moves to the previous track; otherwise only
			// the local cursor moves and the list is redrawn, with no playback.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(prevIntent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Next works like previous, advancing with the MANUAL reason when the service is not
			// on this playlist.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(nextIntent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {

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

	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	//endregion

	//region playTrack
	private void playTrack(int trackIndex) {

		// The playlist cursor is moved first so the service, which receives this same playlist,
		// starts from the chosen row.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioItem trackItem = null;
		// The item comes from the adapter; without an adapter or item for that row nothing is
		// started.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (trackItem != null && this.audioService != null) {

			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			startIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Clearing titleView makes refreshPlaybackUi treat the title as unset and write the
			// service's now-playing text.
			this.titleView = null;
			// If the service is not bound yet, the start intent is also used to bind; the
			// connection callback then refreshes the UI.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}
	//endregion

	//region UI Methods: updatePlayPauseButtons
	private void updatePlayPauseButtons(boolean playing) {

		// Pause is shown only while playing and while the service holds this playlist; play and
		// pause are never visible together.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	//endregion

	//region refreshPlaybackUi
	private void refreshPlaybackUi() {

		// Looked up on each call; without a seek bar in the layout nothing is updated.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}

		// Controls are live only when the service holds this playlist; otherwise the bar is reset
		// to a disabled, no-track state.
		if (this.audioService != null && isPlayingThisPlaylist()) {

			// Audio for this playlist is loaded or playing
			seekBar.setEnabled(true);

			// Before the player is prepared only the progress is zeroed; duration and position are
			// not known yet.
			if (this.audioService.isPrepared()) {

				// The seek bar spans the service's duration, so positions from the service and
				// from the bar share one scale.
				this.seekBar.setMax(this.audioService.getDuration());

				// Set the track name if it hasn't been set already.
				if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {

					setTrackTitle(this.audioService.getNowPlayingText());
				}

				// -1 means no position is known, shown as 0:00.
				int currentPosition = this.audioService.getCurrentPosition();
				if (currentPosition != -1) {

					this.seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {

					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// While playing, progressUpdater is scheduled to poll the position one second
				// later.
				if (this.audioService.isPlaying()) {

					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {

				this.seekBar.setProgress(0);
			}

			// A new listener is set on each refresh; user drags seek the service only while it
			// holds this playlist, but the time text follows the drag either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					if (fromUser && Audio548594.this.audioService != null) {

						if (isPlayingThisPlaylist()) {
							Audio548594.this.audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The play and pause buttons follow the service's playing state.
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
		else {

			// No audio or audio for another playlist is loaded or playing
			seekBar.setEnabled(false);
			// Any other playlist's audio leaves this screen showing zero progress, 0:00 times and
			// the no_track title.
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			// Also makes sure the current time is visible, not left in a blink phase.
			startTitleBlink();

			// Redraws rows so per-row state matches a player that is not on this playlist.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick flips the current-time text; blinkState starts false, so the first tick hides it
	 * and the second shows it again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (Audio548594.this.timeCurrentView != null) {

				Audio548594.this.timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !(blinkState);
			}
		}
	});

	// Stops the blinking of the current time and leaves it visible.
	private void startTitleBlink() {

		// Without a blinker or a current-time view, blinking is left as it is.
		if (this.progressBlinker == null || this.timeCurrentView == null) {
			return;
		}
		this.progressBlinker.stop();
		// Shown explicitly because blinking might have stopped in the hidden phase.
		this.timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void resetProgress() {

		// Finds the seek bar if onStop cleared it, then zeroes the progress and time.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Polls the service position once a second; the chain ends when the service or seek bar is
	 * gone or playback is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			// -1 means no known position; then the bar is set to -1 and the text to 0:00.
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {

				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else {

				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			// Reposted only while playing, so pausing ends the chain; the Playing broadcast calls
			// refreshPlaybackUi, which starts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	//endregion

	//region Broadcast Intent Receivers
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Updates the control bar from AudioService broadcasts, which are acted on only while the
		 * service holds this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!(isPlayingThisPlaylist())) {
				// Ignore broadcasts for other playlists
				return;
			}

			if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
				intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

				// State name from the broadcast; Enum.valueOf throws for a name with no matching
				// constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				// Preparing shows pause with zeroed progress; Playing refreshes the whole bar,
				// which also restarts polling; Paused starts blinking the time; Stopped resets
				// progress and blanks the title unless it already reads no_track.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {

							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:

						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Paused:

						updatePlayPauseButtons(false);
						if (progressBlinker != null) {

							progressBlinker.start();
						}
						break;
					case Stopped:

						resetProgress();
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their play state follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// Seek positions from the service move the bar and the time text.
					int seekPosition = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Empty or missing now-playing text shows no_track; while the player is stopped,
				// an incoming title is replaced by an empty one when a title other than no_track
				// is already showing.
				String nowPlayingText = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			// Track changes need no handling here; state broadcasts refresh the bar.
			if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action)) {

				// No action is needed
				return;
			}

			if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action)) {

				// An error message, when present, takes the title's place.
				String errorMessage = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {

					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered for the set-ringtone outcome broadcasts; both actions are accepted and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// No action is needed
				return;
			}

			if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action)) {

				// No action is needed
				return;
			}
		}
	}

	/**
	 * Applies playlist-manager results: loaded or expanded playlists replace this screen's
	 * playlist, a failed load starts an expansion, and expansion errors hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares with the old playlist: true
				// when the service exists and either has no playlist or the same one. A service on
				// another screen's playlist is left alone.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// Stored modes are stamped on the loaded playlist so preference values take
				// precedence over those saved in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio548594_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new playlist to the service while keeping its current track
					// selected.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now carrying the stored modes, is written back through
					// the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// A paused player on this playlist gets the blinking current time back.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
				return;
			}

			if ("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}

			if ("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as PLAYLIST_LOADED except for the save, which the manager already
				// did because expandPlaylist set SAVE_AFTER_EXPANDING.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio548594_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {

					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when no shared playlist was found.
				hideRefreshIndicator();
				return;
			}

			if ("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				return;
			}

			if ("com.zalrerel.Elissa.Audio548594.PlaylistManager.broadcast.ERROR".equals(action)) {

				// No notification
				String typeName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
				// Load and save errors are ignored; only an expansion error changes the UI, by
				// hiding the spinner.
				if (typeName != null) {

					PlaylistStatus type = PlaylistStatus.valueOf(typeName);
					switch (type) {

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receiver with no registration in this class and no handling.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {

		// Without a service or a new playlist there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// A service playlist that is a different object and not the same playlist as the new
			// one is left untouched, and nothing is set on the service.
			if (!servicePlaylist.equals((Object) this.playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The service's cursor is kept when its item matches the service's current item;
				// otherwise the current item is found in the new list by item, then by URL. For
				// example, a cursor of -1 with the current URL at row 5 of the new list selects
				// row 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUrl(currentItem.url);
						}
					}
					else {
						index = -1;
					}
				}
				// Only a valid index is applied; otherwise the new list's own cursor is kept.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the player's state so rows show the right play state.
			newPlaylist.playerState = audioService.getState();
		}
		// Reached when the service had no playlist, or after the checks above; the start position
		// is reset each time.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder is cast to ServiceBinder and its reference unwrapped; later code checks
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Now that the service is known, the bar shows its real state.
			refreshPlaybackUi();

			// Blink the current time while this playlist is paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {

				// Blinks the current time when the service is paused on this playlist.
				if (progressBlinker != null) {

					progressBlinker.start();
				}
			}

			/*
			 * Share the playlist with the service, then start any requested track.
			 */

			if (playlist != null && audioService != null) {

				Playlist p;
				p = audioService.getPlaylist();
				// An empty or missing service playlist receives this one; when the service already
				// holds the same playlist, this screen adopts the service's object so both share
				// the cursor and state. A different playlist is left in the service.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				// A requested row wins over autoPlayOnLoad, and both requests are cleared so
				// neither plays again.
				if (autoPlayTrack >= 0) {

					// Begin auto playback
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else {
					if (autoPlayOnLoad) {

						// Begin auto playback
						playTrack(0);
						autoPlayOnLoad = false;
					}
				}
			}

			// Set the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			// Indicators are drawn once the modes can be read with the service present.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the bound flag is cleared; bindingRequested stays set, so onStart will not bind
			// again until onStop resets both flags.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The cache service is taken from the binder, pointed at the shared audio_cache.dat
			// and given this screen's Audio548594_cache.dat through mergeAndDelete before the sync
			// pass reads it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio548594_cache.dat");
			// A new sync pass runs on every connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio548594.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			// Connection loss also drops the playlist task reference.
			playlistTask = null;
		}
	};
	//endregion

	//region CacheSyncTask
	private boolean isCacheFilePresent(String fileName) {

		// False for an unbound service or a null or empty name; otherwise the path the service
		// gives for the name must exist on disk.
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Background pass that brings the cache service's per-URL state in line with the playlist and
	 * the player. It runs on a worker thread, reads the playlist and audio service once, and is
	 * cancelled in onStop.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; every field access goes through this activity.
		 */
		Audio548594 activity;

		/**
		 * Cancellation needs no cleanup; onPostExecute checks isCancelled itself.
		 */
		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] objects) {

			// Synchronize the cache states with the tracks of the playlist.
			Playlist currentPlaylist = this.activity.playlist;
			// Playlist and service are read once at the start, so later changes on the main thread
			// do not affect this pass.
			AudioService audioService = this.activity.audioService;
			boolean anyUpdated = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (currentPlaylist != null && this.activity.audioCacheService != null) {

				// Cache availability and download permission are read once for the whole pass.
				final boolean cacheEnabled = CacheSettings.isAvailable();
				final boolean canDownload = CacheSettings.isDownloadAllowed();

				if (audioService != null) {

					boolean isPlayingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty() is compared when the service is on another playlist;
					// current-track updates also require isPlayingThisPlaylist, so no row of this
					// list gets them then.
					AudioItem currentTrack = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// The loop ends early when onStop cancels the task.
					for (int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {

							final String url = track.url;

							final boolean isCurrentTrack = track.isSameAs(currentTrack);

							if (this.activity.audioCacheService.isTracked(url)) {

								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A row marked downloaded loses the mark when caching is off or
								// its file is gone; a row in DOWNLOADED state without the mark
								// gets the mark if the file is present, and otherwise drops to
								// NONE.
								if (cacheItem.downloaded) {

									if (!(cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName))) {

										this.activity.audioCacheService.setDownloaded(url, false);
										anyUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {

										this.activity.audioCacheService.setDownloaded(url, true);
									}
									else {

										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									anyUpdated = true;
								}

								// State is taken from the item read before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading when downloads are allowed; live
								// streams and rows that are not cacheable are not started.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {

									// Start the queued download
									if (track.isCacheable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(track.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentTrack)) {

									// A row still marked PLAYING or STREAMING that is not the
									// playing track of this playlist is reset to STOPPED.
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									anyUpdated = true;
								}
							}

							// Update the current track, if any
							if (isPlayingThisPlaylist && isCurrentTrack) {

								// The playing track is marked STREAMING or PLAYING from the
								// service, a paused one PAUSED; in any other player state the row
								// is skipped by continue and anyUpdated is not set for it.
								if (audioService.isPlaying()) {

									this.activity.audioCacheService.setStatus(url,
										audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
								}
								else {

									if (!audioService.isPaused()) {
										continue;
									}
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								anyUpdated = true;
							}
						}
					}
				}
				else {

					// Without a service only downloaded flags are reconciled, with the same rules
					// as above; play states are not touched.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem track = currentPlaylist.getItem(i);
						if (track == null) {
							continue;
						}

						final String url = track.url;

						if (this.activity.audioCacheService.isTracked(url)) {

							CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded) {

								if (cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {

									continue;
								}
								this.activity.audioCacheService.setDownloaded(url, false);
							}
							else {

								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

									continue;
								}
								if (cacheEnabled && this.activity.isCacheFilePresent(cacheItem.fileName)) {

									this.activity.audioCacheService.setDownloaded(url, true);
								}
								else {

									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							anyUpdated = true;
						}
					}
				}
			}
			else if (currentPlaylist != null) {

				AudioCacheService service = this.activity.audioCacheService;
			}

			// True when any cache entry changed, which tells onPostExecute to redraw.
			return new Boolean(anyUpdated);
		}

		@Override
		protected void onPostExecute(Object result) {

			// Redraws the list only when the pass was not cancelled, something changed and the
			// recycler still exists.
			final Boolean anyUpdated = (Boolean) result;

			if (!isCancelled() && anyUpdated && this.activity.recyclerView != null) {

				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	//endregion

	//region Play Selected
	private void requestSaveAudioPermission(int requestCode, int trackIndex) {

		// The request is remembered first so the rationale dialog and onRequestPermissionsResult
		// can finish it later.
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		boolean callAgain = true;
		// Without WRITE_EXTERNAL_STORAGE the permission is requested, with a confirm dialog first
		// when Android asks for a rationale; the result arrives in onRequestPermissionsResult
		// under the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; request the permission if confirmed.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									// The pending type doubles as the request code so
									// onRequestPermissionsResult can pick the sound type.
									ActivityCompat.requestPermissions(Audio548594.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or any other button clears the pending request.
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			// The sound is set later from onRequestPermissionsResult, not here.
			callAgain = false;
		}

		if (callAgain) {

			// With permission already granted, the request code maps straight to the
			// RingtoneManager type.
			switch (requestCode) {

				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request is complete, so nothing stays pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, row valid, not a live stream, and phone
	 * service for ringtones; the first failure shows a toast and stops.
	 */
	private void setAudioAsSound(int trackIndex, final int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem trackItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
		if (trackItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackItem.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
					getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the sound type go to SetRingtoneService; its outcome
		// comes back to SetRingtoneReceiver.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getTypeLabel(int audioType) {

		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		int typeLabelId = 0;
		switch (audioType) {

			case RingtoneManager.TYPE_RINGTONE:
				typeLabelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeLabelId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}

		return getString(typeLabelId);
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	//endregion

	//region Other Helper Methods
	private void savePlaybackState() {

		// Without a layout manager nothing is saved.
		if (layoutManager == null) {
			return;
		}
		// Save the list index the user is currently viewing
		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible; 0 is stored instead.
		if (firstVisibleIndex == -1) {
			firstVisibleIndex = 0;
		}
		SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {

			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {

				editor.putInt("listIndex", firstVisibleIndex);
				if (playlist != null) {
					// Player state name and current row are stored alongside the scroll position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity goes
				// on.
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {

		// True when the service holds a playlist that isSameAs this one, whether or not audio is
		// playing.
		return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {

		// Apply the new mode to this playlist and the service's playlist
		if (playlist != null) {
			// Turning shuffle on reshuffles this playlist; turning it off only changes the mode
			// and leaves the order as it is.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when there is no local playlist or its order
			// differs from the local one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// The indicator is redrawn, the mode stored under PLAYLIST_MODE, and a toast shown when a
		// message is given.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {

			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {

				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Notify the user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		// Update the shuffle mode indicator
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		// SEQUENTIAL restores the shuffle icon tinted with secondaryColor; SHUFFLE keeps the
		// current icon and tints it primaryColor.
		if (indicator != null) {

			int color;
			switch (shuffleMode) {

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {

			int color;
			// OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
			// primaryColor, and ALL_TRACKS the repeat icon in primaryColor.
			switch (repeatMode) {

				case OFF:

					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:

					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:

					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:

					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {

		// The mode is applied to the service, this playlist and the indicator, stored under
		// REPEAT_MODE, and announced when a message is given.
		if (audioService != null) {

			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {

			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {

				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}
	//endregion

	//region Show/Hide Dialogs
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog; for the info dialog it fills the view from the trackInfo
		// fields, and for the waiting dialog it starts the fetch.
		switch (id) {

			case DIALOG_TRACK_INFO:

				// Fills the view only while showingTrackInfo is set and the view exists.
				if (this.showingTrackInfo && this.trackInfoView != null) {

					TextView trackInfoTitleView;

					// (Title)
					trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {

						// A missing or empty title shows the track_has_no_title string.
						trackInfoTitleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
					}

					// (Artist)
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					// Each section (artist, album, year, stream info, description) shows its
					// heading, line and text only when its value is non-empty, and hides all three
					// otherwise.
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTitleView != null) {

							trackInfoTitleView.setText(this.trackInfoArtist);
							trackInfoTitleView.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (trackInfoTitleView != null) {
							trackInfoTitleView.setVisibility(View.GONE);
						}
					}

					// (Album)
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTitleView != null) {

							trackInfoTitleView.setText(this.trackInfoAlbum);
							trackInfoTitleView.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (trackInfoTitleView != null) {
							trackInfoTitleView.setVisibility(View.GONE);
						}
					}

					// (Year)
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTitleView != null) {

							trackInfoTitleView.setText(this.trackInfoYear);
							trackInfoTitleView.setVisibility(View.VISIBLE);
						}

					}
					else {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (trackInfoTitleView != null) {
							trackInfoTitleView.setVisibility(View.GONE);
						}
					}

					// (Shoutcast Info)
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTitleView != null) {

							trackInfoTitleView.setText(this.trackInfoShoutcast);
							trackInfoTitleView.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoTitleView != null) {
							trackInfoTitleView.setVisibility(View.GONE);
						}
					}

					// (Description)
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					trackInfoTitleView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTitleView != null) {

							trackInfoTitleView.setText(this.trackInfoDescription);
							trackInfoTitleView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {

								// Wait until the view is rendered before scrolling.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoTitleView != null) {
							trackInfoTitleView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_WAITING_TRACK_INFO:
				// The item set by onContextItemSelected or restored after recreation; null means
				// there is nothing to fetch.
				final AudioItem item = this.gettingTrackInfo;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams are queried only when their URL is not the last one that
						// failed; a failed URL goes straight to the basic info.
						if (hasChangedHtml(item.url)) {

							this.gettingTrackInfo = item;
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {

								@Override
								public void onComplete(ShoutcastInfo info) {

									// A failed query records the URL, so it is not queried again.
									if (info == null) {
										Audio548594.this.lastBadHtml = item.url;
									}
									// Runs with null info when the query fails; showTrackInfo then
									// shows only the title and description.
									Audio548594.this.showTrackInfo(item, info);
								}
							});
							// Kept so onDestroy and the waiting dialog's cancel can cancel it.
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.url});
							return;
						}

						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					this.gettingTrackInfo = item;  // Used for showing/hiding the dialog
					// Shared by the asset and URL tasks: it closes the waiting dialog, falls back
					// to the item's title when the found title is empty, and opens the info dialog
					// with the results.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						@Override
						public void onComplete(String title, String album, String artist, String year) {

							Audio548594.this.removeDialog(DIALOG_WAITING_TRACK_INFO);
							Audio548594.this.trackInfoTask = null;
							Audio548594.this.gettingTrackInfo = null;
							Audio548594.this.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							Audio548594.this.trackInfoAlbum = album;
							Audio548594.this.trackInfoArtist = artist;
							Audio548594.this.trackInfoYear = year;
							Audio548594.this.trackInfoShoutcast = "";
							Audio548594.this.trackInfoDescription = item.description;
							Audio548594.this.trackInfoScrollY = 0;
							Audio548594.this.showingTrackInfo = true;
							Audio548594.this.showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {

						// Parse metadata from the bundled asset
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						// Asset path is the playlist folder plus file name when the folder is
						// non-empty; e.g. folder "music" and file "a.mp3" give "music/a.mp3".
						this.trackInfoTask = assetTask;
						try {

							String filename = item.url;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path)});
							return;
						}
						catch (IOException ex) {

							// When the asset cannot be opened, the pending fetch is dropped and
							// the basic info is shown instead.
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {

										Audio548594.this.showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}

					// Any track that is neither a live stream nor an asset is read from its URL.
					UrlMetadataTask urlTask = new UrlMetadataTask(callback);
					this.trackInfoTask = urlTask;
					urlTask.execute(new String[]{item.url});
					return;
				}

				// With nothing to fetch, the waiting dialog is removed in a later message, after
				// this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {

							Audio548594.this.removeDialog(DIALOG_WAITING_TRACK_INFO);
						}
					});
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

			case DIALOG_TRACK_INFO: {

				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// OK and cancel both mark the dialog as closed so it is not restored
							// after rotation.
							Audio548594.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							Audio548594.this.showingTrackInfo = false;
						}
					});
				dialog = dialogBuilder.create();
			}
			break;

			case DIALOG_WAITING_TRACK_INFO: {

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels any running task, drops the pending item, and
				// removes the dialog so the next show creates it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (Audio548594.this.trackInfoTask != null) {
							Audio548594.this.trackInfoTask.cancel(true);
							Audio548594.this.trackInfoTask = null;
							Audio548594.this.gettingTrackInfo = null;
							Audio548594.this.removeDialog(DIALOG_WAITING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
			break;

			default :
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

		// The fetch is over, so the task and pending item are cleared at once; the dialog work is
		// posted to the main thread.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;
		if (this.handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					Audio548594.this.removeDialog(DIALOG_WAITING_TRACK_INFO);

					String scText;
					// Only real stream info, not the empty instance, builds stream text; the title
					// becomes the item title, two line separators and the song title when one is
					// given.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {

						final String lineSep = System.getProperty("line.separator");
						final ShoutcastInfo sc = metadata;
						StringBuilder titleBuilder = new StringBuilder();
						titleBuilder.append(item.title);
						if (sc.getSongTitle().length() > 0) {
							titleBuilder.append(lineSep);
							titleBuilder.append(lineSep);
							titleBuilder.append(sc.getSongTitle());
						}
						Audio548594.this.trackInfoTitle = titleBuilder.toString();

						StringBuilder scTextBuilder = new StringBuilder();
						// Non-zero status reads as online; the lines that follow give current and
						// unique listeners, peak, maximum and bitrate.
						scTextBuilder.append(Audio548594.this.getString(sc.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						scTextBuilder.append(lineSep);
						scTextBuilder.append(Audio548594.this.getString(R.string.metadata_current_listeners, sc.currentListeners, sc.uniqueListeners));
						scTextBuilder.append(lineSep);
						scTextBuilder.append(Audio548594.this.getString(R.string.metadata_peak_listeners, sc.peakListeners));
						scTextBuilder.append(lineSep);
						scTextBuilder.append(Audio548594.this.getString(R.string.metadata_max_listeners, sc.maxListeners));
						scTextBuilder.append(lineSep);
						scTextBuilder.append(Audio548594.this.getString(R.string.metadata_bitrate, sc.bitrate));
						scText = scTextBuilder.toString();
					}
					else {

						// Without stream info the dialog shows only the title and description.
						Audio548594.this.trackInfoTitle = item.title;
						scText = "";
					}

					// Artist, album and year are blank for this path; the stream section carries
					// the details.
					Audio548594.this.trackInfoShoutcast = scText;
					Audio548594.this.trackInfoArtist = "";
					Audio548594.this.trackInfoAlbum = "";
					Audio548594.this.trackInfoYear = "";
					Audio548594.this.trackInfoDescription = item.description;
					Audio548594.this.trackInfoScrollY = 0;
					Audio548594.this.showingTrackInfo = true;
					Audio548594.this.showDialog(DIALOG_TRACK_INFO);

					Audio548594.this.hasChangedHtml(item.url);
				}
			});
		}
	}
	//endregion

	//region Miscellaneous Methods

	private String buildListeningText(AudioItem audioItem) {

		// A track with no title shares its URL, or nothing when it has none either.
		String listeningText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					listeningText = audioItem.url;
				}
			}
			else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are added in parentheses as album, artist, year, skipping missing parts.
				// For example title "T", album "A" and year "Y" give "T (A, Y)", and artist "R"
				// alone gives "T (R)".
				if (hasAlbum || hasArtist || hasYear) {
					// Append album, artist and year, if any
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				// Remote items add their URL after the title, separated by a space.
				if (audioItem.isRemote()) {
					listeningText = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else {
					listeningText = title;
				}
			}
		}

		// Only non-empty text is wrapped in the listening_to string; empty text stays empty.
		return (listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "");
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

		// The request is remembered before the dialog so onActivityResult can continue it after
		// the settings screen.
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

						case DialogInterface.BUTTON_POSITIVE:

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system screen where the user allows this package to modify
							// system settings; the result comes back under REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:

							// Declining clears the pending request.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons; its which argument tells them apart.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings() {

		// Before API 23 there is no runtime write-settings check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void showToast(final String text) {

		// Empty text shows no toast.
		if (text == null || text.length() <= 0) {
			return;
		}
		// One toast is reused so quick mode changes replace its text instead of queuing several
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	//endregion

	//region Permissions
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {

		switch (requestCode) {

			// Each granted code sets the sound for the row stored in pendingTrackIndex; a denied
			// or empty result does nothing.
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {

				// If the user denies the request, the grantResults array is empty. Otherwise, check
				// if the permission was granted.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted
					this.setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {

				// If the user denies the request, the grantResults array is empty. Otherwise, check
				// if the permission was granted.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted
					this.setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {

				// If the user denies the request, the grantResults array is empty. Otherwise, check
				// if the permission was granted.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted
					this.setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Any result, granted or not, ends the pending request.
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case REQUEST_WRITE_SETTINGS: {

				// After the settings screen, a granted write permission moves on to the storage
				// permission step with the stored type and row.
				if (this.canWriteSettings()) {

					// Permission to write settings granted
					if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {

						this.requestSaveAudioPermission(this.pendingPermissionType, this.pendingTrackIndex);
					}
				}
				else {

					// Permission to write settings denied, so do nothing
					this.pendingPermissionType = -1;
					// Denied write access drops the request.
					this.pendingTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	//endregion

	@Override
	protected void onToolbarSwatchReady(int lightColor, int accentColor) {
		// -1 means no light swatch color; otherwise it becomes the control bar background.
		if (lightColor != -1) {
			toolbarColor = lightColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	private void applyToolbarColor(int accentColor) {

		// -1 takes the toolbar theme's primary color when the theme resolves; otherwise the
		// previous primaryColor stays.
		if (accentColor == -1) {

			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {

				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				this.primaryColor = accentColor;
			}
		}
		else {

			this.primaryColor = accentColor;
		}
		// secondaryColor equals primaryColor unless the toolbar theme supplies a secondary color
		// based on it.
		this.secondaryColor = this.primaryColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {

			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
		}

		// primaryColor tints the play, pause, skip buttons and both time texts; secondaryColor
		// tints the shuffle and repeat indicators.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	private boolean hasChangedHtml(String url) {

		// False for a null URL or for the URL recorded as the last failed stream query, which
		// stops a failing stream from being queried again.
		return url != null && !url.equals(this.lastBadHtml);
	}
}
