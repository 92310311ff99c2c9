/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and picks the work by action string. Loading reads a file through Playlist.PlaylistLoader.
 * Expanding builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander. Saving writes a playlist back out through a loader. Each outcome goes
 * out as a local broadcast, and each status change is also written to private SharedPreferences so
 * static helpers can report progress to other components. The static currentPlaylist links the
 * steps: a successful load or expand replaces it, and expand and save read from it.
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

public class Audio115603_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance. It is set by a successful LOAD or EXPAND or
   * by setCurrentPlaylist, and it is the source for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and reach into the loader
   * or expander that the worker thread is running, to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent in onStartCommand. It is checked after a load and before an
   * expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the latest status. broadcastError sends it as the STATUS extra, and
   * onDestroy checks it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio115603_PlaylistManager() {
    super("Audio115603_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.calrera.muraioffline.Audio115603.PlaylistManager.action.LOAD", null, context, Audio115603_PlaylistManager.class);
    intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
    // when the max age is positive. A file of any age is then accepted.
    intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null with the status left at LOADING when the loader fails or is cancelled. It returns
   * null with STALE, NOT_FOUND or ERROR_LOADING for the other failures.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;
    if (this.loader == null) {
      return playlist;
    }
    try
    {
      // The time is read before opening, so the age is measured from when loading began.
      long time = System.currentTimeMillis();

      this.loader.open(this, fileName);
      if ((this.loader.hasFailed()) || (this.loader.isCancelled())) {
        return playlist;
      }
      // Example: timestamp 1000 and now 5000 give an age of 4000. With a max age of 3600 the
      // playlist is STALE. A timestamp later than now gives a negative age, which also counts as
      // stale.
      long age = time - this.loader.timestamp;
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = this.loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the load before onHandleIntent makes it the current playlist and
      // broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Static, so callers can query progress without a service instance. It returns UNKNOWN until
   * some status has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.calrera.muraioffline.Audio115603.PlaylistManager", Context.MODE_PRIVATE);

    if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
      String statusName = sharedPrefs.getString("STATUS", status.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.calrera.muraioffline.Audio115603.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
    // broadcast.
    if (((playlist != null) && (fileName != null) && (!"".equals(fileName))))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        // After the trace is printed, control falls through to the ERROR_SAVING path below.
        e.printStackTrace();
      }

    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Each status change is persisted at once, so readStatus in other components sees it.
    saveStatus("STATUS", status);
  }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences sharedPrefs = getSharedPreferences("com.calrera.muraioffline.Audio115603.PlaylistManager", Context.MODE_PRIVATE);

    if (sharedPrefs != null)
    {
      SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
      if (prefsEdit != null)
      {
        prefsEdit.putString(key, status.name());
        // commit writes synchronously, so a status read made after this returns sees the new
        // value.
        prefsEdit.commit();
      }
    }
  }

  /**
   * A null file name or playlist id is left out of the intent. STATUS always comes from the
   * current field, so callers set the status before calling.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent error = new Intent();
    error.setAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) error.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null) error.putExtra("com.calrera.muraioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(error);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts here and in isSaving, so both report true while an expansion runs.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Otherwise an active load or save is stopped by setting
    // the loader state directly.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can deliver a null intent, which is ignored.
    if (intent == null) return;
    String action = intent.getAction();
    if ("com.calrera.muraioffline.Audio115603.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME");
      // The one-day default applies only when the extra is absent. createLoadIntent always sets 0.
      long maxAge = intent.getLongExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      Playlist playlist = loadPlaylist(fileName, maxAge);

      // Cancellation wins over the result. Even if a playlist was read, the request reports
      // CANCELLED_LOADING and currentPlaylist stays as it was.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }

      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcast.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.calrera.muraioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }

        return;
      }

      // NOT_LOADED carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
      // apart from LOADING, which is left when the loader failed or was cancelled.
      Intent broadcast = new Intent();
      broadcast.setAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(broadcast);
    }
    else
    {
      if ("com.calrera.muraioffline.Audio115603.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String sourcePlaylistId = sourcePlaylist.id;
        // An absent resource id comes back as 0.
        int filesId = intent.getIntExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsId = intent.getIntExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesId = intent.getIntExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String expandedFileName = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = intent.getBooleanExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // An empty name turns off saving after expansion. A null name leaves the flag set, and
        // savePlaylist then rejects it with ERROR_SAVING.
        if (("".equals(expandedFileName))) {
          saveAfterExpanding = false;
        }

        Playlist expanded = null;

        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesId);
              String[] titles = res.getStringArray(titlesId);
              String[] descs = res.getStringArray(descsId);
              String[] types = res.getStringArray(typesId);

              // Copies the source metadata, so the expanded playlist keeps the base path, media
              // type, locale, extra data and owner of its source.
              this.expander.basePath = sourcePlaylist.basePath;
              this.expander.mediaType = sourcePlaylist.mediaType;
              this.expander.locale = sourcePlaylist.locale;
              this.expander.extra = sourcePlaylist.extra;
              this.expander.ownerClassName = sourcePlaylist.ownerClassName;
              expanded = this.expander.addTracks(files, titles, descs, types).build();
            }
          }
        }
        // A cancel that arrives during addTracks or build is noticed only here. It is reported
        // even if build returned a playlist.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
          return;
        }

        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the source playlist, before currentPlaylist is replaced by the
          // expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (expanded != null) {
            Intent expand = new Intent();
            expand.setAction("com.calrera.muraioffline.Audio115603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expand.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expand.putExtra("com.calrera.muraioffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expand);
          }
          if (saveAfterExpanding)
          {
            // The save runs inside the same intent. The status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED is sent before the save result.
            savePlaylist(expanded, expandedFileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
      } else {
        if ("com.calrera.muraioffline.Audio115603.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);

          String fileName = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME");
          // Saves whatever currentPlaylist holds at this point. A null playlist yields
          // ERROR_SAVING.
          savePlaylist(currentPlaylist, fileName);
        } else {
          // Cancellation is handled in onStartCommand.
          "com.calrera.muraioffline.Audio115603.PlaylistManager.action.CANCEL".equals(action);
        }
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
   * intent is being handled. super still queues the CANCEL intent, and onHandleIntent then does
   * nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && 
      ("com.calrera.muraioffline.Audio115603.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null) this.expander.cancel();
      // stopSelf with no start id asks the service to stop, which leads to onDestroy.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
