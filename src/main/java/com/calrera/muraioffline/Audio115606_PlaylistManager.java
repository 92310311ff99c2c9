/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can check progress through
 * readStatus and the isXxx helpers without binding to the service. The loaded or expanded playlist
 * is kept in a static field that outlives service instances. Expand and save both read that field,
 * so a load or setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand
 * on the main thread and set flags that onHandleIntent checks after the work finishes.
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

public class Audio115606_PlaylistManager extends IntentService {
	public static final String PACKAGE_NAME="com.calrera.muraioffline";
	/**
	 * Serves both as the shared preferences file name for the status and as the prefix of every
	 * ACTION_ constant.
	 */
	public static final String PLAYLIST_MANAGER_PACKAGE_NAME=PACKAGE_NAME+".Audio115606.PlaylistManager";

    private static final String STATUS_KEY = "STATUS"; // key for preferences
    /**
     * Extra keys use this prefix, which lacks the Audio115606 segment that actions and broadcasts
     * carry, so senders must use the EXTRA_ constants rather than build keys themselves.
     */
    private static final String EXTRA_TAG = "com.calrera.muraioffline.PlaylistManager.extra.";
    private static final String BROADCAST_TAG = "com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.";
    
    private static final String ACTION_TAG = PLAYLIST_MANAGER_PACKAGE_NAME + ".action.";
    public static final String ACTION_LOAD = ACTION_TAG + "LOAD";
    public static final String ACTION_EXPAND = ACTION_TAG + "EXPAND";
    public static final String ACTION_SAVE = ACTION_TAG + "SAVE";
    public static final String ACTION_CANCEL = ACTION_TAG + "CANCEL";
    
    public static final String EXTRA_FILENAME = EXTRA_TAG + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_TAG + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_TAG + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_TAG + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TAG + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_TAG + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TAG + "SAVE_AFTER_EXPANDING";
    
    /**
     * Carries PlaylistStatus.name() in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_TAG + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_TAG + "PLAYLIST_ID";    
    
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_TAG + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_TAG + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_TAG + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_TAG + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = BROADCAST_TAG + "ERROR";
                
    /**
     * Static so the playlist survives after the service destroys itself once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
            
    /**
     * Volatile because onStartCommand and onDestroy change these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;     
    private volatile boolean cancelled;    
    private volatile PlaylistStatus status;
    
    // For local broadcasting within the app
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * The status starts as UNKNOWN in memory only; the preferences are not touched until setStatus
     * runs.
     */
    public Audio115606_PlaylistManager() {
        super("Audio115606_PlaylistManager");    
        status = PlaylistStatus.UNKNOWN;        
    }
    
