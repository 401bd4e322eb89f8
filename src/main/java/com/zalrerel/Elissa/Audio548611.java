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

public class Audio548611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Mirrors the player's local broadcasts in the controls. Every broadcast is dropped while the
	 * player holds a different playlist, so playback started from another list never moves this
	 * screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
				intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing, so the sender must always
				// include a valid PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Preparing: show the service's now-playing text, switch to the pause button,
					// stop any blinking and rewind the bar and time text to zero before the new
					// track reports a position.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so a broadcast arriving before updatePlayerUi runs
						// again looks the view up once more here.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is blanked on stop unless it already shows the no_track text,
						// so that message is kept rather than replaced by an empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

	                case Playing:
						// updatePlayerUi re-reads the duration and position from the service and
						// restarts the one-second progressUpdater, which stops posting itself once
						// the player is no longer playing.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					case Paused:
		                updatePlayPauseButtons(false);
		                // Paused makes the current-time text blink; every other state calls
		                // resetTimeBlink, which stops the blinker and leaves the text visible.
		                if (timeBlinker != null)
		                {
		                    timeBlinker.start();
		                }
			            break;

					default:
						break;
				}

	            // The rows are rebound after each state change so each row is redrawn against the
	            // new player state.
	            RecyclerView.Adapter adapter = list.getAdapter();
	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged();
	            }
			}
			else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same position value sets the bar and, through TimeFormatter, the
				// current-time text; nothing happens while the bar is not yet looked up.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title;
				title = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string. A real text is blanked only
				// when the player reports Stopped and the title is not already no_track, so a
				// stopped player shows no stale track name.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action))
			{
				// A player error message takes the title's place; an error broadcast without a
				// message leaves the title unchanged.
				String message = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. The playlist itself does not travel in the intent;
	 * it is read from Audio548611_PlaylistManager.getCurrentPlaylist, the same static slot
	 * expandPlaylist and savePlaylist fill.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The doNotAssignFocus flags below are computed before this.playlist is replaced, so
			// they compare the player's list with the list this screen held until now; each is
			// true when there is no player, or when the player holds another non-null list.
			if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The loaded playlist is only handed to the player if the player is not playing a different one
				boolean doNotAssignFocus = audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio548611.this.playlist));

				// Retrieve the saved repeat and shuffle modes; we will apply them after the playlist has been loaded
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// Load the playlist
				Playlist playlist = Audio548611_PlaylistManager.getCurrentPlaylist();
		        // A null playlist from the manager leaves the screen, the player and the saved
		        // file untouched.
		        if (playlist != null)
		        {
		        	Audio548611.this.playlist = playlist;

	        		// Apply the saved repeat and shuffle modes
	        		Audio548611.this.playlist.repeatMode = repeatMode;
	        		Audio548611.this.playlist.shuffleMode = shuffleMode;

					// syncPlaylistWithPlayer runs after the field is replaced; it carries the
					// player's current track over when the player already plays this list, and it
					// returns without touching the player when the player holds a different one.
					syncPlaylistWithPlayer(Audio548611.this.playlist);

		            refreshList();

		            // The indicators read the preferences again rather than using the local
		            // copies; both agree unless a preference was written in between.
		            updateShuffleIndicator(getSavedShuffleMode());
		            updateRepeatIndicator(getSavedRepeatMode());

			        // Writes the loaded list back through the manager, which also puts this list
			        // into the manager's static slot.
			        savePlaylist();

				    // The list is handed over only when the player has no list or already plays
				    // this one. startPosition is then reset so playback does not continue at the
				    // old offset.
				    if (!doNotAssignFocus)
	                {
	                    audioService.setPlaylist(Audio548611.this.playlist);
	                    audioService.startPosition = 0;
	                }
		            // updatePlayerUi comes after the hand-over because it enables the seek bar
		            // only when isPlayingCurrentPlaylist is true.
		            updatePlayerUi();

			        // Restarts blinking when the screen returns to a player that is paused on this
			        // list.
			        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			        {
			        	if (timeBlinker != null)
		    			{
		    				timeBlinker.start();
		    			}
					}
		        }
			}
			else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist was not present, so create a new one
				expandPlaylist();
			}
			else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The expanded playlist is only handed to the player if the player is not playing a different one
				boolean doNotAssignFocus = audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio548611.this.playlist));

				// Retrieve the repeat and shuffle modes.
				// These may have been changed by the user since the playlist was saved.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// The expanded branch matches the loaded one except that it neither saves nor
				// calls updatePlayerUi; the EXPAND request already asks the manager to save after
				// expanding.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// Load the playlist
				Playlist playlist = Audio548611_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio548611.this.playlist = playlist;

	        		// Apply any saved preferences to the reloaded playlist
	        		Audio548611.this.playlist.repeatMode = repeatMode;
	        		Audio548611.this.playlist.shuffleMode = shuffleMode;

					syncPlaylistWithPlayer(Audio548611.this.playlist);

		            refreshList();

		            updateShuffleIndicator(getSavedShuffleMode());
		            updateRepeatIndicator(getSavedRepeatMode());

		            if (!doNotAssignFocus)
		            {
		                audioService.setPlaylist(Audio548611.this.playlist);
		                audioService.startPosition = 0;
		            }
				}

				// Runs whether or not a playlist came back, so the refresh animation started by
				// expandPlaylist ends on this broadcast.
				stopRefreshAnimation();
			}
			else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Save and load errors change nothing on screen; only an expansion error stops the
				// refresh animation. An unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zalrerel.Elissa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and, when a player is bound, with
	 * its state. doInBackground returns true when any record changed, and onPostExecute then
	 * rebinds the list. It is started from cacheConnection once the cache service connects and is
	 * cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override protected void onCancelled()
		{
		}

		protected final Boolean doInBackground(Void... params)
		{
			// Read once: the main thread may replace the playlist or null the service meanwhile.
			final Playlist playlist = Audio548611.this.playlist;
			final AudioService audioService = Audio548611.this.audioService;
			boolean updated = false;
			// Without a bound cache service nothing is checked and the task reports no change.
			if (playlist != null && audioCacheService != null)
			{
				// Synchronize the cached files with the playlist
				final boolean keepCached = CacheSettings.isAvailable();
				boolean isPlaying;
				boolean isCurrentTrack;
				AudioItem currentTrack;
				String url;
				CacheItem cacheItem;
				CacheItem.CacheState state;
				// When keepCached is false no file is looked at, so exists stays false and each
				// tracked item marked as downloaded is reset by the branches below.
				final boolean autoFetch = CacheSettings.isDownloadAllowed();

				// Synchronize the cache status with our current player state
				if (audioService != null)
				{
					// isPlaying means the player holds this same list, not that audio is running.
					// For another list, currentTrack is AudioItem.empty(), the item each playlist
					// entry is then compared against.
					isPlaying = playlist.isSameAs(audioService.getPlaylist());
					currentTrack = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					// Go through playlist and check each file
					int num_tracks = playlist.size();
					for (int i = 0; i < num_tracks; ++i)
					{
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// loop between items; after a cancel AsyncTask skips onPostExecute, so the
						// list is not rebound.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							url = item.url;
							isCurrentTrack = item.isSameAs(currentTrack);

							// Check if it is cached
							if (audioCacheService.isTracked(url))
							{
								// Two record states are repaired: a record flagged downloaded
								// whose file is gone is unflagged, and a record in state
								// DOWNLOADED without the flag is either flagged again when its
								// file exists or reset to NONE.
								cacheItem = audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									// It has a local file, so check if it currently exists
									boolean exists = false;
									if (keepCached)
									{
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											// The cache service turns the stored file name into a
											// full path; a null or empty file name counts as a
											// missing file.
											File file = new File(audioCacheService.getPath(cacheItem.fileName));
											exists = file.exists();
										}
									}
									if (!exists)
									{
										// The local file is missing, so mark it as non-cached
										audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Currently marked as downloaded, but has no local file
									boolean exists = false;
									if (keepCached)
									{
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(audioCacheService.getPath(cacheItem.fileName));
											exists = file.exists();
										}
									}
									// Example: the state is DOWNLOADED, the flag is false and the
									// file exists, so the flag is restored; had the file been
									// missing, the state would drop to NONE. Either way the list
									// is marked for a rebind.
									if (exists)
									{
										audioCacheService.setDownloaded(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// The state is read from the same cacheItem object fetched above,
								// after the repairs.
								state = cacheItem.state;

								// Check if it is supposed to be cached, but isn't yet
								if (autoFetch && state == CacheItem.CacheState.QUEUED)
								{
									// Kick off the download request for this file so we don't have
									// to wait for the user to play it
									if (item.isCacheable())
									{
										// Queued items are fetched ahead of playback only when
										// downloads are allowed, and only for cacheable items that
										// are not live streams.
										if (!item.type.isLiveStream())
										{
											audioCacheService.downloadFile(item.url);
										}
									}
								}
								// A track marked as playing that is not the player's current track is stopped
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack))
								{
									// A record still marked PLAYING or STREAMING is set to STOPPED
									// when the player is on another list or on another track, so
									// at most the player's current track keeps a playing state.
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// If this is the current player track, set the status to match
							// the state of the player
							if (isPlaying && isCurrentTrack)
							{
								// For the player's current track the record follows the player:
								// STREAMING or PLAYING while playing, PAUSED while paused. In any
								// other player state continue skips setting updated, and the
								// record keeps whatever the repairs above left.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								updated = true;
							}
						}
					}
				}
				else
				{
					// No player, so only check the local files
					int num_tracks = playlist.size();
					for (int i = 0; i < num_tracks; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							url = item.url;

							// Check if it is cached
							if (audioCacheService.isTracked(url))
							{
								cacheItem = audioCacheService.getItem(url);
								// Same file repairs as in the loop above, but with no player there
								// are no PLAYING, STREAMING or PAUSED updates and no queued
								// downloads.
								if (cacheItem.downloaded)
								{
									// It has a local file, so check if it currently exists
									boolean exists = false;
									if (keepCached)
									{
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(audioCacheService.getPath(cacheItem.fileName));
											exists = file.exists();
										}
									}
									if (!exists)
									{
										// The local file is missing, so mark it as non-cached
										audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Currently marked as downloaded, but has no local file
									boolean exists = false;
									if (keepCached)
									{
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(audioCacheService.getPath(cacheItem.fileName));
											exists = file.exists();
										}
									}
									if (exists)
									{
										audioCacheService.setDownloaded(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = audioCacheService;
			}
			return updated;
		}

		@Override protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled())
			{
				// The adapter is rebound only when a record changed, which avoids redrawing the
				// rows on every connection.
				if (updated)
				{
					if (list != null)
					{
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Keys in the getPrefs file; both store enum names, which getSavedRepeatMode and
	 * getSavedShuffleMode read back with valueOf.
	 */
	static final String PREF_REPEAT = "REPEAT_MODE";
	static final String PREF_SHUFFLE = "PLAYLIST_MODE";
	/**
	 * Bundle keys under which onSaveInstanceState stores the track info dialog's fields and
	 * onCreate reads them back.
	 */
	static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes used both for the storage permission request and to pick the sound type
	 * afterwards; REQUEST_WRITE_SETTINGS is an activity result code kept apart from them so
	 * onActivityResult can tell it from the sound codes.
	 */
	static final int REQUEST_RINGTONE = 1;
	static final int REQUEST_NOTIFICATION = 2;
	static final int REQUEST_ALARM = 3;
	static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean showAds = true;

	/**
	 * Shared helper used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle; it is compared with the no_track string to
	 * decide whether a title may be replaced, and it is saved across recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	// The following fields are used to pass the track info to the track info dialog.
	int appSourceId = -1;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel clear it, and it
	 * is saved in the instance state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog shows; it is saved as a
	 * Parcelable, and a restored non-null value makes onCreate treat track info as requested.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The stream URL recorded after a failed stream query; it is written in a task callback and
	 * read on the main thread, and volatile makes the write visible across threads.
	 */
	volatile String lastUrl;
	private boolean configChanging = false;
	/**
	 * A sound request waiting on a permission dialog or the system settings screen; -1 in either
	 * field means none is pending.
	 */
	private int pendingPermission = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private View trackInfoView;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Bind bookkeeping: bindRequested is set before bindService so a second onStart does not bind
	 * again, and onStop unbinds when either flag is set, even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	private boolean bindRequested = false;
	/**
	 * Gates for the context menu entries and their handlers.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	protected RecyclerView list;
	protected LinearLayoutManager layoutManager;
	private CacheLoadTask pendingConnection;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * When an animation is requested before the menu exists, refreshAnimating stays true and
	 * onCreateOptionsMenu starts it once refreshItem is found.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private int displayRotation = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds the "listening to" text for an item in the form "Title (Album, Artist, Year) URL".
	 * Empty values are dropped from the parentheses; the URL is only appended for items that
	 * have a shareable URL.
	 */
	private String describeItem(final AudioItem item)
	{
		// Worked example: title "Song", no album, artist "Band", year "1999" and a remote URL u
		// give "Song (Band, 1999) u", which is then wrapped in the listening_to string.
		String desc = "";
		if (item != null)
		{
			String menuDesc = item.title;
			boolean hasTitle = (menuDesc != null && menuDesc.length() > 0);
			if (hasTitle)
			{
				String info, album, artist, year;
				album = item.album;
				artist = item.artist;
				year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					// Only the non-empty parts go inside the parentheses, joined by ", " in the
					// order album, artist, year.
					info = menuDesc + " (";
					if (hasAlbum)
					{
						info += album;
						if (hasArtist)
						{
							info += ", " + artist;
						}
						if (hasYear)
						{
							info += ", " + year;
						}
					}
					else if (hasArtist)
					{
						info += artist;
						if (hasYear)
						{
							info += ", " + year;
						}
					}
					else if (hasYear)
					{
						info += year;
					}
					info += ")";
				}
				else
				{
					info = menuDesc;
				}
				// The URL is appended only for remote items, after a single space.
				if (item.isRemote())
				{
					if (info.length() > 0)
					{
						info += " ";
					}
					info += item.url;
				}
				desc = info;
			}
			else if (item.url != null && item.url.length() > 0)
			{
				// With no title, the bare URL is used, whether or not the item is remote.
				desc = item.url;
			}
		}
		// An empty desc, as for a null item or one with no title and no URL, stays empty.
		desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
		return desc;
	}

	/**
	 * Switches the cache service to its shared data file and merges this screen's file into it
	 * before starting a new sync task; the task needs audioCacheService set, so the field is
	 * assigned first.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName classname, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio548611_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName classname)
		{
			cacheBound = false;
			pendingConnection = null;
		}
	};
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * On connection the UI is refreshed, blinking resumes for a paused player, the two playlists
	 * are reconciled and any queued auto-play runs; on disconnection only the bound flag is
	 * cleared.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName classname, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (timeBlinker != null)
				{
					timeBlinker.start();
				}
			}

			// Three cases: the player holds no tracks, so it receives this list with auto-play
			// off; it holds the same list, so the screen adopts the player's object and both share
			// one current index; or it holds another list, which both sides keep.
			if (playlist != null && audioService != null)
			{
				// Import the playlist from the player if it has one
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0)
				{
					// The player has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The player has the same list, so use the player's copy
					boolean sameList = playlist.isSameAs(p);
					if (sameList)
					{
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// The adapter gets the adopted object too, so the rows show the player's
						// copy.
						PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				// A track index from the launching intent is played once and then cleared;
				// otherwise a pending refresh starts track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators always come from the preferences, not from the player's list.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		public void onServiceDisconnected(ComponentName classname)
		{
			serviceBound = false;
		}
	};
	/**
	 * Each tick flips the current-time text between visible and invisible; the tick timing lives
	 * in BlinkTimer.
	 */
	private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

    private int autoPlayTrack = -1;
    private boolean refreshPending;
	private boolean playlistExpandable;
	private boolean refreshable;
	/**
	 * Reposts itself every 1000 ms only while the player reports playing, so the loop ends by
	 * itself on pause or stop.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// A position of -1 goes to the bar as is, where SeekBar clamps it to its
						// minimum, and the time text reads 0:00.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio548611.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets a track as a system sound, first requesting permission to write external storage if needed.
	 *
	 * @param requestCode
	 * 		A request code to differentiate between different types of sound, one of
	 * 		REQUEST_RINGTONE, REQUEST_NOTIFICATION, or REQUEST_ALARM.
	 * @param trackIndex
	 * 		The index of the track in the playlist.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// The request is stored first so the rationale dialog and onRequestPermissionsResult can
		// still find the track.
		pendingPermission = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission the method returns after asking; the outcome arrives in
		// onRequestPermissionsResult under the same code, which then sets the sound and clears the
		// pending request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// pendingPermission is used as the request code, so the result is
								// routed to the same sound type.
								ActivityCompat.requestPermissions(Audio548611.this, permissions, pendingPermission);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermission = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						pendingPermission = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// Without a rationale to show, the system dialog is requested at once.
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}

		// Permission has been granted
		switch (requestCode)
		{
			// With permission already granted the sound is set immediately.
			case REQUEST_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// We can finish the request
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the PlaylistManager service to load an existing playlist.
	 *
	 * @param freshness
	 * 		The maximum age in milliseconds of a saved playlist that may be loaded.
	 */
	private void loadPlaylist(long freshness)
	{
		// The manager replies with one of the broadcasts PlaylistManagerReceiver handles; the file
		// name and maximum age travel as extras.
		Intent loaderIntent = new Intent("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.LOAD", null, this, Audio548611_PlaylistManager.class);
		loaderIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548611_playlist.json");
		loaderIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
		startService(loaderIntent);
	}

	/**
	 * Shows the track info dialog for an item, with the Shoutcast details if there are any.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Pending state is cleared first, so a recreation that happens after this point does not
		// start the lookup again.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the main-thread handler because this is called from
			// task callbacks.
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String title, shoutcast;
					// ShoutcastInfo.empty() is compared by identity; it is the "no stream info"
					// marker.
					if (info != null && info != ShoutcastInfo.empty())
					{
						// Example: title "Radio" and song "Tune" give "Radio", a blank line, then
						// "Tune"; an empty song title leaves just "Radio".
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							title = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						// A status of zero selects the offline string; listener counts and the
						// bitrate follow on separate lines.
						String temp = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						temp += newline;
						temp += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						temp += newline;
						temp += getString(R.string.metadata_peak_listeners, info.peakListeners);
						temp += newline;
						temp += getString(R.string.metadata_max_listeners, info.maxListeners);
						temp += newline;
						temp += getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = temp;
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked for streams, so those sections stay
					// hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Updates the shuffle mode indicator.
	 *
	 * @param shuffleMode
	 *        The current shuffle mode.
	 */
	@SuppressWarnings("deprecation") private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL gets the shuffle icon and the secondary color, and SHUFFLE keeps the current
		// icon in the primary color. A null mode makes the switch throw NullPointerException.
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param shuffleMode
	 *        The new shuffle mode.
	 * @param message
	 *        An optional message to show as a toast, indicating the new state
	 *        of shuffle. If null or empty, no message is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
	{
		// Set the shuffle mode in our local playlist
		if (playlist != null)
		{
			// The local list is shuffled whenever SHUFFLE is chosen, even if it was already
			// shuffled.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Randomize the playlist
				playlist.shuffle();
			}
		}

		// The player's copy is changed separately because it may be a different object.
		Playlist p = audioService != null ? audioService.getPlaylist() : null;

		// Set the shuffle mode in the service
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Randomize the player's playlist unless it is already in sync with ours
				final boolean alreadyInSync = playlist != null && p.hasSameOrder(playlist);

				// When the player holds the object adopted at connection, the shuffle above has
				// already reordered it; if hasSameOrder reports the orders match, it is not
				// shuffled a second time, so both sides keep one order.
				if (!alreadyInSync)
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Update the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes the enum name synchronously before the toast, so an immediate
				// getSavedShuffleMode sees the new value.
				editor.putString(PREF_SHUFFLE, shuffleMode.name());
				editor.commit();
			}
		}

		// Show the "shuffle is turned on/off" message as a toast
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Updates the repeat mode indicator.
	 *
	 * @param repeatMode
	 *        The new repeat mode.
	 */
	@SuppressWarnings("deprecation") private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		int color;
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one
			// icon and ALL_TRACKS the repeat icon, both in the primary color; other values fall to
			// the default branch.
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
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
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode
	 *        The new repeat mode.
	 * @param message
	 *        An optional message to show as a toast, indicating the new state
	 *        of repeat. If null or empty, no message is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
	{
		// Set the repeat mode in the player and in our local playlist
		if (audioService != null)
		{
			// The player is told through its method and the local list through its field, so both
			// follow the new mode even when they are different objects.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Update the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name and read back by getSavedRepeatMode with valueOf.
				editor.putString(PREF_REPEAT, repeatMode.name());
				editor.commit();
			}
		}

		// Show the new repeat state as a toast
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener that tells them apart by the which argument; back
		// or a tap outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the play and pause buttons based on the current state of the player.
	 *
	 * @param playing
	 *        TRUE if the current track is playing, or will be starting soon.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only when the caller reports playing and the player holds this
		// list; exactly one of the two buttons is visible after each call.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks if a URL differs from the last one.
	 *
	 * @param url
	 * 		URL to check.
	 * @return TRUE if the URL is non-null and differs from the last one, otherwise FALSE.
	 */
	private boolean isNewUrl(String url)
	{
		boolean newUrl;
		if (url != null)
		{
			// With lastUrl null any non-null URL counts as new; a null URL is never new.
			newUrl = !url.equals(lastUrl);
		}
		else
		{
			newUrl = false;
		}
		return newUrl;
	}

	/**
	 * Requests permission to write settings, so we can set the ringtone.
	 *
	 * @param requestCode
	 * 		A request code to differentiate between different types of sound, one of
	 * 		REQUEST_RINGTONE, REQUEST_NOTIFICATION, or REQUEST_ALARM.
	 * @param trackIndex
	 * 		The index of the track in the playlist.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermission = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user can allow writing settings for
						// this package; the return lands in onActivityResult under
						// REQUEST_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermission = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface dialog)
			{
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Displays a short message to the user.
	 *
	 * @param message
	 * 		The message to display.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is made lazily and reused; each call replaces its text and shows it again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(final int swatchColor)
	{
		int theme;
		// A swatch of -1 means none arrived: the primary color is taken from the toolbar theme,
		// and if that theme attribute is missing the previous primaryColor stays.
		if (swatchColor == -1)
		{
			theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
				this.primaryColor = primaryColor;
			}
		}
		else
		{
			primaryColor = swatchColor;
		}
		// The secondary color falls back to the primary one unless the toolbar theme is found to
		// derive it from.
		secondaryColor = primaryColor;

		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
		}

		// Playback buttons and time texts use the primary color; the shuffle and repeat indicators
		// start in the secondary color and are re-tinted by their update methods.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Starts the SetRingtoneService to set a selected track as a system sound.
	 *
	 * @param index
	 * 		The index of the track in the playlist.
	 * @param type
	 * 		The type of sound to set, one of RingtoneManager.TYPE_RINGTONE,
	 * 		RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 */
	private void setTrackAsSound(int index, int type)
	{
		// Check that we have external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// The toast names the sound type; getSoundTypeName throws IllegalArgumentException for
			// a type other than the three RingtoneManager ones.
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			// Get the item
			AudioItem item = null;
			// An out-of-range index leaves item null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item != null)
			{
				// Live streams are refused, and ringtones are refused on devices hasPhone reports
				// as having no phone radio.
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Start the service
					Intent service = new Intent(this, SetRingtoneService.class);
					// The service receives the item, the playlist's folder and the sound type; its
					// result comes back as a broadcast to SetRingtoneReceiver.
					service.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				}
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

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		// The local current index is set before anything else, so the list shows the selection
		// even when no player is bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		// The track must exist in the adapter; a null adapter or item stops here.
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (trackItem != null)
		{
			if (audioService != null)
			{
				// The player is given this list, start position 0 and auto-play off before the
				// PLAY intent names the track index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio548611.this, audioService.getClass());
				intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulling titleView makes the next setTrackTitle look the view up again.
				titleView = null;

				// When not yet bound, binding with the same intent lets playerConnection refresh
				// the UI once connected; otherwise the UI is refreshed now.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns the name of the category to record in analytics events.
	 */
	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view cannot be found, so the no_track comparisons and
		// the saved state still follow the latest text.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Start PlaylistManager to expand and save the playlist.
	 */
	private void expandPlaylist()
	{
		// The expander gets only the path, the saved modes and the owner class; the track arrays
		// go to the manager as resource ids in the intent.
		Intent mediaIntent = new Intent("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548611_PlaylistManager.class);
		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		ex.path = "Audio548611/playlist_990964_869643_548611";
		ex.buildMode = Playlist.BuildMode.AUTOMATIC;
		ex.shuffleMode = getSavedShuffleMode();
		ex.repeatMode = getSavedRepeatMode();
		ex.ownerClassName = getClass().getName();
		// The manager reads the playlist from this static slot, so it must be filled before the
		// service starts.
		Audio548611_PlaylistManager.setCurrentPlaylist(ex.build());

		mediaIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548611_track_files);
		mediaIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548611_track_titles);
		mediaIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548611_track_descriptions);
		mediaIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548611_track_types);
		mediaIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548611_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED branch of the receiver does
		// not save.
		mediaIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mediaIntent);
		// The refresh animation ends when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Hands a newly loaded playlist to the player. If the player is playing the same list,
	 * the new playlist's position is moved to the player's current track.
	 */
	private void syncPlaylistWithPlayer(Playlist newPlaylist)
	{
		// Callers assign this.playlist before calling, so the equals check below compares the
		// player's list with the new list itself.
		if (audioService != null && newPlaylist != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				if (!p.equals(playlist))
				{
					// A player playing some other list keeps it, and the new list is not handed
					// over.
					if (!p.isSameAs(newPlaylist))
					{
						return;
					}

					// Try to keep the current player track
					int pos = p.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(p.getItem(pos), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Example: the player's index is 3 but its current item now sits at 5
							// in the new list, so pos becomes 5; if neither the item nor its URL
							// is found, pos stays -1 and the index is not changed.
							pos = newPlaylist.indexOf(item);
							if (pos == -1)
							{
								// Not found by comparing the items, so try comparing by the URL only
								pos = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							pos = -1;
						}
					}

					if (newPlaylist.isValidIndex(pos))
					{
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// The player's state is copied into the list; savePlaybackState later stores it by
				// name.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached with no player list or with a matching one, and startPosition is reset in
			// both cases.
			audioService.setPlaylist(newPlaylist);
			// The new list is handed over with start position 0 when the player has no list or one
			// that matches.
			audioService.startPosition = 0;
		}
	}

	private void refreshList()
	{
		SharedPreferences sp;
		int listIndex;

		// Nothing is done until onCreate has found the RecyclerView.
		if (list == null)
		{
			return;
		}

		if (list.getAdapter() == null)
		{
			// The adapter is created once with this activity as its click and context-menu
			// listener; later calls only swap its playlist.
			list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548611));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity's own file, separate from getPrefs; savePlaybackState
		// writes listIndex there.
		sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		boolean playerPlayingTheList;
		if (playlist != null && audioService != null)
		{
			// A launch-requested track plays only when the player is stopped, or paused on another
			// list, so a playing or paused session on this list is not interrupted; the request is
			// cleared either way.
			if (autoPlayTrack >= 0)
			{
				// If the player is stopped, or paused on a different list, play the requested track
				playerPlayingTheList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playerPlayingTheList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh there is nothing to start.
				if (!refreshPending)
				{
					return;
				}
				// If the player is stopped, or paused on a different list, play the first track
				playerPlayingTheList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playerPlayingTheList))
				{
					playTrack(0);
				}
			}
			// Cleared so a later refresh does not start playback again.
			refreshPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named file that holds the shuffle and repeat modes.
		return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// The playlist may not have been loaded yet, so get the repeat mode from the saved preferences
		final Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name must match a RepeatMode constant, or valueOf throws; with nothing
			// stored the default OFF is used.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}

		final Playlist.RepeatMode repeat;
		// Sources in order: preferences, the local list, the player, then OFF.
		if (repeatMode != null)
		{
			repeat = repeatMode;
		}
		else if (playlist != null)
		{
			repeat = playlist.repeatMode;
		}
		else if (audioService != null)
		{
			repeat = audioService.getRepeatMode();
		}
		else
		{
			repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		// The playlist may not have been loaded yet, so get the shuffle mode from the saved preferences
		final Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// With nothing stored the default SEQUENTIAL is used; an unknown stored name makes
			// valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}

		final Playlist.ShuffleMode shuffle;
		if (shuffleMode != null)
		{
			shuffle = shuffleMode;
		}
		else if (playlist != null)
		{
			shuffle = playlist.shuffleMode;
		}
		else if (audioService != null)
		{
			shuffle = audioService.getShuffleMode();
		}
		else
		{
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playerState must be non-null here, since name() is called on it.
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Returns TRUE if the current playlist is the one playing in the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Used throughout as the gate that decides whether player state belongs on this screen.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean write;
		// Settings.System.canWrite exists from API 23; earlier versions are treated as able to
		// write.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			write = Settings.System.canWrite(this);
		}
		else
		{
			write = true;
		}

		return write;
	}

	private boolean hasPhone()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, and PHONE_TYPE_NONE counts as none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Applied at once when the menu item exists, clearing the deferred flag.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else
		{
			// Start the animation once the refresh item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared so onCreateOptionsMenu does not start the animation again.
		refreshAnimating = false;
	}

	private void updatePlayerUi()
	{
		int totalTime, currentTime;
		String text;

		// The bar is looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no view yet, no text, or the
					// no_track text, so a shown error or title stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 shows as 0 and 0:00; a duration of -1 also shows 0:00.
					currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						text = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						text = TimeFormatter.format(totalTime);
					}
					else
					{
						text = "0:00";
					}
					setTotalTimeText(text);

					if (audioService.isPlaying())
					{
						// Starts the progress loop; progressUpdater keeps posting itself while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call. A user drag seeks only while the player
				// holds this list, but the time text follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(value);
							}
							setCurrentTimeText(TimeFormatter.format(value));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Initialize the play and pause button state
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no player, or a player on another list, the bar is disabled and everything
				// resets to the no-track display.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent dataIntent = new Intent("com.zalrerel.Elissa.Audio548611.PlaylistManager.action.SAVE", null, this, Audio548611_PlaylistManager.class);
		dataIntent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548611_playlist.json");
		// The manager takes the list from its static slot, so it is set before the SAVE request
		// starts.
		Audio548611_PlaylistManager.setCurrentPlaylist(playlist);
		startService(dataIntent);
	}

	private void resetTimeBlink()
	{
		// Stopping, then forcing visible, keeps the time text from staying hidden after an
		// invisible phase.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (allowRingtone && hasPhone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio548611_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		boolean temp;
		temp = true;
		return temp;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen the stored request is replayed through
		// setSoundWithPermission, which next checks storage permission; without write access the
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermission != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingPermission, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles toolbar Prev, Play/Pause, Next, Shuffle, and Repeat button presses.
	 */
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// If there is no service, do nothing
				if (audioService != null)
				{
					// The player is given this list and start position 0 before the PLAY intent,
					// so play always resumes this screen's list at its current index, or at 0 when
					// there is no list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio548611.this, audioService.getClass());
					if (playlist != null)
					{
						intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else
					{
						intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio548611.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio548611.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Don't play the prev track unless the service is playing the current list already.
				if (isPlayingCurrentPlaylist())
				{
					// The player steps back only when it holds this list; otherwise just the local
					// index moves and the rows are rebound, without starting playback.
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio548611.this, audioService.getClass());
					startService(intent);
				}
				// Otherwise just move the playlist back one track
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Don't play the next track unless the service is playing the current list already.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio548611.this, audioService.getClass());
					startService(intent);
				}
				// Otherwise just move the playlist forward one track
				else
				{
					if (playlist != null)
					{
						// advance is given the MANUAL reason, so the playlist can tell a user skip
						// from an automatic advance.
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles from the saved preference, not from the list, so the indicator and the
				// stored mode stay in step.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The sequence is OFF, ONE TRACK, ALL TRACKS
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each tap moves one step, and ALL_TRACKS wraps back to OFF.
				switch (repeatMode)
				{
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
	}

	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track index set in onCreateContextMenu. -1 is handed to the
		// superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			// The group id chosen in onCreateContextMenu selects the action.
			int type = item.getGroupId();
			boolean logEvent = false;
			switch (type)
			{
				case 1:
				{
					if (allowRingtone)
					{
						// With settings writable the storage permission is checked next; otherwise
						// the settings screen is offered first and onActivityResult resumes the
						// request.
						if (canWriteSettings())
						{
							setSoundWithPermission(REQUEST_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE, index);
						}
					}
					break;
				}
				case 2:
				{
					if (allowNotificationSound)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(REQUEST_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
						}
					}
					break;
				}
				case 3:
				{
					if (allowAlarmSound)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(REQUEST_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM, index);
						}
					}
					break;
				}
				case 4:
				{
					if (allowShare)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								// An item that yields no text is shared as the listening_to line
								// with the app's name.
								String text = describeItem(selectedItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				{
					// Retrieve the track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Setting pendingItem before showDialog matters: onPrepareDialog reads
							// it to start the lookup.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
						{
							// A fresh request code per PendingIntent keeps it from matching, and
							// reusing, an earlier one with an equal intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX", Audio548611_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
							}
							// The play intent also carries a PendingIntent that reloads this
							// playlist file.
							Intent loadIntent = Audio548611_PlaylistManager.createLoadIntent(this, "Audio548611_playlist.json");
							playIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							// Without a PendingIntent nothing is downloaded and the menu event is
							// consumed.
							if (service == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// Download the file and play it when it is ready
							if (audioCacheService != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download, with auto-play and the play PendingIntent, is
								// requested by intent.
								audioCacheService.download(selectedItem.url, false, true, service);
							}
							else
							{
								Intent download = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.zalrerel.Elissa.extra.FROM_URI", selectedItem.url);
								download.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
								download.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", service);
								startService(download);
							}
							logEvent = true;
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Download only, with no playback afterwards.
								audioCacheService.downloadFile(selectedItem.url);
							}
							else
							{
								Intent service = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.zalrerel.Elissa.extra.FROM_URI", selectedItem.url);
								service.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				}
				case 14:
				case 15:
					playTrack(index);
					logEvent = true;
					break;
				case 16:
				{
					// Pauses only when the player holds this list and the chosen row is its
					// current track.
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean seeked = false;
						// Restart: the current track seeks to 0 and its stored progress resets;
						// for any other track only the stored progress is reset, and only when the
						// cache service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUrl(index), 0);
							}
							seeked = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUrl(index), 0);
							seeked = true;
						}

						if (seeked)
						{
							// The rows are rebound only if some progress was reset.
							RecyclerView.Adapter adapter = list.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							// Deletes through the bound service, or by intent when it is not
							// bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selectedItem.url);
							}
							else
							{
								Intent service = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.zalrerel.Elissa.extra.FROM_URI", selectedItem.url);
								startService(service);
							}
						}
					}
					break;
				}
				default:
					// Unknown groups go to the superclass.
					return super.onContextItemSelected(item);
			}
			if (logEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent;
		super.onCreate(savedInstanceState);

		// The broadcast manager is fetched before onStart registers any receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548611_activity_title);

		// The music controls are in a LinearLayout which is inflated from a ViewStub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls are inflated before the buttons are looked up, since they exist only
			// after inflation; NO_ID keeps the inflated root's own id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				// Could not inflate the controls, so hide the stub view
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		list = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView must exist in the layout, since it is used without a null check.
		list.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);

		if (appSourceId == -1)
		{
			appSourceId = AppInfo.getAppNameResId(this);
		}

		// TRUE if the track info dialog was showing or being prepared
		boolean trackInfoRequested;
		if (savedInstanceState != null)
		{
			// The dialog flag comes back first; a restored pendingItem also counts as a request.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			// lastUrl is restored from the "LastBad7Html" key written in onSaveInstanceState.
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}

		// If the activity was started with an Intent, get any data it included
		intent = getIntent();
		if (intent != null)
		{
			// -1 means the intent asked for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		if (!Audio548611_PlaylistManager.isActive(this))
		{
			// With no manager work under way, an expandable playlist is loaded from the saved file
			// (86400000 ms is 24 hours), while a fixed playlist is built straight from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio548611_track_types,
				R.array.Audio548611_track_files);
			if (playlistExpandable)
			{
				// Load the saved playlist; while track info is involved, accept a playlist of any age
				refreshable = true;
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else
			{
				// Create the playlist from the resources
				Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
				ex.path = "Audio548611/playlist_990964_869643_548611";
				Playlist.PlaylistExpander tracks = ex.fromResources(this,
					R.array.Audio548611_track_files,
					R.array.Audio548611_track_titles,
					R.array.Audio548611_track_descriptions,
					R.array.Audio548611_track_types);
				tracks.buildMode = Playlist.BuildMode.AUTOMATIC;
				tracks.shuffleMode = getSavedShuffleMode();
				tracks.repeatMode = getSavedRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// With the manager busy, the flags are computed only on a fresh start, since a
			// restored state already carries them; the animation resumes while an expansion is
			// running.
			if (savedInstanceState == null)
			{
				refreshable = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio548611_track_types,
					R.array.Audio548611_track_files);
			}

			if (Audio548611_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 applies the theme colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						// A cancel with no task running leaves the dialog state as it is.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = prog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with an icon, or removed entirely.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshable)
		{
			// The refresh item is kept only when refreshable, and a deferred animation starts now
			// that it exists.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped, so no late callback acts on
		// this destroyed screen.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}

		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int type = item.getItemId();
		switch (type)
		{
			case R.id.goto_current_track:
				// Scrolls only for a valid current index; otherwise a toast explains there is
				// none.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Prefers the player's now-playing text while it is prepared, appending the URL
				// for remote items; otherwise the current list item is described, and the app name
				// is the last fallback.
				if (audioService != null && audioService.isPrepared())
				{
					String temp = audioService.getNowPlayingText();
					if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, temp);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0) text += " ";
						text += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					text = describeItem(item2);
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appSourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the superclass also sees them and
				// decides the return value.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries count as handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}

		if (!handled)
		{
			// Unhandled items return false only if the superclass does not handle them either.
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		return true;
	}

	protected void onPause()
	{
		super.onPause();

		// The scroll and playback state are saved on every pause.
		savePlaybackState();
		configChanging = false;
	}

	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				// The item is captured in a final local so the callbacks use it even after
				// pendingItem is cleared.
				final AudioItem pending = pendingItem;
				if (pending != null)
				{
					// A live stream is queried only when its URL differs from lastUrl; otherwise
					// it is shown with ShoutcastInfo.empty(), leaving the stream section hidden.
					if (pending.type.isLiveStream())
					{
						// Query the stream only if its info has not already been shown
						if (isNewUrl(pending.url))
						{
							pendingItem = pending;

							StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener()
							{
								@Override public void onComplete(ShoutcastInfo info)
								{
									// A failed query records the URL, so it is not queried again.
									if (info == null) lastUrl = pending.url;
									showTrackInfo(pending, info);
								}
							});
							pendingTask = streamInfoTask;
							// The query runs in the background and ends in showTrackInfo.
							streamInfoTask.execute(new String[] { pending.url });
						}
						else
						{
							showTrackInfo(pending, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Other items look up their tags, then fill the dialog fields on the main
						// thread.
						pendingItem = pending;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override public void onComplete(final String title, final String album, final String artist, final String year)
							{
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// A tag the metadata lookup did not find (null, or an
											// empty title) is taken from the playlist item. The
											// description always comes from the playlist item.
											trackInfoTitle = title != null && title.length() > 0 ? title : pending.title;
											trackInfoAlbum = album != null ? album : pending.album;
											trackInfoArtist = artist != null ? artist : pending.artist;
											trackInfoYear = year != null ? year : pending.year;
											trackInfoShoutcast = "";
											trackInfoDescription = pending.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (pending.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							pendingTask = assetInfoTask;
							try
							{
								String file = pending.url;
								// Asset paths are prefixed with the playlist's folder unless that
								// folder is null or empty.
								String folder = (playlist != null) ? playlist.folder : null;
								String path;
								if (folder == null || "".equals(folder))
								{
									path = file;
								}
								else
								{
									path = folder + "/" + file;
								}
								// An IOException from opening the asset clears the lookup and
								// removes the progress dialog, so no info dialog appears.
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							// Non-asset items are looked up by URL.
							UrlMetadataTask task = new UrlMetadataTask(listener);
							pendingTask = task;
							task.execute(new String[] { pending.url });
						}
					}
				}
				else
				{
					// With no pending item, for instance after a recreation, the progress dialog
					// is removed at once.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO:
				// Fills the dialog only while it is meant to show. Each of the artist, album,
				// year, stream and description sections shows its heading, rule and text only when
				// its value is non-empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					View headerView;
					View headerLine;
					TextView tv;
					CharSequence temp;
					final ScrollView scrollView;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							temp = trackInfoTitle;
						}
						else
						{
							// An empty title shows a placeholder text.
							temp = getString(R.string.track_has_no_title);
						}
						tv.setText(temp);
					}
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					headerLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					headerLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					headerLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					headerLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
						}
						else
						{
							// A missing description view ends the method early, skipping the
							// scroll restore.
							return;
						}
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog's layout, when the
							// content height is known.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null)
						{
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null)
		{
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null)
			{
				// Check the item for the current shuffle mode
				int temp = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(temp);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null)
		{
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null)
			{
				// Check the item for the current repeat mode
				int temp = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						temp = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						temp = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem mi = subMenu.findItem(temp);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode, String[] useless, int[] grantResults)
	{
		boolean granted;

		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// Only the first result is checked, since each request asks for one permission; a
				// grant sets the stored track as the sound.
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION:
			{
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM:
			{
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, useless, grantResults);
				break;
			}
		}

		// The pending request is cleared in every case, granted or not.
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}

	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are reloaded here. A status of EXPANDED triggers a new
		// expansion, and SAVED reloads the file.
		if (playlistExpandable)
		{
			AdManager.resume();
			// If an expansion was pending, start it now; if a playlist was saved, reload it
			PlaylistStatus status = Audio548611_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long freshness;
				{
					freshness = 86400000; // 24 hours
				}
				loadPlaylist(freshness);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		AudioItem pending = pendingItem;
		if (pending != null)
		{
			// Stored only when a lookup is pending; onCreate treats its presence as a request to
			// fetch again.
			outState.putParcelable("GettingTrackInfo", pending);
		}
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				// The scroll offset is read from the live view so the dialog reopens at the same
				// place.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Save the animation state so the refresh animation can be restarted when the refresh action is ready
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart()
	{
		super.onStart();

		// The player type is re-read from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !bindRequested)
		{
			// The flag is set before binding so a repeat onStart does not bind twice;
			// playerConnection clears nothing until it connects.
			bindRequested = true;
			Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			// The cache service is bound once per start, and its connection starts the sync task.
			cacheBindRequested = true;
			bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while their fields are null; onStop unregisters them and
		// nulls the fields, so each start registers one set.
		if (audioServiceReceiver == null)
		{
			// Register for the player's status broadcasts
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Register for the PlaylistManager's broadcasts
			IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrerel.Elissa.Audio548611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls with whatever player is known now; playerConnection refreshes
		// them again once it connects.
		updatePlayerUi();
	}

	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager reports it as already saved.
		if (playlistExpandable)
		{
			// Preserve the playlist before the activity closes
			if (!Audio548611_PlaylistManager.isSaved(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			// The sync task is cancelled before the cache service is unbound.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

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

		// Views are nulled so the next start looks them up again.
		titleView = null;
		seekBar = null;

		// The animation stops and the deferred flag clears, so it is not replayed on the next menu
		// creation.
		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		// A swatch of -1 leaves the controls' background unchanged.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		// An accent of -1 makes applyThemeColors read the toolbar theme attribute.
		applyThemeColors(accentColor);
	}

	protected void onUserLeaveHint()
	{
	}

	protected void setContentView()
	{
		// The views onCreate looks up, such as the music_controls stub and the recycler, come from
		// this layout.
		setContentView(R.layout.audio_main);
	}
}
