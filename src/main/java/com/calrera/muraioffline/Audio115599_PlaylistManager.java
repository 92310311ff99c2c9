package com.calrera.muraioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Runs playlist operations on the IntentService worker thread.
 * 
 * - LOAD (extras FILENAME/MAX_AGE_MILLISECS):
 *     Loads a saved playlist file, unless it is older than the max age.
 *     
 * - EXPAND (extras FILES_RES_ID/TITLES_RES_ID/DESCRIPTIONS_RES_ID/TRACK_TYPES_RES_ID/FILENAME/
 *           SAVE_AFTER_EXPANDING):
 *     Rebuilds the current playlist from resource arrays and optionally saves it.
 *     
 * - SAVE (extra FILENAME):  Saves the current playlist.  
 * 
 * - CANCEL: Cancels a running load or expansion and stops the service.
 * 
 * The status (see PlaylistStatus) is stored in shared prefs, and results are sent as local broadcasts.
 */
public class Audio115599_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.calrera.muraioffline.Audio115599.PlaylistManager.";
	
	// Name of the shared prefs file holding the status
	private static final String PREFS_NAME = "com.example.muraioffline.Audio115599.PlaylistManager";
	
	// Broadcast intents sent back to playlist load/expand and save requesters
	private static final String PLAYLIST_LOADED_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_COMMAND_ERROR_INTENT = ACTION_PREFIX + "broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent params
	// ID of the playlist a broadcast refers to
	public static final String EXTRA_PLAYLIST_ID = "com.calrera.muraioffline.PlaylistManager.extra.PLAYLIST_ID";
	// Filename to save to or load from (poss. with extension)
	private static final String EXTRA_FILENAME = "com.calrera.muraioffline.PlaylistManager.extra.FILENAME";
	// Maximum age of the playlist file; older files are not loaded
	private static final String EXTRA_MAX_AGE_MILLIS = "com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Whether the playlist should be saved after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Additional intent params
	private static final String EXTRA_STATUS = "com.calrera.muraioffline.PlaylistManager.extra.STATUS";
	
	// Pref key holding the status
	private static final String STATUS_KEY = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	//-------------------------------------
	
	// Creates an intent that loads the named playlist file whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the age check, so the file is loaded however old
		// it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio115599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, (long) 0);
	    return intent;
	}
	
	//-------------------------------------
	
	public Audio115599_PlaylistManager() {
		super(Audio115599_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate(); // if we override onCreate(), it's essential we call super.onCreate()
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMillis;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day; createLoadIntent always sets 0 instead.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails before any file access; the error broadcast
				// then carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading returns, so a playlist that did load is still discarded if
				// CANCEL arrived meanwhile.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The current playlist is replaced only here, after the cancellation check.
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast (back to requesting Activity) that playlist has been loaded
						Intent intentToReturn = new Intent();
						intentToReturn.setAction(PLAYLIST_LOADED_INTENT);
						intentToReturn.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set when a playlist is loaded or expanded
						setCurrentPlaylist(playlist);
						
						intentToReturn.putExtra(EXTRA_FILENAME, filename);
						intentToReturn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentToReturn);
					}
				} else {
					// Broadcast (back to requesting Activity) that playlist has not been loaded
					Intent intentToReturn = new Intent();
					intentToReturn.setAction(PLAYLIST_NOT_LOADED_INTENT);
					intentToReturn.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader reported a cancel or failure.
					intentToReturn.putExtra(EXTRA_STATUS, status.name());
					intentToReturn.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentToReturn);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Recreate playlist from current playlist
				Playlist playlistToExpand = getCurrentPlaylist();
				// Expanding needs a current playlist from an earlier load or expansion in this
				// process.
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistID = playlistToExpand.id;
				// All four resource IDs must be supplied; a missing extra gives 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty string disables saving here; a null filename passes, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filenameToSaveAs)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist newPlaylist = null;
				// Once a CANCEL has been received by this instance, expansion is skipped and
				// newPlaylist stays null.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding, so a CANCEL on the main thread can
						// call expander.cancel() mid-expansion.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] resFiles = resources.getStringArray(filesResId);
							String[] resTitles = resources.getStringArray(titlesResId);
							String[] resDescriptions = resources.getStringArray(descriptionsResId);
							String[] resTrackTypes = resources.getStringArray(trackTypesResId);

							// Metadata is carried over from the old playlist; only the tracks come
							// from the resource arrays.
							expander.description = playlistToExpand.description;
							expander.language = playlistToExpand.language;
							expander.category = playlistToExpand.category;
							expander.coverArt = playlistToExpand.coverArt;
							expander.ownerClassName = playlistToExpand.ownerClassName;
							
							newPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions,
									resTrackTypes).build();
						}
					}
				}
				
				// Checked before newPlaylist, so a cancelled expansion is dropped even if build()
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Called with the old playlist, before the current playlist is switched to the
					// new one.
					AudioService.onPlaylistExpanded(playlistToExpand);
					
					// Broadcast the new playlist's ID
					if (newPlaylist != null) {
						Intent intentToReturn = new Intent();
						intentToReturn.setAction(PLAYLIST_EXPANDED_INTENT);
						intentToReturn.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set when a playlist is loaded or expanded
						setCurrentPlaylist(newPlaylist);
						
						intentToReturn.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(intentToReturn);
					}
					// Saving happens after the EXPANDED broadcast and moves the status on to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filenameToSaveAs);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, or the filename is null or
				// empty, this ends in ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, so it takes effect while
		// onHandleIntent() is still busy with an earlier intent
	    if (intent != null) {
	    	final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
	    		// Stays true for the rest of this instance's life, so later LOAD and EXPAND
	    		// intents also end as cancelled.
	    		cancelled = true;
	    		if (playlistFile != null) {
	    			// The loader is cancelled by setting its state; the worker thread sees this
	    			// through isCancelled().
	    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// stopSelf() leads to onDestroy, which also stops a loader or expander that is
	    		// still active.
	    		stopSelf();
		    }
	    }

	    // The superclass queues the intent, so CANCEL also reaches onHandleIntent, where no branch
	    // matches it.
	    return super.onStartCommand(intent, flags, startId); // Always call this
	}
	
	@Override
	public void onDestroy() {
		// Stops a load or expansion that is still in progress; a save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	//-------------------------------------
	
	// Saves playlist to file and broadcasts the result
	// (Playlist
	//		Playlist to save
	//	 String
	//		Filename (poss. with extension) to save playlist as)
	private void savePlaylist(Playlist playlist, String filename) {
		// Write playlist to storage
		if (playlist != null &&	filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// playlistFile now refers to this save, so a CANCEL arriving during the save marks it
			// as well.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast (back to requesting Activity) that playlist has been saved
				broadcastPlaylistSaved(filename);
				return;		
			} catch (IOException e) {
				// A failed write falls through to the ERROR_SAVING broadcast below.
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The prefs copy lets other components read the status through readStatus().
		saveStatus(STATUS_KEY, newStatus);
	}
	
	// Broadcasts an error or a cancellation, with the current status, back to the requesting Activity
	//  (String
	//   Filename to save as/load from (poss. with extension)
	//  String
	//   Playlist ID)
	private void broadcastError(String filename, String playlistId) {
		Intent intentToReturn = new Intent();
		intentToReturn.setAction(PLAYLIST_COMMAND_ERROR_INTENT);
		intentToReturn.addCategory(Intent.CATEGORY_DEFAULT);
		// Cancellations and errors share this action; receivers tell them apart by the status
		// name.
		intentToReturn.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentToReturn.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentToReturn.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentToReturn);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentToReturn = new Intent();
		intentToReturn.setAction(PLAYLIST_SAVED_INTENT);
		intentToReturn.addCategory(Intent.CATEGORY_DEFAULT);
		intentToReturn.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentToReturn);
	}
	
	// Reads the last status stored by this service. Returns UNKNOWN if none is stored
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shrdPref =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (shrdPref != null && shrdPref.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(shrdPref.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// Stores the status in prefs so that it can be read with readStatus()
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences shrdPref =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (shrdPref != null) {
			SharedPreferences.Editor editor = shrdPref.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows setStatus.
				editor.commit();
			}
		}
	}
	
	// Returns true if playlist is expanding
	static boolean isExpanding(ContextWrapper context) {
		// This reads the stored status, which stays EXPANDING until another status is written,
		// even if the process ends.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    // Returns true if playlist is currently loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns true if playlist is currently expanding or saving
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Loads a playlist from the file with filename (poss. with extension).
	// Returns null if the file is older than maxAgeMillis, is not found, cannot be read,
	// or if loading was cancelled or failed
	// (String
	// 	Filename of playlist to load (poss. with extension)
	// Long
	//	Max age in millisecs (0 to ignore age))
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load playlist from playlist file
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		PlaylistStatus notLoadedStatus = null;
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) { // Load cancelled or failed
					playlist = null;
				} else {
					final long age = currentTime - playlistFile.timestamp; // Age of playlist
					// Example: with a max age of 86400000 (one day) and a file modified 25 hours
					// ago, age is 90000000, which is STALE. A negative age, meaning a modification
					// time in the future, is also STALE. A max age of 0 or less turns the check
					// off.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						notLoadedStatus = PlaylistStatus.STALE;
					} else {
						playlist = playlistFile.readPlaylist(this);
						// A cancelled or failed load sets no status here, so LOADING remains.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				// Caught before IOException because FileNotFoundException is a subclass of it.
				notLoadedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				notLoadedStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (notLoadedStatus != null) {
				setStatus(notLoadedStatus);
			}
			
			return playlist;
		}
		return null;
	}

	// Returns the prefix shared by this service's action and broadcast names
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