    /**
     * A max age of 0 makes the loader accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context,String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Audio115606_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable; the caller
     * tells these cases apart by the status. A cancel or failure without an exception leaves the
     * status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename,long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
    	if (playlistFile!=null) {
    		// Synchronous load
    		try {
    			// The time is sampled before opening, so the age is measured from the request.
    			// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms older than now,
    			// the age is larger than maxAge, so the status becomes STALE and null is returned.
    			// A timestamp in the future gives a negative age, which is also treated as stale.
    			long now = System.currentTimeMillis();
    			playlistFile.open(this,filename);
            	if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
            		long playlistAge = now - playlistFile.timestamp;
            		if (maxAge>0 && (playlistAge<0 || playlistAge>maxAge))
            			setStatus(PlaylistStatus.STALE);
            		else {
            			playlist = playlistFile.readPlaylist(this);
            			// FRESH is recorded before AudioService is notified.
            			setStatus(PlaylistStatus.FRESH);           			
            			AudioService.onPlaylistLoaded(playlist);
            		}
            	}
    		} catch (FileNotFoundException fnf) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return playlist;
    }

    /**
     * Static, so it works from any context even when the service is not running; returns UNKNOWN
     * when no status was ever written. It relies on the stored string being a PlaylistStatus name,
     * as writeStatus stores, because valueOf throws on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, MODE_PRIVATE);
    	if (prefs!=null && prefs.contains(STATUS_KEY))
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));    		
    	return status;
    }
        
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PACKAGE_NAME + ".";
    }
    
    /**
     * Lets other components supply the playlist that expand and save work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist,String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);        		
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile==null)
            	return;
            try {
            	playlistFile.save(this,filename);            		
            	// Receivers that call readStatus on the broadcast must see SAVED, not SAVING.
            	setStatus(PlaylistStatus.SAVED); // before broadcasting 'saved' message
            	broadcastPlaylistSaved(filename);
            	// Returning here keeps a successful save out of the error path below.
            	return;
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);        
    }
    
    /**
     * Each status change is persisted at once, so every later broadcast goes out after the
     * preference already holds the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	writeStatus(STATUS_KEY,status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }
            
    private void writeStatus(String key,PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE_NAME, MODE_PRIVATE);
    	if (prefs!=null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor!=null) {
    			editor.putString(key, status.name());
    			// commit blocks until the value is written, which the ordering in setStatus
    			// depends on; this runs on the worker thread.
    			editor.commit();
    		}
    	}    		
    }

    /**
     * Reads the status from the field, so callers set the status first; the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null)
        	intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId!=null)
        	intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(intent);        	                
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	/**
	 * Both checks read the persisted status, not the field of a running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status;
	}
		
	@Override 
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager, and onCreate runs before any onHandleIntent call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Stop unfinished loader and expander work, unless a save is in progress
    	if (status!=PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isLoading() || playlistFile.isSaving())) 
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	// The expander is cancelled while it runs or waits.
    	if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) 
    		playlistExpander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null) 
        	return;
        final String action = intent.getAction();        
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so a missing name moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
        	if (filename!=null && !"".equals(filename)) { 
        		Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);        		        		
        		// Cancellation is checked after the load because onStartCommand can set any of
        		// these flags mid-load; a playlist that was already read is then dropped.
        		if (cancelled || 
        				(playlistFile!=null && playlistFile.isCancelled()) || 
        				(playlistExpander!=null && playlistExpander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);        		
        			broadcastError(filename,null);        			
        		} else if (playlist!=null) {
        			if (playlist!=null) {
        	            Intent loadedIntent = new Intent();
        	            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        	            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // Assigned before the broadcast so receivers that call getCurrentPlaylist
        	            // get the new playlist.
        	            currentPlaylist = playlist;
        	            loadedIntent.putExtra(EXTRA_FILENAME,filename);
        	            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        	            broadcastManager.sendBroadcast(loadedIntent);        	                
        			}
        		} else {
		            Intent notLoadedIntent = new Intent();
		            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status (for example STALE or NOT_FOUND) tells receivers why nothing was
		            // loaded.
		            notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
		            notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
		            broadcastManager.sendBroadcast(notLoadedIntent);        	                
        		}    			
        	} else { 
    			setStatus(PlaylistStatus.ERROR_LOADING);        		
    			broadcastError(filename,null);        			
        	}
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// A local copy, so replacing the static field later does not change which playlist
        	// this run reads.
        	Playlist currentPlaylist = this.currentPlaylist;
        	if (currentPlaylist==null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null,null);
        		return;
        	}
        	String playlistId = currentPlaylist.id;
    		// getStringArray throws Resources.NotFoundException for an id that does not exist, so
    		// senders must supply all four ids.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
        	// Only an empty name turns saving off; a null name keeps the flag, and savePlaylist
        	// then reports ERROR_SAVING.
        	if ("".equals(filename))
        		save = false;
        	if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);        		
				broadcastError(null,currentPlaylist.id);    			
				return;
       		} else if (currentPlaylist==null) { 
       			playlist = null;
    		} else {
    			Resources resources = getResources();    			
        		if (resources==null) {
        			playlist = null;
        		} else {
            		// The new playlist keeps the id, name, metadata, options, settings, extras and
            		// owner class of the current one; the four arrays are passed together to
            		// addTracks.
            		playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);			
            		if (playlistExpander==null) {
            			playlist = null;
            		} else {
	                	playlistExpander.metadata = currentPlaylist.metadata;
	                	playlistExpander.options = currentPlaylist.options;
	                	playlistExpander.settings = currentPlaylist.settings;
	                	playlistExpander.extras = currentPlaylist.extras;       		
	                	playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
	                	final String[] files = resources.getStringArray(filesResId);
	                	final String[] titles = resources.getStringArray(titlesResId);
	                	final String[] descriptions = resources.getStringArray(descriptionsResId);
	                	final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                	playlist = playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
            		}
        		}
    		}
    		// Checked after building because a cancel can arrive while tracks are added.
    		if (playlistExpander!=null && playlistExpander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);        		
				broadcastError(null,playlistId);    			
    		} else if (playlist!=null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService gets the local copy, i.e. the playlist that was expanded, before
    			// the static field is replaced with the result.
    			AudioService.onPlaylistExpanded(currentPlaylist);
    			if (playlist!=null) {	            	            	                	
		            Intent expandedIntent = new Intent();
		            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            this.currentPlaylist = playlist;
		            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		            broadcastManager.sendBroadcast(expandedIntent);        	                
    			}
    			// Saving happens after the expanded broadcast, so the status goes from EXPANDED to
    			// SAVING and then to SAVED or ERROR_SAVING.
    			if (save)
            		savePlaylist(playlist,filename);
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null,playlistId);
    		}
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever the static field holds, which is null until a load, expand or
        	// setCurrentPlaylist has set it.
        	savePlaylist(currentPlaylist,filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * cancel reaches work already running. The cancelled flag is never cleared, so later loads and
     * expands handled by this instance are reported as cancelled. super still queues the cancel
     * intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile!=null) 
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (playlistExpander!=null) 
        		playlistExpander.cancel();
    		stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
