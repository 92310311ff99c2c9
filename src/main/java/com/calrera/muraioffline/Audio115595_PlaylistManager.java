/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist links the requests:
 * a successful load or expand replaces it, and a save writes it to a file. Each status change is
 * kept in a field and also persisted to shared preferences, so the static query methods can read
 * it without a service instance. Cancel intents are caught in onStartCommand as they arrive, and
 * they set flags that the worker checks once its current step returns.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio115595_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action and broadcast names below, and returned by getActionPrefix so receivers
	 * can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.calrera.muraioffline.Audio115595.PlaylistManager.";
	/**
	 * Preferences file holding the persisted status under the PREF_STATUS key.
	 */
	private static final String PREFS_NAME = "com.calrera.muraioffline.Audio115595.PlaylistManager";

	public static final String EXTRA_FILENAME = "com.calrera.muraioffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.calrera.muraioffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.calrera.muraioffline.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREF_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives each service instance, which stops once its queue drains; the load and
	 * expand paths write it on the worker thread.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker after loading or before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save so that cancel and onDestroy reach whichever loader is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio115595_PlaylistManager()
	{
		super("Audio115595_PlaylistManager");
	}

	/**
	 * Reads only the persisted status, so it works from any component whether or not the service
	 * is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) 
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) 
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw) 
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio115595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so this intent accepts a saved
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is never cancelled here, so it can finish writing; in any other
		// status a busy loader is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isLoading() || loader.isSaving() )) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //stop the running loader
		}

		// The expander is cancelled whenever it is running or pending, whatever the current
		// status.
		if ((expander != null) && (expander.isRunning() || expander.isPending() )) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the file is read, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra rejects files saved more than a day ago.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded playlist: the result is discarded, the
					// status becomes CANCELLED_LOADING and the error broadcast carries that
					// status.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; //playlist successfully loaded so keep
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} 
					else
					{
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached for a null or empty filename, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; if nothing has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Later steps use this local reference, so a setCurrentPlaylist call made
				// meanwhile cannot change the playlist during expansion.
				Playlist current = currentPlaylist;
				if (current != null)
				{
					String id = current.id;
					Playlist playlist = null;
					// A missing extra yields 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the boolean extra and a filename that is not empty; a null filename
					// passes this test but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} 
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before the tracks are added, so onStartCommand
							// and onDestroy can cancel it while it runs.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								//copy playlist fields defining style and behaviour when constructing new one for expanded song list
								Playlist.PlaylistExpander expanderLocal = expander;
								expanderLocal.style = current.style;
								expanderLocal.layout = current.layout;
								expanderLocal.behaviour = current.behaviour;
								expanderLocal.options = current.options;
								expanderLocal.ownerClassName = current.ownerClassName;
								
								// The built playlist keeps the id and name of the current one and
								// takes the style and behaviour fields copied above.
								playlist = expanderLocal.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during addTracks discards the built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} 
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, because
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(current);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; //playlist successfully expanded so keep
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					} 
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} 
				else
				{
					// No playlist has been loaded, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, while onHandleIntent works through the
		// queue one intent at a time, so a cancel has to be handled here to reach work in
		// progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			//cancel any long-running calls (load, save, expand)
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A maxAge of zero or less accepts any age, and a negative age (timestamp in
					// the future) is rejected; with a one-day limit of 86,400,000 ms, a file saved
					// 90,000,000 ms ago is STALE and null is returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is persisted before AudioService restores the saved playlist
						// state.
						AudioService.onPlaylistLoaded(playlist); //load saved playlist state
					} 
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist and replaces the field, and onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} 
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcastError and the not-loaded broadcast read this field, so the status must be set
	 * before they are called.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus(PREF_STATUS, status); //save to shared preferences so the app can still read the status if it is destroyed and recreated before this thread has finished
	}

	static PlaylistStatus readStatus(ContextWrapper cw) 
	{

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string does not match an enum
		// name.
		if (sp != null && sp.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void saveStatus(String prefKey, PlaylistStatus status) 
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status always goes in the broadcast; the filename and id are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String id) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename is added without a null check, because savePlaylist calls this only after it
	 * has checked the filename.
	 */
	private void broadcastPlaylistSaved(String filename) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
