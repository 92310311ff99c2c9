/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService instead of playing anything itself.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio115595_PlaylistManager, which hands the result back through a
 * static slot and a local broadcast. onStart binds the player service and registers local
 * receivers, and onStop saves the playlist, unbinds and unregisters, so every service call guards
 * against a null audioService. The activity's playlist field and the service's playlist are
 * brought into step on connect and on every load, and a track's long-press menu leads to
 * track-info dialogs, ringtone setting behind two permission steps, sharing and cache actions.
 */
package com.calrera.muraioffline;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the playlist adapter's
 * item-click and context-menu listener, so row taps and long presses arrive at onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio115595
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached,
   * passing the fixed key material.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  /**
   * Stays -1 until onCreate replaces it with NowPlayingNames.getDefaultId; the share actions use
   * it to name the source when no track text is available.
   */
  int sourceId = -1;
  /**
   * Set to true when the activity returns its non-configuration instance and back to false in
   * onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * The list this screen shows. It may be swapped for the service's own Playlist object when the
   * two match, so the adapter and the player then share one current index and state.
   */
  private Playlist playlist;
  /**
   * True when the track resources must go through the playlist manager instead of being built in
   * place; it chooses between loadPlaylist and direct building in onCreate, gates saving in onStop
   * and reloading in onRestart, and survives recreation in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Cancelled with interruption and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Request to start track 0 once a service and a playlist are both present; onServiceConnected
   * and refreshList consume it and reset it to false, and onCreate sets it to false.
   */
  private boolean autoPlayOnConnect;
  /**
   * Kind of sound waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or -1 when
   * no request is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index for the pending sound request, or -1; onRequestPermissionsResult and
   * onActivityResult read it back.
   */
  private int pendingTrackIndex = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Text last passed to setTrackTitle, kept even when the title view is absent; compared with the
   * no_track string to decide whether to overwrite the title, and saved in the instance state.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it for
   * null because binding completes asynchronously.
   */
  private AudioService audioService;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private CacheClient cacheWatcher;
  /**
   * Created lazily by showToast and reused, so a new message replaces the text of the toast
   * already showing instead of stacking toasts.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Tint for play, pause, previous, next, the title and both time labels; applyThemeColors
   * overwrites it from the toolbar theme or the swatch.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators in their off state, derived in applyThemeColors
   * from the theme text colour and accentColor.
   */
  private int secondaryColor = -536870913;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from the bindService call until onStop unbinds, covering the gap before the connection
   * arrives; it stops onStart and playTrack from binding twice and lets onStop release a binding
   * still in progress.
   */
  private boolean bindRequested = false;
  /**
   * Switches for the long-press menu entries; the menu builder and each handler check their own
   * flag.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true the share item is forced into the action bar; when false it is removed from the
   * options menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Inflated once by onCreateDialog for dialog 2; updateTrackInfoViews fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling, and
   * saved so a recreated activity knows the dialog was open.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog's scroll view, saved across recreation and applied after the
   * description is filled.
   */
  int trackInfoScrollY;
  /**
   * Texts for dialog 2, set by showTrackInfo and restored from the saved state;
   * updateTrackInfoViews hides any section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog, and
   * saved as a parcelable so a recreated activity knows a lookup was under way.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Compared with a stream uri by hasNewLastBad and carried across recreation in the saved state;
   * volatile, so a write from any thread is seen by later reads.
   */
  volatile String lastBadHtml;
  /**
   * Created with the activity, so runnables posted to it run on the thread that built the
   * activity; showTrackInfo and the lookup error paths post through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when none; played once and
   * reset to -1 by onServiceConnected or refreshList.
   */
  private int autoPlayTrack = -1;
  /**
   * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
   */
  private boolean timeLabelVisible = false;
  /**
   * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
   * can show it later; saved with the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set true for expandable playlists and saved
   * with the instance state.
   */
  private boolean needRefreshAction;
  
  /**
   * Links the activity to AudioService and reconciles the two playlists each time the connection
   * is made.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder; its serviceReference yields the AudioService instance,
      // and a null result leaves every later step to the null checks.
      Audio115595.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      Audio115595.this.serviceBound = true;
      // Runs before the playlist reconciliation below, so the controls first reflect whatever the
      // service is already doing.
      Audio115595.this.refreshPlaybackUi();
      if ((Audio115595.this.audioService != null) && (Audio115595.this.isPlayingThisPlaylist()) && 
        (Audio115595.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio115595.this.startBlink();
      }
      if ((Audio115595.this.playlist != null) && (Audio115595.this.audioService != null))
      {
        Playlist p = Audio115595.this.audioService.getPlaylist();
        // A null or empty service list takes this activity's playlist in the else branch; a
        // non-empty one is adopted only when it matches.
        if ((p != null) && (p.size() != 0))
        {
          if (Audio115595.this.playlist.matches(p))
          {
            // Adopting the service's object means the list rows and the player read the same
            // current index and shuffle order; when the lists do not match, each side keeps its
            // own.
            Audio115595.this.playlist = p;
            Audio115595.this.audioService.startPosition = 0;
            Audio115595.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio115595.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        else
        {
          Audio115595.this.audioService.setPlaylist(Audio115595.this.playlist);
          Audio115595.this.audioService.startPosition = 0;
          Audio115595.this.audioService.setAutoPlay(false);
        }
        // An explicit track from the launching intent takes priority over autoPlayOnConnect, and
        // both are consumed here so refreshList does not start playback a second time.
        if (Audio115595.this.autoPlayTrack >= 0)
        {
          Audio115595.this.playTrack(Audio115595.this.autoPlayTrack);
          Audio115595.this.autoPlayTrack = -1;
          Audio115595.this.autoPlayOnConnect = false;
        }
        else if (Audio115595.this.autoPlayOnConnect)
        {
          Audio115595.this.playTrack(0);
          Audio115595.this.autoPlayOnConnect = false;
        }
      }
      Audio115595.this.updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag changes; audioService keeps its reference until onDestroy.
      Audio115595.this.serviceBound = false;
    }
  };
  /**
   * Connection to the download cache; on connect it selects the shared audio_cache.dat file and
   * then passes this screen's own cache file name to mergeAndDeleteCache, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio115595.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      Audio115595.this.cacheServiceBound = true;
      Audio115595.this.audioCacheService.selectCache("audio_cache.dat");
      Audio115595.this.audioCacheService.mergeAndDeleteCache("Audio115595_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The watcher is dropped together with the connection it came from.
      Audio115595.this.cacheServiceBound = false;
      Audio115595.this.cacheWatcher = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio115595.this.currentTimeView != null)
      {
        // Each tick flips the label.
        Audio115595.this.currentTimeView.setVisibility(Audio115595.this.timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
        
        // Flipped after use, so the label alternates. Starting from false: tick 1 hides it and
        // sets true, tick 2 shows it and sets false.
        Audio115595.this.timeLabelVisible = (!Audio115595.this.timeLabelVisible);
      }
    }
  });
  /**
   * Updates the seek bar and time label once a second while the service plays; it reposts itself
   * only while isPlaying is true, so a pause or stop ends the loop and refreshPlaybackUi starts it
   * again.
   */
  private final Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio115595.this.audioService != null) {
        if (Audio115595.this.seekBar != null)
        {
          int position = Audio115595.this.audioService.getCurrentPosition();
          // -1 from getCurrentPosition means no position; the bar still receives -1, which a
          // ProgressBar clamps into its range, and the label falls back to 0:00.
          if (-1 != position)
          {
            Audio115595.this.seekBar.setProgress(position);
            
            String timeText = TimeFormat.format(position);
            Audio115595.this.setCurrentTime(timeText);
          }
          else
          {
            Audio115595.this.seekBar.setProgress(position);
            Audio115595.this.setCurrentTime("0:00");
          }
          if (Audio115595.this.audioService.isPlaying()) {
            // Posting on the seek bar ties the next tick to that view's message queue; the
            // one-second delay matches the whole-second time label.
            Audio115595.this.seekBar.postDelayed(Audio115595.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text for a track: the title, then whichever of artist, album and year are
   * non-empty in parentheses, then the uri for URL items, all wrapped in the listening_to string.
   * Example: title Song, no artist, album Live, year 1999 gives Song (Live, 1999). A track without
   * a title uses its uri alone, and a null item gives the wrapper around an empty string.
   */
  private String formatNowPlaying(AudioItem item)
  {
    String nowPlaying = "";
    if (null != item)
    {
      if ((item.title != null) && (item.title.length() > 0))
      {
        String title = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of the three parts exists, so a bare title
        // stays bare.
        if ((haveArtist) || (haveAlbum) || (haveYear))
        {
          title = title + " (";
          // Parts join with a comma and a space in the fixed order artist, album, year, skipping
          // empty ones: artist A with year Y and no album gives A, Y.
          if (haveArtist)
          {
            title = title + artist;
            if (haveAlbum) {
              title = title + ", " + album;
            }
            if (haveYear) {
              title = title + ", " + year;
            }
          }
          else if (haveAlbum)
          {
            title = title + album;
            if (haveYear) {
              title = title + ", " + year;
            }
          }
          else if (haveYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        nowPlaying = title;
        // For a URL item the address follows the title after one space.
        if (item.isUrl())
        {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + item.uri;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        nowPlaying = item.uri;
      }
    }
    // The listening_to format string takes the composed text as its single argument.
    nowPlaying = getString(R.string.listening_to, new Object[] { nowPlaying });
    
    return nowPlaying;
  }
  
  /**
   * Sets a track as ringtone, notification or alarm sound once external storage may be written.
   * requestCode 1, 2 or 3 selects the kind and maps to ringtone types 1, 2 and 4. trackIndex is the
   * playlist index of the track and is kept in pendingTrackIndex, so the permission result can
   * finish the job. Both pending fields go back to -1 when the flow ends or is refused.
   */
  private void requestStoragePermission(int requestCode, final int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // When the permission is already held, the sound is
    // set at once.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // True when the user refused before without choosing not to be asked again; the explanation
      // dialog then comes first.
      boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRequestPermissionRationale) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int id)
          {
            // Any other id also drops the
            // pending request.
            switch (id)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio115595.this.pendingRequestCode = -1;
              Audio115595.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              // The stored request code doubles as the permission request code, so
              // onRequestPermissionsResult receives 1, 2 or 3 and knows which sound to set.
              ActivityCompat.requestPermissions(Audio115595.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio115595.this.pendingRequestCode);
              break;
            default: 
              Audio115595.this.pendingRequestCode = -1;
              Audio115595.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio115595.this.pendingRequestCode = -1;
            Audio115595.this.pendingTrackIndex = -1;
          }
        });
      } else {
        // No explanation is needed, so the system dialog is shown directly and its answer arrives
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // Only codes 1 to 3 set a sound; any other code falls through to clearing the pending
      // fields.
      switch (requestCode)
      {
      case 1: 
        setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      // Cleared here because no permission callback follows when the permission was already held.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to LOAD Audio115595_playlist.json, passing maxAge under the
   * MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast in PlaylistManagerReceiver, and the latter starts expandPlaylist. onCreate passes
   * one day or 0, onRestart one day.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent serviceIntent = new Intent("com.calrera.muraioffline.Audio115595.PlaylistManager.action.LOAD", null, this, Audio115595_PlaylistManager.class);
    
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", 
      "Audio115595_playlist.json");
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }
  
  /**
   * Shows the info dialog for item, adding stream metadata when present. It clears infoTask and
   * pendingItem at once, then posts the dialog work to handler so it runs on that handler's thread
   * whichever thread the lookup callback uses.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removes progress dialog 3, which was shown while the lookup ran.
          Audio115595.this.removeDialog(3);
          
          // The empty marker is compared by reference, so only null or the exact
          // StreamMetadata.empty() instance counts as no metadata.
          if ((null != metadata) && (metadata != StreamMetadata.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog shows the item title, a blank line and the song title;
            // otherwise the item title alone.
            Audio115595.this.trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
            // Five lines, each from a string resource: online or offline status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            String shoutcast = Audio115595.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio115595.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + lineSeparator + Audio115595.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + lineSeparator + Audio115595.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + lineSeparator + Audio115595.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
            
            Audio115595.this.trackInfoShoutcast = shoutcast;
          }
          else
          {
            Audio115595.this.trackInfoTitle = item.title;
            Audio115595.this.trackInfoShoutcast = "";
          }
          // These lookups carry no tags, so the artist, album and year sections are emptied and
          // updateTrackInfoViews hides them.
          Audio115595.this.trackInfoArtist = "";
          Audio115595.this.trackInfoAlbum = "";
          Audio115595.this.trackInfoYear = "";
          Audio115595.this.trackInfoDescription = item.description;
          // A fresh dialog starts at the top instead of at the previous track's scroll offset.
          Audio115595.this.trackInfoScrollY = 0;
          
          Audio115595.this.showingTrackInfo = true;
          // Dialog 2 is created once by onCreateDialog; onPrepareDialog then fills it from the
          // fields set above.
          Audio115595.this.showDialog(2);
          
          Audio115595.this.hasNewLastBad(item.uri);
        }
      });
    }
  }
  
  /**
   * SHUFFLE tints the current drawable with accentColor; SEQUENTIAL and any other mode set the
   * shuffle drawable in secondaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton o = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (o != null) {
      switch (mode)
      {
      case SEQUENTIAL: 
        o.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        o.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        o.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        o.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates the
   * indicator, stores the mode name under PLAYLIST_MODE and toasts messageText if it is non-empty.
   * Menu callers pass null and get no toast; the shuffle button passes a message.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String messageText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Switching to SHUFFLE reorders the activity's list at once.
        this.playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (this.audioService != null) {
      serviceList = this.audioService.getPlaylist();
    }
    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;
      // The service list is reshuffled only when its order differs from the activity's
      // just-shuffled list, or there is no activity list; when both already agree, another shuffle
      // would break that agreement.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && 
        (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
        serviceList.shuffle();
      }
    }
    updateShuffleIcon(mode);
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null)
      {
        e.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new value right after.
        e.commit();
      }
    }
    if ((messageText != null) && (messageText.length() > 0)) {
      showToast(messageText);
    }
  }
  
  /**
   * OFF uses the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
   * accentColor, ALL_TRACKS the plain drawable in accentColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView o = (ImageView)findViewById(R.id.indicator_repeat);
    if (o != null) {
      switch (repeatMode)
      {
      case OFF: 
        o.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        o.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        o.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        o.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        o.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        o.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        o.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Sets the repeat mode on the service first, then on the activity's playlist, redraws the
   * indicator and stores the name under REPEAT_MODE for getRepeatMode. Unlike shuffle, the
   * playlist order is not touched.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null)
      {
        e.putString("REPEAT_MODE", repeatMode.name());
        e.commit();
      }
    }
    if ((messageText != null) && (messageText.length() > 0)) {
      showToast(messageText);
    }
  }
  
  // Both buttons share one listener, which tells them apart by the button id.
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Back key or a touch outside the dialog reaches cancelListener, not listener, so callers
    // clear their pending state in both.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Lazily caches the play and pause buttons and shows exactly one of them.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // When showPause is true, play is hidden and pause shown. This
    // happens only while this playlist is playing.
    boolean showPause = (isPlaying) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * False when the cache service is not connected or the name is null or empty; otherwise checks
   * whether the path from getCachedPath exists on disk.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && 
      (new File(this.audioCacheService.getCachedPath(fileName)).exists());
  }
  
  /**
   * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
   * uri counts as new. onPrepareDialog uses it to decide whether to fetch stream metadata.
   */
  private boolean hasNewLastBad(String uri)
  {
    boolean isNew = (uri != null) && (!uri.equals(this.lastBadHtml));
    return isNew;
  }
  
  /**
   * First step of the sound flow when the app may not yet change system settings: stores the
   * pending request, then asks the user to open the system write-settings screen. onActivityResult
   * with code 50 continues to requestStoragePermission.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int id)
      {
        switch (id)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio115595.this.pendingRequestCode = -1;
          Audio115595.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The data uri names this package so the settings screen opens on this app's own switch.
          intent.setData(Uri.parse("package:com.calrera.muraioffline"));
          // 50 is the code onActivityResult checks to resume the pending sound request.
          Audio115595.this.startActivityForResult(intent, 50);
          break;
        default: 
          Audio115595.this.pendingRequestCode = -1;
          Audio115595.this.pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio115595.this.pendingRequestCode = -1;
        Audio115595.this.pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }
  
  /**
   * Hands p to the service while keeping the service's current track. When the service's list
   * differs from the activity's but matches p, the played track's index is carried into p; when it
   * matches neither, the method returns without giving p to the service. Player state is copied
   * into p, and with no service list p is handed over directly. Callers pass the activity's
   * playlist field as p.
   */
  private void syncPlaylistWithService(Playlist p)
  {
    if ((this.audioService != null) && (p != null))
    {
      Playlist serviceList = this.audioService.getPlaylist();
      if (serviceList != null)
      {
        // Static call made before the comparison; its effect lies inside Playlist.
        Playlist.sync();
        if (!serviceList.isEqualTo(this.playlist))
        {
          if (!serviceList.matches(p)) {
            // A service playing some other playlist keeps it; p is not installed and startPosition
            // is left alone.
            return;
          }
          int idx = serviceList.getCurrentIndex();
          // The service's index is trusted only if it still points at the item being played.
          // Example: after a reload index 3 may hold a different track; the played item is then
          // searched in p, first as an item, then by uri, and idx becomes -1 if there is no
          // current item.
          if ((idx == -1) || (!AudioItem.areSame(serviceList.getItem(idx), this.audioService.getCurrentItem())))
          {
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (null != audioItem)
            {
              idx = p.indexOf(audioItem);
              if (-1 == idx) {
                idx = p.indexOfUri(audioItem.uri);
              }
            }
            else
            {
              idx = -1;
            }
          }
          // An index not found in p leaves p's own current index unchanged.
          if (p.isValidIndex(idx)) {
            p.setCurrentIndex(idx);
          }
        }
        // Copies the service's playback state so saveScrollPosition stores the actual playerState.
        p.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(p);
      // The next track starts from its beginning instead of any stored position.
      this.audioService.startPosition = 0;
    }
  }
  
  /**
   * Empty and null messages are ignored.
   */
  private void showToast(String messageText)
  {
    if ((messageText != null) && (messageText.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(messageText);
        this.toast.show();
      }
    }
  }
  
  /**
   * Sets accentColor and secondaryColor and tints the controls. swatchColor -1 means derive the
   * accent from the toolbar theme's text colour; any other value is the accent itself. onCreate
   * passes -1 and onToolbarSwatchReady passes the swatch text colour.
   */
  private void applyThemeColors(int swatchColor)
  {
    if (swatchColor == -1)
    {
      int activityThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      // With no toolbar theme and -1 passed, accentColor keeps its previous value.
      if (0 != activityThemeId)
      {
        swatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeTextColor(this, activityThemeId));
        this.accentColor = swatchColor;
      }
    }
    else
    {
      this.accentColor = swatchColor;
    }
    // secondaryColor equals accentColor unless a toolbar theme supplies a text colour to derive it
    // from below.
    this.secondaryColor = this.accentColor;
    
    int activityThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (0 != activityThemeId)
    {
      int textColor = ThemeUtils.getThemeTextColor(this, activityThemeId);
      this.secondaryColor = ThemeUtils.getSecondaryColor(textColor, this.accentColor);
    }
    // Transport controls, the title and both time labels use accentColor; the shuffle and repeat
    // indicators use secondaryColor.
    ImageView o = (ImageView)findViewById(R.id.play);
    if (o != null) {
      o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    o = (ImageView)findViewById(R.id.pause);
    if (o != null) {
      o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView)findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(this.accentColor);
    }
    t = (TextView)findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(this.accentColor);
    }
    o = (ImageView)findViewById(R.id.prev);
    if (o != null) {
      o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    o = (ImageView)findViewById(R.id.next);
    if (o != null) {
      o.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    o = (ImageView)findViewById(R.id.indicator_shuffle);
    if (o != null) {
      o.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    o = (ImageView)findViewById(R.id.indicator_repeat);
    if (o != null) {
      o.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    t = (TextView)findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(this.accentColor);
    }
  }
  
  /**
   * Checks external storage, the playlist, the index, the track type and, for ringtones,
   * telephony, showing a long toast for the first check that fails; otherwise starts
   * SetRingtoneService with the item, the playlist folder and the ringtone type.
   */
  private void setSoundFromItem(int idx, int ringtoneType)
  {
    if (isExternalStorageMounted()) {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(idx)) {
          item = this.playlist.getItem(idx);
        }
        if (null != item)
        {
          // Live streams are refused before anything is started.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();return;
          }
          // 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are allowed without
          // telephony.
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();return;
          }
          // The service reports back through RINGTONE_SET or ERROR broadcasts, for which
          // SetRingtoneReceiver is registered in onStart.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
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
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTime(String timeText)
  {
    // Looked up once and cached; onStop does not clear this view.
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
  }
  
  private void setCurrentTime(String timeText)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports
    // none.
    boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return hasTelephony;
  }
  
  /**
   * Makes idx current in the activity's playlist and, when both a service and an adapter row for
   * idx exist, gives the service this playlist and starts the play action for that index. Without
   * a service only the current index changes.
   */
  private void playTrack(int idx)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(idx);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The adapter decides whether idx names a row; a null row means nothing is sent to the
    // service.
    AudioItem currentSong = adapter != null ? adapter.getItem(idx) : null;
    if ((null != currentSong) && 
      (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      // Reset so the chosen track starts from its beginning and the service does not start another
      // one on its own.
      this.audioService.setAutoPlay(false);
      
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", idx);
      startService(intent);
      
      // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and load
      // the new now-playing text.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // Binding with the same intent delivers onServiceConnected, which refreshes the controls.
        bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  
  /**
   * Maps the three RingtoneManager types to display names for error toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }
  
  /**
   * Returns audio_event: the lower-cased activity type followed by _event.
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Records the text in statusText before the view lookup, so the saved state and the no_track
   * checks see it even without a title view.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  /**
   * Starts a new build of the playlist by the manager service. A playlist carrying the key,
   * source, current modes and owner class, built without loading resources, goes through the
   * static setCurrentPlaylist, and the intent carries the four resource array ids with
   * SAVE_AFTER_EXPANDING true. The refresh action stays shown until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist()
  {
    Intent serviceIntent = new Intent("com.calrera.muraioffline.Audio115595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio115595_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Same key as the playlist built in onCreate, so both paths describe the same list.
    expander.playlistKey = "Audio115595/playlist_1";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    
    Audio115595_PlaylistManager.setCurrentPlaylist(expander.build());
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115595_track_files);
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio115595_track_titles);
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio115595_track_descriptions);
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio115595_track_types);
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115595_playlist.json");
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    
    showRefreshAction();
  }
  
  /**
   * Shows the activity's playlist, creating the adapter on first use and swapping its playlist
   * afterwards, restores the scroll position and then handles pending auto-play. Auto-play
   * requests wait while the service or the playlist is null.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio115595));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts a track that is playing or resumable here. Example: paused on this
        // same list with autoPlayTrack 2, nothing plays and the request is still dropped.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Neither request is pending, so the flag is already false.
        if (!this.autoPlayOnConnect) {
          return;
        }
        boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayOnConnect = false;
    }
  }
  
  /**
   * One fixed preference file for shuffle and repeat modes, separate from the per-activity
   * preferences used for the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.calrera.muraioffline.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Saved mode first; loadRepeatMode supplies OFF when nothing is stored, so the playlist, service
   * and OFF fallbacks apply only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (null == mode) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * Same order as getRepeatMode, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (null == mode) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
      // constant.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }
  
  /**
   * Scrolls to the list index saved by saveScrollPosition, or to row 0 when none is stored.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, plus the playlist's player state and current index, in this
   * activity's own preferences.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      
      // -1 means no row is fully visible, for example one row taller than the list, and is stored
      // as 0.
      listIndex = listIndex != -1 ? listIndex : 0;
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null)
        {
          e.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            e.putString("playerState", this.playlist.playerState.name());
            e.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit is synchronous, so refreshList can read the value at once when refresh is
          // chosen.
          e.commit();
        }
      }
    }
  }
  
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * True only when the service exists, the activity has a playlist and that playlist matches the
   * service's; most playback broadcasts and controls depend on it.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean isPlayingThis = (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    
    return isPlayingThis;
  }
  
  /**
   * Before API 23 apps are not asked for this permission, so true is returned; on later versions
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Same answer as hasTelephony, including its rule for a null manager.
   */
  private boolean hasTelephonyOrUnknown()
  {
    return hasTelephony();
  }
  
  private void startBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    
    // mounted is the value of Environment.MEDIA_MOUNTED, meaning readable and writable storage.
    return "mounted".equals(state);
  }
  
  /**
   * If the options menu does not exist yet, startProgressWhenReady records the request, and
   * onCreateOptionsMenu applies it once the refresh item exists.
   */
  private void showRefreshAction()
  {
    boolean waitForCreation = false;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    } else {
      waitForCreation = true;
    }
    // False once the item exists, so onCreateOptionsMenu does not expand it again.
    this.startProgressWhenReady = waitForCreation;
  }
  
  /**
   * Collapses the refresh item and withdraws any request waiting for the menu to be created.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Sets every playback control from the service. When this playlist is playing, the seek bar gets
   * the duration and position, the title and time labels are filled, the second-by-second updater
   * starts if playing, and user seeks are forwarded. Otherwise the controls reset to no track,
   * blinking stops and the list is redrawn.
   */
  private void refreshPlaybackUi()
  {
    // Looked up on every call because onStop clears the field.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingThisPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when it was never set, was cleared by playTrack or onStop,
          // or still reads no_track, so a title already shown is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || 
          
            (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          String timeText = "0:00";
          int position = this.audioService.getCurrentPosition();
          if (-1 != position)
          {
            this.seekBar.setProgress(position);
            
            timeText = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
          }
          setCurrentTime(timeText);
          int duration = this.audioService.getDuration();
          // -1 means the duration is unknown and is shown as 0:00.
          if (-1 != duration) {
            timeText = TimeFormat.format(duration);
          } else {
            timeText = "0:00";
          }
          setTotalTime(timeText);
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Re-attached on every refresh. Only user moves count; while this playlist plays they seek
        // the service, and the label follows the thumb in either case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio115595.this.audioService != null))
            {
              if (Audio115595.this.isPlayingThisPlaylist()) {
                Audio115595.this.audioService.seekTo(progress);
              }
              String timeText = TimeFormat.format(progress);
              Audio115595.this.setCurrentTime(timeText);
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        
        // The adapter is redrawn so rows lose their playing marks.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Asks the manager service to SAVE the activity's playlist to Audio115595_playlist.json; the
   * playlist goes through the static setCurrentPlaylist because the intent carries only the file
   * name.
   */
  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.calrera.muraioffline.Audio115595.PlaylistManager.action.SAVE", null, this, Audio115595_PlaylistManager.class);
    
    serviceIntent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115595_playlist.json");
    
    Audio115595_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(serviceIntent);
  }
  
  /**
   * Reads both modes through getShuffleMode and getRepeatMode, so the icons follow the saved
   * preferences.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Stops blinking and forces the label visible, so it is not left hidden by a tick; nothing
   * happens before the time label has been looked up.
   */
  private void resetBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds a track's long-press menu. Group ids 6, 1, 2, 3 and 4 select the action in
   * onContextItemSelected, and each entry's item id is the row position. An invalid position adds
   * nothing, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // The track-info entry appears only when the item exists; otherwise the header uses the
        // generic title.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Background pass over the playlist that reconciles each cached item's flags and state with the
   * files on disk and with the service's playback, then redraws the list if anything changed.
   * owner must be set before execute, since doInBackground reads it without a null check. onStop
   * cancels the activity's cacheTask.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio115595 owner;
    
    CacheSyncTask() {}
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((owner.playlist != null) && (owner.audioCacheService != null))
      {
        // Both policies are read once per pass and applied to every item.
        boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
        boolean allowDownload = NetworkPolicy.canDownload();
        if (owner.audioService != null)
        {
          boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          // When this playlist is not the one playing, isPlayingPlaylist is false, and that alone keeps
          // the playing-state updates below from running.
          AudioItem currentSong = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int n = owner.playlist.size();
          // The cancelled check runs before each item, so cancel(true) from onStop ends the pass
          // at the next item.
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (null != item)
            {
              String uri = item.uri;
              // Compared with the service's current item, or with the empty marker when another
              // list plays.
              boolean isPlayingThis = item.isSameAs(currentSong);
              if (owner.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                // A saved item keeps its downloaded flag only while the cache is available and its
                // file exists; otherwise the flag is cleared.
                if (cacheItem.downloaded)
                {
                  boolean keepSavedCache = (cacheAvailable) && (owner.isCachedFilePresent(cacheItem.fileName));
                  if (!keepSavedCache)
                  {
                    owner.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download not yet flagged as saved is flagged when its file exists
                  // and reset to NONE otherwise; both count as a change.
                  boolean keepTemporaryCache = (cacheAvailable) && (owner.isCachedFilePresent(cacheItem.fileName));
                  if (keepTemporaryCache) {
                    owner.audioCacheService.setItemFlag(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items start downloading only when the network policy allows it and the
                // item is cacheable and not a live stream.
                if ((allowDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    owner.audioCacheService.downloadIfAbsent(item.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlayingPlaylist) || (!isPlayingThis)))
                {
                  // A PLAYING or STREAMING mark on anything other than the track played from this
                  // list becomes STOPPED.
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The played item is marked STREAMING or PLAYING while playing and PAUSED while
              // paused, so the rows show the service's state.
              if ((isPlayingPlaylist) && (isPlayingThis))
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the file checks run; no playback marks are set or
          // cleared.
          int n = owner.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (null != item)
            {
              String uri = item.uri;
              if (owner.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  boolean keepSavedCache = (cacheAvailable) && (owner.isCachedFilePresent(cacheItem.fileName));
                  if (!keepSavedCache)
                  {
                    owner.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean keepTemporaryCache = (cacheAvailable) && (owner.isCachedFilePresent(cacheItem.fileName));
                  if (keepTemporaryCache) {
                    owner.audioCacheService.setItemFlag(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // doInBackground returns a Boolean on every path, so the cast and unboxing hold.
      Boolean changed = (Boolean)result;
      // Skipped after cancel, so a stopped activity's list is not redrawn.
      if ((!isCancelled()) && (changed) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter da = owner.recyclerView.getAdapter();
        if (da != null) {
          da.notifyDataSetChanged();
        }
      }
    }
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio115595_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent class names come from the activity_000_classes array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared helper with the key material.
    boolean isParentReachable = parentChecker.isReachable(this, "material");
    return isParentReachable;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Resumes a sound request after the write-settings screen. Request code 50 comes from
   * requestWriteSettingsPermission: if the app may now write settings and both pending values are
   * set, the storage step runs next; otherwise the pending request is dropped. The superclass sees
   * every result afterwards.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          // requestStoragePermission stores the same values again and either sets the sound or
          // asks for storage permission.
          requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * The empty body means nothing runs here when the user leaves for another app.
   */
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Builds the screen: inflates the music controls, wires the buttons and list, restores dialog
   * and refresh state from savedInstanceState, reads the auto-play track, then either asks the
   * manager for the playlist or builds it from resources, and finally loads the ad and applies
   * theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio115595_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The stub is filled with music_controls; if inflation yields nothing the stub is hidden.
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      // The activity handles every control click in onClick, switching on the view id.
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton o = (ImageButton)findViewById(R.id.prev);
    if (o != null) {
      o.setOnClickListener(this);
    }
    o = (ImageButton)findViewById(R.id.next);
    if (o != null) {
      o.setOnClickListener(this);
    }
    o = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (o != null) {
      o.setOnClickListener(this);
    }
    o = (ImageButton)findViewById(R.id.indicator_repeat);
    if (o != null) {
      o.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Tells the RecyclerView that content changes do not alter its own size, so it can skip
    // re-measuring itself.
    this.recyclerView.setHasFixedSize(true);
    
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.sourceId == -1) {
      this.sourceId = NowPlayingNames.getDefaultId(this);
    }
    // True when a track-info dialog was showing or its lookup was running before recreation; it
    // lowers the load's maximum age.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = this.showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      // A saved pending item means a lookup was under way before recreation.
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      this.statusText = savedInstanceState.getString("StatusText");
      // Re-shows the saved title before the service reconnects.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the launching intent has no AutoPlayTrack extra.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // onCreate never asks for track 0; only the AutoPlayTrack extra starts playback from here.
    this.autoPlayOnConnect = false;
    // When the manager is already loading or expanding, no new request is made; its result arrives
    // through the receiver registered in onStart.
    if (!Audio115595_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio115595_track_types, R.array.Audio115595_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A max age of 0 is passed while the track info dialog is
        // showing or being fetched.
        long maxAge = (!this.showingTrackInfo) && (!gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
        
        loadPlaylist(maxAge);
      }
      else
      {
        // A non-expandable playlist is built here from the four resource arrays with the saved
        // modes, so the list shows without the manager service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio115595/playlist_1";
        expander = expander.loadResources(this, R.array.Audio115595_track_files, R.array.Audio115595_track_titles, R.array.Audio115595_track_descriptions, R.array.Audio115595_track_types);
        
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        
        refreshList();
      }
    }
    else
    {
      // With saved state the expandable and refresh flags already came from the bundle.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio115595_track_types, R.array.Audio115595_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // Shows progress for an expansion still running from before.
      if (Audio115595_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys adjust playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // The ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
    AdManager.loadAd(this, layout);
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 derives colours from the theme until onToolbarSwatchReady supplies a swatch.
    applyThemeColors(-1);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saving here lets refreshList restore the same row when the list is shown again.
    saveScrollPosition();
    this.retainingConfig = false;
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Audio115595_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // bindRequested covers a bind whose connection has not arrived yet, so such a binding is
    // released too.
    if (this.serviceBound || this.bindRequested)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    // The three local receivers registered in onStart are removed, so no broadcast reaches a
    // stopped activity; onStart registers new ones.
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next refresh look them up again and reload the title.
    this.trackTitleView = null;
    this.seekBar = null;
    
    hideRefreshAction();
  }
  
  @Override
  public void onDestroy()
  {
    // A running lookup is cancelled with interruption and forgotten with its item.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    
    // Dropped here, while the binding itself was released in onStop.
    this.audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // -1 means no background color, and the controls keep their background.
    if (backgroundColor != -1)
    {
      // The controls bar takes the toolbar's background so both match.
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    // textColor becomes the accent for the controls.
    applyThemeColors(textColor);
  }
  
  /**
   * Runs before each display of a managed dialog. Dialog 2 gets its views filled. Dialog 3 starts
   * the lookup for pendingItem: stream metadata for a live stream with a new uri, an empty result
   * for a live stream already seen, asset tags for bundled files, and file tags otherwise. With no
   * pending item an error runnable is posted.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      updateTrackInfoViews();
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasNewLastBad(item.uri))
          {
            this.pendingItem = item;
            MetadataTask.LookupListener metadataListener = new Audio115595TrackInfoLookupListener(this, item);
            MetadataTask metadataTask = new MetadataTask(metadataListener);
            this.infoTask = metadataTask;
            // The task receives the stream uri; results go to the listener built with this
            // activity and the item.
            metadataTask.execute(new String[] { item.uri });
          }
          else
          {
            // An already-seen uri skips the metadata query and shows the dialog with empty
            // metadata.
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else
        {
          this.pendingItem = item;
          TagInfoCallback infoListener = new Audio115595TrackInfoTagCallback(this, item);
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
            this.infoTask = assetTask;
            try
            {
              String filename = item.uri;
              String rootFolder = this.playlist != null ? this.playlist.folder : null;
              // Asset paths are relative to the playlist folder. Example: folder music and uri
              // a.mp3 open music/a.mp3; a null or empty folder opens a.mp3.
              filename = (rootFolder != null) && (!"".equals(rootFolder)) ? rootFolder + "/" + filename : filename;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the lookup state is cleared and a fallback runnable
              // for the item is posted instead.
              e.printStackTrace();
              this.infoTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Audio115595TrackInfoFallback(this, item));
              }
            }
          }
          else
          {
            FileTrackInfoTask fileTask = new FileTrackInfoTask(infoListener);
            this.infoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null) {
        // No pending item, so an error runnable is posted instead of a lookup.
        this.handler.post(new Audio115595TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Ends a track-info lookup: forgets the finished task and its pending item.
   */
  void resetTrackInfo()
  {
    infoTask = null;
    pendingItem = null;
  }

  /**
   * Makes dialog 2 open scrolled to the top.
   */
  void prepareTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Fills dialog 2's views from the track-info fields, hiding the empty sections.
   */
  void updateTrackInfoViews()
  {
    // Does nothing before dialog 2 has been created or after it was closed.
    if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
      return;
    }
    TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
    if (text != null) {
      // An empty or null title shows the track_has_no_title text.
      text.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
    }
    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
    text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
    // Each section's heading, divider line and text are shown or hidden together; the same rule
    // repeats for album, year, stream status and description.
    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (text != null)
      {
        text.setText(this.trackInfoArtist);
        text.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
    {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.VISIBLE);
      }
      if (text != null)
      {
        text.setText(this.trackInfoAlbum);
        text.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.GONE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
    {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.VISIBLE);
      }
      if (text != null)
      {
        text.setText(this.trackInfoYear);
        text.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.GONE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
    {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.VISIBLE);
      }
      if (text != null)
      {
        text.setText(this.trackInfoShoutcast);
        text.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.GONE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
    {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.VISIBLE);
      }
      if (text != null)
      {
        text.setText(this.trackInfoDescription);
        text.setVisibility(View.VISIBLE);
        
        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // Posted so the scroll runs after the description text set above has been laid out,
          // restoring the saved offset.
          scrollView.post(new Runnable()
          {
            @Override
            public final void run()
            {
              scrollView.scrollTo(0, Audio115595.this.trackInfoScrollY);
            }
          });
        }
      }
    }
    else
    {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.GONE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.GONE);
      }
      if (text != null) {
        text.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Creates the managed dialogs: 2 is the track-info alert built around trackInfoView, 3 an
   * indeterminate progress dialog shown while info is fetched, and other ids go to the superclass.
   * A managed dialog is created once and reused until removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Object dialog = null;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int id)
        {
          // Either way of closing marks the info as no longer showing, so the flag saved on
          // recreation is false.
          Audio115595.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio115595.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the lookup, clears the pending item and removes
          // dialog 3 so the next request builds a fresh one.
          if (Audio115595.this.infoTask != null)
          {
            Audio115595.this.infoTask.cancel(true);
            Audio115595.this.infoTask = null;
            Audio115595.this.pendingItem = null;
            Audio115595.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return (Dialog)dialog;
  }
  
  /**
   * Checks the submenu entry that matches the current modes each time the menu opens: SEQUENTIAL
   * checks off and any other shuffle mode on; ONE_TRACK checks single, ALL_TRACKS all and anything
   * else off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        int shuffleId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        item = subMenu.findItem(shuffleId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int repeatId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK: 
          repeatId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        item = subMenu.findItem(repeatId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share stays in the action bar when enabled and is removed from the menu otherwise.
    if (this.shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a progress request made
    // before the menu existed is applied now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      // Clearing the field makes showRefreshAction defer instead of touching a removed item.
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Handles options items. Repeat choices count as handled only with a playlist. Share prefers the
   * service's now-playing text, then the playlist's current track, then the default source name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      handled = true;
      // Scrolls to the current track, or tells the user there is none.
      if ((this.playlist != null) && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
        this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.refresh: 
      handled = true;
      // Saves the scroll position so the rebuilt list can return to it, then starts expansion.
      saveScrollPosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        handled = true;
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
        setRepeatMode(loopMode, null);
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        handled = true;
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(loopMode, null);
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        handled = true;
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(loopMode, null);
      }
      break;
    case R.id.stop: 
      handled = true;
      if (this.audioService != null)
      {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
          .getClass());
        startService(intent);
      }
      break;
    case R.id.share: 
      handled = true;
      String sharedText = "";
      // When the service has a track, its now-playing text is used unless it is empty or reads
      // no_track, and a URL track's address is appended after a space.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && 
          (!title.equals(getString(R.string.no_track)))) {
          sharedText = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem currentSong = this.audioService.getCurrentItem();
        if ((null != currentSong) && (currentSong.isUrl()))
        {
          if (sharedText.length() > 0) {
            sharedText = sharedText + " ";
          }
          sharedText = sharedText + currentSong.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem currentSong = this.playlist.getCurrentItem();
        sharedText = formatNowPlaying(currentSong);
      }
      // With no text from either source, the share text names the default source.
      if (sharedText.length() == 0) {
        sharedText = getString(R.string.listening_to, new Object[] { NowPlayingNames.getName(this, this.sourceId) });
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
      startActivity(sendIntent);
      break;
    default: 
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Routes long-press choices by group id; the item id carries the track index. Groups 1 to 3 set
   * sounds after the write-settings and storage steps, 4 shares, 6 opens track info, 11 to 13 and
   * 19 manage the cache, 14 to 18 control playback.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int idx = item.getItemId();
    // A -1 id carries no track index, so the superclass handles it.
    if (idx == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    case 6: 
      if (null != this.playlist)
      {
        AudioItem infoItem = this.playlist.getItem(idx);
        if (null != infoItem)
        {
          this.pendingItem = infoItem;
          
          // showDialog(3) creates the progress dialog once and calls onPrepareDialog each time,
          // which starts the lookup for pendingItem.
          showDialog(3);
        }
      }
      break;
    case 1: 
      if (this.ringtoneMenuEnabled) {
        // Write-settings access comes first; requestStoragePermission then handles storage and
        // sets the sound.
        if (canWriteSettings()) {
          requestStoragePermission(1, idx);
        } else {
          requestWriteSettingsPermission(1, idx);
        }
      }
      break;
    case 2: 
      if (this.notificationMenuEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(2, idx);
        } else {
          requestWriteSettingsPermission(2, idx);
        }
      }
      break;
    case 3: 
      if (this.alarmMenuEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(3, idx);
        } else {
          requestWriteSettingsPermission(3, idx);
        }
      }
      break;
    case 4: 
      if (this.shareMenuEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem currentSong = this.playlist.getItem(idx);
          if (currentSong != null)
          {
            // Shares the chosen row's track, which need not be the one playing.
            String sharedText = formatNowPlaying(currentSong);
            if (sharedText.length() == 0) {
              sharedText = getString(R.string.listening_to, new Object[] { NowPlayingNames.getName(this, this.sourceId) });
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
        if (null != intent) {
          startActivity(intent);
        }
      }
      break;
    case 11: 
      if (null != this.playlist)
      {
        AudioItem audioItem = this.playlist.getItem(idx);
        if ((null != audioItem) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets a new request code; with flags 0 an existing PendingIntent
          // with the same code and an equal intent would be returned with its old extras.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.calrera.muraioffline.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", idx);
          // Player type 0, the same value onStart and the play button send.
          playIntent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio115595_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.calrera.muraioffline.extra.TITLE", title);
          }
          Intent loadIntent = Audio115595_PlaylistManager.createLoadIntent(this, "Audio115595_playlist.json");
          // The play request carries a PendingIntent that reloads this playlist from its json
          // file.
          playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service downloads directly; otherwise the DOWNLOAD action is sent with
            // the uri and the play intent to run afterwards.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent intent2 = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              intent2.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
              intent2.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", true);
              intent2.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(intent2);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12: 
      if (null != this.playlist)
      {
        AudioItem audioItem = this.playlist.getItem(idx);
        // Same eligibility as the download-and-play choice: cacheable and not a live stream.
        if ((null != audioItem) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            
            intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
            
            intent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.audioCacheService.downloadIfAbsent(audioItem.uri);
          }
        }
      }
      break;
    case 13: 
      // Cancelling needs the bound cache service; without it nothing happens.
      if ((null != this.playlist) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(idx);
        if (null != audioItem) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(idx);
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case 16: 
      // Pause applies only when this list is playing and idx is its current track; other rows are
      // ignored.
      if ((this.audioService != null) && (this.playlist != null) && 
        (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(idx)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
          .getClass());
        startService(intent);
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && 
        (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(idx)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
          .getClass());
        startService(intent);
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean needRefresh = false;
        // For the current track of this list the service seeks to 0 and the cached size is reset;
        // for any other track only the cached size is reset, when a cache service exists.
        if ((this.playlist.matches(this.audioService.getPlaylist())) && 
          (this.playlist.isCurrentIndex(idx)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemSize(this.playlist.getUri(idx), 0);
          }
          needRefresh = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemSize(this.playlist.getUri(idx), 0);
          needRefresh = true;
        }
        if (needRefresh)
        {
          // Redrawn only when something changed.
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: 
      if (null != this.playlist)
      {
        AudioItem audioItem = this.playlist.getItem(idx);
        if (null != audioItem) {
          if (this.audioCacheService == null)
          {
            // Without a bound cache service the deletion is sent as a DELETE action.
            Intent intent1 = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent1.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
            startService(intent1);
          }
          else
          {
            this.audioCacheService.deleteCache(audioItem.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Every listed group reports true, even when its checks stopped it early.
    return true;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty result array means the request was interrupted and counts as refusal.
    // pendingTrackIndex carries the track index stored by requestStoragePermission.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared for every request code, including ones passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists re-sync after a restart: EXPANDED status starts a new expansion,
    // SAVED reloads with a one-day maximum age, and other statuses do nothing.
    if (this.playlistExpandable)
    {
      // The ad refresh also runs only for expandable playlists.
      AdManager.refresh();
      
      PlaylistStatus status = Audio115595_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  /**
   * Binds to the player service unless a binding exists or is pending, registers the three local
   * receivers if absent, and refreshes the controls, which show no track until the connection
   * arrives.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The START action with player type 0 is bound with BIND_AUTO_CREATE, so the service is
      // created if it is not running.
      Intent intent = new Intent("com.calrera.muraioffline.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");
      filter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.calrera.muraioffline.broadcast.ERROR");
      // Local broadcasts stay inside this app; each filter lists the actions its receiver tests.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }
  
  /**
   * Stores the dialog, lookup, title and refresh state under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view only while it shows; otherwise
    // no offset is saved and onCreate reads 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Marks that state is being handed over for a configuration change; onPause clears the mark
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    // Loads the ad again into the same layout after a delayed load.
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }
  
  /**
   * Routes the transport and indicator buttons by view id. Previous and next go through the
   * service when this list is playing and otherwise only move the playlist's current index and
   * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (null != view)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (null != this.audioService)
        {
          // Play hands this playlist to the service and starts its current index, or 0 with no
          // playlist, from the beginning.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          
          intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          
          intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
          
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (null != this.audioService)
        {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
            .getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (null != this.audioService)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
            .getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService
            .getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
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
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService
            .getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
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
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the manager's broadcasts: LOADED and EXPANDED install its playlist and sync it with
   * the service, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides
   * the refresh action. SAVED needs no work.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service is updated when it has no list or
        // its list matches the old one, so a service playing another list keeps it.
        boolean updateService = (Audio115595.this.audioService != null) && ((Audio115595.this.audioService.getPlaylist() == null) || (Audio115595.this.audioService.getPlaylist().matches(Audio115595.this.playlist)));
        
        // Modes are read before replacement so the saved preferences win over whatever the loaded
        // playlist carries.
        Playlist.RepeatMode repeatMode = Audio115595.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio115595.this.getShuffleMode();
        
        Playlist loadedPlaylist = Audio115595_PlaylistManager.getCurrentPlaylist();
        if (null != loadedPlaylist)
        {
          Audio115595.this.playlist = loadedPlaylist;
          Audio115595.this.playlist.repeatMode = repeatMode;
          Audio115595.this.playlist.shuffleMode = shuffleMode;
          Audio115595.this.syncPlaylistWithService(Audio115595.this.playlist);
          Audio115595.this.refreshList();
          Audio115595.this.updateModeIcons();
          // Saved back at once after loading.
          Audio115595.this.savePlaylist();
          if (updateService)
          {
            Audio115595.this.audioService.setPlaylist(Audio115595.this.playlist);
            Audio115595.this.audioService.startPosition = 0;
          }
          Audio115595.this.refreshPlaybackUi();
          // A paused track from this list blinks its time label, as in onServiceConnected.
          if ((Audio115595.this.audioService != null) && 
            (Audio115595.this.isPlayingThisPlaylist()) && 
            (Audio115595.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio115595.this.startBlink();
          }
        }
      }
      else if ("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio115595.this.expandPlaylist();
      }
      else if ("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = (Audio115595.this.audioService != null) && ((Audio115595.this.audioService.getPlaylist() == null) || (Audio115595.this.audioService.getPlaylist().matches(Audio115595.this.playlist)));
        Playlist.RepeatMode repeatMode = Audio115595.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio115595.this.getShuffleMode();
        
        Playlist loadedPlaylist = Audio115595_PlaylistManager.getCurrentPlaylist();
        if (null != loadedPlaylist)
        {
          Audio115595.this.playlist = loadedPlaylist;
          Audio115595.this.playlist.repeatMode = repeatMode;
          Audio115595.this.playlist.shuffleMode = shuffleMode;
          Audio115595.this.syncPlaylistWithService(Audio115595.this.playlist);
          Audio115595.this.refreshList();
          Audio115595.this.updateModeIcons();
          if (updateService)
          {
            Audio115595.this.audioService.setPlaylist(Audio115595.this.playlist);
            Audio115595.this.audioService.startPosition = 0;
          }
        }
        // Hidden even when no playlist came back.
        Audio115595.this.hideRefreshAction();
      }
      else if ((!"com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && 
        ("com.calrera.muraioffline.Audio115595.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Enum.valueOf throws if the status string names no PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            Audio115595.this.hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Follows the player's broadcasts, but only while this activity's playlist is the one the
   * service plays.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio115595.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
        intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
        
        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null or any
        // other text.
        AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(stateName);
        switch (newPlaybackState)
        {
        // Preparing shows the pause button and a zeroed time, with the new title.
        case Preparing: 
          if (Audio115595.this.audioService != null) {
            Audio115595.this.setTrackTitle(Audio115595.this.audioService.getNowPlayingText());
          }
          Audio115595.this.updatePlayPauseButtons(true);
          Audio115595.this.resetBlink();
          if (Audio115595.this.seekBar != null) {
            Audio115595.this.seekBar.setProgress(0);
          }
          Audio115595.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Audio115595.this.resetSeekBar();
          Audio115595.this.updatePlayPauseButtons(false);
          Audio115595.this.resetBlink();
          // Stopping blanks the title unless it already reads no_track.
          if ((Audio115595.this.statusText != null) && 
            (!Audio115595.this.statusText.equals(Audio115595.this.getString(R.string.no_track)))) {
            Audio115595.this.setTrackTitle("");
          }
          break;
        case Playing: 
          // Playing refreshes all controls, which also restarts the progress updater.
          Audio115595.this.refreshPlaybackUi();
          Audio115595.this.updatePlayPauseButtons(true);
          Audio115595.this.resetBlink();
          break;
        case Paused: 
          Audio115595.this.updatePlayPauseButtons(false);
          // Pausing blinks the time label until play or stop resets it.
          Audio115595.this.startBlink();
          break;
        default: 
          break;
        }
        // Every state change redraws the list so the row marks follow.
        RecyclerView.Adapter da = Audio115595.this.recyclerView.getAdapter();
        if (da != null) {
          da.notifyDataSetChanged();
        }
      }
      else if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio115595.this.seekBar != null)
        {
          // An absent position extra reads as 0.
          int progress = intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION", 0);
          Audio115595.this.seekBar.setProgress(progress);
          
          String timeText = TimeFormat.format(progress);
          Audio115595.this.setCurrentTime(timeText);
        }
      }
      else if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; when stopped, any other text blanks a title that is not
        // no_track.
        if ((null == text) || (0 == text.length())) {
          text = Audio115595.this.getString(R.string.no_track);
        } else if ((Audio115595.this.audioService != null) && 
          (Audio115595.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if ((Audio115595.this.statusText != null) && 
            (!Audio115595.this.statusText.equals(Audio115595.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        Audio115595.this.setTrackTitle(text);
      }
      else if ((!"com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action)) && 
        ("com.calrera.muraioffline.broadcast.ERROR".equals(action)))
      {
        // An error message replaces the title; without a message the title stays.
        String message = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio115595.this.setTrackTitle(message);
        }
      }
    }
  }
}
