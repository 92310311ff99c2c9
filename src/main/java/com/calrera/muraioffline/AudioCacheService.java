/*
 * Keeps the in-memory map of cached audio items for the selected cache file and drives other
 * services through local broadcasts. FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads made for a
 * cache file that is no longer current. Commands arrive as start intents or as direct calls on the
 * bound service. Results come back through four receivers that onCreate registers and onDestroy
 * unregisters; these update item state and re-broadcast AudioCache events. Status changes stamp
 * lastChangeTime, and acknowledged saves advance lastSaveTime. A counter of active downloads keeps
 * the service in the foreground until the last download ends.
 */
package com.calrera.muraioffline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
	/**
	 * Turns each delete result reported by a map into a DELETED or ERROR broadcast. It is attached
	 * to every map that becomes current, both in setCurrentFile and on a merge.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String key, String path, boolean ok)
		{
			if(ok)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The current map, replaced by setCurrentFile and by a merge. It is null after onDestroy,
	 * which is why every public accessor checks it. onCreate keeps this initial map unless it is
	 * null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Optional extra listener that statusCallback notifies after broadcasting. Null means nothing
	 * extra is notified.
	 */
	private StatusListener statusListener;
	/**
	 * lastChangeTime is stamped on every item status change and after each load. lastSaveTime takes
	 * the time the save was requested (savingTime) only when the saver reports SAVED for
	 * savingFileName. A save therefore clears the dirty state only once it is acknowledged, and a
	 * change made while it was on its way stays dirty.
	 */
	private long lastSaveTime, lastChangeTime, savingTime;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers only null fields, and onDestroy unregisters each one and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save or load in flight, or "" when none. Saver and loader results for any other
	 * name are ignored. A second request for the same name is dropped while the first is still in
	 * flight.
	 */
	private String savingFileName, loadingFileName;
	/**
	 * currentFileName names the file whose map is cache and stays "" until a file is selected. A
	 * non-empty queuedFileName is loaded as soon as the in-flight save ends, whatever its outcome,
	 * and is then cleared.
	 */
	private String currentFileName = "", queuedFileName = "";
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Installed on every map that becomes current. It stamps lastChangeTime first so
	 * isChangedSinceSave sees the change, then broadcasts STATUS_CHANGE and forwards the change to
	 * statusListener.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if(statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads handed to FileDownloader, one per startForegroundNotification call. Each
	 * pending download that finishes, is cancelled or fails counts down by one. At zero the
	 * counter is clamped, a save runs if anything changed, and the foreground state ends.
	 */
	private int activeDownloads;
	/**
	 * Keys that were handed to FileDownloader or reported as DOWNLOADING. The field is reset to
	 * null whenever the set empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Size argument passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Every call counts one more active download. All calls share one notification id, so only one
	 * notification is shown, and the PROGRESS handler updates it.
	 */
	private void startForegroundNotification(Notification n)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Registers m under key, or removes the entry when m is null. Null or empty keys are ignored,
	 * and the registry is created on first use.
	 */
	public static void putCacheMap(String key, AudioCacheMap m)
	{
		if(key == null || key.length() <= 0)
		{
			return;
		}
		if(cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(cacheMaps == null)
		{
			return;
		}
		if(m != null)
		{
			cacheMaps.put(key, m);
		}
		else
		{
			cacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for an empty key or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if(key == null || key.length() <= 0 || cacheMaps == null)
		{
			return null;
		}
		return cacheMaps.get(key);
	}

	/**
	 * Stores a "notfound_"-prefixed flag for filename in the private "AudioCacheService"
	 * preferences, so mergeAndDeleteCache never asks for that file again. apply() writes
	 * asynchronously.
	 */
	private static void markNotFound(Context ctx, String filename)
	{
		if(filename == null || filename.length() <= 0)
		{
			return;
		}
		SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(sp == null)
		{
			return;
		}
		SharedPreferences.Editor ed = sp.edit();
		if(ed == null)
		{
			return;
		}
		ed.putBoolean("notfound_" + filename, true);
		ed.apply();
	}

	/**
	 * Reads the flag written by markNotFound. It is false for an empty name or for a file never
	 * marked.
	 */
	private static boolean isNotFound(Context ctx, String filename)
	{
		if(filename == null || filename.length() <= 0)
		{
			return false;
		}
		SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		return sp == null ? false : sp.getBoolean("notfound_" + filename, false);
	}

	/**
	 * Makes fileName the current cache. Without a registered map, the in-memory map (when merging)
	 * or else a fresh empty map is registered and a load is started. Its LOADED result comes back
	 * here with mergeAndDelete true. If the map then registered under that name differs from
	 * cache, the in-memory entries are merged into it, so items set before the load finished are
	 * kept.
	 */
	private void setCurrentFile(String fileName, boolean mergeAndDelete)
	{
		AudioCacheMap m = getCacheMap(fileName);
		if(m == null)
		{
			// Without a merge, a fresh empty map replaces cache. The previous map stays registered
			// under its old name, because persistCurrent put it there.
			if(!mergeAndDelete || cache == null)
			{
				cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			}
			cache.statusCallback = statusCallback;
			putCacheMap(fileName, cache);
			// The map is registered before the load starts, so the LOADED handler can look it up
			// by name through setCurrentFile(fileName, true).
			loadCache(fileName);
		}
		else
		{
			m.deleteListener = deleteListener;
			m.statusCallback = statusCallback;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already the current one.
			if(mergeAndDelete && cache != null && m != cache)
			{
				m.mergeFrom(cache);
			}
			cache = m;
		}
		currentFileName = fileName;
	}

	public AudioCacheService()
	{
		super();
	}

	/**
	 * Hands bound clients this service instance, so they call its public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true makes the system call onRebind on later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * On Android O and later a channel is required for the foreground download notification. This
	 * one is low importance, hidden on the lock screen, and has no badge, lights or vibration.
	 * After that, cache is ensured and wired to statusCallback, and the four receivers are
	 * registered, each only if it is not already registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusCallback = statusCallback;
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calrera.muraioffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.muraioffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.calrera.muraioffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.calrera.muraioffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calrera.muraioffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calrera.muraioffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.calrera.muraioffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.calrera.muraioffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any in-flight save name, so a stale name cannot block the first save.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calrera.muraioffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.calrera.muraioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.calrera.muraioffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.calrera.muraioffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calrera.muraioffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.calrera.muraioffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.calrera.muraioffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the action, and START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall
	 * back to currentFileName when no FILENAME is given. For example, SAVE_CACHE with no name
	 * while "a" is current saves "a", and with both empty saveCacheMap returns without saving.
	 * START_NOT_STICKY means the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, final int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.calrera.muraioffline.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.calrera.muraioffline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.calrera.muraioffline.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
			// acknowledged save.
			if(!onlyIfChanged || isChangedSinceSave())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.calrera.muraioffline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}
			}
			loadCache(filename);
		}
		else if(action.equals("com.calrera.muraioffline.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.calrera.muraioffline.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
			// OVERWRITE becomes ignoreExisting, which downloads again even when the item is
			// already saved on disk.
			boolean ignoreExisting = intent.getBooleanExtra("com.calrera.muraioffline.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT");
			download(uri, ignoreExisting, autoPlay, autoPlayIntent);
		}
		else if(action.equals("com.calrera.muraioffline.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
			deleteCache(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * The receivers are unregistered before the final save, and savingFileName is reset to ""
	 * there. That means saveCacheMap's same-name check cannot block this last save, but its SAVED
	 * result is no longer heard. Callbacks are then detached so the map stops calling into the
	 * destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(cache != null)
		{
			cache.statusCallback = null;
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
	 * Each item setter delegates to the current map and does nothing once cache is null after
	 * onDestroy.
	 */
	public void setItemStatus(String key, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public void setItemSize(String key, int size)
	{
		if(cache != null)
		{
			cache.setSize(key, size);
		}
	}

	public void setItemFlag(String key, boolean downloaded)
	{
		if(cache != null)
		{
			cache.setFlag(key, downloaded);
		}
	}

	public void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setSizeAndStatus(key, size, status);
		}
	}

	/**
	 * Every broadcast helper uses LocalBroadcastManager, so only receivers in this process get the
	 * event. Each one carries the key under FROM_URI and the path under TO_PATH, or FILE and
	 * FILENAME where shown.
	 */
	void broadcastDownloaded(String key, String path)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FROM_URI", key);
		i.putExtra("com.calrera.muraioffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	void broadcastDownloading(String key, String path)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FROM_URI", key);
		i.putExtra("com.calrera.muraioffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FROM_URI", key);
		i.putExtra("com.calrera.muraioffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The status is sent as its enum name, which a receiver turns back with CacheState.valueOf.
	 */
	void broadcastStatusChanged(String key, CacheItem.CacheState status)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.STATUS", status.name());
		i.putExtra("com.calrera.muraioffline.extra.FILE", key);
		localBroadcastManager.sendBroadcast(i);
	}

	void broadcastDeleted(String key, String path)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FROM_URI", key);
		i.putExtra("com.calrera.muraioffline.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends an empty FILE, so receivers cannot tie this error to one item.
	 */
	void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	void broadcastErrorMessage(String key, String message)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE", message);
		i.putExtra("com.calrera.muraioffline.extra.FILE", key);
		localBroadcastManager.sendBroadcast(i);
	}

	void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.calrera.muraioffline.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.calrera.muraioffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns CacheItem.empty() instead of null when no map exists.
	 */
	public CacheItem getCacheItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	public String getCacheFilePath(String key)
	{
		return cache != null ? cache.getCacheFilePath(key) : "";
	}

	public String getCachedPath(String key)
	{
		return cache != null ? cache.getPath(key) : "";
	}

	public String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	public boolean downloadIfAbsent(String key)
	{
		return download(key, false, false, null);
	}
	
	public boolean isSaved(String key)
	{
		return cache != null ? cache.isSaved(key) : false;
	}
	
	public boolean hasItem(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}
	
	boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items can be cancelled. FileDownloader is asked to stop, and the
	 * outcome returns as a CANCELLED broadcast that FileDownloaderReceiver handles. Passing
	 * currentFileName makes that receiver treat the download as belonging to the current file.
	 */
	public void cancelDownload(String key)
	{
		if(cache == null || key == null || key.length() <= 0)
		{
			return;
		}
		CacheItem.CacheState status = cache.getStatus(key);
		if(status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING)
		{
			return;
		}
		Intent i = new Intent("com.calrera.muraioffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		i.putExtra("com.calrera.muraioffline.extra.FROM_URI", key);
		i.putExtra("com.calrera.muraioffline.extra.TIMESTAMP", System.currentTimeMillis());
		i.putExtra("com.calrera.muraioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(i);
	}

	/**
	 * Backed by an ArraySet, so adding a key twice leaves a single entry.
	 */
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * Returns true when the key is already pending, already on disk, or handed to FileDownloader.
	 * Returns false for an empty key, no cache or no connectivity. The foreground notification is
	 * started only for a download handed to FileDownloader.
	 */
	public boolean download(String key, boolean ignoreExisting, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if(isPending(key)) // already downloading
		{
			return true;
		}
		if(cache == null || key == null || key.length() <= 0)
		{
			return false;
		}
		// A saved item whose file still exists is marked READY and reported as already cached. If
		// the file is gone, the code falls through and downloads it again.
		if(!ignoreExisting && cache.isSaved(key))
		{
			String path = cache.getPath(key);
			File f = new File(path);
			if(f.exists())
			{
				cache.setStatus(key, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(key, path);
				return true;
			}
		}
		if(!ConnectivityUtil.isAvailable())
		{
			return false;
		}
		// The item is QUEUED, its directory is created and its temp path is recorded before
		// FileDownloader starts. TO_PATH carries the final path.
		cache.setStatus(key, CacheItem.CacheState.QUEUED);
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
		String tempPath = cache.createTempPath(key);
		cache.setTempPath(key, tempPath);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.calrera.muraioffline.extra.FROM_URI", key);
		i.putExtra("com.calrera.muraioffline.extra.TO_PATH", cache.getPath(key));
		i.putExtra("com.calrera.muraioffline.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", autoPlay);
		i.putExtra("com.calrera.muraioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
		i.putExtra("com.calrera.muraioffline.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoPlayIntent != null)
		{
			i.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}
		i.putExtra("com.calrera.muraioffline.extra.OVERWRITE", false);
		// Sends text/html as an unacceptable MIME type along with the request.
		ArrayList<String> errorTypes = new ArrayList<String>();
		errorTypes.add("text/html");
		i.putStringArrayListExtra("com.calrera.muraioffline.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);
		// Going foreground counts the download before the service starts, and the key becomes
		// pending. For example, downloads A and B raise the count to 2; A finishing drops it to 1,
		// and B finishing drops it to 0, which saves changes and ends the foreground state.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		startService(i);
		addPendingDownload(key);
		return true;
	}
	
	/**
	 * Returns false for an empty key, no map, no connectivity, or an item not saved. Returns true
	 * when there is nothing on disk to delete or a delete has started. A missing file only clears
	 * the flag and sets READY, with no DELETED broadcast.
	 */
	public boolean deleteCache(final String key)
	{
		if(cache == null || key == null || key.length() <= 0)
		{
			return false;
		}
		if(!ConnectivityUtil.isAvailable())
		{
			return false;
		}
		if(!cache.isSaved(key))
		{
			return false;
		}
		final String path = cache.getPath(key);
		if(path == null || path.length() <= 0)
		{
			return true;
		}
		File f = new File(path);
		if(!f.exists())
		{
			cache.setFlag(key, false);
			cache.setStatus(key, CacheItem.CacheState.READY);
			return true;
		}
		// The callback updates the map that was current when the delete was requested, even if the
		// service has ended meanwhile.
		final AudioCacheMap map = cache;
		FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
				@Override
				public void onResult(boolean success)
				{
					if(success)
					{
						map.setFlag(key, false);
						map.setStatus(key, CacheItem.CacheState.READY);
						broadcastDeleted(key, path);
					}
					else
					{
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}});
		delTask.execute(new String[] {path});
		return true;
	}

	/**
	 * Selecting the current name again does nothing. The first selection adopts fileName with a
	 * merge, so items set before any file was chosen are kept. Any later switch first saves the
	 * current map under its own name and then switches without merging. With no map at all (after
	 * onDestroy), a fresh map is created and loaded.
	 */
	public void selectCache(String fileName)
	{
		if(fileName.length() <= 0)
		{
			return;
		}
		if(cache != null)
		{
			if(fileName.equals(currentFileName))
			{
				return;
			}
			if(currentFileName == null || currentFileName.length() <= 0)
			{
				setCurrentFile(fileName, true);
				return;
			}
			persistCurrent();
		}
		setCurrentFile(fileName, false);
	}

	/**
	 * Asks AudioCacheLoader to load fileName in merge mode. It is skipped for the current file and
	 * for files already marked not found. The LOADED branch of AudioCacheLoaderReceiver folds the
	 * result into the current map.
	 */
	public void mergeAndDeleteCache(String fileName)
	{
		if(fileName.length() <= 0 || isNotFound(this, fileName) || fileName.equals(currentFileName))
		{
			return;
		}
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.calrera.muraioffline.extra.FILENAME", fileName);
		i.putExtra("com.calrera.muraioffline.extra.MERGE_AND_DELETE", true);
		startService(i);
	}
	
	private void saveCache(String filename)
	{
		saveCacheMap(filename, cache);
	}

	/**
	 * Registers map under fileName before starting the saver, whose intent carries only that name.
	 * savingTime records the request time and becomes lastSaveTime only when SAVED arrives.
	 * startForegroundService is used because starting background services is restricted on Android
	 * O and later.
	 */
	private void saveCacheMap(String fileName, AudioCacheMap map)
	{
		if(fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
		{
			return;
		}
		Intent i = new Intent(this, AudioCacheSaver.class);
		putCacheMap(fileName, map);
		i.putExtra("com.calrera.muraioffline.extra.FILENAME", fileName);
		savingFileName = fileName;
		savingTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, i);
	}
	
	/**
	 * Registers the current map under its own name before saving, so a later setCurrentFile for
	 * this name finds it again.
	 */
	private void persistCurrent()
	{
		putCacheMap(currentFileName, cache);
		saveCache(currentFileName);
	}

	private void saveIfChanged()
	{
		if(isChangedSinceSave())
		{
			saveCache(currentFileName);
		}
	}
	
	/**
	 * Worked case: a change at 1000, then a save requested at 1200 (savingTime 1200), then another
	 * change at 1300 before SAVED. SAVED sets lastSaveTime to 1200, and 1300 > 1200 keeps the
	 * state dirty.
	 */
	private boolean isChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused for every update. The "audio_cache" id matches the channel created in
	 * onCreate, and setOnlyAlertOnce keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * isCurrent holds when the download was started for the current cache file. Events for another
	 * file are still applied when the current map already holds the key; otherwise they are
	 * dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, final Intent intent)
		{
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.calrera.muraioffline.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
			if("com.calrera.muraioffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
				if(key == null || key.length() <= 0)
				{
					return;
				}
				if(!isCurrent && !cache.contains(key))
				{
					return;
				}
				final String path = intent.getStringExtra("com.calrera.muraioffline.extra.TO_PATH");
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				addPendingDownload(key);
				broadcastDownloading(key, path);
			}
			else if("com.calrera.muraioffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
				if(key == null || key.length() <= 0)
				{
					return;
				}
				if(isCurrent || cache.contains(key))
				{
					final String path = intent.getStringExtra("com.calrera.muraioffline.extra.TO_PATH");
					cache.setFlag(key, true);
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					if(intent.getBooleanExtra("com.calrera.muraioffline.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e){}
						}
					}
					// Read before the key is removed from pendingDownloads, so the counter drops
					// only for a download this service counted.
					boolean hadPending = isCurrent || isPending(key);
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					if(hadPending && (--activeDownloads <= 0))
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				// downloads for another cache file are recorded by the updater service
				if(!isCurrent && audioCacheFilename != null && !audioCacheFilename.isEmpty())
				{
					final String path = intent.getStringExtra("com.calrera.muraioffline.extra.TO_PATH");
					if(path != null && !path.isEmpty())
					{
						Intent i = new Intent("com.calrera.muraioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null)
						{
							// All original extras are copied, including AUTOPLAY and
							// AUTOPLAY_INTENT. Then the file name is set and KEY and PATH are
							// added for the updater.
							i.putExtras(intent.getExtras());
						}
						i.putExtra("com.calrera.muraioffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						i.putExtra("com.calrera.muraioffline.extra.KEY", key);
						i.putExtra("com.calrera.muraioffline.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
				}
			}
			else if("com.calrera.muraioffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// The notification text is the file name after the last '/', or after the last
				// '\\' only when there is no '/'. For example, "/data/x/song.mp3" becomes
				// "song.mp3", and a path with neither keeps the whole string.
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
				if(key == null || key.length() <= 0)
				{
					return;
				}
				if(!isCurrent && !cache.contains(key))
				{
					return;
				}
				final long progressBytes = intent.getLongExtra("com.calrera.muraioffline.extra.PROGRESS_BYTES", 0L);
				final long totalBytes = intent.getLongExtra("com.calrera.muraioffline.extra.TOTAL_BYTES", 0L);
				final String path = intent.getStringExtra("com.calrera.muraioffline.extra.TO_PATH");
				String pathExcerpt = "";
				if(path != null)
				{
					pathExcerpt = path;
					int slash = pathExcerpt.lastIndexOf('/');
					if(slash < 0)
					{
						slash = pathExcerpt.lastIndexOf('\\');
					}
					if(slash >= 0)
					{
						pathExcerpt = path.substring(1 + slash);
					}
				}
				Notification n = getNotificationBuilder()
					.setContentText(pathExcerpt)
					.setProgress((int) totalBytes, (int) progressBytes, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, n);
			}
			else if("com.calrera.muraioffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
				if(key == null || key.length() <= 0)
				{
					return;
				}
				if(!isCurrent && !cache.contains(key))
				{
					return;
				}
				// The status is set even for an uncounted download. The counter drops only when
				// isCurrent holds or the key was pending.
				cache.setStatus(key, CacheItem.CacheState.CANCELLED);
				if(isCurrent || isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if(--activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.calrera.muraioffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.FROM_URI");
				if(key == null || key.length() <= 0)
				{
					return;
				}
				if(!isCurrent && !cache.contains(key))
				{
					return;
				}
				cache.setStatus(key, CacheItem.CacheState.ERROR);
				// A non-empty message from the downloader goes out with the key. Otherwise a
				// generic error with an empty FILE is broadcast.
				final String errMessage = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
				if(errMessage != null && errMessage.length() > 0)
				{
					broadcastErrorMessage(key, errMessage);
				}
				else
				{
					broadcastError();
				}
				if(isCurrent || isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if(--activeDownloads <= 0)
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
	 * Handles the updater's reports for downloads recorded into a non-current cache file. SAVED
	 * sends any autoplay intent and always re-broadcasts DOWNLOADED. It lowers the counter only
	 * when the key was pending here, and CANCELLED and ERROR do the same without any broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.calrera.muraioffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.KEY");
				if(key == null || key.length() <= 0)
				{
					return;
				}
				final String path = intent.getStringExtra("com.calrera.muraioffline.extra.PATH");
				if(intent.getBooleanExtra("com.calrera.muraioffline.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT");
					if(autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch(PendingIntent.CanceledException e){}
					}
				}
				if(!isPending(key))
				{
					broadcastDownloaded(key, path);
					return;
				}
				pendingDownloads.remove(key);
				if(pendingDownloads.isEmpty())
				{
					pendingDownloads = null;
				}
				broadcastDownloaded(key, path);
				if(--activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if("com.calrera.muraioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.KEY");
				if(key == null || key.length() <= 0 || !isPending(key))
				{
					return;
				}
				pendingDownloads.remove(key);
				if(pendingDownloads.isEmpty())
				{
					pendingDownloads = null;
				}
				if(--activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if("com.calrera.muraioffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.calrera.muraioffline.extra.KEY");
				if(key == null || key.length() <= 0 || !isPending(key))
				{
					return;
				}
				pendingDownloads.remove(key);
				if(pendingDownloads.isEmpty())
				{
					pendingDownloads = null;
				}
				if(--activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Only results for the in-flight save (savingFileName) count. Each outcome clears that name
	 * and then starts any queued load. Only SAVED advances lastSaveTime and re-broadcasts SAVED.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.calrera.muraioffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(filename == null || !filename.equals(savingFileName))
				{
					return;
				}
				lastSaveTime = savingTime;
				Intent i = new Intent();
				i.setAction("com.calrera.muraioffline.AudioCache.broadcast.SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.calrera.muraioffline.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(i);
				savingFileName = "";
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
			}
			else if("com.calrera.muraioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(filename == null || !filename.equals(savingFileName))
				{
					return;
				}
				broadcastCancelled(filename);
				savingFileName = "";
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
			}
			else if("com.calrera.muraioffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(filename == null || !filename.equals(savingFileName))
				{
					return;
				}
				broadcastError();
				savingFileName = "";
				if(queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * LOADED in merge mode folds the loaded map into the current one. Plain LOADED finishes a load
	 * started by setCurrentFile or loadCache. FILE_NOT_FOUND and ERROR in merge mode end silently,
	 * apart from marking not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.calrera.muraioffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(filename == null || filename.length() <= 0)
				{
					return;
				}
				if(intent.getBooleanExtra("com.calrera.muraioffline.extra.MERGE_AND_DELETE", false))
				{
					if(filename.length() <= 0 || filename.equals(currentFileName))
					{
						return;
					}
					boolean loaded = false;
					AudioCacheMap m = getCacheMap(filename);
					if(m != null)
					{
						// the loaded map takes in the current entries and becomes the current cache
						m.deleteListener = deleteListener;
						m.statusCallback = statusCallback;
						if(m != cache && cache != null)
						{
							m.mergeFrom(cache);
						}
						cache = m;
						// The merged map replaces the entry registered under the current file
						// name, so a later save writes the merged contents.
						putCacheMap(currentFileName, cache);
						// getFileStreamPath resolves the name inside the app's private files
						// directory, where the merged cache file is deleted.
						File f = getFileStreamPath(filename);
						final String fpath = f.getAbsolutePath();
						if(f.exists())
						{
							// the result of deleting the merged file is ignored
							FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
									@Override
									public void onResult(boolean success)
									{
									}});
							delTask.execute(new String[] {fpath});
						}
						loaded = true;
						// Marking the file not found and dropping its registry entry stop
						// mergeAndDeleteCache from requesting it again.
						markNotFound(AudioCacheService.this, filename);
						if(cacheMaps != null)
						{
							cacheMaps.remove(filename);
						}
					}
					if(loaded)
					{
						// Stamped so the merged entries count as unsaved changes.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				// A plain LOADED applies only while its file is still current; otherwise it is
				// dropped, and only its load is over.
				if(!filename.equals(currentFileName))
				{
					if(filename.equals(loadingFileName))
					{
						loadingFileName = "";
					}
					return;
				}
				// Picks up the map registered under filename and merges in any entries set while
				// the load was running.
				setCurrentFile(filename, true);
				if(filename.equals(queuedFileName))
				{
					queuedFileName = "";
				}
				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(filename);
				loadingFileName = "";
			}
			else if("com.calrera.muraioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(filename == null || !filename.equals(loadingFileName))
				{
					return;
				}
				broadcastCancelled(filename);
				loadingFileName = "";
			}
			else if("com.calrera.muraioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(intent.getBooleanExtra("com.calrera.muraioffline.extra.MERGE_AND_DELETE", false))
				{
					// Marked so future mergeAndDeleteCache calls skip a file that does not exist.
					// A merge-mode ERROR is not marked, so that file can be tried again.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if(filename == null || !filename.equals(loadingFileName))
				{
					return;
				}
				broadcastError();
				loadingFileName = "";
			}
			else if("com.calrera.muraioffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
				if(intent.getBooleanExtra("com.calrera.muraioffline.extra.MERGE_AND_DELETE", false))
				{
					return;
				}
				if(filename == null || !filename.equals(loadingFileName))
				{
					return;
				}
				broadcastError();
				loadingFileName = "";
			}
		}
	}

	/**
	 * Skipped when the same file is already loading. loadingFileName is set before the loader
	 * starts, so its CANCELLED, FILE_NOT_FOUND and ERROR results can be matched.
	 */
	void loadCache(String filename)
	{
		if(filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
		{
			return;
		}
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.calrera.muraioffline.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(i);
		if(filename.equals(queuedFileName))
		{
			queuedFileName = "";
		}
	}

	/**
	 * Static registry of maps by cache file name, shared across service instances and kept after
	 * onDestroy. It is a ConcurrentHashMap created on first put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;	
}
