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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio115419_PlaylistManager extends IntentService {
    // A prefix for the actions and broadcasts of this class
    private static final String PREFIX = "com.calrera.muraioffline.Audio115419.PlaylistManager.";
    // A prefix for all extras added to Intents this class handles
    private static final String EXTRA_PREFIX = "com.calrera.muraioffline.PlaylistManager.";
    // Name of the SharedPreferences in which the status is stored
    private static final String PREFS_NAME = "com.sampleapps.muraioffline.Audio115419.PlaylistManager";
    // Incoming Intent actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Incoming Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra keys use EXTRA_PREFIX, which lacks the "Audio115419." segment found in PREFIX, so
     * senders must use these constants rather than building keys from getPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Outgoing Intent extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Outgoing Intent actions
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast."; // Sort of analogous to the extra prefix above
    /**
     * Receivers must register for these exact action strings. They are delivered only through
     * LocalBroadcastManager, so only this process sees them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The value is stored as the enum constant's name(). Renaming a PlaylistStatus constant makes
     * an already stored value unreadable by readStatus().
     */
    private static final String STATUS_KEY = "STATUS"; // Defines the key under which the PlaylistStatus is stored in the SharedPreferences
    // Used to broadcast messages that inform listening components of events that take place.
    private LocalBroadcastManager broadcastManager;
    // This object loads and saves the playlist.
    private volatile Playlist.PlaylistLoader loader;
    // This object expands the playlist.
    private volatile Playlist.PlaylistExpander playlistExpander;
    // The “current” or “active” playlist.
    private static Playlist currentPlaylist;
    // Set to true when the background work should be stopped.
    private volatile boolean cancelRequested;
    // Status indicator.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Set during background processing

    /**
     * Default constructor. Simply calls the superclass constructor with a
     * parameter to name the worker thread.
     */
    public Audio115419_PlaylistManager() {
        // The name labels the single worker thread. Intents are handled one at a time, in arrival
        // order.
        super("Audio115419_PlaylistManager");
    }

    /**
     * Get an Intent which causes the PlaylistManager to load a playlist file.
     * @param appContext the context used to build the Intent
     * @param filename the filename of the playlist to load.
     * @return an Intent which, when used to start the PlaylistManager, will
     *          load the specified playlist.
     */
    static Intent buildLoadIntent(Context appContext, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, appContext, Audio115419_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 disables the age check. Leaving this extra out would instead apply the
        // 86400000 ms (24 h) default read in onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );

        return i;
    }

    /**
     * Loads the specified playlist, unless it is older than
     * {@code maxAgeMillisecs} milliseconds, in which case it will just
     * return {@code null}. If the playlist is successfully loaded and not
     * too old, then it will call {@link AudioService#onPlaylistLoaded(Playlist)}
     * on the newly loaded playlist.
     * @param filename The name of the playlist.
     * @param maxAgeMillisecs The maximum age of the playlist from the time loading started;
     *                        zero or less means no limit.
     * @return null if the playlist wasn't loaded for any reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Create a storage object to read the playlist file.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }
        // Attempt to load the playlist
        Playlist playlist = null;
        try {
            // The time is taken before open(), so the age is measured from when loading started,
            // not from when the file was opened.
            long now = System.currentTimeMillis();
            loader.open(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                // The loader did not get a playlist to read
            } else {
                // Check the age of the file before reading the playlist.
                long fileAge = now - loader.timestamp;
                // A file with a future timestamp (negative age) counts as stale whenever a limit
                // is set. Example: now=10000, timestamp=4000, limit=5000 gives age 6000 > 5000, so
                // STALE.
                if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                    // Playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // We successfully loaded the playlist.
                    playlist = loader.readPlaylist(this);
                    // Set the status and notify the audio service.
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and before it sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of IOException, because FileNotFoundException is a
            // subclass and would otherwise never reach it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the most recent PlaylistStatus stored in the SharedPreferences.
     * If there is no {@link PlaylistStatus} set in the SharedPreferences,
     * this method should return {@link PlaylistStatus#UNKNOWN}.
     * @param context a ContextWrapper, which is used to retrieve the
     *                SharedPreferences.
     * @return the most recent PlaylistStatus, or PlaylistStatus.UNKNOWN
     *          if none is set
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same file that writeStatus() writes to.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (   settings != null
                && settings.contains(STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException for any string that is not a
            // PlaylistStatus name. Only writeStatus() stores values under this key.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Only the action and broadcast prefix is exposed. Extras and preferences use different
     * prefixes.
     */
    static public String getPrefix() {
        return PREFIX;
    }

    /**
     * This replaces the static playlist shared by all instances of the service for as long as the
     * process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist under the given file name.
     * @param playlist the playlist to be saved.
     * @param filename the name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING without touching storage. A null
        // filename is left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver calling readStatus() already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            // Notify listeners that the playlist was saved
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the internal PlaylistStatus indicator and writes the status to the SharedPreferences.
     * @param proposedStatus a PlaylistStatus indicating the current status of the background process.
     */
    private void setStatus(PlaylistStatus proposedStatus) {
        // The field feeds the EXTRA_STATUS of later broadcasts. The stored copy is what the static
        // is...() helpers read.
        status = proposedStatus;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Broadcast an Intent with BROADCAST_PLAYLIST_SAVED and the specified filename.
     * @param filename the filename of the playlist which was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the current PlaylistStatus to a Shared Preferences Editor.
     * @param key the key to be used for writing the PlaylistStatus in the Shared Preferences
     * @param status the PlaylistStatus to be written
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before the worker
                // thread continues to any broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an Intent with BROADCAST_ERROR and the PlaylistStatus indicator.
     * If you have a filename related to the error, you may include it in the broadcast. If not,
     * make {@code filename} null, and it will not be included in the broadcast. If you
     * were recently working with a specific playlist, pass its {@code id} in the broadcast.
     * If not, pass null for the {@code id} parameter, and it will not be broadcast.
     * @param filename the name of a playlist file related to the issue, or null.
     * @param playlistId the id of the playlist being expanded, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers must call setStatus() before this
        // method.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the 'current' or 'active' playlist. If no Playlist is active, this should return
     * {@code null}.
     * @return a reference to the 'current' or 'active' playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context without a
     * running service instance. They report the last value written.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    /**
     * onCreate() runs before any onHandleIntent(), so broadcastManager is set before anything is
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of LocalBroadcastManager, which we use to broadcast
        // Intents within the application.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set status indicator; the corresponding PlaylistStatus
                // will be broadcast when processing finishes
                setStatus(PlaylistStatus.LOADING);
                String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 h) applies only when the extra is missing.
                // buildLoadIntent() always sets 0 (no limit).
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (loadFilename == null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }
                // Attempt to load the playlist
                Playlist loadedPlaylist = loadPlaylist(loadFilename, maxAgeMillisecs);
                // If the work was cancelled, leave this code block.
                if (   cancelRequested
                        || (loader != null && loader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    // Cancellation wins even when a playlist was read. currentPlaylist stays
                    // unchanged, although loadPlaylist() may already have notified AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                // Did we successfully load the playlist?
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Broadcast an intent and provide a reference to the newly loaded playlist.
                        Intent i = new Intent();
                        // currentPlaylist is assigned before sending, so receivers calling
                        // getCurrentPlaylist() see the new playlist.
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the 'currentPlaylist' member.
                        currentPlaylist = loadedPlaylist;
                        i.putExtra(EXTRA_FILENAME, loadFilename);
                        i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // We did not successfully load the playlist. loadPlaylist()
                    // already set the status, so broadcast it along with the filename.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status left by loadPlaylist(): STALE, NOT_FOUND or
                    // ERROR_LOADING. If the loader failed or was cancelled without throwing, it is
                    // still LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, loadFilename);
                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Set status indicator; this will be broadcast when the playlist is finished expanding.
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the whole expansion on one playlist even if the static is
                // replaced meanwhile.
                Playlist currentPlaylist = Audio115419_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // Set status indicator, then broadcast the error information.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so later error broadcasts can name the playlist that
                // was being expanded.
                String playlistId = currentPlaylist.id;
                // Callers must supply all four array ids. The default 0 is not a valid resource
                // id.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveCurrentPlaylist = false;
                // A null filename passes this check. savePlaylist() then reports ERROR_SAVING.
                if (   !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveCurrentPlaylist = true;
                }
                Playlist expandedPlaylist = null;
                // If a cancellation was requested immediately after starting this thread, stop now.
                if (cancelRequested) {
                    // cancelRequested is never reset in this instance, so once a cancel arrives,
                    // every later expand intent it handles ends here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;

                // Now we're ready to expand the playlist.
                } else if (currentPlaylist != null) {
                    // Set up an expander for our playlist
                    Resources res = this.getResources();
                    if (res == null) {
                    } else {
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander == null) {
                        } else {
                            // Resources hold the incomplete playlist data; the file, title,
                            // description, and track type, each of which is saved as a String array.
                            String[] filesToUse = res.getStringArray(filesArrayId);
                            // The four arrays are passed to addTracks() in parallel and are read
                            // in the order files, titles, descriptions, track types.
                            String[] titlesToUse = res.getStringArray(titlesArrayId);
                            String[] descriptionsToUse = res.getStringArray(descriptionsArrayId);
                            String[] trackTypesToUse = res.getStringArray(trackTypesArrayId);
                            // Pass the related information to the expander.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.created = currentPlaylist.created;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.modified = currentPlaylist.modified;
                            playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                            // Add the tracks from the arrays and build the expanded playlist.
                            expandedPlaylist = playlistExpander.addTracks(filesToUse,
                                    titlesToUse,
                                    descriptionsToUse,
                                    trackTypesToUse)
                                    .build();
                        }
                    }
                }
                // If a cancellation was requested during playlist expansion, stop here.
                // Otherwise, publish the new playlist.
                if (    (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancelled expansion discards any built playlist and leaves currentPlaylist
                    // unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    // AudioService receives the playlist as it was before expansion. The static
                    // member is replaced only afterwards.
                    if (expandedPlaylist != null) {
                        // We are finished expanding the current playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast an intent and provide a reference to the expanded playlist.
                            Intent i = new Intent();
                            // Set up the Intent
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the 'currentPlaylist' member.
                            Audio115419_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // The expanded playlist's id is sent, which may differ from the
                            // playlistId used in error broadcasts.
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Saving runs after the expanded broadcast, so the stored status moves
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveCurrentPlaylist) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    // Set status indicator, then broadcast the error information
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist, savePlaylist() replaces this status with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist under the filename from the Intent.
                // savePlaylist() will update the status indicator.
                savePlaylist(Audio115419_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a cancellation is requested, interrupt loading or expanding.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand() runs on the main thread while onHandleIntent() may be busy on the
            // worker thread. That is why the flags and objects touched here are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // Tell the playlist loader to stop
                if (loader != null) {
                    // The state is set directly. Reading or writing stops only if the loader
                    // checks this state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Tell the playlist expander to stop
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop this service
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
