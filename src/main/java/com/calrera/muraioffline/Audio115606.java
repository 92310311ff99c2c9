/*
 * An audio-player screen that lists a playlist built from bundled track arrays and drives a bound
 * playback service, mostly by starting it with action intents. Its control bar shows the seek bar,
 * time labels and the play/pause, previous/next, shuffle and repeat controls. onStart binds the
 * playback service and registers three in-process broadcast receivers, and onStop releases them
 * all and, for expandable playlists, asks the playlist manager service to save. An expandable
 * playlist is loaded or expanded through that manager, whose broadcasts replace the activity's
 * playlist and sync it into the playback service. Context and options menus lead to playback,
 * cache download and delete, set-as-sound with its permission steps, sharing, and a track-info
 * dialog filled by background lookups.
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
import android.support.v4.view.MenuItemCompat;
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
 * Listens to its own control-bar buttons as View.OnClickListener, and to row taps and row
 * context-menu creation from the playlist adapter. Fields marked -1 below mean "unset" or "nothing
 * pending" throughout.
 */
public class Audio115606 extends 
        AndromoActivity
    implements 
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 until onCreate swaps in NowPlayingNames.getDefaultId; the station name for this id
     * becomes the share text when no track text can be built.
     */
    int        stationId                       =      -1;

    /**
     * Only written when onToolbarSwatchReady receives a colour other than -1, and then painted
     * onto the music-controls background.
     */
    private int              toolbarColor;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) whose sound change waits
     * on a permission step; -1 when none waits.
     */
    private int              pendingPermissionType  =      -1;
    /**
     * Playlist position paired with pendingPermissionType; both are set together and every
     * completion or cancel path resets both to -1.
     */
    private int              pendingPermissionTrack =      -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType       playerType             =      PlayerType.STREAM;

    /**
     * When true the share menu item is forced into the toolbar with its icon; when false it is
     * removed from the menu.
     */
    private boolean          showShareAction        =      true;

    /**
     * Group id of the track-info entry; the other entries use literal groups 1 to 4, and
     * onContextItemSelected switches on these same numbers.
     */
    private static final int CONTEXT_TRACK_INFO              =       6;

    /**
     * Static, so every instance shares one helper; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker      =      new AndromoActivity.ActivityHelper();

    private static boolean                        sFirstResume       =      true;

    /**
     * Taken from the binder in onServiceConnected and kept after unbinding until onDestroy clears
     * it, so most code checks it for null rather than trusting serviceBound.
     */
    private AudioService             audioService;
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps a second
     * registration from happening.
     */
    private AudioServiceReceiver     audioServiceReceiver;
    private PlaylistManagerReceiver  playlistManagerReceiver;
    private SetRingtoneReceiver      setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop so a background sync never outlives the visible activity.
     */
    private CacheSyncTask            cacheSyncTask;
    /**
     * The list this screen shows. It may be swapped for the service's own instance on connect, or
     * for the manager's current playlist when a load or expand finishes.
     */
    private Playlist                 playlist;

    /**
     * Null until the cache connection delivers the service; cache actions then fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService        audioCacheService;
    private CacheClient              cacheClient;

    /**
     * Re-found by updatePlaybackUi and resetSeekBar because onStop sets it to null.
     */
    private SeekBar                  seekBar;
    private TextView                 currentTimeView;
    private TextView                 totalTimeView;
    private TextView                 trackTitleView;

    /**
     * Remembers that refresh progress was requested while no refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is built. Saved across recreation.
     */
    private boolean                  progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean                  refreshNeeded;

    private ImageButton              playButton;
    private ImageButton              pauseButton;

    /**
     * The six trackInfo strings are the text of dialog 2; they are saved and restored with the
     * instance state so a recreated dialog shows the same content.
     */
    String                           trackInfoTitle;
    String                           trackInfoAlbum;
    String                           trackInfoArtist;
    String                           trackInfoYear;
    String                           trackInfoShoutcast;
    String                           trackInfoDescription;
    /**
     * Root view of dialog 2, kept so updateTrackInfoViews and onSaveInstanceState can find its
     * child views.
     */
    private View                     trackInfoView;
    /**
     * Scroll offset of dialog 2's scroll view; captured on save and reapplied after the
     * description text is set.
     */
    int                              trackInfoScrollY;

    /**
     * Decides the playlist path: expandable lists go through the manager service and are saved in
     * onStop, others are built directly from resources.
     */
    private boolean                  playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate clears it and
     * onServiceConnected or refreshListAdapter consumes it.
     */
    private boolean                  autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean                  retainingInstance;

    /**
     * Non-null only while the options menu keeps the refresh item; show and hide refresh progress
     * expand or collapse its action view.
     */
    private MenuItem                 refreshMenuItem;

    /**
     * The item whose info is being fetched; non-null marks a lookup in progress, and it is saved
     * as a parcelable so onCreate can tell one was running.
     */
    AudioItem                        trackInfoItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask                    trackInfoTask;
    /**
     * A stream URL compared by hasNewHtml; a live stream whose uri equals it skips the metadata
     * task and shows empty metadata.
     */
    volatile String                  lastBadHtml;

    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast                =    null;

    protected RecyclerView         recyclerView;

    protected LinearLayoutManager  layoutManager;

    /**
     * True while dialog 2 should be displayed; its OK button and cancel clear it, and
     * updateTrackInfoViews fills views only while it is set.
     */
    boolean                          showingTrackInfo;

    /**
     * Both colours are rewritten by applyThemeColors, which onCreate and onToolbarSwatchReady
     * call; accentColor is always set there, normalColor only when a colour is passed or the
     * toolbar theme attribute resolves.
     */
    private int                      normalColor            =   -536870913;
    private int                      accentColor            =   -536870913;

    /**
     * serviceBound turns true only in the connection callback, while serviceBindRequested marks a
     * bind in flight, so onStart never issues a second bindService before the first connects.
     */
    private boolean                  serviceBound           =   false;
    private boolean                  serviceBindRequested   =   false;

    /**
     * Each flag gates both the context-menu entry and its handler; the ringtone entry also needs
     * telephony.
     */
    private boolean                  ringtoneAllowed        =     true;
    private boolean                  notificationAllowed    =     true;
    private boolean                  alarmAllowed           =     true;
    private boolean                  shareAllowed           =     true;

    /**
     * Last text given to setTrackTitleText, kept even when the view is missing; compared with the
     * no_track string to decide whether newer text may overwrite it.
     */
    private String               statusText;
    /**
     * Blink phase toggled by blinkTimer on each tick.
     */
    private boolean              timeLabelVisible       =  false;

    /**
     * Created with the looper of the thread that constructs the activity, so posted track-info
     * runnables run on that thread.
     */
    private final Handler        mainHandler            =  new Handler();

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int                  displayRotation        =    -1;
    /**
     * Position from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
     * onServiceConnected or refreshListAdapter.
     */
    private int                  autoPlayTrack          =    -1;

    /**
     * Reconciles the activity's playlist with the service's when binding completes, then runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference; the result may be null, so
            // every later use is guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Drawn first so the controls match the service before the playlist hand-off below.
            updatePlaybackUi();

            // A paused service on this playlist shows a blinking time label, matching the
            // receiver's Paused case.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            
            // With no playlist yet nothing is handed over and auto-play stays pending until
            // refreshListAdapter runs.
            if (playlist != null) {
                if (audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service is given this playlist without auto-play, starting at
                    // position 0.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist; //save anything that may be stored in the service playlist
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Repoints the rows at the service's instance so highlighted state follows
                        // what the service is playing.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track from the launching intent wins over autoPlayPending; both
                    // are cleared so a later reconnect does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Redrawn after connection because both getters may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean                  audioCacheBound;
    /**
     * Same binder pattern as the playback connection, for the cache service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            audioCacheBound = true;

             // Give the cache service an opportunity to select a cache
            audioCacheService.selectCache("audio_cache.dat");
            // Folds the per-activity cache file into the cache just selected and removes that
            // file.
            audioCacheService.mergeAndDeleteCache("Audio115606_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // cacheClient is dropped together with the binding.
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. stopTimeBlink stops it
     * and leaves the view visible. timeLabelVisible only changes while the view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the view has been looked up change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible? View.VISIBLE : View.INVISIBLE);

                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms on the seek bar while the service plays. The chain ends once
     * playback stops or the seek bar or service is gone, until updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // A position of -1 means the service has none to report.
            int currentPosition = audioService.getCurrentPosition();

            // With -1 the label falls back to "0:00".
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // The chain continues only while playing; pausing or stopping ends it.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no playback starts.
        if (position < 0) {
            return;
        }

        // Same path as the play context entries: moves the current index, hands the playlist to
        // the service and starts playback.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected reads the position
     * back from getItemId; the group id picks the action.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions or a missing playlist add no entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist. getItem(position);

        // Track info is offered only for a real item; otherwise a generic title is shown and only
        // the sound and share entries remain.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone needs a phone; hasTelephony counts only a device that reports PHONE_TYPE_NONE
        // as lacking one.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R. string.audio_context_menu_ringtone             );
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R. string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share             );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio115606_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return path from the system write-settings screen opened by requestWriteSettingsPermission
     * with request code 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // resultCode is not consulted; the permission is queried again directly.
            if (canWriteSettings()) {
                // Continues the saved request, which next checks storage permission inside
                // setSoundWithPermission.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                // Write access refused: the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Other request codes go on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id; a tap with no service does nothing for play, pause
     * and stop.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                // Play always hands the activity's playlist to the service first, so the service
                // plays this list even if it held another.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(this, audioService.getClass());

                intent.setAction(audioService.getPlayAction());

                // Starts at the playlist's current index, or 0 when there is no playlist.
                if (playlist != null) {
                    intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", playlist.getCurrentIndex());
                }
                else {
                    intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", 0);
                }

                intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent as intents to the bound service's class.
            if (audioService != null) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getPauseAction());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getStopAction());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this list, previous goes to the service; otherwise only the
            // local cursor moves and rows are redrawn, and nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getPreviousAction());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: service action when playing this list, else a manual local
            // advance.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this, audioService.getClass());
                intent.setAction(audioService.getNextAction());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode nextMode = getRepeatMode();

            switch (nextMode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextMode,getString(R.string.repeating_current_song                      ));
                    break;
                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextMode,getString(R.string.repeating_all_songs                         ));
                    break;
                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextMode,getString(R.string.repeat_is_off                               ));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every handled group returns true, even when its guards let nothing happen; unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position given when the menu was built.
        int position = item.getItemId();

        // -1 means the entry carries no position and belongs to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog for
            // id 3 starts the actual lookup.
            case CONTEXT_TRACK_INFO: {

                AudioItem selectedItem = null;

                if (playlist != null) {
                    selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Groups 1 to 3 need write-settings access first; without it the user is asked and the
            // request is resumed in onActivityResult.
            case 1: {
                if (ringtoneAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Share builds text for the selected row and sends it as plain text through the system
            // chooser flow.
            case 4: {
                if (shareAllowed) {

                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);

                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // An empty built text falls back to the station name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, NowPlayingNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,nowPlayingText      );
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-then-play: the play intent is wrapped in a PendingIntent and handed to the
            // cache download, which fires it when the file is ready. Live streams and
            // non-cacheable items are skipped.
            case 11:{
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Fresh ids keep the two PendingIntents distinct, since PendingIntents
                        // with equal intents and request codes would be reused.
                        int id = IdGenerator.next();
                        Playlist  pl     = playlist;
                        String    title  = selectedItem.title;
                        String    url    = selectedItem.uri;
                        Intent    intent = new Intent("com.calrera.muraioffline.audio.action.PLAY"
                                                     ,null
                                                     ,this
                                                     ,AudioService.class);
                        intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX",position);
                        intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE",0);

                        if (pl != null) {
                            intent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID",pl.id);
                        }

                        // The manager prefix lets the service talk to this activity's playlist
                        // manager.
                        intent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX",Audio115606_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.calrera.muraioffline.extra.TITLE",title);
                        }

                        // A second PendingIntent, carried inside the play intent, reloads the
                        // playlist from its saved JSON file.
                        Intent loadIntent =
                            Audio115606_PlaylistManager.createLoadIntent(this,"Audio115606_playlist.json");

                        int pendingId = IdGenerator.next();

                        intent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT"
                                       ,PendingIntent.getService(this
                                                                ,pendingId
                                                                ,loadIntent
                                                                ,0));
                        // The play PendingIntent takes the first id, which differs from the load
                        // intent's id.
                        pendingId = id;

                        PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this
                                                            ,pendingId
                                                            ,intent
                                                            ,0);

                        if (autoPlayIntent != null) {
                            // A bound cache service gets the call directly; otherwise the same
                            // data is sent in a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(url,false,true,autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD"
                                                                  ,null
                                                                  ,getApplicationContext()
                                                                  ,AudioCacheService.class);

                                downloadIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI",url);
                                downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY",true);
                                downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT",autoPlayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this
                                          ,R.string.error_unable_to_start_audio_service
                                          ,Toast.LENGTH_LONG)
                                 .show();
                        }

                        break;
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Stop applies only when this row is the service's current track on this playlist;
            // other rows are ignored.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(this,audioService.getClass());
                        intent.setAction(audioService.getStopAction());
                        startService(intent);
                    }
                }
                break;
            }
            // Pause uses the same current-track guard as stop.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(this,audioService.getClass());
                        intent.setAction(audioService.getPauseAction());
                        startService(intent);
                    }
                }
                break;
            }
            // Reset: the current track is rewound to 0; in both branches the cache size record is
            // zeroed when the cache service is bound, and rows are redrawn only when something
            // changed.
            case 18: {
                boolean infoChanged = false;

                if (audioService != null && playlist != null) {
                    // For the current track infoChanged is set even without a cache service,
                    // because the seek alone counts as a change.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position)
                                                              ,0);
                        }

                        infoChanged = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position)
                                                              ,0);
                            infoChanged = true;
                        }
                    }

                    if (infoChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE"
                                                           ,null
                                                           ,getApplicationContext()
                                                           ,AudioCacheService.class);
                            cacheIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI"
                                                 ,selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download has no intent fallback; it needs the bound cache service.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Queues a download only if absent; intent fallback sets autoplay to false, unlike
            // group 11.
            case 12: {
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD"
                                                           ,null
                                                           ,getApplicationContext()
                                                           ,AudioCacheService.class);
                            cacheIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI"
                                                 ,selectedItem.uri);
                            cacheIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY"
                                                 ,false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by all handled groups, so the menu closes as consumed.
        return true;
    }

    /**
     * Builds the controls, restores saved state, reads auto-play from the intent and chooses how
     * the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched before anything can start and register receivers in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio115606_activity_title);

        // The control bar is inflated into the stub; with NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();
            if (stubContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still unset.
        if (stationId == -1) {
            stationId = NowPlayingNames.getDefaultId(this);
        }

        boolean showingTrackInfoState = false;
        
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
             showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
             showingTrackInfo      = showingTrackInfoState;
             lastBadHtml           = savedInstanceState.getString("LastBad7Html"    );
             trackInfoItem         = savedInstanceState.
                                             getParcelable("GettingTrackInfo"        );
             // A saved lookup item counts as track info being shown, which sets the playlist age
             // limit to 0 below.
             if (trackInfoItem != null) {
                 showingTrackInfoState = true;
             }
             trackInfoTitle        = savedInstanceState.getString ("TrackInfoTitle"  );
             trackInfoAlbum        = savedInstanceState.getString ("TrackInfoAlbum"  );
             trackInfoArtist       = savedInstanceState.getString ("TrackInfoArtist" );
             trackInfoYear         = savedInstanceState.getString ("TrackInfoYear"   );
             trackInfoShoutcast    = savedInstanceState.getString ("TrackInfoShoutcast");
             trackInfoDescription  = savedInstanceState.getString ("TrackInfoDescription" );
             trackInfoScrollY      = savedInstanceState.
                                          getInt    ("TrackInfoScrollY",0                 );
             statusText            = savedInstanceState.getString ("StatusText");
             // The restored title text is pushed back into the view, since setTrackTitleText also
             // re-sets statusText.
             if (statusText != null) {
                 setTrackTitleText(statusText);
             }
             progressWhenReady     = savedInstanceState.
                                           getBoolean("StartProgressWhenActionReady"       );
             refreshNeeded         = savedInstanceState.
                                           getBoolean("NeedRefreshAction");
             playlistExpandable    = savedInstanceState.
                                           getBoolean("PlaylistIsExpandable"               );
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack".
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is never pending after a create; only an explicit track can
        // auto-play.
        autoPlayPending = false;

        // When the manager is idle a load starts or the list is built now; when it is already
        // loading or expanding, the result arrives later by broadcast.
        if (!Audio115606_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this
                           ,R.array.Audio115606_track_types
                           ,R.array.Audio115606_track_files);

            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the options menu.
                refreshNeeded = true;

                // With track info shown or pending the limit is 0.
                long maxAgeMillis = (!showingTrackInfo && !showingTrackInfoState)? DateUtils.DAY_IN_MILLIS : 0L;
                // Sends the age limit with the load; DAY_IN_MILLIS is 86,400,000 ms. A NOT_LOADED
                // reply triggers expansion.
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key as in expandPlaylist, so both paths produce the same playlist
                // identity for matching.
                expander.playlistKey = "Audio115606/playlist_7";
                Playlist.PlaylistExpander trackExpander =
                        expander.loadResources(this
                                ,R.array.Audio115606_track_files
                                ,R.array.Audio115606_track_titles
                                ,R.array.Audio115606_track_descriptions
                                ,R.array.Audio115606_track_types);
                // Takes the current persisted modes so the built list starts in the user's shuffle
                // and repeat state.
                trackExpander.source            = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode       = getShuffleMode();
                trackExpander.repeatMode        = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Shown at once, since no manager round trip is involved.
                refreshListAdapter();
            }
        }
        else {
            // Only a fresh start recomputes these; a recreation keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this
                               ,R.array.Audio115606_track_types
                               ,R.array.Audio115606_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in flight shows refresh progress, or records the request until
            // the menu exists.
            if (Audio115606_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no vibrant colour, so applyThemeColors derives colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, 3 is the indeterminate progress shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so updateTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or cancel both clear the flag that gates refilling and
                            // saving.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the lookup and clears its item; removeDialog makes
                // the next showDialog(3) build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;
            default:
                // Unknown ids fall through to the base class.
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Adds share and refresh only as the current flags allow, and resumes refresh progress
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; its reference is cleared otherwise
        // so show and hide refresh do nothing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base class's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Binding and receivers are already released in onStop; only the lookup and references remain
     * to drop here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem  = null;
        audioService   = null;

        super.onDestroy();
    }

    /**
     * Shuffle cases leave handled false, so those items also go to super; repeat cases count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(this,audioService.getClass());
                    intent.setAction(audioService.getStopAction());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved before expansion replaces the list, so
            // refreshListAdapter can restore it.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Scrolls to the current track, or toasts when there is none.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text, then the playlist's current item, then
            // the station name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, (currentTrack));
                    }

                    // For URL items the uri is appended after a space, or stands alone when no
                    // title text was added.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        nowPlayingText += (nowPlayingText.length() > 0)? " " : "";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, NowPlayingNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,nowPlayingText      );

                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and current track are stored whenever the screen leaves the foreground.
        saveListPosition();

        // Cleared here, after any retain call in the same configuration change.
        retainingInstance = false;
    }

    /**
     * Starts the info lookup for dialog 3 and refills dialog 2; each lookup ends in showTrackInfo
     * or a posted fallback or error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                updateTrackInfoViews();
                break;
            case 3: 
                    // The stored item is read once; a null item posts the error runnable instead.
                    final AudioItem item = trackInfoItem;

                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // A live stream whose uri equals lastBadHtml skips the network lookup
                            // and shows empty metadata at once.
                            if (!hasNewHtml(item.uri)) {
                                showTrackInfo(item,StreamMetadata.empty());
                            }
                            else {
                                trackInfoItem = item;

                                // Otherwise a metadata task fetches stream statistics for the uri,
                                // and its listener reports back to this activity.
                                MetadataTask.LookupListener metadataListener = new TrackInfoLookupListener(this, item);

                                MetadataTask metadataTask = new MetadataTask(metadataListener);
                                trackInfoTask = metadataTask;
                                metadataTask.execute(item.uri);
                            }
                        }
                        else {
                            trackInfoItem = item;
                            TagInfoCallback taggedTrackInfoListener = new TrackInfoTagCallback(this, item);

                            // Bundled assets are read through a file descriptor; other items are
                            // read from their uri by a file task.
                            if (item.isAsset()) {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(taggedTrackInfoListener);
                                trackInfoTask = assetInfoTask;

                                try {

                                    String track  = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;

                                    // The asset path joins the playlist folder and the uri, for
                                    // example "music" and "a.mp3" give "music/a.mp3"; an empty or
                                    // null folder leaves "a.mp3".
                                    String path  = ((folder == null || "".equals(folder)))?
                                                     track : folder + "/" + track;

                                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                    // An unopenable asset ends the lookup and posts a fallback
                                    // that shows what the item itself knows.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new TrackInfoFallback(this, item));
                                    }
                                }
                            }
                            else {
                                FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(taggedTrackInfoListener);
                                trackInfoTask = fileInfoTask;
                                fileInfoTask.execute(item.uri);
                            }
                        }
                    }
                    else {
                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoErrorRunnable(this));
                        }
                    }
                    break;
            default:
                break;
        }
    }

    // A track-info lookup has ended: no task or item is pending any more.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // Dialog 2 opens at the top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Fills dialog 2 from the track-info fields.
    void updateTrackInfoViews() {
        // Only fills views while dialog 2 is meant to be shown and has been built.
        if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // The title row is always shown, with a placeholder when the title is empty.
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine    = trackInfoView.findViewById(R.id.artist_line   );
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text only when its string is non-empty, otherwise all three are GONE.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading      . setVisibility(View.VISIBLE);
                }
                if (artistLine    != null) {
                    artistLine         . setVisibility(View.VISIBLE);
                }
                if (artistText    != null) {
                    artistText.setText(trackInfoArtist             );
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine    != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText    != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine    = trackInfoView.findViewById(R.id.album_line   );
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading           . setVisibility(View.VISIBLE);
                }
                if (albumLine    != null) {
                    albumLine              . setVisibility(View.VISIBLE);
                }
                if (albumText    != null) {
                    albumText.setText(trackInfoAlbum              );
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine    != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText    != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine    = trackInfoView.findViewById(R.id.year_line   );
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading  != null) {
                    yearHeading            . setVisibility(View.VISIBLE);
                }
                if (yearLine     != null) {
                    yearLine               . setVisibility(View.VISIBLE);
                }
                if (yearText     != null) {
                    yearText     . setText(trackInfoYear          );
                    yearText     . setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading  != null) {
                    yearHeading   . setVisibility(View.GONE   );
                }
                if (yearLine     != null) {
                    yearLine      . setVisibility(View.GONE   );
                }
                if (yearText     != null) {
                    yearText      . setVisibility(View.GONE   );
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line   );
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading       . setVisibility(View.VISIBLE);
                }
                if (shoutcastLine    != null) {
                    shoutcastLine          . setVisibility(View.VISIBLE);
                }
                if (shoutcastText    != null) {
                    shoutcastText.setText(trackInfoShoutcast          );
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading  . setVisibility(View.GONE);
                }
                if (shoutcastLine    != null) {
                    shoutcastLine     . setVisibility(View.GONE);
                }
                if (shoutcastText    != null) {
                    shoutcastText     . setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine    = trackInfoView.findViewById(R.id.description_line   );
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading     . setVisibility(View.VISIBLE);
                }
                if (descriptionLine    != null) {
                    descriptionLine        . setVisibility(View.VISIBLE);
                }
                if (descriptionText    != null) {
                    descriptionText.setText(trackInfoDescription      );
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout has measured the new text;
                        // scrolling at once could be clamped to the old height.
                        scrollView.post(
                             new Runnable() {
                                 @Override
                                 public final void run() {
                                     scrollView.scrollTo(0, trackInfoScrollY);
                                 }
                             }
                        );
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading   . setVisibility(View.GONE);
                }
                if (descriptionLine    != null) {
                    descriptionLine      . setVisibility(View.GONE);
                }
                if (descriptionText    != null) {
                    descriptionText      . setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
           SubMenu subMenu = subMenuItem.getSubMenu();
           if (subMenu != null) {
               subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
               if (subMenuItem != null) {
                   subMenuItem.setChecked(true);
               }
           }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
           SubMenu subMenu = subMenuItem.getSubMenu();
           if (subMenu != null) {
               Playlist.RepeatMode repeatMode = getRepeatMode();
               int id = R.id.repeat_mode_off;
               // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
               switch (repeatMode) {
                   case ONE_TRACK: id = R.id.repeat_mode_single; break;
                   case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                   default: break;
               }
               subMenuItem = subMenu.findItem(id);
               if (subMenuItem != null) {
                   subMenuItem.setChecked(true);
               }
           }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setSoundWithPermission when asking for
     * storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only a grant applies the sound; a denial or an empty result array (an
                // interrupted request) does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including ones passed to super.
        pendingPermissionType  = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * After a stop, an expandable playlist is refreshed from the manager's status: EXPANDED starts
     * a new expansion, SAVED reloads with a one-day limit, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio115606_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is in progress, so its presence signals one to onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 shows and its scroll view is found;
        // onCreate otherwise reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString    ("TrackInfoTitle"       , trackInfoTitle      );
        outState.putString    ("TrackInfoAlbum"       , trackInfoAlbum      );
        outState.putString    ("TrackInfoArtist"      , trackInfoArtist     );
        outState.putString    ("TrackInfoYear"        , trackInfoYear       );
        outState.putString    ("TrackInfoShoutcast"   , trackInfoShoutcast  );
        outState.putString    ("TrackInfoDescription" , trackInfoDescription);
        // The refresh and expandable flags are saved so a recreation skips recomputing them while
        // the manager is busy.
        outState.putBoolean   ("StartProgressWhenActionReady", progressWhenReady      );
        outState.putBoolean   ("NeedRefreshAction"      , refreshNeeded        );
        outState.putBoolean   ("PlaylistIsExpandable"   , playlistExpandable   );
        outState.putString    ("StatusText"             , statusText           );
    }

    /**
     * Binds the playback service, registers the three receivers on the local broadcast manager,
     * and draws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already requested is not repeated; onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.calrera.muraioffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE",0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // arrives later.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, so onStart never registers one twice; local
        // broadcasts reach only this process.
        if (audioServiceReceiver == null) {
             IntentFilter filter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");
                   filter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
                   filter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
                   filter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
                   filter.addAction("com.calrera.muraioffline.broadcast.ERROR");
                   filter.addCategory(Intent.CATEGORY_DEFAULT);

             audioServiceReceiver = new AudioServiceReceiver();

             if (audioServiceReceiver != null) {
                 broadcastManager.registerReceiver(audioServiceReceiver, filter);
             }
         }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");
                 filter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
                 filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_LOADED");
                 filter.addAction("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                 filter.addAction("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_SAVED");
                 filter.addAction("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                 filter.addAction("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.ERROR");
                 filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Drawn from the current service reference; onServiceConnected redraws once binding
        // completes.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops cache sync, unbinds, unregisters
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since an expansion here saves
        // afterwards.
        if (playlistExpandable && !Audio115606_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if only a request is pending, so the connection object is released either
        // way.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound         = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
             broadcastManager.unregisterReceiver(audioServiceReceiver);
             audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the lazy setters look them up again after the next start.
        trackTitleView  = null;
        seekBar         = null;

        // Collapses refresh progress and clears any remembered request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int vibrantColor) {
        // -1 means no swatch colour; the bar background is only changed for a real colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The vibrant colour, or -1, decides the control colours.
        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Reacts to playback broadcasts, but only while the service holds a playlist matching this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();
            boolean playingThisPlaylist;

            // Broadcasts about another playlist leave this screen untouched.
            playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; a null or unknown value
                // makes valueOf throw.
                String state    =  intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
                intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE",0);
                AudioService.PlaybackState playbackState = 
                    AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Playing: full redraw, pause button shown, time label steady.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    }
                    // Stopped: progress zeroed, play button shown, and the title blanked unless it
                    // already shows no_track.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Paused: play button shown and the time label starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Preparing: the new title is shown and progress reset before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row playing state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition;

                    // A missing position extra counts as 0.
                    currentPosition =
                        intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION",0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(
                       TimeFormat.format(currentPosition));
                }
            }


            else if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a non-empty text is blanked
                // unless the title still shows no_track or nothing.
                String nowPlayingText =  intent.
                    getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && 
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                       if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                       else {
                           nowPlayingText = "";
                       }
                    }
                }

                // setTrackTitleText also records the text in statusText.
                setTrackTitleText(nowPlayingText);
            }


            else if ("com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action)) {
            }


            else if ("com.calrera.muraioffline.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when present.
                String errorMessage =  intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }


    /**
     * Registered for both ringtone-service results; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Reconciles cache records with files on disk and with current playback in the background;
     * onPostExecute redraws rows when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * The activity whose playlist and services the task reads.
         */
        Audio115606 activity;

        /**
         * Returns true if any cache record was changed; checks isCancelled before each item so a
         * cancel from onStop stops at the next item.
         */
        @Override
        protected final Boolean doInBackground(Object... args) {

            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When cache use is disallowed every cached file is treated as missing, so
                // downloaded flags are cleared below.
                boolean allowCacheUse = NetworkPolicy.isCacheAvailable();
                boolean allowDownloads = NetworkPolicy.canDownload();
                // With the playback service present, playing states are reconciled too; without it
                // only file checks run.
                if (activity.audioService != null) {
                    boolean       isPlayingPlaylist =
                                      activity.playlist.matches(activity.audioService.getPlaylist());
                    // The empty item is a placeholder when another playlist is playing, so no row
                    // is matched as current.
                    AudioItem currentlyPlayingItem  =
                        isPlayingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++) {
                       if (isCancelled()) {
                           break;
                       }

                       AudioItem nextItem = activity.playlist.getItem(i);
                       if (nextItem != null) {
                           String  uri            = nextItem.uri;
                           boolean isCurrentTrack = nextItem.isSameAs(currentlyPlayingItem);

                           if (activity.audioCacheService.hasItem(uri)) {
                               CacheItem cacheItem;

                               cacheItem = activity.audioCacheService.getCacheItem(uri);

                               // Flagged as downloaded but the file is gone: the flag is cleared.
                               if (cacheItem.downloaded) {
                                   boolean fileExists =
                                           allowCacheUse && activity.cachedFileExists(cacheItem.fileName);

                                   if (!fileExists) {
                                       activity.audioCacheService.setItemFlag(uri, false);
                                       result = true;
                                   }
                               }
                               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                   // State says DOWNLOADED but no flag: a present file sets the
                                   // flag, a missing one resets the state to NONE.
                                   boolean fileExists =
                                           allowCacheUse && activity.cachedFileExists(cacheItem.fileName);

                                   if (fileExists) {
                                       activity.audioCacheService.setItemFlag(uri, true);
                                   }
                                   else {
                                       activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                   }
                                   result = true;
                               }

                               CacheItem.CacheState state = cacheItem.state;

                               // Queued items are started only when downloads are allowed, and
                               // never for live or non-cacheable items.
                               if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                   if (nextItem.isCacheable() && !nextItem.type.isLiveStream()) {
                                           activity.audioCacheService.downloadIfAbsent(nextItem.uri);
                                   }
                               }
                               else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                   // A row still marked playing or streaming that is not the
                                   // current track is set to STOPPED.
                                   if (!isPlayingPlaylist || !isCurrentTrack) {
                                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                           result = true;
                                   }
                               }
                           }

                           // The current track takes its state from the service: STREAMING or
                           // PLAYING while playing, PAUSED when paused; a stopped service leaves
                           // it unchanged.
                           if (isPlayingPlaylist && isCurrentTrack) {
                               CacheItem.CacheState playState;

                               if (activity.audioService.isPlaying()) {
                                   if (activity.audioService.isStreaming()) {
                                       playState = CacheItem.CacheState.STREAMING;
                                       activity.audioCacheService.setItemStatus(uri, playState);
                                       result = true;
                                   }
                                   else {
                                       playState = CacheItem.CacheState.PLAYING;
                                       activity.audioCacheService.setItemStatus(uri, playState);
                                       result = true;
                                   }
                               }
                               else if (activity.audioService.isPaused()) {
                                       playState = CacheItem.CacheState.PAUSED;
                                       activity.audioCacheService.setItemStatus(uri, playState);
                                       result = true;
                               }
                           }
                       }
                    }
                }
                else {
                    // Without a service only the file-versus-flag checks run, as in the first
                    // branch.
                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++) {
                       if (isCancelled()) {
                           break;
                       }

                       AudioItem nextItem = activity.playlist.getItem(i);
                       if (nextItem != null) {
                           String  uri            = nextItem.uri;

                           if (activity.audioCacheService.hasItem(uri)) {
                               CacheItem cacheItem;

                               cacheItem = activity.audioCacheService.getCacheItem(uri);

                               if (cacheItem.downloaded) {
                                   boolean fileExists =
                                           allowCacheUse && activity.cachedFileExists(cacheItem.fileName);

                                   if (!fileExists) {
                                       activity.audioCacheService.setItemFlag(uri, false);
                                       result = true;
                                   }
                               }
                               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                   boolean fileExists =
                                           allowCacheUse && activity.cachedFileExists(cacheItem.fileName);

                                   if (fileExists) {
                                       activity.audioCacheService.setItemFlag(uri, true);
                                   }
                                   else {
                                       activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                   }
                                   result = true;
                               }
                           }
                       }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            // A cancelled task never redraws; an unchanged result skips the redraw.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Applies playlist manager results: a finished load or expansion replaces the playlist,
     * NOT_LOADED triggers an expansion, and an expansion error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the swap: true when the service has no playlist or is on the old
                // one, so it may follow the new list.
                boolean playerWasPlayingOldPlaylist =
                           (audioService != null                                           &&
                            (audioService.getPlaylist() == null                            ||
                             audioService.getPlaylist().matches(Audio115606.this.playlist  )));

                // The user's modes are read first and copied onto the new list, because the
                // manager's list may carry different ones.
                Playlist.RepeatMode  repeatMode  = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio115606_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio115606.this.playlist = playlist;
                    Audio115606.this.playlist.repeatMode  = repeatMode;
                    Audio115606.this.playlist.shuffleMode = shuffleMode;

                    // Gives the new list to the service, keeping its playing track selected where
                    // possible.
                    syncServicePlaylist(Audio115606.this.playlist);

                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again with the current modes and index.
                    savePlaylist();
                    // Re-handed so the service drops any reference to the old list.
                    if (playerWasPlayingOldPlaylist) {
                        audioService.setPlaylist(Audio115606.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on the new list shows the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the playlist is built by expansion instead.
                expandPlaylist();
            }

            else if ("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as a load, without the save, since the expand intent already asks the
                // manager to save afterwards.
                boolean playerWasPlayingOldPlaylist =
                           (audioService != null                                           &&
                            (audioService.getPlaylist() == null                            ||
                             audioService.getPlaylist().matches(Audio115606.this.playlist  )));

                Playlist.RepeatMode  repeatMode  = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio115606_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio115606.this.playlist = playlist;
                    Audio115606.this.playlist.repeatMode  = repeatMode;
                    Audio115606.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio115606.this.playlist);

                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerWasPlayingOldPlaylist) {
                        audioService.setPlaylist(Audio115606.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }

            else if ("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.calrera.muraioffline.Audio115606.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers have already set the activity's playlist to newPlaylist, so this asks
                // whether the service is on a different instance; a service list unrelated to the
                // new one is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is trusted only if its item is what the
                    // service reports as playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Otherwise the playing item is searched in the new list, first as an
                            // item, then by uri. Example: playing at index 4 of the old list and
                            // found at index 6 of the new list, index 6 becomes current.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) { //try alternate url
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // A search that finds nothing leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list carries the service's playback state, which saveListPosition
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached for a null service playlist as well as after the matching path above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the name is
     * resolved to a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Finds the seek bar again if onStop dropped it, then zeroes progress and time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always yields "audio_event".
     */
    private static  String   getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to its label; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        String ret;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : id = R.string.ringtone            ; break;
            case RingtoneManager.TYPE_NOTIFICATION : id = R.string.notification_sound ; break;
            case RingtoneManager.TYPE_ALARM : id = R.string.alarm_sound        ; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        ret = getString(id);

        return ret;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid non-live item, telephony for
     * ringtones; then asks SetRingtoneService to apply it. Each failed check shows its own toast.
     */
    private void setAsSound(int itemPosition, int soundType) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    // Live streams have no file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // The folder lets the ringtone service find bundled tracks; results arrive
                        // as RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM"    ,item                         );
                        intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER"  ,playlist.folder              );
                        intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE" ,soundType                    );
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getSoundTypeLabel(soundType)),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton  = (ImageButton)findViewById(R.id.play );
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the normal colour for the play, pause, previous, next buttons and time and title text,
     * and the accent colour for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int vibrantColor) {
        // -1 takes the toolbar theme's primary colour; if the theme attribute does not resolve,
        // normalColor keeps its previous value.
        if (vibrantColor == -1) {
             int normalColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

             if (normalColorTheme != 0) {
                 vibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, normalColorTheme));
                 normalColor = vibrantColor;
             }
        }
        else {
            normalColor = vibrantColor;
        }

        // The accent falls back to the normal colour unless the theme supplies a secondary colour.
        accentColor = normalColor;

        int accentColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (accentColorTheme != 0) {
            accentColor      = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, accentColorTheme), normalColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(normalColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(normalColor);
        }
    }

    /**
     * Like the other text setters, looks the view up lazily because onStop drops cached views.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String text) {
        // Recorded before the view check so the text survives into the saved state even without a
        // view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * External storage must be mounted before a track can be set as a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses progress if shown and always clears any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards, showing refresh progress until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.calrera.muraioffline.Audio115606.PlaylistManager.action.EXPAND",
                                  null                   ,
                                  getApplicationContext(),
                                  Audio115606_PlaylistManager.class);

        // The manager's current playlist is first set to one built from these expander settings,
        // with the same key and the current modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey        = "Audio115606/playlist_7";
        expander.source            = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode       = getShuffleMode();
        expander.repeatMode        = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio115606_PlaylistManager.setCurrentPlaylist(expander.build());

       // The resource ids travel in the intent so the manager reads the arrays itself.
       int filesResID = R.array.Audio115606_track_files,
           descrResID = R.array.Audio115606_track_descriptions,
           titlesResID = R.array.Audio115606_track_titles,
           typesResID = R.array.Audio115606_track_types;

       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID"      ,filesResID);
       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID"     ,titlesResID);
       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ,descrResID);
       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",typesResID);
       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME"          ,"Audio115606_playlist.json");
       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       startService(intent);
       showRefreshAction();
   }

    /**
     * Asks the manager to load the saved JSON playlist; the reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115606.PlaylistManager.action.LOAD",
                                   null                 ,
                                   this                 ,
                                   Audio115606_PlaylistManager.class);

        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME","Audio115606_playlist.json");
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is set on the manager before the service starts, so the SAVE action
     * writes this list.
     */
    private void savePlaylist() {

       Intent intent = new Intent("com.calrera.muraioffline.Audio115606.PlaylistManager.action.SAVE",
                                  null                 ,
                                  this                 ,
                                  Audio115606_PlaylistManager.class);

       intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME","Audio115606_playlist.json");

       Audio115606_PlaylistManager.setCurrentPlaylist(playlist);

       startService(intent);
   }

    /**
     * Called when a lookup finishes; the dialog work is posted to the main handler, where it
     * closes the progress dialog and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        // Clearing these first marks the lookup as ended before the posted work runs.
        trackInfoTask     = null;
        trackInfoItem     = null;
        Runnable runnable = null;
        if (mainHandler != null) {
            runnable = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    StringBuffer trackInfoText = null;
                    // The shared empty instance is compared by reference and counts as no
                    // metadata.
                    boolean      hasMetaData   = (metadata != null && metadata != StreamMetadata.empty());

                    if (hasMetaData) {
                        trackInfoText = new StringBuffer();

                        String newline = System.getProperty("line.separator");

                        // A song title is added under the item title after a blank line, for
                        // example "Radio", blank line, "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle    = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle    = item.title;
                        }
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoText.append(getString(metadata.online != 0?R.string.metadata_status_online : R.string.metadata_status_offline));
                        trackInfoText.append(newline)
                                     .append(getString(R.string.metadata_current_listeners
                                            ,Integer.valueOf(metadata.currentListeners)
                                            ,Integer.valueOf(metadata.uniqueListeners))
                                     );
                        trackInfoText.append(newline)
                                     .append(getString(R.string.metadata_peak_listeners
                                            ,Integer.valueOf(metadata.peakListeners))
                                     );
                        trackInfoText.append(newline)
                                     .append(getString(R.string.metadata_max_listeners
                                            ,Integer.valueOf(metadata.maxListeners))
                                     );
                        trackInfoText.append(newline)
                                     .append(getString(R.string.metadata_bitrate
                                            ,Integer.valueOf(metadata.bitrate      )));
                    }
                    else {
                        // Without metadata the stream section is empty, so updateTrackInfoViews
                        // hides it.
                        trackInfoTitle    = item.title;
                        trackInfoText     = new StringBuffer();
                    }
                    trackInfoShoutcast    = trackInfoText.toString();
                    // Artist, album and year are blanked, which hides those sections for streams.
                    trackInfoArtist       = "";
                    trackInfoAlbum        = "";
                    trackInfoYear         = "";
                    trackInfoDescription  = item.description;
                    trackInfoScrollY      = 0;
                    showingTrackInfo      = true;
                    // Dialog 2 is shown only after every field is set, since its prepare step
                    // reads them.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            };
            mainHandler.post(runnable);
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
        boolean telephony = 
            (telephonyManager == null ||
             telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return telephony;
    }

    /**
     * Formats an item for sharing, wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String title       = "";

        if (item != null) { 
            if (item.title != null && item.title.length() > 0) {
                title  = item.title;

                String artist = item.artist;
                String album  = item.album ;
                String year   = item.year  ;
                boolean hasArtist =
                   (artist != null && artist.length() > 0)? true : false;
                boolean hasAlbum =
                   (album  != null && album .length() > 0)? true : false;
                boolean hasYear =
                   (year   != null && year  .length() > 0)? true : false;

                // Details go in brackets, separated by commas in the order artist, album, year.
                // Example: "Song", artist "A", year "1999" give "Song (A, 1999)"; album "B" alone
                // gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // URL items get the uri appended after a space.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) { 
                // An untitled item falls back to its uri; a null item leaves the title empty.
                title = item.uri;
            }
        }

        String text = getString(R.string.listening_to, title);
        
        return text;
    }

    /**
     * True when the service holds a matching playlist, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && 
                          playlist != null &&
                          playlist.matches(audioService.getPlaylist()));
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen.
     */
    private void requestWriteSettingsPermission(int menuGroup, int itemPosition) {

        pendingPermissionType  = menuGroup;
        pendingPermissionTrack = itemPosition;

            showConfirmDialog(getString(R.string.write_settings_permission_request)
                             ,new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                                 // Opens the settings page for this app; the result
                                                 // returns to onActivityResult with code 50.
                                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                 intent.setData(Uri.parse("package:com.calrera.muraioffline"));
                                                 startActivityForResult(intent,50);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                             pendingPermissionType  = -1;
                                             pendingPermissionTrack = -1;
                                             //cancel the operation
                                             break;
                                         default:
                                             pendingPermissionType  = -1;
                                             pendingPermissionTrack = -1;
                                             break;
                                     }
                                 }
                             }
                             ,new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     pendingPermissionType  = -1;
                                     pendingPermissionTrack = -1;
                                     //cancel the operation
                                 }
                             });
    }

    /**
     * Needs storage permission before setting the sound; when granted it applies at once and
     * clears the pending request, otherwise it asks and onRequestPermissionsResult finishes the
     * job.
     */
    private void setSoundWithPermission(int menuGroup, final int itemPosition) {
        pendingPermissionType  = menuGroup;
        pendingPermissionTrack = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the request waits behind a confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                         Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                                 ,new DialogInterface.OnClickListener() {
                                     @Override
                                     public final void onClick(DialogInterface dialog, int which) {
                                         switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // The stored pendingPermissionType is used as the
                                                 // request code. It still holds menuGroup unless a
                                                 // cancel path has reset it meanwhile.
                                                 ActivityCompat
                                                    .requestPermissions(Audio115606.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                                 break;
                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 pendingPermissionType  = -1;
                                                 pendingPermissionTrack = -1;
                                                 //cancel the operation
                                                 break;
                                             default:
                                                 pendingPermissionType  = -1;
                                                 pendingPermissionTrack = -1;
                                                 break;
                                         }
                                     }
                                 }
                                 ,new DialogInterface.OnCancelListener() {
                                     @Override
                                     public final void onCancel(DialogInterface dialog) {
                                         pendingPermissionType  = -1;
                                         pendingPermissionTrack = -1;
                                         //cancel the operation
                                     }
                                 });
            }
            else {
                           // The menu group is the request code, mapping back to a sound type in
                           // onRequestPermissionsResult.
                           ActivityCompat
                            .requestPermissions(Audio115606.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        menuGroup);
            }
        }
        else {
            // menu group 3 (alarm) maps to sound type 4
            switch (menuGroup) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because this path finishes without any callback.
            pendingPermissionType   =-1;
            pendingPermissionTrack  =-1;
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator, persists
     * it and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service copy is reshuffled only if its order differs from the local list; when both
        // are the same instance it was already shuffled above.
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded =
                             playlist != null?
                                !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisted under "PLAYLIST_MODE"; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service, local playlist, indicator, then "REPEAT_MODE" in
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                                 repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the accent colour, ONE_TRACK the repeat-one icon in the normal
     * colour, ALL_TRACKS the plain icon in the normal colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SHUFFLE only recolours the current icon to the normal colour; SEQUENTIAL and other modes
     * restore the plain icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Below Android M write access is always granted; from M it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                    Settings.System.canWrite(this)
                   : true
               );
    }

    /**
     * A named preference file for modes, separate from getPreferences, which holds this activity's
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calrera.muraioffline.AudioActivity",MODE_PRIVATE);
    }

    /**
     * The stored value wins; the playlist and service fallbacks run only if no preferences are
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // With nothing stored, loadRepeatMode already gives OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else{
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsString =
                prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefsString);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsString =
                prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefsString);
        }
        return mode;
    }

    /**
     * Redraws the control bar from the service: disabled and reset when the service is not on this
     * playlist, otherwise live position, duration and title.
     */
    private void  updatePlaybackUi() {

        // Looked up on each call because onStop drops the reference.
        seekBar  = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Resets every control and shows no_track when there is no service or it plays another
            // list.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Without a track the bar is enabled but stays at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // An existing title is kept unless it is missing or still no_track.
                    if (trackTitleView == null ||
                        statusText     == null ||
                        statusText.equals(getString(R.string.no_track))) { 
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows as "0:00".
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText =
                            TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int duration = audioService.getDuration();
                    totalTimeText = (duration != -1)?
                                    TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);
                    // Starts the 1-second progress chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set each redraw; a drag seeks only while this playlist is
                // playing, but the time label follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {

                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                        TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // Play and pause follow whether the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise the blinking stops with the
     * label left visible.
     */
    private void  stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays a row: the local index moves first, then the playlist is handed to the service with a
     * play action for that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is taken from the adapter; with no adapter or item nothing plays, though the
        // local index has already moved.
        AudioItem item =
            (adapter != null)? adapter.getItem(position)
                             : null;
        if (item == null) {
           return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

            serviceIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", position);

            startService(serviceIntent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            // An unbound service is bound here, and the connection callback redraws; a bound one
            // redraws now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows the playlist in the list and handles any pending auto-play.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later pointed at each new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio115606));

        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                    playlist.matches(audioService.getPlaylist());

                // Auto-play never interrupts active playback: it starts only when the service is
                // stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play nothing else happens, and the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist =
                    playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist.
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int position =
               layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, when no row is fully visible, is stored as 0.
            position = (position != -1)? position : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                          playlist  .playerState.name());
                        editor.putInt   ("currentTrack"         ,
                                          playlist  .getCurrentIndex(  ));
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the stored row, or row 0 when none is stored.
            int position = prefs.getInt("listIndex",0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Empty or null messages show nothing; others replace the text of the single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            final int duration = Toast.LENGTH_SHORT;

            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
