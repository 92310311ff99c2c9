/*
 * Runs playlist load, save and expand requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process receivers through LocalBroadcastManager. The loaded
 * or expanded playlist is kept in a static field that other classes read through
 * getCurrentPlaylist, and it is replaced before the matching broadcast goes out. Each step also
 * writes a PlaylistStatus to SharedPreferences, so the static status queries can answer from any
 * Context without a service instance. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander, and the worker thread checks those flags
 * once the operation returns.
 */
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

public class Audio115604_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and threads; set after a successful load or expand, and read by SAVE
     * and EXPAND requests.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread. loader holds whichever loader was created last,
     * by either a load or a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;


    /**
     * The prefix ends with a separator, which getPackagePrefixNoSep drops before action names and
     * the preferences name are built.
     */
    public static String getPackagePrefix()
    {
        return "com.samplemaker.muraioffline.Audio115604.PlaylistManager.";
    }

    /**
     * The preferences file is named after the prefix without its trailing dot, and the status is
     * stored in it under one fixed key.
     */
    private static String getSharedPreferencesName()
    {
        return getPackagePrefixNoSep();
    }

    private static String getStatusPrefKey()
    {
        return "STATUS";
    }

    // The package prefix without its trailing separator.
    private static String getPackagePrefixNoSep()
    {
        String s = getPackagePrefix();
        // Index of the last character, so for a prefix ending in "." the substring removes just
        // that dot; a one-character string gives end 0 and is returned unchanged.
        int end = (s.length() - 1);

        if (end > 0) { s = s.substring(0, end); }

        return s;
    }

    /**
     * Each action is built from the dot-less prefix, giving names of the form prefix +
     * ".action.LOAD" with a single dot between parts.
     */
    static final String LOAD_ACTION = getPackagePrefixNoSep() + ".action.LOAD";
    static final String SAVE_ACTION = getPackagePrefixNoSep() + ".action.SAVE";
    static final String EXPAND_ACTION = getPackagePrefixNoSep() + ".action.EXPAND";
    static final String CANCEL_ACTION = getPackagePrefixNoSep() + ".action.CANCEL";

    static final String PLAYLIST_LOADED_BROADCAST_ACTION = getPackagePrefixNoSep() + ".broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getPackagePrefixNoSep() + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION = getPackagePrefixNoSep() + ".broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getPackagePrefixNoSep() + ".broadcast.PLAYLIST_EXPANDED";

    static final String ERROR_BROADCAST_ACTION = getPackagePrefixNoSep() + ".broadcast.ERROR";


    /**
     * Extra keys use their own prefix, separate from the one used for actions and preferences.
     */
    private static final String EXTRA_PREFIX = "com.samplemaker.muraioffline.PlaylistManager.extra.";

    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or below turns off the age check in loadPlaylist.
     */
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * Read only by EXPAND requests, where it is combined with the filename test in onHandleIntent.
     */
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    public Audio115604_PlaylistManager()
    {
        // The string names the worker thread; the initial UNKNOWN status lives only in memory, and
        // nothing is written to preferences until setStatus runs.
        super("Audio115604_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * EXPANDING counts as both loading and busy, so callers asking either question see an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The action picks the branch in onHandleIntent, and the explicit component makes the
        // intent reach this service.
        Intent i = new Intent(LOAD_ACTION, null, context, Audio115604_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        // Max age 0 accepts a file of any age, whereas a load intent without this extra falls back
        // to one day in onHandleIntent.
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return i;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the in-memory copy, used by error broadcasts and onDestroy, in step with the persisted
     * copy that the static queries read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(getStatusPrefKey(), status);
    }

    /**
     * Reads the persisted status rather than an instance field, so it answers even when no service
     * is running; a missing key yields UNKNOWN, and the stored string has to match an enum
     * constant name for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String name = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs = context.getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);

        if ( (prefs != null) && prefs.contains(getStatusPrefKey()) ) { result = PlaylistStatus.valueOf(prefs.getString(getStatusPrefKey(), name)); }

        return result;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                edit.commit();
            }
        }
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or when an
     * exception is caught; only a read within the age limit sets FRESH and notifies AudioService
     * before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent opening the file does not count toward the
                // age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);

                // On cancel or failure nothing here changes the status, so it stays at whatever
                // the caller set, LOADING for a load request.
                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    long age = (currentTime - loader.timestamp);

                    // Example: with a max age of 86400000 and a timestamp 3600000 ms ago, age is
                    // 3600000 and falls inside the range, so the playlist is read; a timestamp
                    // later than currentTime gives a negative age and is marked STALE.
                    if ( (maxAgeMillisecs <= 0) || ( (age >= 0) && (age <= maxAgeMillisecs) ) )
                    {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return result;
    }

    /**
     * Success ends in SAVED plus a saved broadcast; a null playlist, a null or empty filename, or
     * an IOException from save all end in ERROR_SAVING plus an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ( (playlist != null) && (filename != null) && !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader, so onDestroy and a cancel request act on the saving loader rather
            // than an earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    // Returning here skips the failure reporting below.
                    return;
                }
                catch (IOException e) { e.printStackTrace(); }
            }
            else
            {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendPlaylistSavedBroadcast(String filename)
    {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * STATUS_EXTRA carries the status name set just before the call, which tells receivers which
     * stage failed; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) { i.putExtra(FILENAME_EXTRA, filename); }
        if (playlistId != null) { i.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
        this.broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast sent by this service
        // goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone so the save can complete; otherwise
        // a loader that is still loading or saving is marked cancelled.
        if (this.status != PlaylistStatus.SAVING)
        {
            if ( (loader != null) && ( loader.isLoading() || loader.isSaving() ) ) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        }

        // The expander is cancelled whatever the status is.
        if ( (this.expander != null) && ( this.expander.isPending() || this.expander.isRunning() ) ) { this.expander.cancel(); }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action))
            {
                // LOADING is set before the filename is checked, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

                if ( (filename != null) && !"".equals(filename) )
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist already read is
                    // dropped and reported as CANCELLED_LOADING; a cancelled expander left over
                    // from an earlier EXPAND on this instance also leads here.
                    if (this.cancelled || ( (loader != null) && loader.isCancelled() ) || ( (expander != null) && expander.isCancelled() ) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(FILENAME_EXTRA, filename);
                            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without cancellation;
                        // STATUS_EXTRA then holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // the loader failed.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS_EXTRA, this.status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        this.broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // A null or empty filename is reported as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field and keeps pointing at the playlist being
                // expanded even after the static field is replaced below.
                final Playlist currentPlaylist = Audio115604_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    String oldPlaylistId = currentPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each resource id defaults to 0 when absent; the four arrays are read with
                    // getStringArray and passed together to addTracks.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test and is then turned down by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) );

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The expander takes the old id and name, and the lines below copy the
                            // rest of the old metadata, so newPlaylist starts from the old
                            // playlist's identity and gains the tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.location = currentPlaylist.location;
                                expander.creator = currentPlaylist.creator;
                                expander.image = currentPlaylist.image;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over a playlist that was
                    // built.
                    if ( (expander != null) && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist held by the local
                        // variable.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned through the class name because the local shadows it, and
                            // done before the broadcast so receivers read the new playlist.
                            Audio115604_PlaylistManager.currentPlaylist = newPlaylist;
                            i.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // its SAVING and SAVED statuses follow EXPANDED.
                        if (saveAfterExpanding) { savePlaylist(newPlaylist, filename); }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                }
                else
                {
                    // No playlist has been loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // SAVING is set here and again inside savePlaylist when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio115604_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (CANCEL_ACTION.equals(action))
            {
                // Do nothing: already handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander while onHandleIntent is still busy with an earlier request.
        if ( (intent != null) && CANCEL_ACTION.equals(intent.getAction()) )
        {
            // The flag stays set for the rest of this instance's life, so any later LOAD or EXPAND
            // it handles reports cancellation.
            this.cancelled = true;

            // Tell running work to stop before the service goes down.
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

            if (expander != null) { expander.cancel(); }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
