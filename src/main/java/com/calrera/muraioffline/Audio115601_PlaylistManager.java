/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which updates the status field and also commits the status name to shared
 * preferences, so other components can poll it through readStatus. A load opens a
 * Playlist.PlaylistLoader, rejects files older than the allowed age, and publishes the result in
 * the static currentPlaylist. An expand builds a larger playlist from currentPlaylist and
 * string-array resources, replaces currentPlaylist and may then save it. A cancel intent is
 * handled in onStartCommand on the main thread, which flags the volatile fields that the worker
 * checks between steps.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio115601_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * write its state from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus. Error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel intent and never cleared in this instance. It is checked after a load
	 * and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it is shared by every instance and by callers of the accessors. It is replaced
	 * only by a successful load or expansion, and both expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_PREFIX = "com.calrera.muraioffline.Audio115601" + ".PlaylistManager.";

	public static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED     =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED   =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED      =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR               =
			ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.calrera.muraioffline.PlaylistManager" + ".extra.PLAYLIST_ID";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent has no
	 * max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	public Audio115601_PlaylistManager() {
		super("Audio115601_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * loaded whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio115601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status comes from preferences, not from a live service, so it is the last committed
	 * value even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.calrera.muraioffline.Audio115601.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Returns the playlist only when it was read. For example, with maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms before now, age exceeds maxAge, so the result is STALE and null. A
	 * negative age, meaning a timestamp in the future, is also stale. The time is taken before
	 * open, so time spent opening does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist retval = null;
		long now;
		long age;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				now = System.currentTimeMillis();
				store.open(this, filename);
				// If the loader was cancelled or failed, no status is set here, so the status
				// stays LOADING and null is returned.
				if (!store.isCancelled() && !store.hasFailed()) {
					age = now - store.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else {
						retval = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * A null playlist or a null or empty name fails without touching storage. A null filename is
	 * simply left out of the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in store so that onStartCommand and onDestroy can reach the loader while it
			// is saving.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress
		// goes on. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isLoading() || store.isSaving()))
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // cancel in case loading
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();  // cancel in case in expanding
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long maxAgeMilliSecs;
		String[] filenames;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		int filesResID;
		int titlesResID;
		int descriptionsResID;
		int trackTypesResID;
		Playlist playlist = null;
		Intent bcastIntent;
		Resources res;
		boolean saveAfterExpanding = false;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default is used only when the extra is absent; createLoadIntent
				// always sets it to 0.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if (!cancelled && (store == null || !store.isCancelled()) &&
							(expander == null || !expander.isCancelled())
					   ) {
						if (playlist != null) {
							if (playlist != null) {
								bcastIntent = new Intent();
								bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(bcastIntent);
							}
						}
						else {
							bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader was cancelled or
							// failed.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				String srcPlaylistID;
				Playlist srcPlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static field, so that later replacement cannot change
				// the source partway through the expansion.
				srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					srcPlaylistID = srcPlaylist.id;
					// Missing resource-id extras default to 0, and those values are passed
					// straight to getStringArray below.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the flag is true and the filename is not
					// empty. A null filename passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					   ) saveAfterExpanding = true;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						playlist = null;
						return;
					}
					else if (srcPlaylist != null) {
						res = getResources();
						if (res != null) {
							expander =
									new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								filenames = res.getStringArray(filesResID);
								titles = res.getStringArray(titlesResID);
								descriptions = res.getStringArray(descriptionsResID);
								trackTypes = res.getStringArray(trackTypesResID);
								// The id and name go to the constructor; these lines copy the
								// remaining metadata from the source so the expanded playlist
								// keeps it.
								expander.creator = srcPlaylist.creator;
								expander.description = srcPlaylist.description;
								expander.serialNumber = srcPlaylist.serialNumber;
								expander.comment = srcPlaylist.comment;
								expander.ownerClassName = srcPlaylist.ownerClassName;
								playlist = expander.addTracks(filenames, titles,
										descriptions, trackTypes).build();
							}
							else playlist = null;
						}
						else playlist = null;
					}
					// A cancel that arrives during addTracks or build discards whatever was built.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (playlist != null) {
							bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before broadcasting, just as on load.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistID);
					}
				}
				else {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends as ERROR_SAVING with
				// an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastSaved(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME,  filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID,  playlistID);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after setStatus already sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs =
				getSharedPreferences("com.calrera.muraioffline.Audio115601.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
