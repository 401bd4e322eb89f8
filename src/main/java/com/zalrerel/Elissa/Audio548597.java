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

/**
 * Activity for one audio playlist; it handles its own button clicks and receives row clicks and
 * context menu requests from PlaylistAdapter, with the track position as the key for every
 * per-track action.
 */
public class Audio548597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Called with the toolbar's palette colors, where -1 means no color was found: a missing primary
   * color leaves the controls background alone, while a missing accent lets applyThemeColors
   * resolve the color from the toolbar theme instead.
   */
  @Override
  protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
  {
	if (colorPrimary != -1)
	{
	  toolbarColor = colorPrimary;
	  // The controls layout may not exist yet, in which case only toolbarColor is stored.
	  LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
	  if (controlsLayout != null)
		controlsLayout.setBackgroundColor(toolbarColor);
	}
	this.applyThemeColors(colorAccent);
  }

  @Override
  protected void setContentView()
  {
	this.setContentView(R.layout.audio_main);
  }

  /**
   * Delegates to a static ParentChecker shared by every instance, using the key "material".
   */
  @Override
  protected boolean isParentReachable()
  {
	return parentReachability.isReachable(this, "material");
  }

  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

  /**
   * The names come from a string array resource, so the list of parent activities is set by
   * resources rather than code.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
	return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Static and never changed here, so the toolbar is enabled for every instance.
   */
  private static boolean defaultEnabled = true;

  private int toolbarColor;

  @Override
  protected boolean isToolbarEnabled()
  {
	return defaultEnabled;
  }

  @Override
  protected boolean isDetailActivity()
  {
	return false;
  }

  /**
   * -1 marks the value as unset; onCreate replaces it with AppInfo.getAppNameResId, and the value
   * is then passed to AppInfo.getAppName when share text has no track details.
   */
  int accentColor = -1;

  /**
   * Runs when the player service binds: it keeps the service reference, refreshes the controls,
   * then reconciles the activity's playlist with the service's playlist before any pending
   * auto-play is started.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
	  audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	  serviceBound = true;

	  updatePlaybackUi();

	  // When the service is paused on this activity's playlist, the current time starts blinking
	  // at once rather than waiting for the next state broadcast.
	  if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
	  {
		if (blinkTimer != null)
		  blinkTimer.start();
	  }

	  if (playlist != null && audioService != null)
	  {
		// A service with no playlist, or an empty one, simply takes this activity's list without
		// starting playback.
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList == null || serviceList.size() == 0)
		{
		  audioService.setPlaylist(playlist);
		  audioService.startPosition = 0;
		  audioService.setAutoPlay(false);
		}
		else if (playlist.isSameAs(serviceList))
		{
		  playlist = serviceList;
		  audioService.startPosition = 0;
		  audioService.setAutoPlay(false);

		  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		  if (adapter != null)
			adapter.setPlaylist(serviceList);
		}

		// A track requested by the launch intent wins over a plain start request; both markers are
		// reset so playback starts only once per launch.
		if (autoPlayTrack >= 0)
		{
		  playTrack(autoPlayTrack);
		  autoPlayTrack = -1;
		  startPlaybackPending = false;
		}
		else if (startPlaybackPending)
		{
		  playTrack(0);
		  startPlaybackPending = false;
		}
	  }

	  // Icons are redrawn from the stored modes, which getShuffleMode and getRepeatMode read from
	  // preferences before looking at the playlist or service.
	  updateShuffleIcon(getShuffleMode());
	  updateRepeatIcon(getRepeatMode());
	}

	// Only the flag is cleared; audioService keeps its last reference until onDestroy.
	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
	  serviceBound = false;
	}
  };

  /**
   * Runs when the cache service binds: it points the service at the shared cache file, calls
   * mergeAndDelete with this activity's own cache file name, and only then starts the sync task so
   * that task sees the result.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
	  cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	  cacheBound = true;

	  cacheService.switchTo("audio_cache.dat");
	  cacheService.mergeAndDelete("Audio548597_cache.dat");
	  // The task reads the playlist and both services through this activity field; onStop cancels
	  // it.
	  cacheTask = new CacheSyncTask();
	  cacheTask.activity = Audio548597.this;
	  cacheTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
	  cacheBound = false;
	  cacheLoadTask = null;
	}
  };

  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
   * removeDialog drops a dialog so the next showDialog builds it again.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Contents of the track info dialog, filled by showTrackInfo or the tag listener in
   * onPrepareDialog, read when the dialog is shown, and saved and restored across recreation under
   * the keys used in onSaveInstanceState and onCreate.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; it is set before DIALOG_PROGRESS is shown, and
   * onPrepareDialog starts the fetch for it, so restoring it from saved state restarts the fetch.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * URL of the last live stream whose status query returned nothing; isNewUrl treats it as already
   * checked. It is volatile because it can be written from a task callback and read on the main
   * thread.
   */
  volatile String lastCheckedUrl;
  /**
   * Timer to make current time blink when playback paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
	// Each tick flips the current time's visibility; blinkVisible starts false, so the first tick
	// hides the text, the second shows it, and so on until stopBlinking forces it visible.
	@Override
	public void run()
	{
	  if (currentTimeView != null)
	  {
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	  }
	}
  });

  /**
   * When true, track 0 starts once both the service and the playlist are ready; onCreate resets it
   * to false.
   */
  private boolean startPlaybackPending;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;

  /**
   * The list of tracks.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item, null while the menu is not built or when refresh is hidden.
   */
  private MenuItem refreshItem;
  /**
   * Records a spin request made before the menu existed, so onCreateOptionsMenu can start the spin
   * later.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh option stays in the options menu; it is true for expandable
   * playlists.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private CacheLoadTask cacheLoadTask;
  private CacheSyncTask cacheTask;

  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private View trackInfoView;

  /**
   * Remember the ringtone action (request code 1, 2 or 3) and the track position across permission
   * dialogs and system screens; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Values sent as the RINGTONE_TYPE extra; they differ from the request codes, for example
   * request code 3 maps to TYPE_ALARM, which is 4.
   */
  private static final int TYPE_RINGTONE = 1;
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 4;

  /**
   * Context menu group ids; each menu item's id carries the track position, so the group picks the
   * action and the id picks the track.
   */
  private static final int GROUP_RINGTONE_TYPE = 1;
  private static final int GROUP_NOTIFICATION_TYPE = 2;
  private static final int GROUP_ALARM_TYPE = 3;
  private static final int GROUP_SHARE_TYPE = 4;
  private static final int GROUP_TRACK_INFO = 6;

  private static final int GROUP_DOWNLOAD_PLAY = 11;
  private static final int GROUP_DOWNLOAD_QUEUE = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY_TRACK = 14;
  private static final int GROUP_PLAY = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESTART = 18;
  private static final int GROUP_DELETE_SINGLE_DOWNLOAD = 19;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver serviceReceiver;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing; other code compares it
   * with the no_track string to decide whether to replace it.
   */
  private String statusText;
  /**
   * A single Toast is reused so a new message replaces the one on screen instead of queuing behind
   * it.
   */
  private Toast toast = null;
  /**
   * Colors for enabled and disabled controls; applyThemeColors replaces these defaults.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks run
   * where dialogs may be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Resolves the active color, or keeps the previous one when the color is -1 and the toolbar
   * theme attribute is missing, then derives the inactive color from the theme's secondary color
   * for that active color, falling back to the active color itself. Playback controls and times
   * get the active tint; the shuffle and repeat indicators get the inactive tint until their
   * update methods retint them for the current mode.
   */
  private void applyThemeColors(int color)
  {
	// Apply new color scheme.
	if (color == -1)
	{
	  int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	  if (resId != 0)
	  {
		color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
		this.activeColor = color;
	  }
	}
	else
	{
	  this.activeColor = color;
	}

	this.inactiveColor = this.activeColor;
	int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (resId != 0)
	{
	  this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), this.activeColor);
	}

	ImageView image = (ImageView) this.findViewById(R.id.play);
	if (image != null)
	  image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

	image = (ImageView) this.findViewById(R.id.pause);
	if (image != null)
	  image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

	TextView view = (TextView) this.findViewById(R.id.track_title);
	if (view != null)
	  view.setTextColor(this.activeColor);

	view = (TextView) this.findViewById(R.id.time_current);
	if (view != null)
	  view.setTextColor(this.activeColor);

	image = (ImageView) this.findViewById(R.id.prev);
	if (image != null)
	  image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

	image = (ImageView) this.findViewById(R.id.next);
	if (image != null)
	  image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

	image = (ImageView) this.findViewById(R.id.indicator_shuffle);
	if (image != null)
	  image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

	image = (ImageView) this.findViewById(R.id.indicator_repeat);
	if (image != null)
	  image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

	view = (TextView) this.findViewById(R.id.time_total);
	if (view != null)
	  view.setTextColor(this.activeColor);
  }

  /**
   * Continues a ringtone, notification or alarm action once write-settings access is known. The
   * pending fields are stored first because onRequestPermissionsResult reads pendingTrackIndex
   * after the system dialog closes. Without storage permission it either explains and asks, or
   * asks at once, using the action code as the request code; with permission it runs the action
   * directly.
   */
  private void applyAudioWithPermission(int requestCode, final int trackIndex)
  {
	// Do we have permission to write external storage?
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
	{
	  // The action code doubles as the permission request code, so onRequestPermissionsResult can
	  // map 1, 2 and 3 back to the three sound types.
	  final int requestId = pendingRequestCode;

	  // Option 1: Explain why the permission is needed before asking again.
	  if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
	  {
		showChoiceDialog(
		  getString(R.string.file_save_permission_request),
		  new DialogInterface.OnClickListener()
		  {

			@Override
			public void onClick(DialogInterface arg0, int which)
			{
			  switch (which)
			  {
			  case DialogInterface.BUTTON_POSITIVE:
				// The request uses pendingRequestCode as it is when OK is tapped, which is the
				// code stored above.
				ActivityCompat.requestPermissions(Audio548597.this,
				  new String[]
				  { "android.permission.WRITE_EXTERNAL_STORAGE" },
				  pendingRequestCode);
				break;

			  // Declining clears the pending action so a later permission result or settings
			  // return does not act on it.
			  case DialogInterface.BUTTON_NEGATIVE:
			  default:
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				break;
			  }
			}

		  },
		  new DialogInterface.OnCancelListener()
		  {

			@Override
			public void onCancel(DialogInterface arg0)
			{
			  // Dismissing the dialog without a button also drops the pending action.
			  pendingRequestCode = -1;
			  pendingTrackIndex = -1;
			}

		  });

		return;
	  }

	  // Option 2: Request the permission immediately.
	  ActivityCompat.requestPermissions(this,
		new String[]
		{ "android.permission.WRITE_EXTERNAL_STORAGE" },
		requestId);

	  return;
	}

	// We have permission to write external storage.
	switch (requestCode)
	{
	case 1:
	  this.setAudioAs(trackIndex, TYPE_RINGTONE);
	  break;

	case 2:
	  this.setAudioAs(trackIndex, TYPE_NOTIFICATION);
	  break;

	case 3:
	  this.setAudioAs(trackIndex, TYPE_ALARM);
	  break;
	}

	pendingRequestCode = -1;
	pendingTrackIndex = -1;
  }

  /**
   * Get the App preferences for this Activity.
   * 
   * @return App preferences.
   */
  private SharedPreferences getPrefs()
  {
	// A named preference file holds the shuffle and repeat modes, separate from the activity's own
	// getPreferences file that stores the list scroll position and player state.
	return this.getSharedPreferences("com.zalrerel.Elissa.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Get the currently-configured repeat mode.
   * 
   * @return One of the values from {@link Playlist.RepeatMode}.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
	// Enum.valueOf never returns null and throws for a stored name that matches no constant, so
	// the fallback below only runs when prefs is null.
	SharedPreferences prefs = this.getPrefs();
	Playlist.RepeatMode repeatMode = null;
	if (prefs != null)
	  repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	if (repeatMode == null)
	{
	  if (this.playlist != null)
		repeatMode = this.playlist.repeatMode;
	  else if (this.audioService != null)
		repeatMode = this.audioService.getRepeatMode();
	  else
		repeatMode = Playlist.RepeatMode.OFF;
	}

	return repeatMode;
  }

  /**
   * Get the currently-configured shuffle mode.
   * 
   * @return One of the values from {@link Playlist.ShuffleMode}.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
	// Get the currently-configured playlist mode.
	SharedPreferences prefs = this.getPrefs();
	Playlist.ShuffleMode shuffleMode = null;
	if (prefs != null)
	  shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	if (shuffleMode == null)
	{
	  if (this.playlist != null)
		shuffleMode = this.playlist.shuffleMode;
	  else if (this.audioService != null)
		shuffleMode = this.audioService.getShuffleMode();
	  else
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	}

	return shuffleMode;
  }

  /**
   * Load the playlist.
   *
   * @param maxExpandedAge Maximum age of the expanded playlist, in milliseconds.
   */
  private void loadPlaylist(long maxExpandedAge)
  {
	// Load with a service Intent.
	Intent serviceIntent = new Intent("com.zalrerel.Elissa.Audio548597.PlaylistManager.action.LOAD", null, this, Audio548597_PlaylistManager.class);
	serviceIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548597_playlist.json");
	serviceIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandedAge);
	this.startService(serviceIntent);
  }

  /**
   * Updates the seek bar and the current time once a second while playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
	// Reschedules itself every 1000 ms while the service reports playing and stops rescheduling
	// once it does not; a position of -1 shows "0:00".
	public void run()
	{
	  if (audioService != null && Audio548597.this.seekBar != null)
	  {
		int pos = audioService.getCurrentPosition();
		if (pos != -1)
		{
		  seekBar.setProgress(pos);
		  String text = TimeFormatter.format(pos);
		  Audio548597.this.setCurrentTimeText(text);
		}
		else
		{
		  seekBar.setProgress(pos);
		  setCurrentTimeText("0:00");
		}

		if (audioService.isPlaying())
		  seekBar.postDelayed(progressUpdater, 1000);
	  }
	}
  };

  /**
   * True for a non-null URL other than the last one whose status query failed; for example, with
   * lastCheckedUrl equal to "a", isNewUrl("a") is false and isNewUrl("b") is true.
   */
  private boolean isNewUrl(String url)
  {
	return url != null && !url.equals(lastCheckedUrl);
  }

  private boolean blinkVisible = false;

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the track is not a live stream and, for ringtones, that the device has phone
   * service; each failed check shows its own toast. When all checks pass, SetRingtoneService
   * receives the item, the playlist folder and the sound type.
   */
  private void setAudioAs(final int trackIndex, final int type)
  {
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state))
	{
	  if (this.playlist != null)
	  {
		AudioItem item = playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
		if (item != null)
		{
		  // Live streams cannot be saved.
		  if (item.type.isLiveStream())
			Toast.makeText(Audio548597.this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		  // Check that there is phone service if setting the ringtone.
		  else if (!this.hasPhoneService() && type == TYPE_RINGTONE)
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		  else
		  {
			Intent setIntent = new Intent(this, SetRingtoneService.class);
			setIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
			setIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			setIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", type);
			this.startService(setIntent);
		  }
		}
		else
		  Toast.makeText(Audio548597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	  }
	  else
		Toast.makeText(Audio548597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	else
	  Toast.makeText(Audio548597.this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * The track text is the title, then artist, album and year in parentheses when present, then the
   * URL if the item shows it. For example, title "Song", artist "Band" and year "1999" give "Song
   * (Band, 1999)". Without a title only the URL is used. Non-empty text goes through
   * listening_to; empty track text is returned as "".
   */
  private String buildNowPlayingText(AudioItem track)
  {
	String text = "";
	if (track != null)
	{
	  // Title
	  String title = track.title;
	  if (title != null && title.length() > 0)
	  {
		String artist = track.artist;
		String album = track.album;
		String year = track.year;
		boolean haveArtist = (artist != null && artist.length() > 0);
		boolean haveAlbum = (album != null && album.length() > 0);
		boolean haveYear = (year != null && year.length() > 0);
		// Parts are joined with ", " in artist, album, year order; for example, title "Song" with
		// only album "LP" gives "Song (LP)".
		if (haveArtist || haveAlbum || haveYear)
		{
		  title += " (";
		  if (haveArtist)
		  {
			title += artist;
			if (haveAlbum)
			  title += ", " + album;
			if (haveYear)
			  title += ", " + year;
		  }
		  else if (haveAlbum)
		  {
			title += album;
			if (haveYear)
			  title += ", " + year;
		  }
		  else if (haveYear)
		  {
			title += year;
		  }
		  title += ")";
		}
		// Remote items also get a space and their URL after the title and parenthesised details.
		if (track.isRemote())
		{
		  if (title.length() > 0)
			title += " ";
		  title += track.url;
		}
		text = title;
	  }
	  else
	  {
		// With no title and no URL the text stays empty, and an empty string is returned instead
		// of a listening_to message.
		String url = track.url;
		if (url != null && url.length() > 0)
		  text = track.url;
	  }
	}
	return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
  }

  /**
   * Save the currently-selected playlist mode.
   *
   * @param shuffleMode The new shuffle mode.
   * @param message A message to toast, if any.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String message)
  {
	// Set local playlist mode.
	if (this.playlist != null)
	{
	  this.playlist.shuffleMode = shuffleMode;
	  if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
		this.playlist.shuffle();
	}

	// Set playlist mode on service.
	if (this.audioService != null)
	{
	  Playlist current = this.audioService.getPlaylist();
	  if (current != null)
	  {
		current.shuffleMode = shuffleMode;
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !current.hasSameOrder(this.playlist)))
		  current.shuffle();
	  }
	}

	this.updateShuffleIcon(shuffleMode);

	// Save in preferences.
	SharedPreferences prefs = this.getPrefs();
	if (prefs != null)
	{
	  SharedPreferences.Editor editor = prefs.edit();
	  if (editor != null)
	  {
		editor.putString("PLAYLIST_MODE", shuffleMode.name());
		// commit writes synchronously, so getShuffleMode reads the new value right away.
		editor.commit();
	  }
	}

	if (message != null && message.length() > 0)
	  this.showToast(message);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
	// SHUFFLE only retints the existing drawable, while SEQUENTIAL resets the drawable and applies
	// the inactive tint.
	ImageButton image = (ImageButton) this.findViewById(R.id.indicator_shuffle);
	if (image != null)
	{
	  switch (shuffleMode)
	  {
	  case SHUFFLE:
		image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		break;

	  case SEQUENTIAL:
	  default:
		image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		break;
	  }
	}
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
	// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
	// drawable and differ only in tint.
	ImageView image = (ImageView) this.findViewById(R.id.indicator_repeat);
	if (image != null)
	{
	  switch (repeatMode)
	  {
	  case ONE_TRACK:
		image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		break;

	  case ALL_TRACKS:
		image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		break;

	  case OFF:
	  default:
		image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		break;
	  }
	}
  }

  /**
   * Unlike setPlaylistMode, the service is told through setRepeatMode rather than by writing its
   * playlist's field; the mode is then stored under REPEAT_MODE and the message shown.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
	if (this.audioService != null)
	  this.audioService.setRepeatMode(repeatMode);
	if (this.playlist != null)
	  this.playlist.repeatMode = repeatMode;

	this.updateRepeatIcon(repeatMode);

	// Save in preferences.
	SharedPreferences prefs = this.getPrefs();
	if (prefs != null)
	{
	  SharedPreferences.Editor editor = prefs.edit();
	  if (editor != null)
	  {
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
	  }
	}

	if (message != null && message.length() > 0)
	  this.showToast(message);
  }

  /**
   * One listener serves both OK and Cancel, which it tells apart through the which argument, while
   * the cancel listener covers dismissal by back or by tapping outside.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
  {
	// Create dialog.
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	builder
	  .setMessage(message)
	  .setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener)
	  .setOnCancelListener(cancelListener);

	// Show dialog.
	builder.create().show();
  }

  /**
   * Exactly one of play and pause is visible, and pause shows only when the service is playing
   * this activity's own playlist; for example, a service playing another list leaves play visible
   * here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
	boolean playing = isPlaying && this.isPlayingPlaylist();
	if (this.playButton == null)
	  this.playButton = (ImageButton) this.findViewById(R.id.play);
	if (this.playButton != null)
	{
	  if (playing)
		this.playButton.setVisibility(View.GONE);
	  else
		this.playButton.setVisibility(View.VISIBLE);
	}
	if (this.pauseButton == null)
	  this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
	if (this.pauseButton != null)
	{
	  if (playing)
		this.pauseButton.setVisibility(View.VISIBLE);
	  else
		this.pauseButton.setVisibility(View.GONE);
	}
  }

  /**
   * Clears the pending fetch, then posts the dialog work to the main-thread handler because it is
   * called from task callbacks. A null status, or the instance returned by ShoutcastInfo.empty()
   * (compared by reference), gives a title-only dialog; otherwise the stream status lines are
   * built and any song title is added under the track title. Artist, album and year are emptied so
   * those sections are hidden.
   */
  private void showTrackInfo(final AudioItem track, final ShoutcastInfo status)
  {
	this.pendingTask = null;
	this.pendingItem = null;

	if (this.handler != null)
	{
	  this.handler.post(new Runnable()
	  {
		@Override
		public void run()
		{
		  // Hide progress.
		  Audio548597.this.removeDialog(DIALOG_PROGRESS);

		  String shoutcastInfo;

		  // Construct the shoutcast display text.
		  if (status == null || status == ShoutcastInfo.empty())
		  {
			Audio548597.this.trackInfoTitle = track.title;
			shoutcastInfo = "";
		  }
		  else
		  {
			// Build shoutcast info text.
			String eol = System.getProperty("line.separator");

			// Display online status.
			String text = status.status != 0 ? Audio548597.this.getString(R.string.metadata_status_online)
			  : Audio548597.this.getString(R.string.metadata_status_offline);
			text += eol;

			// Display listener counts and bitrate.
			text += Audio548597.this.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
			text += eol;
			text += Audio548597.this.getString(R.string.metadata_peak_listeners, status.peakListeners);
			text += eol;
			text += Audio548597.this.getString(R.string.metadata_max_listeners, status.maxListeners);
			text += eol;
			text += Audio548597.this.getString(R.string.metadata_bitrate, status.bitrate);

			// Display song title.
			String title = status.getSongTitle();
			// A current song title is placed under the track title after two line separators.
			if (title.length() > 0)
			{
			  Audio548597.this.trackInfoTitle = track.title + eol + eol + title;
			}
			else
			{
			  Audio548597.this.trackInfoTitle = track.title;
			}

			// Save shoutcast text.
			shoutcastInfo = text;
		  }

		  // Show the dialog.
		  Audio548597.this.trackInfoShoutcast = shoutcastInfo;
		  Audio548597.this.trackInfoArtist = "";
		  Audio548597.this.trackInfoAlbum = "";
		  Audio548597.this.trackInfoYear = "";
		  Audio548597.this.trackInfoDescription = track.description;
		  Audio548597.this.trackInfoScrollY = 0;
		  Audio548597.this.showingTrackInfo = true;
		  Audio548597.this.showDialog(DIALOG_TRACK_INFO);

		  Audio548597.this.isNewUrl(track.url);
		}
	  });
	}
  }

  /**
   * Hand a playlist to the player service, keeping the service's current track where possible.
   *
   * @param newPlaylist The playlist to hand over.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
	if (this.audioService != null && newPlaylist != null)
	{
	  Playlist servicePlaylist = this.audioService.getPlaylist();
	  if (servicePlaylist != null)
	  {
		// A different instance with the same content means the service is playing this list;
		// anything else is another list and is left alone.
		if (!servicePlaylist.equals(this.playlist))
		{
		  if (!servicePlaylist.isSameAs(newPlaylist))
			return;
		  // The service's own index is kept when it still points at the item being played;
		  // otherwise the item is searched for in the new list, first by item and then by URL, and
		  // an index that is not found is not applied.
		  int indexToSet = servicePlaylist.getCurrentIndex();
		  if (indexToSet == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexToSet), this.audioService.getCurrentItem()))
		  {
			AudioItem currentTrack = this.audioService.getCurrentItem();
			if (currentTrack != null)
			{
			  indexToSet = newPlaylist.indexOf(currentTrack);
			  if (indexToSet == -1)
				indexToSet = newPlaylist.indexOfUrl(currentTrack.url);
			}
			else
			  indexToSet = -1;
		  }
		  if (newPlaylist.isValidIndex(indexToSet))
			newPlaylist.setCurrentIndex(indexToSet);
		}
		// The new list inherits the player state so rows render the same state after the swap.
		newPlaylist.playerState = this.audioService.getState();
	  }

	  // Set the service's playlist.
	  this.audioService.setPlaylist(newPlaylist);
	  this.audioService.startPosition = 0;
	}
  }

  private void refreshPlaylistView()
  {
	// Builds the adapter on the first call and later only swaps its playlist, then scrolls to the
	// position saved by savePlaybackState.
	if (this.recyclerView == null)
	  return;

	if (this.recyclerView.getAdapter() == null)
	{
	  this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548597));
	}
	else
	{
	  PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
	  if (playlistAdapter != null)
		playlistAdapter.setPlaylist(this.playlist);
	}

	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	if (prefs != null)
	{
	  int index = prefs.getInt("listIndex", 0);
	  if (this.layoutManager != null)
		this.layoutManager.scrollToPosition(index);
	}

	if (this.playlist != null && this.audioService != null)
	{
	  // A requested track plays only when the service is stopped, or paused on another list, so a
	  // paused session of this same list is not restarted; the request is consumed either way.
	  if (this.autoPlayTrack >= 0)
	  {
		boolean specifiedListActive = this.playlist.isSameAs(this.audioService.getPlaylist());
		if (this.audioService.isStopped() || (this.audioService.isPaused() && !specifiedListActive))
		{
		  this.playTrack(this.autoPlayTrack);
		}
		this.autoPlayTrack = -1;
	  }
	  else if (this.startPlaybackPending)
	  {
		boolean specifiedListActive = this.playlist.isSameAs(this.audioService.getPlaylist());
		if (this.audioService.isStopped() || (this.audioService.isPaused() && !specifiedListActive))
		{
		  this.playTrack(0);
		}
	  }
	  else
		return;

	  this.startPlaybackPending = false;
	}
  }

  /**
   * Whether the player service is playing this activity's playlist.
   * @return true if the service holds this activity's playlist.
   */
  private boolean isPlayingPlaylist()
  {
	// Compares content through isSameAs, not identity, so a reloaded copy of the same list still
	// counts.
	boolean isPlaying = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	return isPlaying;
  }

  /**
   * Needs recyclerView and its adapter: without an adapter item nothing is sent to the service.
   * The service receives this playlist with start position 0 and auto-play off, then a play intent
   * carrying the track index; the same intent binds the service if it is not bound yet.
   */
  private void playTrack(final int index)
  {
	if (this.playlist != null)
	  this.playlist.setCurrentIndex(index);

	PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
	AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
	boolean readyToPlay = (item != null);
	if (readyToPlay && this.audioService != null)
	{
	  this.audioService.setPlaylist(this.playlist);
	  this.audioService.startPosition = 0;
	  this.audioService.setAutoPlay(false);

	  Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	  serviceIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
	  this.startService(serviceIntent);

	  // Dropping the cached title view makes the next setTrackTitle look it up again.
	  this.trackTitleView = null;

	  if (!this.serviceBound)
	  {
		this.serviceBindRequested = true;
		this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
	  }
	  else
		this.updatePlaybackUi();
	}
  }

  /**
   * Update the UI for the current track, which appears above the play button.
   * @param text Message to display as track title.
   */
  private void setTrackTitle(String text)
  {
	// statusText is stored even when the view cannot be found, so saved state and later
	// comparisons still see it.
	this.statusText = text;
	if (this.trackTitleView == null)
	  this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
	if (this.trackTitleView != null)
	  this.trackTitleView.setText(text);
  }

  /**
   * Both time setters look up their view lazily and keep it for later calls.
   */
  private void setTotalTimeText(String text)
  {
	if (this.totalTimeView == null)
	  this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
	if (this.totalTimeView != null)
	  this.totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
	if (this.currentTimeView == null)
	  this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
	if (this.currentTimeView != null)
	  this.currentTimeView.setText(text);
  }

  // Preferences for showing or hiding the ringtone menu.
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;

  // Whether to show share icon.
  private boolean showShareAction = true;

  /**
   * Position from the launch intent's AutoPlayTrack extra, or -1 when none is requested.
   */
  private int autoPlayTrack = -1;

  /**
   * Set when the service connects and cleared in onDestroy; serviceBindRequested covers the time
   * between bindService and the connection so a second bind is not issued.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  private static String getEventKey()
  {
	// Returns "audio_event".
	return ("Audio").toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
	return getString(R.string.Audio548597_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
	return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
	return false;
  }

  /**
   * Turns playlist manager broadcasts into activity state: loaded or expanded lists replace the
   * activity's playlist, a missing saved list triggers expansion, and errors stop the refresh
   * spinner where relevant.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

	@Override
	public void onReceive(Context context, Intent intent)
	{
	  String action = intent.getAction();
	  if ("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	  {
		// Computed before the playlist is replaced, so it tells whether the service was idle or
		// playing the previous copy of this list.
		boolean playingPlaylist = Audio548597.this.audioService != null && (Audio548597.this.audioService.getPlaylist() == null || Audio548597.this.audioService.getPlaylist().isSameAs(Audio548597.this.playlist));
		Playlist.RepeatMode repeatMode = Audio548597.this.getRepeatMode();
		Playlist.ShuffleMode shuffleMode = Audio548597.this.getShuffleMode();

		// Take the loaded playlist.
		Playlist loadedList = Audio548597_PlaylistManager.getLoadedPlaylist();
		if (loadedList != null)
		{
		  // The loaded list takes the stored modes, is reconciled with the service, shown, saved
		  // again, and handed to the service only if the service was following this list.
		  Audio548597.this.playlist = loadedList;
		  Audio548597.this.playlist.repeatMode = repeatMode;
		  Audio548597.this.playlist.shuffleMode = shuffleMode;
		  Audio548597.this.syncServicePlaylist(Audio548597.this.playlist);
		  Audio548597.this.refreshPlaylistView();
		  Audio548597.this.updateShuffleIcon(Audio548597.this.getShuffleMode());
		  Audio548597.this.updateRepeatIcon(Audio548597.this.getRepeatMode());
		  Audio548597.this.savePlaylist();
		  if (playingPlaylist)
		  {
			Audio548597.this.audioService.setPlaylist(Audio548597.this.playlist);
			Audio548597.this.audioService.startPosition = 0;
		  }
		  Audio548597.this.updatePlaybackUi();
		  // Same blink start as on service connection, for a service paused on this list.
		  if (Audio548597.this.audioService != null && Audio548597.this.isPlayingPlaylist() && Audio548597.this.audioService.getState() == AudioService.PlayerState.Paused)
		  {
			if (Audio548597.this.blinkTimer != null)
			  Audio548597.this.blinkTimer.start();
		  }
		}
	  }
	  else if ("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	  {
		// With no saved list to load, the list is rebuilt by expansion.
		Audio548597.this.expandPlaylist();
	  }
	  else if ("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	  {
		boolean playingPlaylist = Audio548597.this.audioService != null && (Audio548597.this.audioService.getPlaylist() == null || Audio548597.this.audioService.getPlaylist().isSameAs(Audio548597.this.playlist));
		Playlist.RepeatMode repeatMode = Audio548597.this.getRepeatMode();
		Playlist.ShuffleMode shuffleMode = Audio548597.this.getShuffleMode();

		// Take the expanded playlist.
		Playlist loadedList = Audio548597_PlaylistManager.getLoadedPlaylist();
		if (loadedList != null)
		{
		  Audio548597.this.playlist = loadedList;
		  Audio548597.this.playlist.repeatMode = repeatMode;
		  Audio548597.this.playlist.shuffleMode = shuffleMode;
		  Audio548597.this.syncServicePlaylist(Audio548597.this.playlist);
		  Audio548597.this.refreshPlaylistView();
		  Audio548597.this.updateShuffleIcon(Audio548597.this.getShuffleMode());
		  Audio548597.this.updateRepeatIcon(Audio548597.this.getRepeatMode());
		  // Unlike the loaded case, there is no savePlaylist call here; expansion runs with
		  // SAVE_AFTER_EXPANDING set.
		  if (playingPlaylist)
		  {
			Audio548597.this.audioService.setPlaylist(Audio548597.this.playlist);
			Audio548597.this.audioService.startPosition = 0;
		  }
		}

		// The spinner stops even when no expanded list is available.
		Audio548597.this.stopRefreshSpin();
	  }
	  else if ("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	  {
	  }
	  else if ("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.ERROR".equals(action))
	  {
		String statusText = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
		if (statusText != null)
		{
		  // valueOf throws when the status string matches no PlaylistStatus constant.
		  PlaylistStatus status = PlaylistStatus.valueOf(statusText);
		  switch (status)
		  {
		  case ERROR_SAVING:
			break;

		  case ERROR_EXPANDING:
			// Only an expansion failure has visible effect: the spinner stops.
			Audio548597.this.stopRefreshSpin();
			break;

		  case ERROR_LOADING:
			break;

		  default:
			break;
		  }
		}
	  }
	}

  }

  /**
   * Registered in onStart; both recognised actions are received and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	  String action = intent.getAction();
	  if ("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action))
	  {
		// Nothing happens here.
	  }
	  else if ("com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action))
	  {
		// Nothing happens here.
	  }
	}
  }

  /**
   * onReceive does nothing for any intent.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
  }

  /**
   * Mirrors player broadcasts onto the controls, but returns at once unless the service is playing
   * this activity's playlist, so another list's events never change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	  String action = intent.getAction();

	  if (!Audio548597.this.isPlayingPlaylist())
		return;

	  if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action))
	  {
		String state = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
		intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
		// valueOf throws for a missing or unknown state string.
		switch (AudioService.PlayerState.valueOf(state))
		{
		case Preparing:
		  // Preparing shows the service's text, shows pause and resets the position to 0:00.
		  if (Audio548597.this.audioService != null)
			Audio548597.this.setTrackTitle(Audio548597.this.audioService.getNowPlayingText());
		  Audio548597.this.updatePlayPauseButtons(true);
		  Audio548597.this.stopBlinking();
		  if (Audio548597.this.seekBar != null)
			Audio548597.this.seekBar.setProgress(0);
		  Audio548597.this.setCurrentTimeText("0:00");
		  break;

		// Playing refreshes everything through updatePlaybackUi, which also restarts the progress
		// updater.
		case Playing:
		  Audio548597.this.updatePlaybackUi();
		  Audio548597.this.updatePlayPauseButtons(true);
		  Audio548597.this.stopBlinking();
		  break;

		case Paused:
		  Audio548597.this.updatePlayPauseButtons(false);
		  if (Audio548597.this.blinkTimer != null)
			Audio548597.this.blinkTimer.start();
		  break;

		// The seek bar is looked up again because onStop clears the reference.
		case Stopped:
		  if (Audio548597.this.seekBar == null)
			Audio548597.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		  if (Audio548597.this.seekBar != null)
			Audio548597.this.seekBar.setProgress(0);
		  Audio548597.this.setCurrentTimeText("0:00");
		  Audio548597.this.updatePlayPauseButtons(false);
		  Audio548597.this.stopBlinking();
		  // A stopped player blanks the title unless it already shows the no_track text.
		  if (Audio548597.this.statusText != null && !Audio548597.this.statusText.equals(Audio548597.this.getString(R.string.no_track)))
			Audio548597.this.setTrackTitle("");
		  break;

		default:
		  break;
		}
		// Rows are refreshed after any state change so per-track state icons follow the player.
		RecyclerView.Adapter adapter = Audio548597.this.recyclerView.getAdapter();
		if (adapter != null)
		  adapter.notifyDataSetChanged();
	  }

	  else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action))
	  {
		if (Audio548597.this.seekBar != null)
		{
		  int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
		  Audio548597.this.seekBar.setProgress(position);
		  String text = TimeFormatter.format(position);
		  Audio548597.this.setCurrentTimeText(text);
		}
	  }

	  else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	  {
		String nowPlaying = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
		// Empty text falls back to no_track; for example, with the player stopped and the title
		// showing "Listening to X", a new non-empty text becomes "" instead.
		if (nowPlaying == null || nowPlaying.length() == 0)
		  nowPlaying = Audio548597.this.getString(R.string.no_track);
		else if (Audio548597.this.audioService != null && Audio548597.this.audioService.getState() == AudioService.PlayerState.Stopped)
		{
		  if (Audio548597.this.statusText != null && !Audio548597.this.statusText.equals(Audio548597.this.getString(R.string.no_track)))
			nowPlaying = "";
		}
		Audio548597.this.setTrackTitle(nowPlaying);
	  }

	  else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action))
	  {
	  }

	  else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action))
	  {
		String errorMessage = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
		if (errorMessage != null)
		  Audio548597.this.setTrackTitle(errorMessage);
	  }

	}
  }

  /**
   * Play gives the service this playlist and starts its current track, or track 0 without a
   * playlist; pause and stop only send the action. Previous and next act on the service when it
   * plays this list, and otherwise only move the local current index so the next play starts
   * there.
   */
  @Override
  public void onClick(View v)
  {
	if (v == null)
	  return;
	int id = v.getId();
	if (id == R.id.play)
	{
	  if (this.audioService != null)
	  {
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startPosition = 0;

		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
		this.startService(intent);

		getEventKey();
		this.getActivityTitleForAnalytics();
	  }
	}
	else if (id == R.id.pause)
	{
	  if (this.audioService != null)
	  {
		Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		this.startService(intent);
	  }
	}
	else if (id == R.id.stop)
	{
	  if (this.audioService != null)
	  {
		Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		this.startService(intent);
	  }
	}
	else if (id == R.id.prev)
	{
	  if (this.isPlayingPlaylist())
	  {
		Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
		this.startService(intent);
	  }
	  else if (this.playlist != null)
	  {
		this.playlist.previous();
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null)
		  adapter.notifyDataSetChanged();
	  }
	  else
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	else if (id == R.id.next)
	{
	  if (this.isPlayingPlaylist())
	  {
		Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
		this.startService(intent);
	  }
	  else if (this.playlist != null)
	  {
		this.playlist.advance(Playlist.AdvanceReason.MANUAL);
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null)
		  adapter.notifyDataSetChanged();
	  }
	  else
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	else if (id == R.id.indicator_shuffle)
	{
	  // Toggles between the two shuffle modes, with a toast saying which is now on.
	  if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
	  else
		this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
	}
	else if (id == R.id.indicator_repeat)
	{
	  Playlist.RepeatMode repeatMode = this.getRepeatMode();
	  // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	  switch (repeatMode)
	  {
	  case OFF:
		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
		break;

	  case ONE_TRACK:
		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
		break;

	  case ALL_TRACKS:
		this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
		break;
	  }
	}

  }

  /**
   * Also clears a spin request that was waiting for the menu.
   */
  private void stopRefreshSpin()
  {
	if (this.refreshItem != null)
	  android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
	this.startProgressWhenReady = false;
  }

  /**
   * Before API 23 there is no write-settings grant to check, so access is assumed.
   */
  private boolean canWriteSettings()
  {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	  return Settings.System.canWrite(this);
	return true;
  }

  /**
   * Stores the pending action, then asks whether to open the system write-settings screen; the
   * answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
	this.pendingRequestCode = requestCode;
	this.pendingTrackIndex = trackIndex;

	// Ask the user for permission.
	this.showChoiceDialog(this.getString(R.string.write_settings_permission_request),
	  new DialogInterface.OnClickListener()
	  {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		  switch (which)
		  {
		  case DialogInterface.BUTTON_POSITIVE:
			// Show app write settings.
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The package URI opens the settings page for this app.
			intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
			Audio548597.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
			break;

		  case DialogInterface.BUTTON_NEGATIVE:
		  default:
			Audio548597.this.pendingRequestCode = -1;
			Audio548597.this.pendingTrackIndex = -1;
			break;
		  }
		}
	  },
	  new DialogInterface.OnCancelListener()
	  {
		@Override
		public void onCancel(DialogInterface dialog)
		{
		  Audio548597.this.pendingRequestCode = -1;
		  Audio548597.this.pendingTrackIndex = -1;
		}
	  });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
	// On return from the settings screen, access is checked again; if granted, the stored action
	// continues into the storage permission step, otherwise it is dropped.
	if (requestCode == REQUEST_WRITE_SETTINGS)
	{
	  if (this.canWriteSettings())
	  {
		if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
		  this.applyAudioWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
	  }
	  else
	  {
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	  }
	}
	// Every result, handled or not, is still forwarded to the base class.
	super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
	super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
	super.onDelayedAdLoad();

	// Get the content ad.
	AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * The item id is the track position set in onCreateContextMenu and the group picks the action;
   * an id of -1 or an unknown group goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
	int itemId = item.getItemId();
	if (itemId != -1)
	{
	  int groupId = item.getGroupId();
	  switch (groupId)
	  {
	  case GROUP_RINGTONE_TYPE:
		if (this.showRingtoneMenu)
		{
		  // Write-settings access is obtained first, then storage permission inside
		  // applyAudioWithPermission, using action codes 1, 2 and 3.
		  if (this.canWriteSettings())
			this.applyAudioWithPermission(1, itemId);
		  else
			this.requestWriteSettingsPermission(1, itemId);
		}
		break;

	  case GROUP_NOTIFICATION_TYPE:
		if (this.showNotificationMenu)
		{
		  if (this.canWriteSettings())
			this.applyAudioWithPermission(2, itemId);
		  else
			this.requestWriteSettingsPermission(2, itemId);
		}
		break;

	  case GROUP_ALARM_TYPE:
		if (this.showAlarmMenu)
		{
		  if (this.canWriteSettings())
			this.applyAudioWithPermission(3, itemId);
		  else
			this.requestWriteSettingsPermission(3, itemId);
		}
		break;

	  case GROUP_SHARE_TYPE:
		if (this.showShareMenu)
		{
		  int errorId = 0;
		  Intent intent = null;
		  if (this.playlist != null)
		  {
			AudioItem selected = this.playlist.getItem(itemId);
			if (selected != null)
			{
			  String message = this.buildNowPlayingText(selected);
			  // A track that yields no text is shared as a listening_to message with the app name.
			  if (message.length() == 0)
			  {
				message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
			  }

			  // Share the message.
			  intent = new Intent(Intent.ACTION_SEND);
			  intent.setType("text/plain");
			  intent.putExtra(Intent.EXTRA_TEXT, message);
			}
			else
			{
			  errorId = R.string.error_could_not_get_selected_item;
			}
		  }
		  else
		  {
			errorId = R.string.error_no_playlist;
		  }
		  if (errorId != 0)
		  {
			Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
		  }
		  if (intent != null)
		  {
			this.startActivity(intent);
		  }
		}
		break;

	  case GROUP_TRACK_INFO:
		if (this.playlist != null)
		{
		  AudioItem audioItem = this.playlist.getItem(itemId);
		  if (audioItem != null)
		  {
			audioItem.type.isLiveStream();
			// Showing the progress dialog is what starts the fetch, because onPrepareDialog reads
			// pendingItem.
			pendingItem = audioItem;
			showDialog(DIALOG_PROGRESS);
		  }
		}
		break;

	  case GROUP_DOWNLOAD_PLAY:
		if (this.playlist != null)
		{
		  AudioItem audioItem = this.playlist.getItem(itemId);
		  // Only cacheable, non-live items can be downloaded.
		  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
		  {
			// Create a playback PendingIntent.
			int intentId = IdGenerator.next();
			Playlist playlist = this.playlist;
			String audioTitle = audioItem.title;
			Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, Audio548597.this, AudioService.class);
			playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", itemId);
			playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			if (playlist != null)
			  playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", playlist.id);
			playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548597_PlaylistManager.getActionPrefix());
			if (audioTitle != null && !audioTitle.isEmpty())
			  playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", audioTitle);
			Intent loadIntent = Audio548597_PlaylistManager.createLoadIntent(Audio548597.this, "Audio548597_playlist.json");
			// Carries a PendingIntent for the playlist manager's load intent for this activity's
			// playlist file.
			playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio548597.this, IdGenerator.next(), loadIntent, 0));
			PendingIntent pendingPlaybackIntent = PendingIntent.getService(Audio548597.this, intentId, playIntent, 0);
			if (pendingPlaybackIntent != null)
			{
			  // Download the file and play it when complete.
			  if (this.cacheService != null)
			  {
				this.cacheService.download(audioItem.url, false, true, pendingPlaybackIntent);
			  }
			  else
			  {
				// Send a command to the cache service.
				Intent cacheIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
				cacheIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", pendingPlaybackIntent);
				this.startService(cacheIntent);
			  }
			  getEventKey();
			  this.getActivityTitleForAnalytics();
			  return true;
			}
			// The item is consumed even when the PendingIntent could not be created, after this
			// toast.
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			return true;
		  }
		}
		break;

	  case GROUP_DOWNLOAD_QUEUE:
		if (this.playlist != null)
		{
		  AudioItem audioItem = this.playlist.getItem(itemId);
		  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
		  {
			// Queues the download without auto-play, directly or through a DOWNLOAD intent.
			if (this.cacheService != null)
			{
			  this.cacheService.downloadFile(audioItem.url);
			}
			else
			{
			  // Send a command to the cache service.
			  Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			  intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
			  intent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
			  this.startService(intent);
			}
		  }
		}
		break;

	  case GROUP_CANCEL_DOWNLOAD:
		// Cancelling needs a bound cache service; without one the selection is simply consumed.
		if (this.playlist != null && this.cacheService != null)
		{
		  AudioItem audioItem = this.playlist.getItem(itemId);
		  if (audioItem != null)
			this.cacheService.cancelDownload(audioItem.url);
		}
		break;

	  case GROUP_PLAY_TRACK:
	  case GROUP_PLAY:
		this.playTrack(itemId);
		getEventKey();
		this.getActivityTitleForAnalytics();
		break;

	  case GROUP_PAUSE:
		// Pause and stop apply only when the service plays this list and the selected row is its
		// current track.
		if (this.audioService != null && this.playlist != null
		  && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
		{
		  // Reset the service player.
		  this.audioService.startPosition = 0;
		  this.audioService.setAutoPlay(false);

		  // Pause playback.
		  Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
		  this.startService(intent);
		}
		break;

	  case GROUP_STOP:
		if (this.audioService != null && this.playlist != null
		  && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
		{
		  // Reset the service player.
		  this.audioService.startPosition = 0;
		  this.audioService.setAutoPlay(false);

		  // Stop playback.
		  Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		  this.startService(intent);
		}
		break;

	  case GROUP_RESTART:
		if (this.audioService != null && this.playlist != null)
		{
		  boolean handled = false;
		  // For the current track the player seeks to 0 and the stored progress is reset; for
		  // other tracks only the stored progress is reset, which needs a bound cache service.
		  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
		  {
			// Reset the service player.
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			this.audioService.seekTo(0);
			if (this.cacheService != null)
			  this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
			handled = true;
		  }
		  else if (this.cacheService != null)
		  {
			this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
			handled = true;
		  }
		  if (handled)
		  {
			// Rows are refreshed only when something was reset.
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
			  adapter.notifyDataSetChanged();
		  }
		}
		break;

	  case GROUP_DELETE_SINGLE_DOWNLOAD:
		if (this.playlist != null)
		{
		  AudioItem audioItem = this.playlist.getItem(itemId);
		  // Deletes the cached copy directly or through a DELETE intent.
		  if (audioItem != null)
		  {
			// Delete the file.
			if (this.cacheService != null)
			  this.cacheService.deleteCachedFile(audioItem.url);
			else
			{
			  // Send a command to the cache service.
			  Intent intent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			  intent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
			  this.startService(intent);
			}
		  }
		}
		break;

	  default:
	  {
		return super.onContextItemSelected(item);
	  }
	  }

	  return true;
	}

	return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
	// Call base implementation.
	super.onCreate(savedInstanceState);

	// Get the local broadcast manager.
	this.localBroadcast = LocalBroadcastManager.getInstance(this);

	// Set up the action bar title.
	this.setToolbarTitle(R.string.Audio548597_activity_title);

	// Initialize the audio control buttons.
	ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
	if (stub != null)
	{
	  // The controls layout is inflated in place of the stub; -1 as the inflated id leaves the
	  // inflated root with its own id from the layout.
	  stub.setLayoutResource(R.layout.music_controls);
	  stub.setInflatedId(-1);
	  View inflated = stub.inflate();
	  if (inflated == null)
	  {
		stub.setVisibility(View.GONE);
	  }
	}
	if (this.playButton == null)
	  this.playButton = (ImageButton) this.findViewById(R.id.play);
	if (this.playButton != null)
	  this.playButton.setOnClickListener(this);
	if (this.pauseButton == null)
	  this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
	if (this.pauseButton != null)
	  this.pauseButton.setOnClickListener(this);
	ImageButton button = (ImageButton) this.findViewById(R.id.prev);
	if (button != null)
	  button.setOnClickListener(this);
	button = (ImageButton) this.findViewById(R.id.next);
	if (button != null)
	  button.setOnClickListener(this);
	button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
	if (button != null)
	  button.setOnClickListener(this);
	button = (ImageButton) this.findViewById(R.id.indicator_repeat);
	if (button != null)
	  button.setOnClickListener(this);

	// Initialize the track list.
	this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
	// The layout must contain R.id.recycler; it is used without a null check.
	this.recyclerView.setHasFixedSize(true);
	this.layoutManager = new LinearLayoutManager(this);
	this.recyclerView.setLayoutManager(this.layoutManager);

	if (this.accentColor == -1)
	  this.accentColor = AppInfo.getAppNameResId(this);

	// Restore saved instance state.
	boolean isFull = false;
	if (savedInstanceState != null)
	{
	  // isFull becomes true when the info dialog was showing or a fetch was in progress, and then
	  // the saved playlist is loaded with an age of 0.
	  this.showingTrackInfo = isFull = savedInstanceState.getBoolean("ShowingTrackInfo");
	  this.lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
	  this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	  if (this.pendingItem != null)
		isFull = true;
	  this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	  this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	  this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	  this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	  this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	  this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	  this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	  this.statusText = savedInstanceState.getString("StatusText");
	  // The saved title text is shown again before the service reconnects.
	  if (this.statusText != null)
		this.setTrackTitle(this.statusText);
	  this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	  this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	  this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	// Read launch options.
	Intent intent = this.getIntent();
	if (intent != null)
	{
	  // -1 when the launch intent does not ask for a track.
	  this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	  intent.getBooleanExtra("fromNotification", false);
	}

	this.startPlaybackPending = false;

	// Load a saved playlist.
	boolean loadingList = Audio548597_PlaylistManager.isLoading(this);
	// When the manager is not already loading, expandable lists are loaded by the manager service
	// and others are built here; when it is loading, a PLAYLIST broadcast will deliver the list.
	if (!loadingList)
	{
	  this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548597_track_types, R.array.Audio548597_track_files);
	  if (this.playlistExpandable)
	  {
		// Expandable lists get the refresh option.
		this.needRefresh = true;
		// Accept a playlist up to one day old unless track info is being shown.
		this.loadPlaylist(!this.showingTrackInfo && !isFull ? 86400000L : 0L);
	  }
	  else
	  {
		// A list that cannot be expanded is built here from the resource arrays. Its path
		// and ownerClassName must match the ones set in expandPlaylist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio548597/playlist_990964_869643_548597";
		expander = expander.fromResources(
		  this,
		  R.array.Audio548597_track_files,
		  R.array.Audio548597_track_titles,
		  R.array.Audio548597_track_descriptions,
		  R.array.Audio548597_track_types);
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		// The class name, "com.zalrerel.Elissa.Audio548597", serves as the playlist id.
		expander.ownerClassName = this.getClass().getName();
		this.playlist = expander.build();
		this.refreshPlaylistView();
	  }
	}
	else
	{
	  if (savedInstanceState == null)
	  {
		// Check whether the playlist can be expanded.
		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548597_track_types, R.array.Audio548597_track_files);
		// On a fresh start the refresh option follows expandability; after recreation the restored
		// value is kept.
		this.needRefresh = this.playlistExpandable;
	  }
	  // An expansion already underway keeps the spinner going.
	  if (Audio548597_PlaylistManager.isExpanding(this))
		this.startRefreshSpin();
	}

	// Allow user to change volume.
	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Get content ad.
	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	// Save the rotation.
	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null)
	{
	  this.displayRotation = display.getRotation();
	}

	// -1 makes applyThemeColors resolve the color from the toolbar theme.
	this.applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
	Dialog dialog = null;
	switch (id)
	{
	case DIALOG_TRACK_INFO:
	{
	  // Create the track info dialog.
	  this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	  dialog = new android.support.v7.app.AlertDialog.Builder(this)
		.setTitle(R.string.track_info_dialog_title)
		.setView(Audio548597.this.trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{

		  @Override
		  public void onClick(DialogInterface dialog, int which)
		  {
			// Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
			// recreation.
			Audio548597.this.showingTrackInfo = false;
		  }

		})
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

		  @Override
		  public void onCancel(DialogInterface dialog)
		  {
			Audio548597.this.showingTrackInfo = false;
		  }

		})
		.create();
	  break;
	}

	case DIALOG_PROGRESS:
	{
	  // Create the progress dialog, which is later shown or removed.
	  ProgressDialog progressDialog = new ProgressDialog(this);
	  progressDialog.setMessage(Audio548597.this.getString(R.string.getting_track_info));
	  progressDialog.setIndeterminate(true);
	  progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		  @Override
		  public void onCancel(DialogInterface dialog)
		  {
			// Cancelling removes the dialog so the next request builds a fresh one, and drops the
			// running fetch.
			if (Audio548597.this.pendingTask != null)
			{
			  Audio548597.this.pendingTask.cancel(true);
			  Audio548597.this.pendingTask = null;
			  Audio548597.this.pendingItem = null;
			  Audio548597.this.removeDialog(DIALOG_PROGRESS);
			}
		  }
		});
	  dialog = progressDialog;
	  break;
	}

	default:
	  dialog = super.onCreateDialog(id);
	  break;
	}
	return dialog;
  }

  /**
   * For the info dialog, each section is shown only when its text is non-empty. For the progress
   * dialog, showing it starts the fetch for pendingItem, which also resumes a fetch after
   * recreation.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
	super.onPrepareDialog(id, dialog);
	if (id == DIALOG_TRACK_INFO)
	{
	  if (this.showingTrackInfo && this.trackInfoView != null)
	  {
		TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
		  titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
			: this.getString(R.string.track_has_no_title));

		// Artist.
		View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
		if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
		{
		  if (artistHeading != null)
			artistHeading.setVisibility(View.VISIBLE);
		  if (artistLine != null)
			artistLine.setVisibility(View.VISIBLE);
		  if (artistText != null)
		  {
			artistText.setText(this.trackInfoArtist);
			artistText.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (artistHeading != null)
			artistHeading.setVisibility(View.GONE);
		  if (artistLine != null)
			artistLine.setVisibility(View.GONE);
		  if (artistText != null)
			artistText.setVisibility(View.GONE);
		}

		// Album.
		View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLine = this.trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
		if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
		{
		  if (albumHeading != null)
			albumHeading.setVisibility(View.VISIBLE);
		  if (albumLine != null)
			albumLine.setVisibility(View.VISIBLE);
		  if (albumText != null)
		  {
			albumText.setText(this.trackInfoAlbum);
			albumText.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (albumHeading != null)
			albumHeading.setVisibility(View.GONE);
		  if (albumLine != null)
			albumLine.setVisibility(View.GONE);
		  if (albumText != null)
			albumText.setVisibility(View.GONE);
		}

		// Year.
		View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLine = this.trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
		if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
		{
		  if (yearHeading != null)
			yearHeading.setVisibility(View.VISIBLE);
		  if (yearLine != null)
			yearLine.setVisibility(View.VISIBLE);
		  if (yearText != null)
		  {
			yearText.setText(this.trackInfoYear);
			yearText.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (yearHeading != null)
			yearHeading.setVisibility(View.GONE);
		  if (yearLine != null)
			yearLine.setVisibility(View.GONE);
		  if (yearText != null)
			yearText.setVisibility(View.GONE);
		}

		// Shoutcast status.
		View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
		if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
		{
		  if (shoutcastHeading != null)
			shoutcastHeading.setVisibility(View.VISIBLE);
		  if (shoutcastLine != null)
			shoutcastLine.setVisibility(View.VISIBLE);
		  if (shoutcastText != null)
		  {
			shoutcastText.setText(this.trackInfoShoutcast);
			shoutcastText.setVisibility(View.VISIBLE);
		  }
		}
		else
		{
		  if (shoutcastHeading != null)
			shoutcastHeading.setVisibility(View.GONE);
		  if (shoutcastLine != null)
			shoutcastLine.setVisibility(View.GONE);
		  if (shoutcastText != null)
			shoutcastText.setVisibility(View.GONE);
		}

		// Description.
		View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
		if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
		{
		  if (descriptionHeading != null)
			descriptionHeading.setVisibility(View.VISIBLE);
		  if (descriptionLine != null)
			descriptionLine.setVisibility(View.VISIBLE);
		  if (descriptionText != null)
		  {
			descriptionText.setText(this.trackInfoDescription);
			descriptionText.setVisibility(View.VISIBLE);

			// Restore the scroll position.
			final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
			  // Scrolling is posted so it runs after the dialog has laid out its text.
			  scrollView.post(new Runnable()
			  {
				@Override
				public void run()
				{
				  scrollView.scrollTo(0, Audio548597.this.trackInfoScrollY);
				}
			  });
			}
		  }
		}
		else
		{
		  if (descriptionHeading != null)
			descriptionHeading.setVisibility(View.GONE);
		  if (descriptionLine != null)
			descriptionLine.setVisibility(View.GONE);
		  if (descriptionText != null)
			descriptionText.setVisibility(View.GONE);
		}
	  }
	}
	else if (id == DIALOG_PROGRESS)
	{
	  final AudioItem item = this.pendingItem;
	  if (item != null)
	  {
		// Live streams get a status query, but only for a URL not already recorded as failed; a
		// recorded URL shows the dialog without status.
		if (item.type.isLiveStream())
		{
		  if (this.isNewUrl(item.url))
		  {
			// Query the stream's shoutcast status.
			this.pendingItem = item;
			StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.Listener()
			{
			  @Override
			  public void onComplete(ShoutcastInfo info)
			  {
				// A failed query records the URL, so it is not queried again.
				if (info == null)
				  Audio548597.this.lastCheckedUrl = item.url;
				Audio548597.this.showTrackInfo(item, info);
			  }
			});
			this.pendingTask = shoutcastTask;
			shoutcastTask.execute(new String[] { item.url });
			return;
		  }
		  this.showTrackInfo(item, ShoutcastInfo.empty());
		  return;
		}

		// Read the track's tags.
		this.pendingItem = item;
		TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
		{
		  @Override
		  public void onComplete(String title, String album, String artist, String year)
		  {
			Audio548597.this.pendingTask = null;
			Audio548597.this.pendingItem = null;
			Audio548597.this.removeDialog(DIALOG_PROGRESS);
			// A tag title wins over the playlist title when it is non-empty.
			Audio548597.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
			Audio548597.this.trackInfoArtist = artist;
			Audio548597.this.trackInfoAlbum = album;
			Audio548597.this.trackInfoYear = year;
			Audio548597.this.trackInfoShoutcast = "";
			Audio548597.this.trackInfoDescription = item.description;
			Audio548597.this.trackInfoScrollY = 0;
			Audio548597.this.showingTrackInfo = true;
			Audio548597.this.showDialog(DIALOG_TRACK_INFO);
		  }
		};
		if (item.isAsset())
		{
		  AssetInfoTask assetTask = new AssetInfoTask(tagListener);
		  this.pendingTask = assetTask;
		  try
		  {
			String url = item.url;
			String folder = this.playlist != null ? this.playlist.folder : null;
			// For example, folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
			// folder leaves "a.mp3".
			String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
			assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
			return;
		  }
		  catch (IOException e)
		  {
			// An unreadable asset still shows the dialog, with playlist data only.
			e.printStackTrace();
			this.pendingTask = null;
			this.pendingItem = null;
			if (this.handler != null)
			{
			  this.handler.post(new Runnable()
			  {
				@Override
				public void run()
				{
				  Audio548597.this.showTrackInfo(item, ShoutcastInfo.empty());
				}
			  });
			}
			return;
		  }
		}
		// Non-asset tracks have their tags read from the URL.
		UrlMetadataTask streamTask = new UrlMetadataTask(tagListener);
		this.pendingTask = streamTask;
		streamTask.execute(new String[] { item.url });
		return;
	  }
	  // With no item to fetch, the dialog is removed through a post rather than during this
	  // prepare call.
	  if (this.handler != null)
	  {
		this.handler.post(new Runnable()
		{
		  @Override
		  public void run()
		  {
			Audio548597.this.removeDialog(DIALOG_PROGRESS);
		  }
		});
	  }
	}
  }

  /**
   * Save the prebuilt playlist.
   */
  private void savePlaylist()
  {
	// The intent carries only the file name; the playlist itself is handed over through
	// setLoadedPlaylist before the service starts.
	Intent intent = new Intent("com.zalrerel.Elissa.Audio548597.PlaylistManager.action.SAVE", null, this, Audio548597_PlaylistManager.class);
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548597_playlist.json");
	Audio548597_PlaylistManager.setLoadedPlaylist(this.playlist);
	this.startService(intent);
  }

  /**
   * Restored from saved state; decides between manager loading and a local build, and enables
   * reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
	// Inflate the menu; this adds items to the action bar if it is present.
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	// Share icon.
	if (this.showShareAction)
	{
	  // Find the item from resources.
	  MenuItem shareItem = menu.findItem(R.id.share);
	  if (shareItem != null)
	  {
		// The share item is always shown as an action with the share icon.
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Set menu parameters.
		if (shareItem != null)
		{
		  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		  shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	  }
	}
	else
	{
	  // Remove the share icon.
	  menu.removeItem(R.id.share);
	}

	// Do we have a refresh option?
	if (this.needRefresh)
	{
	  // A spin requested before the menu existed starts now that the item is available.
	  this.refreshItem = menu.findItem(R.id.refresh);
	  if (this.startProgressWhenReady)
		this.startRefreshSpin();
	}
	else
	{
	  // Hide the refresh option.
	  this.refreshItem = null;
	  menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
	// Check the current shuffle mode.
	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleItem != null)
	{
	  SubMenu subMenu = shuffleItem.getSubMenu();
	  if (subMenu != null)
	  {
		MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
		  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		if (checkedItem != null)
		  checkedItem.setChecked(true);
	  }
	}

	// Check the current repeat mode.
	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	if (repeatItem != null)
	{
	  SubMenu subMenu = repeatItem.getSubMenu();
	  if (subMenu != null)
	  {
		Playlist.RepeatMode repeatMode = this.getRepeatMode();
		int checkedId = R.id.repeat_mode_off;
		switch (repeatMode)
		{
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
		if (checkedItem != null)
		  checkedItem.setChecked(true);
	  }
	}
	return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Cancels any fetch and drops the player reference; services were already unbound in onStop.
   */
  @Override
  protected void onDestroy()
  {
	// Cancel a track metadata task if it's running.
	if (this.pendingTask != null)
	{
	  this.pendingTask.cancel(true);
	  this.pendingTask = null;
	}
	this.pendingItem = null;

	// Disconnect player service.
	this.audioService = null;

	// Stop the blink timer.
	if (this.blinkTimer != null)
	  this.blinkTimer.stop();

	// Call base implementation.
	super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
	// Items not handled here, including repeat items while there is no playlist, fall through to
	// the base class.
	Playlist.ShuffleMode shuffleMode;
	Playlist.RepeatMode repeatMode;
	boolean handled = false;

	switch (item.getItemId())
	{
	case R.id.goto_current_track:
	  // Scrolls only when the current index is valid; otherwise a toast says there is no current
	  // track.
	  if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
	    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
	  } else {
	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	  }
	  handled = true;
	  break;

	case R.id.refresh:
	{
	  // Scroll position and player state are saved before the list is rebuilt.
	  this.savePlaybackState();
	  this.expandPlaylist();
	  getEventKey();
	  this.getActivityTitleForAnalytics();
	  handled = true;
	  break;
	}

	case R.id.stop:
	  if (this.audioService != null)
	  {
		Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		this.startService(intent);
	  }
	  handled = true;
	  break;

	case R.id.repeat_mode_off:
	  if (this.playlist != null)
	  {
		repeatMode = Playlist.RepeatMode.OFF;
		this.setRepeatMode(repeatMode, null);
		handled = true;
	  }
	  break;

	case R.id.repeat_mode_single:
	  if (this.playlist != null)
	  {
		repeatMode = Playlist.RepeatMode.ONE_TRACK;
		this.setRepeatMode(repeatMode, null);
		handled = true;
	  }
	  break;

	case R.id.repeat_mode_all:
	  if (this.playlist != null)
	  {
		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		this.setRepeatMode(repeatMode, null);
		handled = true;
	  }
	  break;

	// The shuffle items apply the mode but leave handled false, so the return value comes from the
	// base class.
	case R.id.shuffle_mode_off:
	  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	  this.setPlaylistMode(shuffleMode, null);
	  break;

	case R.id.shuffle_mode_on:
	  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	  this.setPlaylistMode(shuffleMode, null);
	  break;

	case R.id.share:
	{
	  String message = "";
	  // A prepared service supplies its now-playing text, skipped when it is the no_track string,
	  // plus the URL of a remote item; otherwise the local current track is described by
	  // buildNowPlayingText.
	  if (this.audioService != null && this.audioService.isPrepared())
	  {
		String title = this.audioService.getNowPlayingText();
		if (title != null && title.length() > 0)
		{
		  if (!title.equals(this.getString(R.string.no_track)))
			message = this.getString(R.string.listening_to, title);
		}
		AudioItem audioItem = this.audioService.getCurrentItem();
		if (audioItem != null)
		{
		  if (audioItem.isRemote())
		  {
			if (message.length() > 0)
			  message += " ";
			message += audioItem.url;
		  }
		}
	  }
	  else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
	  {
		message = this.buildNowPlayingText(this.playlist.getCurrentItem());
	  }
	  // Fallback share text uses the app name.
	  if (message.length() == 0)
	  {
		message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
	  }

	  // Share the message.
	  Intent intent = new Intent(Intent.ACTION_SEND);
	  intent.setType("text/plain");
	  intent.putExtra(Intent.EXTRA_TEXT, message);
	  startActivity(intent);
	  handled = true;
	  break;
	}

	}

	if (handled)
	{
	  return true;
	}
	else if (super.onOptionsItemSelected(item))
	{
	  return true;
	}
	else
	{
	  return false;
	}
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPause()
  {
	// Call base implementation.
	super.onPause();

	// Save the current playback state.
	this.savePlaybackState();

	// Cleared here after being set by onRetainCustomNonConfigurationInstance.
	this.retainingInstance = false;
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible, along with the
   * playlist's player state and current index, in the activity's own preferences; nothing is saved
   * before the layout manager exists.
   */
  private void savePlaybackState()
  {
	if (this.layoutManager != null)
	{
	  // Save the list scroll position.
	  int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	  if (listIndex == -1)
		listIndex = 0;

	  SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	  if (preferences != null)
	  {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
		  editor.putInt("listIndex", listIndex);

		  if (this.playlist != null)
		  {
			editor.putString("playerState", this.playlist.playerState.name());
			editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		  }
		  editor.commit();
		}
	  }
	}
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
	// Request codes 1, 2 and 3 come from applyAudioWithPermission and act only when the first
	// result is granted, using the stored track.
	switch (requestCode)
	{
	case 1:
	  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		this.setAudioAs(this.pendingTrackIndex, TYPE_RINGTONE);
	  break;

	case 2:
	  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		this.setAudioAs(this.pendingTrackIndex, TYPE_NOTIFICATION);
	  break;

	case 3:
	  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		this.setAudioAs(this.pendingTrackIndex, TYPE_ALARM);
	  break;

	default:
	  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	  break;
	}
	// The pending action is cleared after any result, granted or not.
	this.pendingRequestCode = -1;
	this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
	super.onRestart();
	// Only expandable lists are refreshed here: an EXPANDED status re-runs expansion and a SAVED
	// status reloads a list up to one day old.
	if (this.playlistExpandable)
	{
	  AdManager.resume();
	  PlaylistStatus status = Audio548597_PlaylistManager.readStatus(this);
	  if (status == PlaylistStatus.EXPANDED)
	  {
		this.expandPlaylist();
		return;
	  }
	  if (status == PlaylistStatus.SAVED)
		this.loadPlaylist(86400000L);
	}
  }

  @Override
  protected void onRestoreInstanceState(Bundle outState)
  {
	super.onRestoreInstanceState(outState);
  }

  @Override
  protected void onResume()
  {
	// Call base implementation.
	super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
	// Marks that the activity is being recreated for a configuration change.
	this.retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
	super.onSaveInstanceState(outState);
	if (this.pendingItem != null)
	  outState.putParcelable("GettingTrackInfo", this.pendingItem);
	outState.putString("LastBad7Html", this.lastCheckedUrl);
	outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	// The scroll position is read from the live view only while the dialog shows; these keys must
	// match the ones read in onCreate.
	if (this.showingTrackInfo && this.trackInfoView != null)
	{
	  View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	  if (scrollView != null)
	  {
		this.trackInfoScrollY = scrollView.getScrollY();
		outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	  }
	}
	outState.putString("TrackInfoTitle", this.trackInfoTitle);
	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	outState.putString("TrackInfoArtist", this.trackInfoArtist);
	outState.putString("TrackInfoYear", this.trackInfoYear);
	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	outState.putString("TrackInfoDescription", this.trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
	outState.putBoolean("NeedRefreshAction", this.needRefresh);
	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds each service once per start, registers the three local receivers once, and then
   * refreshes the controls, which show the no-track state until the player service connects.
   */
  @Override
  protected void onStart()
  {
	// Call the base implementation.
	super.onStart();

	// Get the playback mode.
	this.playbackMode = PodcastPreferences.getPlayerType(this);

	// Bind to the audio playback service.
	if (!this.serviceBound && !this.serviceBindRequested)
	{
	  this.serviceBindRequested = true;
	  // BIND_AUTO_CREATE creates the player service if it is not running.
	  Intent serviceIntent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
	  serviceIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
	  this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
	}
	if (!this.cacheBound && !this.cacheBindRequested)
	{
	  this.cacheBindRequested = true;
	  this.bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
	}

	// Register broadcast receivers.
	IntentFilter filter;
	// Receivers are created only when null; onStop unregisters them and sets them back to null so
	// the next onStart registers them again.
	if (this.serviceReceiver == null)
	{
	  filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
	  filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
	  filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
	  filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
	  filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
	  filter.addCategory(Intent.CATEGORY_DEFAULT);
	  this.serviceReceiver = new AudioServiceReceiver();
	  if (this.serviceReceiver != null)
		this.localBroadcast.registerReceiver(this.serviceReceiver, filter);
	}
	if (this.ringtoneReceiver == null)
	{
	  filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
	  filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
	  filter.addCategory(Intent.CATEGORY_DEFAULT);
	  this.ringtoneReceiver = new SetRingtoneReceiver();
	  if (this.ringtoneReceiver != null)
		this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
	}
	if (this.playlistReceiver == null)
	{
	  filter = new IntentFilter("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_LOADED");
	  filter.addAction("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	  filter.addAction("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  filter.addAction("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	  filter.addAction("com.zalrerel.Elissa.Audio548597.PlaylistManager.broadcast.ERROR");
	  filter.addCategory(Intent.CATEGORY_DEFAULT);
	  this.playlistReceiver = new PlaylistManagerReceiver();
	  if (this.playlistReceiver != null)
		this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
	}

	// Update the playback controls.
	this.updatePlaybackUi();
  }

  /**
   * Looks up the seek bar on every call because onStop clears it. When the service plays this
   * list, the bar gets duration, position and a user-seek listener and the progress updater starts
   * if playing; otherwise the bar is disabled and the controls return to the no-track state.
   */
  private void updatePlaybackUi()
  {
	// Set up the playback position.
	this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
	if (this.seekBar != null)
	{
	  if (this.audioService != null && this.isPlayingPlaylist())
	  {
		this.seekBar.setEnabled(true);
		if (this.audioService.isPrepared())
		{
		  this.seekBar.setMax(this.audioService.getDuration());
		  // The title is replaced only when nothing or the no_track text is shown, so a message
		  // such as an error stays visible.
		  if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
			setTrackTitle(this.audioService.getNowPlayingText());
		  int currentPosition = this.audioService.getCurrentPosition();
		  if (currentPosition != -1)
		  {
			String text = TimeFormatter.format(currentPosition);
			this.seekBar.setProgress(currentPosition);
			this.setCurrentTimeText(text);
		  }
		  else
		  {
			this.seekBar.setProgress(0);
			this.setCurrentTimeText("0:00");
		  }
		  // A duration of -1 is shown as "0:00".
		  int duration = this.audioService.getDuration();
		  String text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
		  this.setTotalTimeText(text);
		  if (this.audioService.isPlaying())
			this.seekBar.postDelayed(this.progressUpdater, 1000);
		}
		else
		{
		  this.seekBar.setProgress(0);
		}
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

		  @Override
		  public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
		  {
			// User drags update the time text always, but seek the player only when it plays this
			// list.
			if (fromUser && Audio548597.this.audioService != null)
			{
			  // Seek to the time the user selected.
			  if (Audio548597.this.isPlayingPlaylist())
				Audio548597.this.audioService.seekTo(i);
			  String text = TimeFormatter.format(i);
			  Audio548597.this.setCurrentTimeText(text);
			}
		  }

		  @Override
		  public void onStartTrackingTouch(SeekBar seekBar)
		  {
		  }

		  @Override
		  public void onStopTrackingTouch(SeekBar seekBar)
		  {
		  }

		});

		// Play/pause button states.
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	  }
	  else
	  {
		this.seekBar.setEnabled(false);
		this.seekBar.setProgress(0);
		this.updatePlayPauseButtons(false);
		this.setCurrentTimeText("0:00");
		this.setTotalTimeText("0:00");
		this.setTrackTitle(this.getString(R.string.no_track));
		this.stopBlinking();
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null)
		{
		  adapter.notifyDataSetChanged();
		}
	  }
	}
  }

  /**
   * Publishes a bare playlist with the same path and owner as the one built in onCreate, then asks
   * the manager to expand it from the track resource arrays and save the result; the outcome
   * arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
	// Expand the playlist in the playlist manager service.
	Intent intent = new Intent("com.zalrerel.Elissa.Audio548597.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548597_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Audio548597/playlist_990964_869643_548597";
	expander.buildMode = Playlist.BuildMode.AUTOMATIC;
	expander.shuffleMode = this.getShuffleMode();
	expander.repeatMode = this.getRepeatMode();
	expander.ownerClassName = this.getClass().getName();
	Audio548597_PlaylistManager.setLoadedPlaylist(expander.build());
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548597_track_files);
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548597_track_titles);
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548597_track_descriptions);
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548597_track_types);
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548597_playlist.json");
	intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	this.startService(intent);

	// Spin the refresh indicator.
	this.startRefreshSpin();
  }

  /**
   * With no menu item yet, the request is recorded and onCreateOptionsMenu starts the spin.
   */
  private void startRefreshSpin()
  {
	this.startProgressWhenReady = false;
	if (this.refreshItem != null)
	  android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
	else
	  this.startProgressWhenReady = true;
  }

  private void showToast(String message)
  {
	// Null or empty messages are ignored.
	if (message != null && message.length() > 0)
	{
	  if (this.toast == null)
		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	  if (this.toast != null)
	  {
		// Show the message.
		this.toast.setText(message);
		this.toast.show();
	  }
	}
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds both services, unregisters the receivers and drops view references.
   */
  @Override
  protected void onStop()
  {
	// Call the base implementation.
	super.onStop();

	// Perform a last save.
	if (this.playlistExpandable)
	{
	  if (!Audio548597_PlaylistManager.isSavingOrExpanding(this))
		this.savePlaylist();
	}

	// Stop the cache sync task.
	if (this.cacheTask != null)
	{
	  this.cacheTask.cancel(true);
	  this.cacheTask = null;
	}

	// A pending bind is also unbound, which covers a bind that has not connected yet.
	if (this.serviceBound || this.serviceBindRequested)
	{
	  this.unbindService(this.playbackConnection);
	  this.serviceBound = false;
	  this.serviceBindRequested = false;
	}
	if (this.cacheBound || this.cacheBindRequested)
	{
	  this.unbindService(this.cacheConnection);
	  this.cacheBound = false;
	  this.cacheBindRequested = false;
	}

	// Unregister the receivers.
	if (this.serviceReceiver != null)
	{
	  this.localBroadcast.unregisterReceiver(this.serviceReceiver);
	  this.serviceReceiver = null;
	}
	if (this.ringtoneReceiver != null)
	{
	  this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
	  this.ringtoneReceiver = null;
	}
	if (this.playlistReceiver != null)
	{
	  this.localBroadcast.unregisterReceiver(this.playlistReceiver);
	  this.playlistReceiver = null;
	}

	// Clear UI element references.
	this.trackTitleView = null;
	this.seekBar = null;

	// Stop progress animation, if any.
	this.stopRefreshSpin();
  }

  @Override
  public void onItemClick(int position)
  {
	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	if (position < 0)
	  return;

	this.playTrack(position);

	getEventKey();
	this.getActivityTitleForAnalytics();
  }

  private String getTypeLabel(int ringtoneType)
  {
	switch (ringtoneType)
	{
	case TYPE_RINGTONE:
	  return this.getString(R.string.ringtone);

	case TYPE_NOTIFICATION:
	  return this.getString(R.string.notification_sound);

	case TYPE_ALARM:
	  return this.getString(R.string.alarm_sound);

	default:
	  // Only the three TYPE constants have labels.
	  throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
  }

  /**
   * Whether the device has phone service.
   * @return false only if the device reports no phone type.
   */
  private boolean hasPhoneService()
  {
	// A missing telephony manager counts as having phone service.
	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
	  return false;
	return true;
  }

  /**
   * Every item added here uses the row position as its id; the ringtone entry is offered only on
   * devices with phone service.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
	if (this.playlist != null && this.playlist.isValidIndex(position))
	{
	  // Add header.
	  AudioItem audioItem = this.playlist.getItem(position);
	  if (audioItem != null)
	  {
		menu.setHeaderTitle(audioItem.title);

		// Track information.
		menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
	  }
	  else
	  {
		// Without an item, a generic header is used and the track info entry is left out.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	  }

	  // Ringtone
	  if (this.showRingtoneMenu && this.hasPhoneService())
		menu.add(GROUP_RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);

	  // Notification sound
	  if (this.showNotificationMenu)
		menu.add(GROUP_NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);

	  // Alarm sound
	  if (this.showAlarmMenu)
		menu.add(GROUP_ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);

	  // Share
	  if (this.showShareMenu)
		menu.add(GROUP_SHARE_TYPE, position, 0, R.string.audio_context_menu_share);
	}
  }

  private void stopBlinking()
  {
	// Needs the current time view; forcing it visible keeps the time from staying hidden when a
	// blink stops halfway.
	if (this.blinkTimer != null && this.currentTimeView != null)
	{
	  this.blinkTimer.stop();
	  this.currentTimeView.setVisibility(View.VISIBLE);
	}
  }

  /**
   * Set from the display's rotation in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Checks the cache state of each track in a background thread.
   */
  final class CacheSyncTask extends AsyncTask
  {

	/**
	 * Activity whose playlist and services are read in the background and whose list is refreshed
	 * afterwards.
	 */
	Audio548597 activity;

	@Override
	protected final void onCancelled()
	{
	}

	/**
	 * The list is refreshed only when the background pass changed a cache entry and the task was
	 * not cancelled.
	 */
	@Override
	protected final void onPostExecute(Object result)
	{
	  Boolean changed = (Boolean) result;
	  if (!this.isCancelled() && changed && this.activity.recyclerView != null)
	  {
		RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
		if (adapter != null)
		  adapter.notifyDataSetChanged();
	  }
	}

	/**
	 * Walks every playlist item that the cache service tracks, checks download marks against files
	 * on disk and, when the player service is connected, resumes queued downloads and updates
	 * playing states; it returns whether any entry changed.
	 */
	@Override
	protected final Object doInBackground(Object[] params)
	{
	  boolean detailingTrack;
	  CacheItem.CacheState status;

	  boolean changed = false;
	  Playlist playlist = this.activity.playlist;
	  AudioService audioService = this.activity.audioService;
	  if (playlist != null && this.activity.cacheService != null)
	  {
		// With caching disallowed every file check fails, so downloaded items lose their downloaded
		// mark and DOWNLOADED items drop to NONE.
		boolean keepEnabled = CacheSettings.isAvailable();
		boolean queueEnabled = CacheSettings.isDownloadAllowed();
		int playlistSize;
		AudioItem currentTrack;
		if (audioService != null)
		{
		  // When the service plays another list, detailingTrack is false, so every PLAYING or
		  // STREAMING row is set to STOPPED below.
		  detailingTrack = playlist.isSameAs(audioService.getPlaylist());
		  currentTrack = detailingTrack ? audioService.getCurrentItem() : AudioItem.empty();
		  playlistSize = playlist.size();
		  for (int i = 0; i < playlistSize; i++)
		  {
			if (this.isCancelled())
			  break;
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null)
			{
			  String currentId = audioItem.url;
			  boolean isPlayingTrack = audioItem.isSameAs(currentTrack);
			  if (this.activity.cacheService.isTracked(currentId))
			  {
				CacheItem cacheItem = this.activity.cacheService.getItem(currentId);
				// A downloaded mark whose file is missing is cleared; for example, a file deleted
				// from storage turns the row back into a not-downloaded track.
				if (cacheItem.downloaded)
				{
				  // Verify the file is still downloaded.
				  boolean fileRetained = keepEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					&& new File(this.activity.cacheService.getPath(cacheItem.fileName)).exists();
				  if (!fileRetained)
				  {
					this.activity.cacheService.setDownloaded(currentId, false);
					changed = true;
				  }
				}
				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				{
				  // Verify the file is still downloaded.
				  boolean fileRetained = keepEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					&& new File(this.activity.cacheService.getPath(cacheItem.fileName)).exists();
				  if (fileRetained)
					this.activity.cacheService.setDownloaded(currentId, true);
				  else
					this.activity.cacheService.setStatus(currentId, CacheItem.CacheState.NONE);
				  changed = true;
				}
				CacheItem.CacheState status2 = cacheItem.state;
				// Queued downloads resume only when downloads are allowed and the item is
				// cacheable and not live.
				if (queueEnabled && status2 == CacheItem.CacheState.QUEUED)
				{
				  if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
				  {
					this.activity.cacheService.downloadFile(audioItem.url);
				  }
				}
				else if (status2 == CacheItem.CacheState.PLAYING || status2 == CacheItem.CacheState.STREAMING)
				{
				  // Rows still marked PLAYING or STREAMING that are not the current track become
				  // STOPPED; for example, track A marked PLAYING while the service plays track B
				  // becomes STOPPED, and B is marked PLAYING just below.
				  if (!detailingTrack || !isPlayingTrack)
				  {
					this.activity.cacheService.setStatus(currentId, CacheItem.CacheState.STOPPED);
					changed = true;
				  }
				}
			  }
			  // The current track gets STREAMING or PLAYING while playing and PAUSED while paused;
			  // a stopped player leaves its state unchanged.
			  if (detailingTrack && isPlayingTrack)
			  {
				if (audioService.isPlaying())
				{
				  status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
				  this.activity.cacheService.setStatus(currentId, status);
				  changed = true;
				}
				else if (audioService.isPaused())
				{
				  this.activity.cacheService.setStatus(currentId, CacheItem.CacheState.PAUSED);
				  changed = true;
				}
			  }
			}
		  }
		}
		else
		{
		  // Without a player service only the download marks are checked.
		  playlistSize = playlist.size();
		  for (int i = 0; i < playlistSize; i++)
		  {
			if (this.isCancelled())
			  break;
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null)
			{
			  String currentId = audioItem.url;
			  if (this.activity.cacheService.isTracked(currentId))
			  {
				CacheItem cacheItem = this.activity.cacheService.getItem(currentId);
				if (cacheItem.downloaded)
				{
				  // Verify the file is still downloaded.
				  boolean fileRetained = keepEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					&& new File(this.activity.cacheService.getPath(cacheItem.fileName)).exists();
				  if (!fileRetained)
				  {
					this.activity.cacheService.setDownloaded(currentId, false);
					changed = true;
				  }
				}
				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				{
				  // Verify the file is still downloaded.
				  boolean fileRetained = keepEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
					&& new File(this.activity.cacheService.getPath(cacheItem.fileName)).exists();
				  if (fileRetained)
					this.activity.cacheService.setDownloaded(currentId, true);
				  else
					this.activity.cacheService.setStatus(currentId, CacheItem.CacheState.NONE);
				  changed = true;
				}
			  }
			}
		  }
		}
	  }
	  else if (playlist != null)
	  {
		AudioCacheService cacheService = this.activity.cacheService;
	  }
	  // Boxed so onPostExecute can cast the generic result back to Boolean.
	  return new Boolean(changed);
	}

  }

}
