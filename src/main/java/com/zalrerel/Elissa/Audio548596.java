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

import com.zalrerel.Elissa.AudioService.PlayerState;
import com.zalrerel.Elissa.CacheItem.CacheState;
import com.zalrerel.Elissa.Playlist.AdvanceReason;
import com.zalrerel.Elissa.Playlist.RepeatMode;
import com.zalrerel.Elissa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row taps and context-menu creation
 * from PlaylistAdapter through onItemClick and onCreateContextMenu; refreshList passes this
 * activity to the adapter as both listeners.
 */
public class Audio548596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/**
	 * One checker is shared by every instance; isParentReachable asks it whether the parent screen
	 * under the "material" key can be reached from here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Receives the two result actions of SetRingtoneService, which setRingtoneOrSound starts; it
	 * is registered with the local broadcast manager in onStart and unregistered in onStop, so
	 * results arriving while the activity is stopped are not seen here.
	 */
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
	 * Keeps the controls, title and list in step with AudioService, which reports state, position,
	 * now-playing text, track changes and errors as local broadcasts under the action names
	 * filtered for in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a playlist other than the one shown are dropped, so playback
			// started from another list cannot move this screen's seek bar or title.
			if (! isPlayingCurrentPlaylist()) return;

			if ("com.zalrerel.Elissa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zalrerel.Elissa.extra.STATE");
				intent.getIntExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState and NullPointerException when the STATE extra is missing, so every
				// STATE_CHANGED broadcast must carry a valid name.
				switch (PlayerState.valueOf(stateName))
				{
				case Stopped:
					// onStop nulls seekBar, so after a restart the view is looked up again before
					// being reset to zero.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// A stopped player blanks the title, unless the title already shows the
					// no-track text; that text is left in place so the screen still says nothing
					// is playing.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Pausing starts the blinker, which flashes the current-time view; the
					// Stopped, Preparing and Playing cases each stop it again and leave the view
					// visible.
					if (titleBlinker != null) titleBlinker.start();
					break;
				case Preparing:
					if (audioService != null)
					{
						// While preparing, the title comes straight from the service and the
						// position is reset, since the bar still holds the previous track's
						// progress until updateSeekBarAndTitle sets a new maximum.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					// updateSeekBarAndTitle sets the maximum to the duration and starts
					// progressUpdater, so once playing the bar also advances between
					// POSITION_CHANGED broadcasts.
					updateSeekBarAndTitle();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				default:
					break;
				}
				// Every state change redraws all rows so the adapter can show the new state on the
				// current row; recyclerView is assigned in onCreate and never cleared.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalrerel.Elissa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value drives the bar's progress and the formatted time label, so it
					// must be in the units of the duration that updateSeekBarAndTitle passes to
					// setMax.
					int position = intent.getIntExtra("com.zalrerel.Elissa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String currentTrackName = intent.getStringExtra("com.zalrerel.Elissa.extra.NOW_PLAYING_TEXT");
				// Three outcomes: a missing or empty text becomes the no-track string; a non-empty
				// text arriving while the service is Stopped blanks the title unless the title
				// already shows no-track; otherwise the text is shown as sent. For example "Song
				// A" while Stopped with title "Song B" gives an empty title.
				if (currentTrackName == null || currentTrackName.length() == 0) currentTrackName =
						getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == PlayerState.Stopped
						&& statusText != null
						&& ! statusText.equals(getString(R.string.no_track)))
				{
					currentTrackName = "";
				}
				setTrackTitle(currentTrackName);
			}
			else if ("com.zalrerel.Elissa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zalrerel.Elissa.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title, so an ERROR broadcast without text
				// changes nothing on screen.
				String errorText = intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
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
	 * Builds the share text for a track from its tag fields. A title is needed for the tag form;
	 * without one only the url is used, and with neither the result is empty.
	 */
	private String formatNowPlaying(AudioItem audioItem)
	{
		String audioText = "";
		if (audioItem != null)
		{
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist =
						(artist != null && artist.length() > 0);
				boolean hasAlbum =
						(album != null && album.length() > 0);
				boolean hasYear =
						(year != null && year.length() > 0);
				// Only non-empty fields appear, in artist, album, year order, separated by commas;
				// with only album "B" and year "1999" the suffix is " (B, 1999)", and with only a
				// year it is " (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					itemTitle += " (";
					if (hasArtist)
					{
						itemTitle += artist;
						if (hasAlbum)
						{
							itemTitle += ", " + album;
						}
						if (hasYear)
						{
							itemTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						itemTitle += album;
						if (hasYear)
						{
							itemTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						itemTitle += year;
					}
					itemTitle += ")";
				}
				audioText = itemTitle;
				if (audioItem.isRemote())
				{
					// In this branch audioText holds the non-empty title, so a remote track "Song"
					// with url U becomes "Song U".
					if (audioText.length() > 0) audioText += " ";
					audioText += audioItem.url;
				}
			}
			else
			{
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0)
				{
					audioText = audioItem.url;
				}
			}
		}

		// For title "Song", artist "A" and album "B" the text is "Song (A, B)". A remote item adds
		// a space and its uri. With no title only the uri is used. Non-empty text is wrapped in the
		// listening_to string; empty text is returned as "".
		return (audioText.length() > 0 ? getString(R.string.listening_to, audioText) : "");
	}

	/**
	 * Second step of setting a ringtone, notification or alarm sound. permissionType 1, 2 or 3
	 * selects the sound type and doubles as the request code that onRequestPermissionsResult
	 * switches on, while which is the track index. Both are parked in the pending fields because
	 * the answer arrives later in a separate callback; each path that finishes or abandons the
	 * request resets them to -1.
	 */
	private void checkStoragePermissionThenSet(int permissionType, int which)
	{
		pendingPermissionRequest = permissionType;
		pendingPermissionType = which;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the user first sees a confirm dialog;
			// only its OK button issues the real request, and Cancel or dismissal drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest was set from permissionType at the
									// top, so the request code still names the sound type the user
									// picked.
									ActivityCompat.requestPermissions(Audio548596.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			}
			else
			{
				// No rationale is needed, so the request goes out at once with permissionType as
				// its code, and the pending fields stay set for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio548596.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else
		{
			// Already granted, so the sound is set at once and nothing is left pending; any other
			// permissionType does nothing but still clears the fields.
			switch (permissionType)
			{
			case 1: setRingtoneOrSound(which, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtoneOrSound(which, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtoneOrSound(which, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Applies the results of Audio548596_PlaylistManager, whose service broadcasts the outcome of
	 * LOAD, EXPAND and SAVE requests; a loaded or expanded list is fetched from the manager's
	 * static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service gets the new list afterwards
				// only if it has no playlist or its playlist isSameAs the one shown until now, so
				// a list the service plays from elsewhere is not taken over.
				boolean assignPlaylist = audioService != null;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && ! audioPlaylist.isSameAs(playlist))
					{
						assignPlaylist = false;
					}
				}
				// The modes come from preferences and overwrite whatever the loaded list carried,
				// so the user's last shuffle and repeat choice survives a reload.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Audio548596_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This block moves the service onto the new list while keeping its place. If
					// the service plays a different playlist, the break leaves the service
					// untouched. If the two lists are the same object, only the player state
					// is copied over.
					syncPlaylist:
					{
						Playlist newPlaylist = playlist;
						if (audioService != null && newPlaylist != null)
						{
							Playlist oldPlaylist = audioService.getPlaylist();
							if (oldPlaylist != null)
							{
								if (! oldPlaylist.equals((Object) playlist))
								{
									if (! oldPlaylist.isSameAs(newPlaylist)) break syncPlaylist;
									// The old list's current index is trusted only if the item
									// there is the one the service is playing; otherwise the
									// playing item is looked up in the new list, first with
									// indexOf and then by url. For example, if the playing item
									// was at index 3 and now sits at index 5, the new list's
									// current index becomes 5.
									int skipIndex = oldPlaylist.getCurrentIndex();
									if (skipIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(skipIndex), audioService.getCurrentItem()))
									{
										AudioItem skipItem = audioService.getCurrentItem();
										skipIndex = skipItem != null ? newPlaylist.indexOf(skipItem) : -1;
										if (skipIndex == -1 && skipItem != null)
										{
											skipIndex = newPlaylist.indexOfUrl(skipItem.url); /* weak match */
										}
									}
									// An index of -1, from no playing item or no match, leaves the
									// new list's current index as it was built.
									if (newPlaylist.isValidIndex(skipIndex)) newPlaylist.setCurrentIndex(skipIndex);
								}
								// The player's state is copied so the list records whether its
								// current track is playing, paused or stopped; savePlaybackState
								// later stores it under "playerState".
								newPlaylist.playerState = audioService.getState();
							}
							audioService.setPlaylist(newPlaylist);
							audioService.startPosition = 0;
						}
					}
					// refreshList installs or updates the adapter and may consume a pending
					// autoplay now that a list exists.
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only LOAD results are written back here; expandPlaylist's EXPAND request
					// carries SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					// With assignPlaylist still true the list is handed over again and the start
					// position reset, repeating the sync block's work when that block also ran.
					if (assignPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndTitle();
					// updateSeekBarAndTitle does not start the blinker, so a paused player needs
					// it started here to keep flashing after the list is swapped.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused)
					{
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the list is rebuilt from the resource arrays
				// by an EXPAND request, whose result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, without the save and the title refresh; the
				// spinner started by expandPlaylist is stopped afterwards even when the manager
				// had no list.
				boolean assignPlaylist = audioService != null;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && ! audioPlaylist.isSameAs(playlist))
					{
						assignPlaylist = false;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Audio548596_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist:
					{
						Playlist newPlaylist = playlist;
						if (audioService != null && newPlaylist != null)
						{
							Playlist oldPlaylist = audioService.getPlaylist();
							if (oldPlaylist != null)
							{
								if (! oldPlaylist.equals((Object) playlist))
								{
									if (! oldPlaylist.isSameAs(newPlaylist)) break syncPlaylist;
									int skipIndex = oldPlaylist.getCurrentIndex();
									if (skipIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(skipIndex), audioService.getCurrentItem()))
									{
										AudioItem skipItem = audioService.getCurrentItem();
										skipIndex = skipItem != null ? newPlaylist.indexOf(skipItem) : -1;
										if (skipIndex == -1 && skipItem != null)
										{
											skipIndex = newPlaylist.indexOfUrl(skipItem.url); /* weak match */
										}
									}
									if (newPlaylist.isValidIndex(skipIndex)) newPlaylist.setCurrentIndex(skipIndex);
								}
								newPlaylist.playerState = audioService.getState();
							}
							audioService.setPlaylist(newPlaylist);
							audioService.startPosition = 0;
						}
					}
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (assignPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
			}
			else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.zalrerel.Elissa.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// A status name that is not a PlaylistStatus makes valueOf throw; a missing
					// extra is skipped.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_SAVING:
						;
						break;
					case ERROR_LOADING:
						;
						break;
					// Only a failed expansion stops the refresh spinner, because the spinner is
					// started only on expansion paths.
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for each track of the shown playlist with the files
	 * on disk and with the player, off the main thread. host must be set before execute, as
	 * cacheConnection does; the task reads host's playlist and services from its background
	 * thread, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio548596 host;

		@Override
		protected final void onCancelled() { }

		@Override
		protected final Object doInBackground(Object[] objs)
		{
			Playlist playlist = host.playlist;
			AudioService audioService = host.audioService;
			boolean anythingChanged = false;

			// Nothing is done without a playlist or a bound cache service, and the task then
			// reports no change.
			if (playlist != null && host.cacheService != null)
			{
				boolean enableCaching = CacheSettings.isAvailable();
				boolean enableQueuing = CacheSettings.isDownloadAllowed();

				/* Update the cache state of every track in the playlist */
				if (audioService != null)
				{
					// assignPlaylist here means the shown list is the one the service plays;
					// otherwise nowPlaying is AudioItem.empty() and the current-item step below is
					// skipped too, since it also requires assignPlaylist.
					boolean assignPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem nowPlaying = assignPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistTracks = playlist.size();
					// The loop checks isCancelled on each track, so a cancel from onStop ends it
					// after the track in progress.
					for (int trackNumber = 0; trackNumber < playlistTracks && ! isCancelled(); trackNumber++)
					{
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							boolean nowPlayingItem = audioItem.isSameAs(nowPlaying);
							if (host.cacheService.isTracked(uri))
							{
								CacheItem item = host.cacheService.getItem(uri);
								// A downloaded entry is marked not downloaded when caching is off or
								// its file is gone. A downloaded entry whose file is still there is
								// left alone.
								if (item.downloaded)
								{
									if (! enableCaching
											|| (host.cacheService == null
											|| item.fileName == null
											|| item.fileName.length() <= 0
											|| ! new File(host.cacheService.getPath(item.fileName)).exists()))
									{
										host.cacheService.setDownloaded(uri, false);
										anythingChanged = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED)
								{
									if (! enableCaching
											|| (host.cacheService == null
											|| item.fileName == null
											|| item.fileName.length() <= 0
											|| ! new File(host.cacheService.getPath(item.fileName)).exists()))
									{
										/* Caching is off or the file is missing */
										host.cacheService.setStatus(uri, CacheState.NONE);
									}
									else
									{
										/* This item is downloaded and we can find the file */
										host.cacheService.setDownloaded(uri, true);
									}
									anythingChanged = true;
								}
								// Queued entries start downloading only when downloads are allowed
								// and the track is cacheable and not a live stream; an entry still
								// marked as playing or streaming is set to STOPPED unless it is
								// the current item of the list the service plays.
								CacheState state = item.state;
								if (enableQueuing && state == CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && ! audioItem.type.isLiveStream())
									{
										host.cacheService.downloadFile(audioItem.url);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									if (! assignPlaylist || ! nowPlayingItem)
									{
										host.cacheService.setStatus(uri, CacheState.STOPPED);
										anythingChanged = true;
									}
								}
							}
							// This runs whether or not the url was tracked, so the current track's
							// entry is set to STREAMING, PLAYING or PAUSED to match the service; a
							// stopped player leaves it unchanged.
							if (assignPlaylist && nowPlayingItem)
							{
								if (audioService.isPlaying())
								{
									host.cacheService.setStatus(uri, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
									anythingChanged = true;
								}
								else if (audioService.isPaused())
								{
									host.cacheService.setStatus(uri, CacheState.PAUSED);
									anythingChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player only the downloaded flags are checked; play states are
					// left untouched.
					int playlistTracks = playlist.size();
					for (int trackNumber = 0; trackNumber < playlistTracks && ! isCancelled(); trackNumber++)
					{
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null)
						{
							String uri = audioItem.url;
							if (host.cacheService.isTracked(uri))
							{
								CacheItem item = host.cacheService.getItem(uri);
								if (item.downloaded)
								{
									// Unlike the loop above, an entry whose file still exists goes
									// straight to the next track, so it does not count as a
									// change.
									if (! enableCaching
											|| (host.cacheService == null
											|| item.fileName == null
											|| item.fileName.length() <= 0
											|| ! new File(host.cacheService.getPath(item.fileName)).exists()))
									{
										host.cacheService.setDownloaded(uri, false);
									}
									else continue; /* Still cached, nothing changed */
									anythingChanged = true;
								}
								else if (item.state == CacheState.DOWNLOADED)
								{
									if (! enableCaching
											|| (host.cacheService == null
											|| item.fileName == null
											|| item.fileName.length() <= 0
											|| ! new File(host.cacheService.getPath(item.fileName)).exists()))
									{
										host.cacheService.setStatus(uri, CacheState.NONE);
									}
									else
									{
										host.cacheService.setDownloaded(uri, true);
									}
									anythingChanged = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = host.cacheService;
			}

			// The result is boxed for the raw AsyncTask and unboxed in onPostExecute, which
			// redraws the list only when some entry changed.
			return new Boolean(anythingChanged);
		}

		@Override
		protected final void onPostExecute(Object retObj)
		{
			Boolean bool = (Boolean) retObj;
			// onPostExecute runs on the main thread; a cancelled task leaves the adapter alone.
			if (! isCancelled())
			{
				if (bool && host.recyclerView != null)
				{
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * -1 marks it unset; onCreate fills it once from AppInfo.getAppNameResId, and it is passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Sound type 1, 2 or 3 of a ringtone request waiting on a permission answer, or -1 when none
	 * is waiting.
	 */
	int pendingPermissionRequest = -1;

	/**
	 * Track index of the waiting request, or -1; onRequestPermissionsResult passes it to
	 * setRingtoneOrSound as the track number.
	 */
	int pendingPermissionType = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so each new message updates the same toast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next icons and the title and time texts;
	 * applyThemeColors replaces it from the toolbar theme or the toolbar text color.
	 */
	private int primaryColor = 0xdfffffff;

	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
	 * from primaryColor and the toolbar theme.
	 */
	private int secondaryColor = 0xdfffffff;

	private AudioService audioService;

	/**
	 * Together with bindingInProgress this keeps onStart from binding twice; onStop unbinds when
	 * either is set and clears both.
	 */
	private boolean serviceBound = false;

	private boolean bindingInProgress = false;

	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareButtonVisible = true;

	/**
	 * Last text given to setTrackTitle; kept so it survives recreation and so handlers can tell
	 * whether the no-track text is showing.
	 */
	private String statusText;

	/**
	 * Visibility the blinker applies to the current-time view on its next tick; flipped after each
	 * tick.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as
	 * showTrackInfo's, run there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private int toolbarColor;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
	 * refreshList consumes it once both a playlist and the service are present, then resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Binding to AudioService: on connect it takes the service, refreshes the controls, reconciles
	 * the shown playlist with the service's, and plays any pending autoplay track.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder must be a ServiceBinder; its serviceReference yields the AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBarAndTitle();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused)
			{
				if (titleBlinker != null) titleBlinker.start();
			}

			// Three cases: the service holds a non-empty list that isSameAs ours, and that object
			// replaces ours so both share one current index and state; it holds a different
			// non-empty list, which is left alone; or its list is empty or missing, and ours is
			// given to it.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// The autoplay index is consumed once, so a later reconnect does not restart the
				// track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn from preferences whether or not the service connected with a
			// playlist.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Called when the connection with the service is disconnected */
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private boolean cacheBound;

	private boolean cacheBindingInProgress;

	private AudioCacheService cacheService;

	/**
	 * Binding to AudioCacheService: on connect it points the service at the shared cache file,
	 * merges in and deletes the older per-activity file, then starts a CacheSyncTask so the rows
	 * show current cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The merge runs after switchTo, so it works against the file just selected.
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio548596_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Audio548596.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	private Playlist playlist;

	private CacheLoadTask loadTask;

	private CacheSyncTask cacheSyncTask;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Each tick flips the current-time view, not the title, between visible and invisible;
	 * stopTitleBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = ! titleBlinkOn;
			}
		}
	});

	/**
	 * Track-info dialog content, inflated in onCreateDialog case 2 and filled in onPrepareDialog.
	 */
	View trackInfoView;

	/**
	 * Scroll offset of the track-info dialog, stored in onSaveInstanceState and reapplied by
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the track-info dialog; showTrackInfo fills them, and onSaveInstanceState and
	 * onCreate carry each across recreation under its own key.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; set before showDialog(3) and cleared by showTrackInfo or
	 * a cancel. It is parcelled across recreation.
	 */
	AudioItem pendingTrackInfo;

	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Url of the last live stream whose info query returned nothing; isChangedHtml uses it to skip
	 * querying that stream again.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the list comes from the playlist manager's expansion rather than being built
	 * directly; it enables the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When set and no autoPlayTrack is pending, the first track plays once a playlist and the
	 * service are both present; onCreate clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean progressRunning;

	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track-info dialog is meant to be shown; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Polls the service once a second while it plays and stops rescheduling itself once playback
	 * stops or no service is held. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{ return getString(R.string.Audio548596_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics()
	{ return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor()
	{ return false; }

	@Override
	public String[] getParentClassNamesArray()
	{ return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity()
	{ return false; }

	@Override
	protected boolean isParentReachable()
	{ return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled()
	{ return true; }

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted and a request is still
	 * waiting, the storage step runs with it; if not, the waiting request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop reach the service as start
	 * intents built from its own action names, and do nothing without a bound service.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The shown list is handed to the service before the play intent, so playback
				// starts at this list's current index even when the service held another list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
				startService(intent);
				String activityEventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, previous and next go to the service; otherwise
			// only the list's selection moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action. Groups 1 to 4
	 * and 6 must match those added in onCreateContextMenu. An id of -1 is left to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean manualReset = false;
		int trackNumber = item.getItemId();
		AudioItem audioItem = null;

		if (trackNumber == -1) return super.onContextItemSelected(item);

		boolean retVal = false;

		int group = item.getGroupId();

		switch (group)
		{
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without the
		// write-settings permission the system screen is opened first and onActivityResult
		// resumes; with it the storage permission is checked next.
		case 1:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(1, trackNumber);
					retVal = true;
				}
				else
				{
					requestWriteSettingsPermission(1, trackNumber);
					retVal = true;
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(2, trackNumber);
					retVal = true;
				}
				else
				{
					requestWriteSettingsPermission(2, trackNumber);
					retVal = true;
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionThenSet(3, trackNumber);
					retVal = true;
				}
				else
				{
					requestWriteSettingsPermission(3, trackNumber);
					retVal = true;
				}
			}
			break;
		case 4:
			if (shareMenuEnabled)
			{
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(trackNumber);
					if (audioItem != null)
					{
						// An item with neither title nor url yields empty text, so the app name is
						// shared instead.
						String nowPlaying = formatNowPlaying(audioItem);
						if (nowPlaying.length() == 0)
						{
							nowPlaying = getString(R.string.listening_to,
									AppInfo.getAppName(this, accentColor));
						}
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						startActivity(shareIntent);
						retVal = true;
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
			break;
		case 6:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackNumber);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrackInfo = audioItem;
					// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
					// pendingTrackInfo, and showTrackInfo then replaces it with dialog 2.
					showDialog(3);
				}
			}
			retVal = true;
			break;
		// Groups 14 and 15 both play the track at once.
		case 14:
		case 15:
			playTrack(trackNumber);
			getEventName();
			getActivityTitleForAnalytics();
			retVal = true;
			break;
		case 16:
			// Pause and stop act only when the track is the current one of the list the service
			// plays; for any other row they do nothing.
			if (audioService != null && this.playlist != null)
			{
				boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				boolean currentFile = this.playlist.isCurrentIndex(trackNumber);
				if (currentPlaylist && currentFile)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && this.playlist != null)
			{
				boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				boolean currentFile = this.playlist.isCurrentIndex(trackNumber);
				if (currentPlaylist && currentFile)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Resetting progress clears the cache service's saved position for the track; if it is the
		// current track of the played list the player also seeks to 0. With no cache service and
		// another track, nothing changes and the list is not redrawn.
		case 18:
			if (audioService != null && this.playlist != null)
			{
				boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				boolean currentFile = this.playlist.isCurrentIndex(trackNumber);
				if (currentPlaylist && currentFile)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress2(this.playlist.getUrl(trackNumber), 0);
					}
					manualReset = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress2(this.playlist.getUrl(trackNumber), 0);
					manualReset = true;
				}
				if (manualReset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Download then play: a PLAY intent for this track, with the playlist id, manager prefix,
		// optional title and a PendingIntent for a LOAD of the playlist file, is wrapped in a
		// PendingIntent and handed over with the download request.
		case 11:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackNumber);
				if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, because
					// PendingIntents differing only in extras would otherwise match as one and
					// keep the earlier track's extras.
					int requestCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent audioIntent = new Intent("com.zalrerel.Elissa.audio.action.PLAY", null,
							this, AudioService.class);
					audioIntent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", trackNumber);
					audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
					if (playlist != null)
							audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_ID", playlist.id);
					audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_MANAGER_PREFIX",
							Audio548596_PlaylistManager.getActionPrefix());
					if (title != null && ! title.isEmpty())
					{
						audioIntent.putExtra("com.zalrerel.Elissa.extra.TITLE", title);
					}
					Intent loadIntent = Audio548596_PlaylistManager.createLoadIntent(this,
							"Audio548596_playlist.json");
					audioIntent.putExtra("com.zalrerel.Elissa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
					PendingIntent audioPendingIntent =
							PendingIntent.getService(this, requestCode, audioIntent, 0);
					if (audioPendingIntent != null)
					{
						// A bound cache service is called directly; otherwise an intent starts it
						// with the same url and autoplay request.
						if (cacheService != null)
						{
							cacheService.download(audioItem.url, false, true,
									audioPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT",
									audioPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
					retVal = true;
				}
			}
			break;
		// Download only, for cacheable tracks that are not live streams, with the same
		// bound-or-intent choice as above.
		case 12:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackNumber);
				if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.url);
					}
					else
					{
						Intent downloadIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					retVal = true;
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing is sent.
		case 13:
			if (this.playlist != null && cacheService != null)
			{
				audioItem = this.playlist.getItem(trackNumber);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.url);
					retVal = true;
				}
			}
			break;
		// Deleting the cached copy goes through the bound service or, when unbound, a DELETE
		// intent.
		case 19:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackNumber);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.url);
					}
					else
					{
						Intent deleteIntent = new Intent("com.zalrerel.Elissa.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
					retVal = true;
				}
			}
			break;
		// retVal is still false here, so any other group goes to the superclass.
		default:
			if (! retVal) return super.onContextItemSelected(item);
			break;
		}

		// Each group handled above returns true, even when a disabled menu flag or a missing
		// playlist meant nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548596_activity_title);

		// The music controls are inflated into the stub; with NO_ID the inflated view keeps the id
		// from its own layout instead of taking a new one.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			if (inflatedControls == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons are cached here and reused by updatePlayPauseButtons, which looks them up
		// again only while they are null.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (playlistButton != null) playlistButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAppNameResId(this);

		boolean keepTrackInfo = false;

		// After recreation the dialog state, the last failed stream url, any info request in
		// flight, the title text and the menu flags come back from the keys written in
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{ /* The activity is being re-created */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means a track-info lookup was interrupted; keepTrackInfo
			// makes the reload below use a max age of 0.
			if (pendingTrackInfo != null) keepTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle the list source is decided now; when it is busy, its broadcast
		// will deliver the list.
		if (! Audio548596_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548596_track_types, R.array.Audio548596_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The max age is 0 while a track-info request or dialog is pending, otherwise
				// 86400000 ms, which is 24 hours.
				refreshPlaylist(keepTrackInfo || showingTrackInfo ? 0 : 86400000L);
			}
			else
			{
				// A list that needs no expansion is built at once from the resource arrays, with
				// no manager round trip. The path and owner match those set in expandPlaylist.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio548596/playlist_990964_869643_548596";
				Playlist.PlaylistExpander trackExpander = playlistExpander
						.fromResources(this, R.array.Audio548596_track_files, R.array.Audio548596_track_titles,
								R.array.Audio548596_track_descriptions, R.array.Audio548596_track_types);
				trackExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// flags are kept. A running expansion shows the spinner again.
			if (savedInstanceState == null)
			{ /* The activity is being created */
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio548596_track_types, R.array.Audio548596_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio548596_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the primary color from the toolbar theme;
		// onToolbarSwatchReady calls it again with a real text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		// Dialog 2 shows track info; its OK button and cancel both clear showingTrackInfo, so
		// onPrepareDialog and the saved state stop treating it as shown.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			// Dialog 3 is an indeterminate progress dialog shown while info is fetched. Cancelling
			// it cancels the task, drops the pending item and removes the dialog, so the next
			// showDialog(3) builds it anew.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfo = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareButtonVisible the share item is pinned to the toolbar with an icon; otherwise
		// it is removed.
		if (shareButtonVisible)
		{
			{
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareItem != null)
					{
						shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded; a spinner requested before the menu
		// existed is started now through showRefreshButton.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) showRefreshButton();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		{
			return super.onCreateOptionsMenu(inflater, menu, false);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The task is cancelled and the service reference dropped so no callback reaches a
		// destroyed screen through them.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		if (titleBlinker != null) titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean retVal = true;
		boolean manualReset = false;
		if (itemId == R.id.shuffle_mode_off)
		{
			// Shuffle items set retVal to false, so after the mode changes the superclass also
			// gets the item.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			retVal = false;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			retVal = false;
		}
		else if (itemId == R.id.repeat_mode_off && playlist != null)
		{
			// Repeat items are matched only when a playlist exists; without one they fall to the
			// final else and reach the superclass.
			setRepeatMode(RepeatMode.OFF, null);
		}
		else if (itemId == R.id.repeat_mode_all && playlist != null)
		{
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
		}
		else if (itemId == R.id.repeat_mode_single && playlist != null)
		{
			setRepeatMode(RepeatMode.ONE_TRACK, null);
		}
		else if (itemId == R.id.refresh)
		{
			// Refresh stores the scroll position and player state before expanding the list anew
			// from its resources.
			savePlaybackState();
			expandPlaylist();
			manualReset = true;
		}
		else if (itemId == R.id.share)
		{
			String currentTrackName = "";
			// With a prepared player the share text is the service's now-playing text, unless it
			// is the no-track string, plus the url for remote items; otherwise the shown list's
			// current item is formatted by formatNowPlaying.
			if (audioService != null && audioService.isPrepared())
			{
				String itemTitle = audioService.getNowPlayingText();
				if (itemTitle != null && itemTitle.length() > 0
						&& ! itemTitle.equals(getString(R.string.no_track)))
				{
					currentTrackName = getString(R.string.listening_to, itemTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (currentTrackName.length() > 0) currentTrackName += " ";
					currentTrackName += audioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{

				AudioItem audioItem = playlist.getCurrentItem();
				currentTrackName = formatNowPlaying(audioItem);
			}

			if (currentTrackName.length() == 0)
			{
				currentTrackName = getString(R.string.listening_to, AppInfo.getAppName(this,
						accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
			startActivity(shareIntent);
		}
		else if (itemId == R.id.goto_current_track)
		{
			// Scrolls to the current track only if the list has a valid current index.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
			{
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		{
			retVal = false;
		}
		if (! retVal) retVal = super.onOptionsItemSelected(item);

		if (manualReset)
		{
			String activityEventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}

		return retVal;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause, so refreshList can later restore the scroll position from
		// "listIndex".
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
			// before showDialog(2).
			if (! showingTrackInfo || trackInfoView == null) return;

			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section, artist, album, year, stream info and description, shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descHeading = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
				if (descLine != null) descLine.setVisibility(View.VISIBLE);
				if (descText != null)
				{
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would be limited by the old content height.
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
				if (descHeading != null) descHeading.setVisibility(View.GONE);
				if (descLine != null) descLine.setVisibility(View.GONE);
				if (descText != null) descText.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Chooses how to fetch info: a live stream is queried with StreamInfoTask unless its
			// url equals lastBadHtml; an asset file is read by AssetInfoTask; anything else goes
			// to UrlMetadataTask with a TrackInfoDialogCallback listener.
			if (pendingTrackInfo != null)
			{
				if (pendingTrackInfo.type.isLiveStream())
				{
					final AudioItem scopedItem = pendingTrackInfo;
					if (isChangedHtml(scopedItem.url))
					{
						pendingTrackInfo = scopedItem;
						StreamInfoTask task = new StreamInfoTask(
								new StreamInfoTask.Listener()
								{
									@Override
									public void onComplete(ShoutcastInfo info)
									{
										// A failed query records the URL, so it is not queried again.
										if (info == null) lastBadHtml = scopedItem.url;
										showTrackInfo(scopedItem, info != null
												? info : ShoutcastInfo.empty());
									}
								});
						trackInfoTask = task;
						task.execute(scopedItem.url);
					}
					else
					{
						// A stream whose query already failed gets the dialog with the track's own
						// fields and no new query.
						showTrackInfo(scopedItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					final AudioItem scopedItem = pendingTrackInfo;
					UrlMetadataTask.Listener listener = new TrackInfoDialogCallback(this, scopedItem);
					if (pendingTrackInfo.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String folder = (playlist != null) ? playlist.folder : null;
							String uri = pendingTrackInfo.url;
							// Assets in a playlist folder are opened under it: folder "music" and
							// url "a.mp3" give "music/a.mp3"; a null or empty folder uses the url
							// alone.
							String folderUri = (folder == null || "".equals(folder)) ? uri
									: folder + "/" + uri;
							AssetFileDescriptor fd = getAssets().openFd(folderUri);
							task.execute(fd);
						}
						catch (IOException ie)
						{
							// If the asset cannot be opened, the dialog still appears with the
							// track's own fields, posted to the handler rather than shown from
							// inside onPrepareDialog.
							ie.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null) handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(scopedItem, ShoutcastInfo.empty());
								}
							});
						}
					}
					else
					{
						UrlMetadataTask task = new UrlMetadataTask(listener);
						trackInfoTask = task;
						task.execute(pendingTrackInfo.url);
					}
				}
			}
			else
			{
				// With no pending track, dialog 3 is removed on the handler's next pass instead of
				// from within onPrepareDialog.
				if (handler != null) handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat radio items that match the stored modes each time the menu
		// is prepared.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = subMenu.findItem((getPlaylistMode() == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				default:
				case OFF:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ALL_TRACKS:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				}
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types passed by checkStoragePermissionThenSet, and
		// pendingPermissionType holds the track index. A denial does nothing, and the pending
		// fields are cleared after every result, including codes handed to the superclass.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are reloaded on return: a list the manager had expanded is
		// expanded again, and a saved one is loaded with a 24-hour max age.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio548596_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag marks a configuration change in progress; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Key names must match those read in onCreate, including "LastBad7Html".
		if (pendingTrackInfo != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected completes the setup.
		if (! serviceBound && ! bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.zalrerel.Elissa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zalrerel.Elissa.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound && ! cacheBindingInProgress)
		{
			cacheBindingInProgress = true;
			bindService(new Intent("com.zalrerel.Elissa.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only while null, and onStop unregisters and nulls them, so each
		// start registers one of each.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.zalrerel.Elissa.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zalrerel.Elissa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zalrerel.Elissa.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zalrerel.Elissa.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zalrerel.Elissa.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zalrerel.Elissa.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter =
					new IntentFilter("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zalrerel.Elissa.Audio548596.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Controls are drawn from whatever is bound right now; with no service yet they show the
		// idle state until onServiceConnected redraws them.
		updateSeekBarAndTitle();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Audio548596_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// The sync task is cancelled before the cache service it reads is unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected yet is unbound too, since bindService was already called
		// for it.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound || cacheBindingInProgress)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingInProgress = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are nulled so the next start looks them up again, and the spinner is
		// stopped.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar color; the control strip is tinted only with a real color, while the
		// text color is applied either way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			int adapterPosition)
	{
		// The item id carries the row position and the group id the action, which
		// onContextItemSelected decodes; invalid positions get no items.
		if (this.playlist != null && playlist.isValidIndex(adapterPosition))
		{
			AudioItem audioItem = this.playlist.getItem(adapterPosition);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, adapterPosition, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only when isWifiOnly returns true, which here means no
			// TelephonyManager or a phone type other than NONE.
			if (ringtoneMenuEnabled && isWifiOnly())
			{
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.SAVE",
				null,this,Audio548596_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548596_playlist.json");
		// The list travels through the manager's static slot, set before the service starts; the
		// intent carries only the file name.
		Audio548596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * getPreferences file that refreshList and savePlaybackState use for the scroll position.
	 */
	private SharedPreferences getPreferences2()
	{ return getSharedPreferences("com.zalrerel.Elissa.AudioActivity", Context.MODE_PRIVATE); }

	private ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPreferences2();
		ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			// Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
			// ShuffleMode makes valueOf throw.
			String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		// Reached only when the preferences could not be opened; the mode then comes from the
		// playlist, else the service, else SEQUENTIAL.
		if (shuffleMode == null)
		{
			shuffleMode = playlist != null
					? playlist.shuffleMode
					: audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPreferences2();
		RepeatMode repeatMode = null;
		if (prefs != null)
		{
			// Same lookup for repeat, defaulting to OFF, with the same fallback order when
			// preferences are unavailable.
			String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (repeatMode == null)
		{
			repeatMode = playlist != null
					? playlist.repeatMode
					: audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
		}

		return repeatMode;
	}

	private void setRepeatMode(RepeatMode newRepeatMode, String displayMessage)
	{
		// Applied to the service, the shown list, the indicator and preferences, in that order;
		// commit writes synchronously, so the next getRepeatMode sees the new value. A null or
		// empty message shows no toast.
		if (audioService != null) audioService.setRepeatMode(newRepeatMode);
		if (this.playlist != null) this.playlist.repeatMode = newRepeatMode;
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (displayMessage != null && displayMessage.length() > 0)
		{
			showToast(displayMessage);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String displayMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reshuffles the shown list each time; turning it off only sets
				// the mode field here.
				this.playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				audioPlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE)
				{
					// When the service's playlist hasSameOrder as ours, it is not shuffled a
					// second time. With no local playlist it is always shuffled.
					boolean resetShuffle = playlist != null ? ! audioPlaylist.hasSameOrder(playlist) : true;
					if (resetShuffle) audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (displayMessage != null && displayMessage.length() > 0)
		{
			showToast(displayMessage);
		}
	}

	private void applyThemeColors(int toolbarTextColor)
	{
		// -1 means no toolbar text color is known yet, so primaryColor comes from the toolbar
		// theme attribute; if that attribute does not resolve, the previous value stays.
		if (toolbarTextColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
			}
		}
		else
		{ /* Toolbar text color is known, use it */
			primaryColor = toolbarTextColor;
		}

		// The secondary color defaults to the primary one and is replaced by the theme's secondary
		// color when the toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
					primaryColor);
		}

		// Transport icons and time texts take the primary color; the shuffle and repeat indicators
		// start in the secondary color until their update methods retint them.
		ImageView playIconView = (ImageView) findViewById(R.id.play);
		if (playIconView != null)
		{
			playIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
		if (pauseIconView != null)
		{
			pauseIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(primaryColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(primaryColor);
		}
		ImageView prevIconView = (ImageView) findViewById(R.id.prev);
		if (prevIconView != null)
		{
			prevIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIconView = (ImageView) findViewById(R.id.next);
		if (nextIconView != null)
		{
			nextIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleModeView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null)
		{
			shuffleModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null)
		{
			repeatModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Builds an expanding list with this screen's path, modes and owner, puts it in the
		// manager's static slot, and asks the manager to fill it from the four resource arrays and
		// then save it to the JSON file. The result arrives as PLAYLIST_EXPANDED or an ERROR with
		// ERROR_EXPANDING, and each stops the spinner started here.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.EXPAND",
				null,getApplicationContext(),Audio548596_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio548596/playlist_990964_869643_548596";
		playlistExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist expandingPlaylist = playlistExpander.build();
		Audio548596_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548596_track_files);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548596_track_titles);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548596_track_descriptions);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548596_track_types);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548596_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	private void hideRefreshButton()
	{
		// Collapsing the refresh item's action view stops the spinner; clearing the flag keeps
		// onCreateOptionsMenu from restarting it.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	/**
	 * True only when a service is held and its playlist isSameAs the shown one; many paths use it
	 * to decide whether commands may go to the service for this list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{ return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()); }

	private boolean isWifiOnly()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is available or the phone type is anything but
		// PHONE_TYPE_NONE; callers use it to gate the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// From API 23, writing system settings needs a runtime grant checked with
		// Settings.System.canWrite; earlier versions grant it at install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int permissionType, final int which)
	{
		// The request is parked in the pending fields before the dialog. OK opens the system
		// screen for this package with request code 50, handled in onActivityResult; Cancel or
		// dismissal clears the fields.
		pendingPermissionRequest = permissionType;
		pendingPermissionType = which;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zalrerel.Elissa"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	private void refreshList()
	{
		if (recyclerView == null) return;

		RecyclerView.Adapter adapter = null;
		// The adapter is created once with this activity as click and context-menu listener; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(this,
					Audio548596.this, Audio548596.this, playlist,
					R.layout.audio_list_row_audio548596);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// The scroll position comes from "listIndex" written by savePlaybackState, or 0 when
			// none was stored.
			int listPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}

		if (playlist != null && audioService != null)
		{
			// A pending autoplay runs only if the service is stopped, or paused on a different
			// list; a player paused on this same list is left paused. For example autoPlayTrack 2
			// with the service paused on this list clears the request without playing.
			if (autoPlayTrack >= 0)
			{
				int oldIndex = autoPlayTrack;
				boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isNewPlaylist))
					playTrack(oldIndex);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isNewPlaylist))
					playTrack(0);
			}
			else return;
			// Reached only after one of the autoplay branches above; without a pending autoplay
			// the method has already returned.
			autoPlayPending = false;
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The list's current index is set first and the item is then fetched through the
			// adapter; no adapter, no item at that position or no service means nothing is sent.
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			audioItem = (AudioItem) playlistAdapter.getItem(position);
		}
		if (audioItem != null && audioService != null)
		{
			// The service gets this list and a play intent for the position; trackTitleView is
			// nulled so the title view is looked up afresh.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalrerel.Elissa.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound, the same intent is used to bind it and
			// onServiceConnected redraws the controls; otherwise they are redrawn now.
			if (! serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarAndTitle();
			}
		}
	}

	private void refreshPlaylist(long refreshInterval)
	{
		// LOAD asks the manager to read the JSON file, passing the max age in milliseconds, so
		// 86400000 means 24 hours. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.zalrerel.Elissa.Audio548596.PlaylistManager.action.LOAD",
				null,this,Audio548596_PlaylistManager.class);
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.FILENAME", "Audio548596_playlist.json");
		intent.putExtra("com.zalrerel.Elissa.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
		startService(intent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible and is stored as 0, so refreshList scrolls to the
			// top. The player state and current track are written only when a playlist exists.
			if (firstCompletelyVisibleItem == -1) firstCompletelyVisibleItem = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompletelyVisibleItem);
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

	private void setTrackTitle(String trackTitle)
	{
		/* Save it for later */
		this.statusText = trackTitle;
		// The view is looked up lazily because onStop and playTrack null it.
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void setCurrentTime(String currentTime)
	{
		// Looked up on first use and then reused.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	private void setRingtoneOrSound(int trackNumber, int ringtoneType)
	{
		boolean mExternalAvailable = false;
		String state = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the sound type and nothing
		// else happens.
		if (Environment.MEDIA_MOUNTED.equals(state)) mExternalAvailable = true;
		if (! mExternalAvailable)
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			// An invalid index gives a null item and the could-not-get toast.
			AudioItem audioItem = playlist.isValidIndex(trackNumber)
					? playlist.getItem(trackNumber) : null;
			if (audioItem != null)
			{
				// Live streams cannot become sounds, and a ringtone is refused when isWifiOnly is
				// false. Otherwise SetRingtoneService gets the item, the playlist folder and the
				// RingtoneManager type.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if ( ! isWifiOnly()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent setRingtoneIntent = new Intent(this,SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra("com.zalrerel.Elissa.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtoneIntent);
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void showRefreshButton()
	{
		// If the refresh item exists its action view is expanded now; otherwise progressRunning
		// asks onCreateOptionsMenu to do it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			/* Start it once the refresh item exists */
			progressRunning = true;
		}
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			// The toast is made once with empty text and given the new text with setText on each
			// call.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// cancelListener handles dismissal without a button, such as the back key.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private String getSoundTypeName(int type)
	{
		int stringId = 0;
		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private boolean isChangedHtml(String currentHtml)
	{
		// A null url counts as unchanged, so no query is made for it; any other url counts as new
		// unless it equals lastBadHtml.
		if (currentHtml == null) return false;
		else
		{
			return ! currentHtml.equals(lastBadHtml);
		}
	}

	private void updateSeekBarAndTitle()
	{
		// Looked up on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is active only while the service plays this list; otherwise it is disabled
			// and every control is reset to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					// The bar's maximum is the track duration, so positions from the service and
					// from progressUpdater map straight onto it.
					seekBar.setMax(duration);
					// The service's text replaces the title only when none has been set or it
					// shows no-track, so an error message set by the receiver stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}
					// A playing service starts progressUpdater, which keeps rescheduling itself
					// every second.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only user drags seek, and only while this
				// list is the one played; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// The rows are redrawn so they reflect the idle state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopTitleBlink()
	{
		// Does nothing before currentTimeView has been looked up; afterwards it stops the timer
		// and forces the view visible, since the last tick may have hidden it.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (playlistButton != null)
		{
			// SHUFFLE tints the icon with the primary color; SEQUENTIAL and any other mode reset
			// the icon and tint it with the secondary color.
			switch (shuffleMode)
			{
			default:
				playlistButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				playlistButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				playlistButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				playlistButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				playlistButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// OFF uses the plain repeat icon in the secondary color, ALL_TRACKS the same icon in
			// the primary color, and ONE_TRACK the repeat-one icon in the primary color.
			switch (repeatMode)
			{
			default:
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		// The pending request is cleared at once; the dialog work is posted to the handler so it
		// runs on the main thread after the calling dialog or task callback returns.
		pendingTrackInfo = null;
		trackInfoTask = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog is removed before the info dialog is shown.
				removeDialog(3);

				String infoString = "";
				// ShoutcastInfo.empty() is compared by reference, so only that shared instance
				// counts as no data. With data the title gains the stream's song title after a
				// blank line: item "Radio" and song "Tune" give "Radio", a blank line, then
				// "Tune".
				if (metadata != null && metadata != ShoutcastInfo.empty())
				{
					String lineSeparator = System.getProperty("line.separator");
					StringBuilder sb = null;
					trackInfoTitle = metadata.getSongTitle().length() > 0
							? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
							: item.title;
					// A non-zero status reads as online and zero as offline; the text then lists
					// current and unique listeners, peak, maximum and bitrate, one per line.
					int statusId = metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline;
					infoString = (sb == null ? (sb = new StringBuilder()) : sb)
							.append(getString(statusId))
							.append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners,
									metadata.peakListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners,
									metadata.maxListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_bitrate,
									metadata.bitrate))
							.toString();
				}
				else
				{
					trackInfoTitle = item.title;
				}

				trackInfoShoutcast = infoString;
				// Stream info has no tag fields, so artist, album and year are emptied and their
				// sections hidden; the description comes from the item and the scroll starts at
				// the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isChangedHtml(item.url);
			}
		});
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when playing and this list is the one played; otherwise play is
		// shown, so when both buttons exist just one is visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

}
