/*
 * Keeps a map from audio URLs to local cache entries, one map per named cache file, and runs the
 * background work that fills and stores it. Download, delete, save and load requests arrive
 * through bound calls or start commands. The service hands the work to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent, and learns each outcome from
 * their local broadcasts through four inner receivers registered in onCreate. Those receivers
 * update the current map, track pending downloads, and keep a count that holds the foreground
 * notification up; they also rebroadcast AudioCache events for the rest of the app. The static
 * name-to-map registry is filled before a save starts and read back after a merge load.
 */
package com.zalrerel.Elissa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zalrerel.Elissa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and as a bound service. onUnbind returns true, so the system calls
 * onRebind when clients bind again later.
 */
public class AudioCacheService extends Service
	implements CacheLoadTask
	{
	/**
	 * Maps cache file names to their in-memory maps. It is static, so it is shared across service
	 * instances, and putCache creates it lazily. It is a ConcurrentHashMap, so concurrent reads
	 * and writes need no extra locking.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Name of the cache file that the cache field belongs to; it is empty until switchTo picks
	 * one. Every download request is stamped with it, so the receivers can tell whether a result
	 * belongs to the map now in use.
	 */
	private String currentFile = "";
	/**
	 * Turns AudioCacheMap delete outcomes into DELETED or ERROR broadcasts. It is attached to each
	 * map that becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
		{
		@Override
		public void onDelete(String key, String filename, boolean success)
			{
			if (success) sendDeleted(key, filename);
			else sendErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		};
	/**
	 * The current map. selectFile and the merge path replace it, and only onDestroy sets it to
	 * null, which is why the public methods test it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * File name whose load waits for a running save. Whenever the saver receiver sees SAVED,
	 * CANCELLED or ERROR for savingFile, it loads this file and then clears the name.
	 */
	private String pendingFile = "";
	/**
	 * Name of the file being saved. While it is set, startSave drops a second save of the same
	 * name, and the saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * Name of the file being loaded. It makes loadFile drop duplicate requests and lets loader
	 * results be matched to the request that started them.
	 */
	private String loadingFile;
	private StatusListener listener;
	/**
	 * URLs with a download in flight. The set is created on first add and set back to null
	 * whenever it empties, so isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Each decrement clamps this at 0 before leaving the foreground, so it never goes negative.
	 */
	private int activeDownloads;
	/**
	 * lastSaveTime and lastChangeTime are wall-clock milliseconds. The map counts as changed when
	 * the last change is later than the last SAVED reported by AudioCacheSaver.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Set as each current map's statusListener. Every status change marks the map changed by
	 * bumping lastChangeTime. It is then rebroadcast locally as STATUS_CHANGE, carrying the
	 * state's enum name and the key.
	 */
	private StatusListener statusListener = new StatusListener()
		{
		@Override
		public void onStatusChanged(String key, CacheState status)
			{
			lastChangeTime = System.currentTimeMillis();
			Intent stateIntent = new Intent();
			stateIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.STATUS_CHANGE");
			stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			stateIntent.putExtra("com.zalrerel.Elissa.extra.STATUS", status.name());
			stateIntent.putExtra("com.zalrerel.Elissa.extra.FILE", key);
			broadcastManager.sendBroadcast(stateIntent);
			if (listener != null) listener.onStatusChanged(key, status);
			}
		};
	/**
	 * Assigned in onCreate. Every send and receiver registration in this class goes through it, so
	 * none of these events leave the app process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Registers or removes a map under a file name. A null map removes the entry, and a null or
	 * empty name does nothing. For example, putCache("a", m) stores m, and putCache("a", null)
	 * drops it again.
	 */
	public static void putCache(String currentFile, AudioCacheMap cache)
		{
		if (currentFile == null || currentFile.length() <= 0) return;
		else if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (caches == null) return;
		else if (cache != null) caches.put(currentFile, cache);
		else caches.remove(currentFile);
		}

	/**
	 * Returns null for a null or empty name, and also before any putCache has created the
	 * registry. Callers treat null as "not in memory".
	 */
	public static AudioCacheMap getCache(String currentFile)
		{
		if (currentFile == null || currentFile.length() <= 0) return null;
		else if (caches == null) return null;
		else return caches.get(currentFile);
		}

	/**
	 * These setters forward to the current map and do nothing once onDestroy has cleared it.
	 */
	public void setProgress2(String key, int progress)
		{
		if (cache != null) cache.setProgress(key, progress);
		}

	public void setStatus(String key, CacheState status)
		{
		if (cache != null) cache.setStatus(key, status);
		}

	public void setDownloaded(String key, boolean downloaded)
		{
		if (cache != null) cache.setDownloaded(key, downloaded);
		}

	/**
	 * Starts or short-circuits a download of url into the current map and returns whether the
	 * request was accepted. It returns true when the URL is already pending, and true after
	 * broadcasting ALREADY_IN_CACHE when force is false and the cached file exists on disk. It
	 * returns false when there is no map, no URL, or CacheSettings reports unavailable. Otherwise
	 * it returns true after queueing a FileDownloader request. A cached entry whose file has gone
	 * missing falls through to a fresh download.
	 */
	public boolean download(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent)
		{
		// Checked first, so a repeat request for the same URL neither queues again nor raises the
		// download count.
		if (isPending(url)) return true;
		if (cache == null) return false;
		else if (url == null || url.length() <= 0) return false;
		else if (!force && cache.isCached(url))
			{
			String filepath = cache.getPath(url);
			if (new File(filepath).exists())
				{
				cache.setStatus(url, CacheState.READY);
				// Tell listeners the file is already in the cache
				Intent alreadyResponse = new Intent();
				alreadyResponse.setAction("com.zalrerel.Elissa.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyResponse.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyResponse.putExtra("com.zalrerel.Elissa.extra.FROM_URI", url);
				alreadyResponse.putExtra("com.zalrerel.Elissa.extra.TO_PATH", filepath);
				broadcastManager.sendBroadcast(alreadyResponse);
				return true;
				}
			}
		// Not usable from the cache: queue a download
		if (!CacheSettings.isAvailable()) return false;
		// We're downloading. This must be a foreground service.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// The counter goes up for every download queued here. It only comes down through the
		// DOWNLOADED, CANCELLED and ERROR broadcasts and the updater results, each of which checks
		// isCurrent or isPending first. The foreground notification stays up until the counter
		// reaches zero.
		activeDownloads++;
		// Uses the notification id that PROGRESS updates later post to, so progress replaces this
		// blank notification rather than adding a second one.
		startForeground(R.id.audio_download_notification, notification);
		cache.setStatus(url, CacheState.QUEUED);
		// Creates the cache directory before the downloader writes into it. A false result from
		// mkdirs, as when the directory already exists, is ignored.
		File audioDir = new File(cache.getDirectory());
		audioDir.mkdirs();
		// The new filename is stored on the entry first, and only then is getPath asked for the
		// destination passed as TO_PATH.
		String filename = cache.createFilename(url);
		cache.setFilename(url, filename);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", url);
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.TO_PATH", cache.getPath(url));
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY", autoplay);
		// FileDownloader broadcasts are read back for this extra, and the receiver compares it
		// with currentFile to decide whether a result concerns the map now in use.
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) downloadIntent.putExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT", autoplayIntent);
		// Always false here whatever force is; force only decides whether the cache check above is
		// skipped.
		downloadIntent.putExtra("com.zalrerel.Elissa.extra.OVERWRITE", false);
		// Lists text/html as an unacceptable type, so an HTML page served in place of audio is not
		// taken as the file.
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		downloadIntent.putStringArrayListExtra("com.zalrerel.Elissa.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(downloadIntent);
		// Marked pending only after startService returns, so an exception from that call leaves
		// isPending false.
		addPending(url);
		return true;
		}

	/**
	 * Creates the set lazily; the receivers reset it to null when it empties. Adding a URL that is
	 * already present changes nothing.
	 */
	private void addPending(String url)
		{
		if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(url);
		}

	public boolean isTracked(String key)
		{
		if (cache != null) return cache.contains(key);
		else return false;
		}

	/**
	 * Starts a save of the current file only when a change is newer than the last completed save.
	 * startSave then skips an empty name or a save already running for that name.
	 */
	private void saveIfChanged()
		{
		if (isChangedSinceSave())
			{
			long timestamp = System.currentTimeMillis();
			startSave(currentFile, cache);
			}
		// If we haven't changed anything, don't bother saving
		}

	/**
	 * Records, in the private AudioCacheService preferences under notfound_ plus the name, that a
	 * cache file needs no further merging; mergeAndDelete reads this flag. apply writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String key)
		{
		if (key == null || key.length() <= 0) return;
		SharedPreferences preferences =
			context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		String fileKey = "notfound_" + key;
		editor.putBoolean(fileKey, true);
		editor.apply();
		}

	/**
	 * Publishes the map in the registry under filename before starting AudioCacheSaver. It then
	 * sets savingFile, so another request for the same name is dropped until the saver reports
	 * back.
	 */
	private void startSave(String filename, AudioCacheMap cache)
		{
		if (filename == null || filename.length() <= 0
			|| cache == null || filename.equals(savingFile)) return;
		Intent saveIntent =
			new Intent(AudioCacheService.this, AudioCacheSaver.class);
		putCache(filename, cache);
		saveIntent.putExtra("com.zalrerel.Elissa.extra.FILENAME", filename);
		savingFile = filename;
		// Started as a foreground service. On Android 8 and later this obliges the saver to call
		// startForeground shortly after it starts.
		android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
		}

	/**
	 * Broadcasts a generic ERROR with an empty FILE and no message, used where no key is reported.
	 */
	final void sendError()
		{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zalrerel.Elissa.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
		}
	/**
	 * Uses the same ERROR action but carries a message and the entry key, so listeners can tell
	 * which item failed.
	 */
	final void sendErrorMessage(String key, String error)
		{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE", error);
		errorIntent.putExtra("com.zalrerel.Elissa.extra.FILE", key);
		broadcastManager.sendBroadcast(errorIntent);
		}
	final void sendDeleted(String key, String filepath)
		{
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", key);
		deletedIntent.putExtra("com.zalrerel.Elissa.extra.TO_PATH", filepath);
		broadcastManager.sendBroadcast(deletedIntent);
		}
	/**
	 * Safe with null: returns false while nothing is in flight, because the set is null then.
	 */
	final boolean isPending(String key)
		{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
		}
	final void sendDownloaded(String key, String filepath)
		{
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", key);
		downloadedIntent.putExtra("com.zalrerel.Elissa.extra.TO_PATH", filepath);
		broadcastManager.sendBroadcast(downloadedIntent);
		}
	/**
	 * Starts AudioCacheLoader for file unless the name is empty or already loading; the result
	 * arrives later through AudioCacheLoaderReceiver. If pendingFile named this file, it is
	 * cleared so the saver receiver won't load it a second time.
	 */
	final void loadFile(String file)
		{
		if (file == null || file.length() <= 0 || file.equals(loadingFile)) return;
		Intent loadIntent =
			new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadIntent.putExtra("com.zalrerel.Elissa.extra.FILENAME", file);
		loadingFile = file;
		startService(loadIntent);
		if (file.equals(pendingFile)) pendingFile = "";
		}
	final void sendLoaded(String file)
		{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.zalrerel.Elissa.extra.FILENAME", file);
		broadcastManager.sendBroadcast(loadedIntent);
		}
	final void sendCancelled(String file)
		{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.zalrerel.Elissa.extra.FILENAME", file);
		broadcastManager.sendBroadcast(cancelledIntent);
		}
	/**
	 * Makes file the current cache. A map already in the registry is adopted at once, with this
	 * service's listeners attached and, if copyCurrent is set, the old entries merged in.
	 * Otherwise a placeholder is installed and a load is started. currentFile is assigned last in
	 * both branches.
	 */
	private void selectFile(String file, boolean copyCurrent)
		{
		AudioCacheMap tempCache = getCache(file);
		if (tempCache == null)
			{
			// The placeholder becomes current right away and is published under the name: the
			// current map when copyCurrent asks to keep its entries, else an empty one. The loaded
			// contents take it over when the loader reports LOADED.
			if (!copyCurrent || cache == null) cache = new AudioCacheMap(deleteListener);
			// The listener is attached before putCache, so status changes on the placeholder are
			// broadcast while the load runs.
			cache.statusListener = statusListener;
			putCache(file, cache);
			// We don't have a map in memory for the requested file
			// Load it from disk. That method will send us a "loaded" event later on
			loadFile(file);
			}
		else
			{
			// The registry map gets this service's listeners before it becomes current, so its
			// deletes and status changes report here.
			tempCache.deleteListener = deleteListener;
			tempCache.statusListener = statusListener;
			// Switch to it immediately, merging in the current entries if asked
			if (copyCurrent && cache != null && tempCache != cache)
				tempCache.merge(cache);
			cache = tempCache;
			}
		currentFile = file;
		}
	/**
	 * Short form of download: no forced re-download and no autoplay.
	 */
	public boolean downloadFile(String url)
		{
		return download(url, false, false, null);
		}
	/**
	 * Sends a cancel only for entries the map shows as QUEUED or DOWNLOADING; unknown or finished
	 * URLs are ignored. The outcome comes back as a FileDownloader CANCELLED broadcast, which
	 * updates the status and the count.
	 */
	public void cancelDownload(String url)
		{
		if (cache != null && url != null && url.length() > 0)
			{
			CacheState status = cache.getStatus(url);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
				{
				Intent cancelIntent =
					new Intent("com.zalrerel.Elissa.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", url);
				cancelIntent.putExtra("com.zalrerel.Elissa.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.zalrerel.Elissa.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(cancelIntent);
				}
			}
		}
	/**
	 * Changes the current cache file; file must not be null, because length() is called on it. The
	 * same name returns early. From an empty selection, the current entries are carried into the
	 * new file. Otherwise the old map is re-registered and saved before the new file is selected
	 * without copying. With no map at all, it goes straight to selectFile without copying.
	 */
	public void switchTo(String file)
		{
		if (file.length() > 0)
			{
			if (cache != null)
				{
				if (file.equals(currentFile)) return;
				if (currentFile == null || currentFile.length() <= 0)
					{
					// Nothing selected yet: keep the current entries in the new file
					selectFile(file, true);
					return;
					}
				// re-put the current cache in the hashmap, in case we synced anything new to it
				putCache(currentFile, cache);
				// save, but don't wait around for it to complete
				saveCache(currentFile);
				}
			selectFile(file, false);
			}
		}
	/**
	 * Asks AudioCacheLoader to read another cache file with the merge flag; the loader receiver
	 * then folds that file into the current map and removes it. The current file and any file
	 * flagged notfound_ are skipped.
	 */
	public void mergeAndDelete(String file)
		{
		if (file.length() <= 0) return;
		boolean notFound = false;
		if (file.length() > 0)
			{
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean("notfound_" + file, false);
			}
		if (!notFound &&
			(!file.equals(currentFile)))
			{
			Intent loadIntent =
				new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.zalrerel.Elissa.extra.FILENAME", file);
			loadIntent.putExtra("com.zalrerel.Elissa.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
			}
		}
	/**
	 * Saves the current map under filename. When called from onStartCommand, that name may differ
	 * from currentFile.
	 */
	private void saveCache(String filename)
		{
		startSave(filename, cache);
		}
	@Override
	public IBinder onBind(Intent intent)
		{
		// Returns a binder built around this instance, through which bound clients call the public
		// methods.
		return new ServiceBinder<AudioCacheService>(this);
		}

	/**
	 * Sets up the broadcast manager, notification channel, current map and the four receivers.
	 * Each receiver is registered only while its field is null, and savingFile and loadingFile are
	 * reset along with their receivers.
	 */
	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This channel is low importance, hidden on
		// the lock screen, has no badge, lights or vibration, and shares its id with
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			}
		// Swaps the shared EMPTY map for a new one, so writes go to a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			{
			cache = new AudioCacheMap(deleteListener);
			}
		cache.statusListener = statusListener;
		if (downloaderReceiver == null)
			{
			IntentFilter receiveFilter = new IntentFilter("com.zalrerel.Elissa.FileDownloader.broadcast.DOWNLOADED");
			receiveFilter.addAction("com.zalrerel.Elissa.FileDownloader.broadcast.DOWNLOADING");
			receiveFilter.addAction("com.zalrerel.Elissa.FileDownloader.broadcast.PROGRESS");
			receiveFilter.addAction("com.zalrerel.Elissa.FileDownloader.broadcast.CANCELLED");
			receiveFilter.addAction("com.zalrerel.Elissa.FileDownloader.broadcast.ERROR");
			receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver =
				new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, receiveFilter);
			}
		if (saverReceiver == null)
			{
			IntentFilter receiveFilter = new IntentFilter("com.zalrerel.Elissa.AudioCacheSaver.broadcast.SAVED");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheSaver.broadcast.CANCELLED");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheSaver.broadcast.ERROR");
			receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver =
				new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				{
				broadcastManager.registerReceiver(saverReceiver, receiveFilter);
				savingFile = "";
				}
			}
		if (loaderReceiver == null)
			{
			IntentFilter receiveFilter = new IntentFilter("com.zalrerel.Elissa.AudioCacheLoader.broadcast.LOADED");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheLoader.broadcast.CANCELLED");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheLoader.broadcast.ERROR");
			receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver =
				new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				{
				broadcastManager.registerReceiver(loaderReceiver, receiveFilter);
				loadingFile = "";
				}
			}
		if (updaterReceiver == null)
			{
			IntentFilter receiveFilter = new IntentFilter("com.zalrerel.Elissa.AudioCacheUpdater.broadcast.SAVED");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheUpdater.broadcast.CANCELLED");
			receiveFilter.addAction("com.zalrerel.Elissa.AudioCacheUpdater.broadcast.ERROR");
			receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver =
				new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, receiveFilter);
			}
		}

	/**
	 * Both times start at 0, so a new service counts as unchanged until its first status change or
	 * merge.
	 */
	private boolean isChangedSinceSave()
		{
		return lastChangeTime > lastSaveTime;
		}

	/**
	 * Removes the downloaded file for url and returns whether the URL was handled. It returns
	 * false for no map, no URL, unavailable storage, or a URL that isn't cached; otherwise it
	 * returns true. An existing file is removed in the background by FileRemover, with the result
	 * broadcast as DELETED or ERROR. A file already missing just resets the entry, with no
	 * broadcast.
	 */
	public final boolean deleteCachedFile(String url)
		{
		if (cache == null || url == null || url.length() <= 0) return false;
		else if (!CacheSettings.isAvailable()) return false;
		else if (cache.isCached(url))
			{
			String path = cache.getPath(url);
			// An empty path counts as already gone: it returns true and leaves the entry
			// unchanged.
			if (path == null || path.length() <= 0) return true;
			else if (new File(path).exists())
				{
				FileRemover remover =
					new FileRemover(new FileRemover.RemoveCallback()
					{
					@Override
					public void onComplete(boolean success)
						{
						// On success the entry stays in the map, marked not downloaded and READY.
						if (success)
							{
							cache.setDownloaded(url, false);
							cache.setStatus(url, CacheState.READY);
							sendDeleted(url, path);
							}
						else
							{
							sendErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
				remover.execute(path);
				return true;
				}
			else
				{
				cache.setDownloaded(url, false);
				cache.setStatus(url, CacheState.READY);
				}
			return true;
			}
		else return false;
		}
	
	/**
	 * Falls back to CacheItem.empty() instead of null once the map has been cleared.
	 */
	public CacheItem getItem(String url)
		{
		if (cache != null) return cache.getItem(url);
		else return CacheItem.empty();
		}
	
	public boolean isCached(String url)
		{
		if (cache != null) return cache.isCached(url);
		else return false;
		}
	
	public String getPath(String url)
		{
		if (cache != null) return cache.getPath(url);
		else return "";
		}
	
	/**
	 * Built once and reused. setOnlyAlertOnce keeps repeated progress updates silent, and
	 * setOngoing stops the user from swiping the notification away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(android.app.Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
		}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Handles AudioCacheLoader outcomes. A LOADED for the current file installs the loaded map and
	 * ends the load. A LOADED with the merge flag folds another file into the current map.
	 * FILE_NOT_FOUND and ERROR for the current load raise a generic ERROR. For merges,
	 * FILE_NOT_FOUND only records the not-found flag and ERROR is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.zalrerel.Elissa.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				if (file != null && file.length() > 0)
					{
					boolean merging = intent.getBooleanExtra("com.zalrerel.Elissa.extra.MERGE_AND_DELETE",
						false);
					if (merging)
						{
						// Merge the loaded map into the current one, then delete its file
						if (file == null || file.length() <= 0 || file.equals(currentFile)) return;
						// Reads the map for file from the registry; without one, nothing is merged
						// and no LOADED is sent.
						AudioCacheMap tempCache = getCache(file);
						if (tempCache == null) return;
						tempCache.deleteListener = deleteListener;
						tempCache.statusListener = statusListener;
						// The loaded map absorbs the current entries and becomes current. It is
						// then re-registered under currentFile, so the merged result belongs to
						// the current name.
						if (tempCache != cache && cache != null)
							tempCache.merge(cache);
						cache = tempCache;
						putCache(currentFile, cache);
						// getFileStreamPath resolves the name inside the app's private files
						// directory. The file is removed in the background, and its outcome is
						// ignored.
						File afile = getFileStreamPath(file);
						String path = afile.getAbsolutePath();
						if (afile.exists())
							{
							FileRemover remover =
								new FileRemover(new FileRemover.RemoveCallback()
								{
								@Override
								public void onComplete(boolean success)
									{
									}
								});
							remover.execute(path);
							}
						// Flagging the name lets later mergeAndDelete calls for it return without
						// starting a load.
						markNotFound(AudioCacheService.this, file);
						// remove after
						if (file != null && file.length() > 0 && caches != null)
							caches.remove(file);
						// Marks the merged map as changed, so the next saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(file);
						return;
						}
					else if (file.equals(currentFile))
						{
						// Uses the copy branch: if the registry now holds a map other than the
						// placeholder, that map absorbs any entries gathered in the placeholder
						// during the load.
						selectFile(file, true);
						if (file.equals(pendingFile))
							pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(file);
						// A LOADED for a file that is no longer current leaves loadingFile set
						// until a later result for that name arrives.
						loadingFile = "";
						}
					}
				}
			else if ("com.zalrerel.Elissa.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				// Results for any name other than loadingFile are stale and ignored.
				if (file != null && file.equals(loadingFile))
					{
					sendCancelled(file);
					loadingFile = "";
					}
				}
			else if ("com.zalrerel.Elissa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				boolean merging = intent.getBooleanExtra("com.zalrerel.Elissa.extra.MERGE_AND_DELETE", false);
				if (merging)
					{
					markNotFound(AudioCacheService.this, file);
					return;
					}
				else if (file != null && file.equals(loadingFile))
					{
					sendError();
					loadingFile = "";
					}
				}
			else if ("com.zalrerel.Elissa.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				boolean merging = intent.getBooleanExtra("com.zalrerel.Elissa.extra.MERGE_AND_DELETE", false);
				if (merging)
					{
					return;
					}
				else if (file != null && file.equals(loadingFile))
					{
					sendError();
					loadingFile = "";
					}
				}
			}
		}
	/**
	 * Handles AudioCacheSaver outcomes for the name in savingFile. SAVED records lastSaveTime and
	 * rebroadcasts SAVED; CANCELLED and ERROR rebroadcast their own events. Each then clears
	 * savingFile and starts any load deferred in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.zalrerel.Elissa.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				if (file != null && file.equals(savingFile))
					{
					// Only a successful save advances lastSaveTime; after CANCELLED or ERROR the
					// map still counts as changed.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.zalrerel.Elissa.extra.FILENAME", file);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
						{
						// loadFile skips a name that is already loading without clearing
						// pendingFile, so the reset on the next line also covers that case.
						loadFile(pendingFile);
						pendingFile = "";
						}
					}
				}
			else if ("com.zalrerel.Elissa.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				if (file != null && file.equals(savingFile))
					{
					sendCancelled(file);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
						{
						loadFile(pendingFile);
						pendingFile = "";
						}
					}
				}
			else if ("com.zalrerel.Elissa.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String file = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
				if (file != null && file.equals(savingFile))
					{
					sendError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
						{
						loadFile(pendingFile);
						pendingFile = "";
						}
					}
				}
			}
		}
	/**
	 * Relays FileDownloader broadcasts. A result applies to the current map when the request
	 * carried the current cache file name, or when the map already holds the URL. Each terminal
	 * result for a counted download removes it from pendingDownloads and lowers activeDownloads.
	 * At zero, the map is saved if it changed and the service leaves the foreground.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.zalrerel.Elissa.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			// The actions are tested with separate ifs rather than else-if, but a given intent has
			// only one action, so only one branch runs.
			if ("com.zalrerel.Elissa.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
				if (url != null && url.length() > 0
					&& (isCurrent
						|| cache.contains(url)))
					{
					String destination = intent.getStringExtra("com.zalrerel.Elissa.extra.TO_PATH");
					cache.setStatus(url, CacheState.DOWNLOADING);
					// Marks the URL pending here too, so isPending holds for it until a terminal
					// result arrives.
					addPending(url);
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.DOWNLOADING");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.zalrerel.Elissa.extra.FROM_URI", url);
					resultIntent.putExtra("com.zalrerel.Elissa.extra.TO_PATH", destination);
					broadcastManager.sendBroadcast(resultIntent);
					}
				}
			if ("com.zalrerel.Elissa.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
				if (url != null && url.length() > 0
					&& (isCurrent
						|| cache.contains(url)))
					{
					String destination = intent.getStringExtra("com.zalrerel.Elissa.extra.TO_PATH");
					cache.setDownloaded(url, true);
					cache.setStatus(url, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
					// Fires the caller's PendingIntent for autoplay; a cancelled one is ignored.
					if (autoplay)
						{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
							try {
								autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
						}
					// Computed before the URL leaves pendingDownloads, because isPending would
					// return false afterwards.
					boolean wasDownloading = isCurrent || isPending(url);
					if (pendingDownloads != null)
						{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						}
					sendDownloaded(url, destination);
					// Example: two queued downloads set the count to 2. The first DOWNLOADED takes
					// it to 1 and keeps the notification; the second takes it to 0, saves the map
					// if it changed and removes the notification.
					if (wasDownloading)
						{
						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				// Not the current cache file: let AudioCacheUpdater record the download in it
				if (url != null && url.length() > 0 && !isCurrent)
					{
					String destination = intent.getStringExtra("com.zalrerel.Elissa.extra.TO_PATH");
					// Without a cache file name, URL or destination, there is nothing for
					// AudioCacheUpdater to record.
					if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
					else if (url == null || url.isEmpty()) return;
					else if (destination == null || destination.isEmpty()) return;
					Intent saveIntent =
						new Intent("com.zalrerel.Elissa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);
					// Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT, before
					// setting the updater's own keys. This runs even when the block above already
					// updated the current map for a URL it holds.
					if (intent != null)
						saveIntent.putExtras(intent.getExtras());
					saveIntent.putExtra("com.zalrerel.Elissa.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
					saveIntent.putExtra("com.zalrerel.Elissa.extra.KEY", url);
					saveIntent.putExtra("com.zalrerel.Elissa.extra.PATH", destination);
					android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
					}
				}
			// Shows the last path segment of TO_PATH, splitting on '/' first and then on '\\'. For
			// example, /data/audio/a1.mp3 displays as a1.mp3.
			if ("com.zalrerel.Elissa.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
				Notification notification;
				if (url != null && url.length() > 0
					&& (isCurrent
						|| cache.contains(url)))
					{
					long bytesSent = intent.getLongExtra("com.zalrerel.Elissa.extra.PROGRESS_BYTES", 0);
					long fileLength = intent.getLongExtra("com.zalrerel.Elissa.extra.TOTAL_BYTES", 0);
					String destination = intent.getStringExtra("com.zalrerel.Elissa.extra.TO_PATH");
					String filename = "";
					if (destination != null)
						{
						filename = destination;
						int separator = filename.lastIndexOf('/');
						if (separator < 0)
							separator = filename.lastIndexOf('\\');
						if (separator >= 0)
							filename = filename.substring(separator + 1);
						}
					notification = getNotificationBuilder().setContentText(filename)
						.setProgress((int) fileLength, (int) bytesSent, false)
						.build();
					// Posting under the foreground notification's id updates that notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			if ("com.zalrerel.Elissa.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
				if (url != null && url.length() > 0)
					{
					// The status changes only when the URL concerns the current map, but the count
					// below is adjusted either way.
					if (isCurrent
						|| cache.contains(url))
						cache.setStatus(url, CacheState.CANCELLED);
					// A download queued under another cache file is still counted.
					boolean wasDownloading = isCurrent || isPending(url);
					if (wasDownloading)
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				}
			if ("com.zalrerel.Elissa.FileDownloader.broadcast.ERROR".equals(action))
				{
				String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
				if (url == null || url.length() <= 0) return;
				else if (isCurrent
					|| cache.contains(url))
					{
					cache.setStatus(url, CacheState.ERROR);
					String error =
						intent.getStringExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE");
					// With no message, it falls back to the generic ERROR, which has no key.
					if (error == null || error.length() <= 0)
						{
						sendError();
						}
					else
						{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.zalrerel.Elissa.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.zalrerel.Elissa.extra.ERROR_MESSAGE", error);
						errorIntent.putExtra("com.zalrerel.Elissa.extra.FILE", url);
						broadcastManager.sendBroadcast(errorIntent);
						}
					}
				// A download queued under another cache file is still counted.
				boolean wasDownloading = isCurrent || isPending(url);
				if (wasDownloading)
					{
					if (pendingDownloads != null)
						{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						}
					activeDownloads--;
					if (activeDownloads <= 0)
						{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				}
			}
		}
	/**
	 * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
	 * current one. SAVED fires autoplay and broadcasts DOWNLOADED whether or not the key is
	 * pending. All three actions lower the count only for a pending key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.zalrerel.Elissa.AudioCacheUpdater.broadcast.SAVED".equals(action))
				{
				String key = intent.getStringExtra("com.zalrerel.Elissa.extra.KEY");
				if (key == null || key.length() <= 0) return;
				String path = intent.getStringExtra("com.zalrerel.Elissa.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
				if (autoplay)
					{
					PendingIntent autoplayIntent =
						intent.getParcelableExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
						try {
							autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
					}
				// A key already cleared by the downloader receiver's DOWNLOADED is no longer
				// pending here, so one download never lowers the count twice.
				boolean wasDownloading = isPending(key);
				if (wasDownloading)
					{
					if (pendingDownloads != null)
						{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						}
					sendDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0)
						{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				else
					sendDownloaded(key, path);
				}
			else if ("com.zalrerel.Elissa.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
				{
				String key = intent.getStringExtra("com.zalrerel.Elissa.extra.KEY");
				if (key == null || key.length() <= 0) return;
				boolean wasDownloading = isPending(key);
				if (wasDownloading)
					{
					if (pendingDownloads != null)
						{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						}
					activeDownloads--;
					if (activeDownloads <= 0)
						{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				}
			else if ("com.zalrerel.Elissa.AudioCacheUpdater.broadcast.ERROR".equals(action))
				{
				String key = intent.getStringExtra("com.zalrerel.Elissa.extra.KEY");
				if (key == null || key.length() <= 0) return;
				boolean wasDownloading = isPending(key);
				if (wasDownloading)
					{
					if (pendingDownloads != null)
						{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						}
					activeDownloads--;
					if (activeDownloads <= 0)
						{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				}
			}
		}
	/**
	 * Unregisters every receiver before the final save, so this instance does not receive that
	 * save's result. The listeners are detached, so a map kept in the static registry no longer
	 * calls back into this service.
	 */
	@Override
	public void onDestroy()
		{
		if (downloaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}
		if (saverReceiver != null)
			{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
			}
		if (loaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
			}
		if (updaterReceiver != null)
			{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}
		saveIfChanged();
		if (cache != null)
			{
			cache.statusListener = null;
			cache.deleteListener = null;
			}
		cache = null;
		super.onDestroy();
		}
		
	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}

	/**
	 * Dispatches started requests by action; START and SET_ITEM do nothing. Every path returns
	 * START_NOT_STICKY, so the system does not restart the service with a null intent after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		String action = intent.getAction();
		if (action.equals("com.zalrerel.Elissa.AudioCache.action.START"))
			{
			;
			}
		else if (action.equals("com.zalrerel.Elissa.AudioCache.action.SAVE_CACHE"))
			{
			// If this comes in without a filename, save the current cache
			String filename = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFile != null
				&& currentFile.length() > 0)
				filename = currentFile;
			// If asked, only save if we've actually changed something
			if (intent.getBooleanExtra("com.zalrerel.Elissa.extra.ONLY_IF_CHANGED", false)
				&& !isChangedSinceSave()) return Service.START_NOT_STICKY;
			saveCache(filename);
			}
		else if (action.equals("com.zalrerel.Elissa.AudioCache.action.LOAD_CACHE"))
			{
			// If this comes in without a filename, load the last one in use
			String filename = intent.getStringExtra("com.zalrerel.Elissa.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFile != null
				&& currentFile.length() > 0)
				filename = currentFile;
			// An empty name, as when nothing has been selected yet, makes loadFile return without
			// starting a load.
			loadFile(filename);
			}
		else if (action.equals("com.zalrerel.Elissa.AudioCache.action.SET_ITEM"))
			{
			}
		else if (action.equals("com.zalrerel.Elissa.AudioCache.action.DOWNLOAD"))
			{
			String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.zalrerel.Elissa.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zalrerel.Elissa.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.zalrerel.Elissa.extra.AUTOPLAY_INTENT");
			download(url, force, autoplay, autoplayIntent);
			}
		else if (action.equals("com.zalrerel.Elissa.AudioCache.action.DELETE"))
			{
			String url = intent.getStringExtra("com.zalrerel.Elissa.extra.FROM_URI");
			deleteCachedFile(url);
			}
		return Service.START_NOT_STICKY;
		}

	@Override
	public void onTaskRemoved(Intent rootIntent)
		{
		super.onTaskRemoved(rootIntent);
		}
	}
