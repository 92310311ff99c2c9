/*
 * Shows one playlist of audio tracks with a control bar: play, pause, previous, next, a seek bar,
 * and shuffle and repeat indicators. Playback runs in AudioService, which is bound in onStart and
 * unbound in onStop. The activity keeps its own playlist and hands it to the service, or adopts
 * the service's copy when the two match. Playlists are loaded, expanded and saved by
 * Audio115599_PlaylistManager, and the results come back as local broadcasts. A per-row context
 * menu sets a track as ringtone, notification or alarm sound after permission checks, and can also
 * share a track, show its info or drive the cache service. Shuffle and repeat modes persist in
 * shared preferences.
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
import android.graphics.Bitmap;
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
 * The activity is its own click listener for every control-bar button and the item-click and
 * context-menu listener for the PlaylistAdapter rows. The adapter therefore reports row taps to
 * onItemClick and row long-press menus to onCreateItemContextMenu.
 */
@SuppressWarnings("unchecked")
public class Audio115599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar; only stored
     * when the swatch is not -1.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
     * in instance state, and refreshPlaybackUi compares it with the no_track string to decide
     * whether to pull a fresh title from the service.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Every use checks for
     * null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService playerService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop. The
     * null check in onStart stops a second registration when onStart runs again without an onStop
     * in between.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected start AudioCacheService with
     * an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop so that a sync does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per creation of dialog 2 in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. It is captured in onSaveInstanceState,
     * restored after layout by a post in updateTrackInfoViews, and reset to 0 whenever new info is
     * shown so a new dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2. A null or empty value hides that section's heading, divider
     * line and text, and all of them survive rotation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null while a lookup runs, and saving it in
     * instance state lets onCreate treat the screen as restoring track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup (metadata, asset or file task). It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and nulled by showTrackInfoDialog and resetTrackInfo when the
     * lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isChangedHtml. A live stream whose uri equals this value skips the metadata
     * lookup and shows the dialog with empty metadata. Volatile so that a write from any thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager. This gates loading
     * from JSON, the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and a playlist and service are both present, track 0 starts. onServiceConnected
     * and refreshTrackList clear it after use; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands. It is null before the menu exists and when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * consumes it once the item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. OK and cancel clear it, and updateTrackInfoViews
     * fills views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a matching service playlist is adopted, both refer to the
     * same object, so index and mode changes made here are seen by the service.
     */
    private Playlist playlist;
    private CacheClient cacheListener;
    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so the next
     * screen pass finds them again, and playTrack drops trackTitleView to force a title refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1, meaning unset, and onCreate replaces it with NowPlayingNames.getDefaultId. It
     * picks the name used in share text when no track description is available.
     */
    int sourceId = -1;
    /**
     * 1 means ringtone, 2 notification, 3 alarm, and -1 none pending. The same value serves as the
     * storage-permission request code, which is how onRequestPermissionsResult knows which sound
     * type to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row awaiting a permission grant; -1 when nothing is pending. It is cleared together
     * with pendingPermissionType on every exit path of the permission flow.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Placeholder tint values that applyThemeColors overwrites from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Two flags are kept so onStop unbinds whenever bindService was called, even if
     * onServiceConnected has not run yet, and so onStart does not bind a second time while a bind
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both adding the matching context-menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Next visibility for the blink timer tick. It starts false, so the first tick hides the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper. That lets track-info
     * callbacks touch dialogs from whatever thread calls them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 after use so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the bind started in onStart or playTrack, and reconciles the activity's playlist
     * with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference comes from the binder's serviceReference and may still be
            // null; every later step checks playerService.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before any playlist handover so the controls first show what the
            // service is already doing.
            refreshPlaybackUi();
            // A service already paused on this playlist gets the blinking time immediately after
            // rebinding, as after a rotation.
            if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // If the service holds a non-empty playlist, it is adopted only when it matches
                // ours, so a playlist from another screen is left playing untouched. A null or
                // empty service playlist receives ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service instance shares one current index and state; the
                        // adapter is repointed so rows show the service's current track.
                        playlist = servicePlaylist;
                        // startPosition 0 with auto play off is the same pair set before every
                        // handover in this activity, so connecting by itself is not meant to begin
                        // playback.
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }
                // The intent's explicit track wins over the generic auto-play flag. Both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the indicators show the saved modes as soon as the
            // service is reachable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is selected first, then mergeAndDeleteCache is called with
            // this activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio115599_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache listener belongs to the connection and is dropped when the cache service
            // goes away.
            cacheListener = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then inverts it. Starting from false, the ticks
            // give invisible, visible, invisible and so on. Nothing happens until the time view
            // has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself every 1000 ms only while the
     * service reports playing. Pausing or stopping therefore ends the chain without any explicit
     * cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null && seekBar != null) {
                int position = playerService.getCurrentPosition();
                // A position of -1 means the service has none, and the time text falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (playerService.isPlaying()) {
                    // Posting on the seek bar's own queue keeps the updates on the main thread
                    // that owns the views.
                    seekBar.postDelayed(Audio115599.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any artist, album and year are joined in
     * parentheses. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A
     * URL item also gets its uri after a space. An item without a title yields its uri. The result
     * is always passed through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                StringBuilder stringBuilder;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part is added only if at least one of artist, album or year is
                // present; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(label);
                            stringBuilder.append(", ");
                            stringBuilder.append(year);
                            label = stringBuilder.toString();
                        }
                    } else {
                        // Without an artist the album comes first. Album "B" with year "1999"
                        // gives "Song (B, 1999)".
                        if (hasAlbum) {
                            label = label + album;
                            if (hasYear) {
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(label);
                                stringBuilder.append(", ");
                                stringBuilder.append(year);
                                label = stringBuilder.toString();
                            }
                        } else if (hasYear) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(label);
                            stringBuilder.append(year);
                            label = stringBuilder.toString();
                        }
                    }
                    title = label + ")";
                }
                // For links the uri is appended so the recipient of the share can open the stream.
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    } else {
                        text = title;
                    }
                    text = text + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                // Untitled items fall back to the uri; an item with neither title nor uri gives an
                // empty argument to listening_to.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound. The type and row are stored first so that the dialog and
     * permission callbacks, which receive no arguments, can resume. With storage permission
     * already granted, the sound is set immediately. Otherwise a rationale is shown when Android
     * asks for one, or the permission is requested directly, using permissionType as the request
     * code.
     */
    private void requestStorageThenSetRingtone(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Both buttons share this handler, and anything but OK drops the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio115599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio115599.this.pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt goes straight up; the result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Maps the menu's type codes to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value sets nothing.
            switch (permissionType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so nothing remains pending.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115599.PlaylistManager.action.LOAD", null, this, Audio115599_PlaylistManager.class);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115599_playlist.json");
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. Metadata counts only if it is non-null and
     * not the very StreamMetadata.empty() instance, an identity test. A song title goes after two
     * line breaks, for example "Radio", a blank line, then "Tune". The stream block lists status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are blanked
     * so those sections hide.
     */
    private void setStreamTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners})).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners})).append(newline)
                    .append(getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners})).append(newline)
                    .append(getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate}))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup and shows dialog 2. The task state is cleared at once, but the dialog work is
     * posted to the main-thread handler, so callers on any thread are handled. The post removes
     * progress dialog 3, fills the fields, resets the scroll to the top and marks the dialog as
     * showing before showDialog(2), whose onPrepareDialog fills the views.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL uses the secondary colour and SHUFFLE the accent
     * colour; SHUFFLE keeps whatever drawable is already set. Any other mode returns early after
     * applying the secondary tint itself.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
     * under PLAYLIST_MODE and toasts the message if non-empty. Turning shuffle on reorders the
     * activity's playlist right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When hasSameOrder reports the service playlist already in our order, as after
            // adopting the service's instance, it is not shuffled a second time, so the service
            // and the list keep the same order.
            boolean differentPlaylists = (playlist == null || !servicePlaylist.hasSameOrder(playlist));
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (differentPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint. OFF shows the plain icon in the secondary colour, ONE_TRACK
     * the repeat-one icon in accent, and ALL_TRACKS the plain icon in accent. The SRC_IN filter
     * applied after the switch is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, persists it
     * under REPEAT_MODE and toasts a non-empty message. Menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which click neither button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener yesNoHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoHandler).setNegativeButton(android.R.string.cancel, yesNoHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service's playlist is this one;
     * otherwise play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean active = (isPlaying) && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path it maps to
     * exists on disk. CacheSyncTask calls this off the main thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null, every
     * non-null string counts as changed.
     */
    private boolean isChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on devices that need the write-settings grant. It always shows
     * the rationale. OK opens the system screen for this package with request code 50, and
     * onActivityResult continues the flow from there. Any other button or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calrera.muraioffline"));
                        Audio115599.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service, carrying over the service's
     * current track. If the service playlist is neither equal to the field nor a match for the new
     * one, it returns early and leaves the service alone. A null service playlist skips the
     * reconciling and still hands the new playlist over.
     */
    private void applyServicePlaylist(Playlist playlist) {
        if (this.playerService != null && playlist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is kept only if its item is still the one the service is
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // by item and then by uri. For example, a track that moves from row 3 to row 4
                    // after an insertion is found at 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service state so the list shows the current track as playing or
                // paused.
                playlist.playerState = playerService.getState();
            }
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created on first use with empty text and
     * then has its text replaced.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * An iconColor of -1 means "derive from the theme": the accent becomes the primary colour of
     * the toolbar theme, or stays unchanged if the theme attribute is missing. The secondary
     * colour starts equal to the accent and is derived from it when a toolbar theme exists.
     * Transport buttons, title and times use the accent; the shuffle and repeat indicators use the
     * secondary colour.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
                this.accentColor = iconColor;
            }
        } else {
            this.accentColor = iconColor;
        }
        this.secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), this.accentColor);
        }
        ImageView imv = (ImageView) findViewById(R.id.play);
        if (imv != null) {
            imv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imv = (ImageView) findViewById(R.id.pause);
        if (imv != null) {
            imv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        imv = (ImageView) findViewById(R.id.prev);
        if (imv != null) {
            imv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imv = (ImageView) findViewById(R.id.next);
        if (imv != null) {
            imv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imv != null) {
            imv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imv != null) {
            imv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, item found, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own long toast
     * and stops. On success the item, folder and type go to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up only once; a layout without the total-time view is tolerated.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the given row. The playlist index is set first so the service starts from it, and the
     * item is fetched from the adapter to confirm the row exists. Nothing is sent without both an
     * item and a service instance. trackTitleView is nulled so the next refreshPlaybackUi treats
     * the title as unset and pulls it from the service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if ((audioItem != null) && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startPosition = 0;
            this.playerService.setAutoPlay(false);
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // This branch runs only when playerService is still set but serviceBound is false, as
            // after onServiceDisconnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // If not yet bound, the bind reuses the play intent. refreshPlaybackUi then runs
                // from onServiceConnected.
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime; calls before the controls are inflated do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name with an "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Returns the localized name of a sound type and throws IllegalArgumentException for anything
     * other than the three RingtoneManager types.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * statusText is stored before the view lookup so the text survives into saved state even if
     * the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. First, an empty
     * playlist with the saved modes and this owner is installed as the manager's current playlist.
     * Then the file, title, description and type arrays are sent with instructions to save the
     * result as JSON. The refresh progress shows until the EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio115599_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio115599/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio115599_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115599_track_files);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio115599_track_titles);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio115599_track_descriptions);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio115599_track_types);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115599_playlist.json");
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and repointing it
     * after that, and restores the saved scroll position. It then runs any pending auto-play.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio115599));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (playerService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean sameServicePlaylist = playlist.matches(playerService.getPlaylist());
                    // Auto-play starts only if the service is stopped, or paused on a different
                    // playlist; it never interrupts playback that is already running or our own
                    // paused track. autoPlayTrack is consumed even when nothing starts.
                    if (playerService.isStopped() || (playerService.isPaused() && (!sameServicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameServicePlaylist = playlist.matches(playerService.getPlaylist());
                    if (playerService.isStopped() || (playerService.isPaused() && (!sameServicePlaylist))) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending, so autoPlayPending needs no reset.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Player preferences live under one named file shared with any code using the same name; modes
     * are stored as enum names.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.calrera.muraioffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved preference wins, and loadSavedRepeatMode already defaults to OFF when nothing is
     * stored. For example, with no saved value the result is OFF even if the playlist holds
     * ALL_TRACKS. The playlist, service and OFF fallbacks apply only if the preferences come back
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                repeatMode = this.playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the saved preference defaults to SEQUENTIAL, and the other
     * sources are consulted only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                shuffleMode = this.playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // values written by setRepeatMode use name(), so they round-trip.
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Uses the activity's own private preferences, separate from the player preferences; the row
     * defaults to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the list reports -1 for none. The
     * playlist's player state and current index are stored alongside it when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a zero position without touching the maximum or the play state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when this playlist matches the service's. Receivers and controls use it to ignore
     * playback belonging to another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((this.playerService != null) && (this.playlist != null) && this.playlist.matches(playerService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has
     * no phone radio, so ringtones are refused.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view at once if the menu item exists; otherwise the request is
     * remembered and applied in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears the remembered request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. Without a service or when it plays another
     * playlist, everything resets to disabled, 0:00 and "no track". Otherwise the bar is enabled
     * with max set to the duration, and the title is pulled from the service only if it looks
     * unset. Times of -1 display as 0:00. The progress updater starts only while playing, and the
     * seek listener is reinstalled.
     */
    private void refreshPlaybackUi() {
        int position;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.playerService == null) || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Redraws rows so no row keeps a playing or paused look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.playerService.hasTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // A title already set is kept; only a missing view, null text or the no_track
                    // string triggers a fresh read from the service.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.playerService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    position = this.playerService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    position = this.playerService.getDuration();
                    timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormat.format(position);
                    }
                    setTotalTime(timeText);
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags act. The seek goes to the service only if it still plays
                        // this playlist at drag time, but the time text follows the thumb in any
                        // case.
                        if (fromTouch && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(this.playerService.isPlaying());
            }
        }
    }

    /**
     * The manager's current playlist is set before the service starts so the manager saves this
     * exact object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115599.PlaylistManager.action.SAVE", null, this, Audio115599_PlaylistManager.class);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115599_playlist.json");
        Audio115599_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Reads the effective modes, with saved preferences first, so the indicators match what the
     * menus will show.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Acts only once the time view has been looked up; forcing it visible keeps a stop during the
     * hidden phase from leaving the time blank.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, which a RecyclerView reports as NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, and
     * onContextItemSelected reads both back. Invalid rows get no menu. The ringtone entry also
     * requires a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio115599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from a resource array rather than being fixed in
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If the grant now holds
     * and a request is pending, the flow continues to the storage-permission step; otherwise the
     * pending request is dropped. There is no break, so super.onActivityResult receives code 50 as
     * well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1)) {
                        this.requestStorageThenSetRingtone(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps by view id. Play hands the playlist to the service and starts it at
     * the current index (0 without a playlist) with PLAYER_TYPE 0. Pause and stop send the
     * matching service actions. Previous and next go to the service only when it plays this
     * playlist. Otherwise they move the local cursor and redraw, which selects a row without
     * playing it. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startPosition = 0;
                    intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    if (this.playlist != null) {
                        intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.playerService != null) {
                    Intent pauseIntent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.playerService != null) {
                    intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode is read through getShuffleMode, so a saved preference decides
                // the direction of the toggle.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index, and -1 means the menu item did not come from a row, so super
     * handles it. The group id picks the action. Groups 1–3 set a sound, going to the storage step
     * when system settings are writable and the write-settings step otherwise. Group 4 shares and
     * group 6 shows info. Groups 11–19 play, download, pause, stop, rewind or clear cache for the
     * row. Each handled group returns true.
     */
    @Override
    @SuppressWarnings("WrongConstant")
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSystemSettings()) {
                        this.requestStorageThenSetRingtone(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSetRingtone(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSetRingtone(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeNowPlaying(audioItem);
                            // With an empty message, the source name from NowPlayingNames is used
                            // instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, new Object[]{NowPlayingNames.getName(this, this.sourceId)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), whose onPrepareDialog reads it
                        // to choose and start a lookup task.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded; other
                    // items fall through silently.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate codes from IdGenerator keep this PendingIntent and the load one
                        // distinct; PendingIntents with equal intents and the same request code
                        // would otherwise be treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.calrera.muraioffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio115599_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.calrera.muraioffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio115599_PlaylistManager.createLoadIntent(this, "Audio115599_playlist.json");
                        // The play intent carries its own way to reload the playlist from the JSON
                        // file, so it can run after this activity is gone.
                        playIntent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent startAudioServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startAudioServiceIntent != null) {
                            // The bound service gets the play PendingIntent directly. Otherwise
                            // the same request goes by intent with AUTOPLAY true and the
                            // PendingIntent as AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, startAudioServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", startAudioServiceIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            intent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((playerService != null) && (playlist != null)) {
                    boolean currentActive = false;
                    // Pause, and stop below, act only if the row is the current track of the
                    // service's playlist and that playlist is ours; other rows are ignored.
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        currentActive = true;
                    }
                    if (currentActive) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                }
                break;
            case 17:
                if ((playerService != null) && (playlist != null)) {
                    boolean currentActive = false;
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        currentActive = true;
                    }
                    if (currentActive) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                }
                break;
            case 18:
                if ((playerService != null && playlist != null)) {
                    boolean updated = false;
                    // For the current track the service seeks to 0 and the cached size is reset.
                    // For any other row only the size is reset, which needs the cache service. The
                    // list redraws only if something changed.
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflate the controls stub, wire the buttons, set up the
     * list, restore saved state, read the auto-play extra, then obtain a playlist. The playlist
     * comes from JSON for expandable sets, straight from resources otherwise, or, while the
     * manager is busy, from the broadcast that will follow. Volume keys, the ad, the display
     * rotation and the theme tints come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio115599_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep its own id rather than take one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout
        // of the list.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = NowPlayingNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running, so the screen counts as restoring
            // track info even if the dialog was not yet showing.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is refilled from saved text before the service reconnects, so the bar
            // does not flash "no track".
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Starting a load or build only when the manager is idle avoids a second request while a
        // rotation re-creates the activity mid-load.
        if (!Audio115599_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio115599_track_types, R.array.Audio115599_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day, or 0 while track info is being
                // shown or restored.
                long expirationMillis = DateUtils.DAY_IN_MILLIS;
                // A maximum age of 0 is passed while track info is on screen or restoring;
                // otherwise a saved playlist up to one day old is accepted.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    expirationMillis = 0L;
                }
                loadPlaylist(expirationMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio115599/playlist_2";
                // The four arrays are parallel, indexed by track: files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audio115599_track_files, R.array.Audio115599_track_titles, R.array.Audio115599_track_descriptions, R.array.Audio115599_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio115599_track_types, R.array.Audio115599_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh progress; a plain load does not.
            if (Audio115599_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info box built around an inflated view kept in trackInfoView; OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress box shown during a
     * lookup. Cancelling it cancels the task with interruption, clears the pending item and
     * removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is forced onto the toolbar with its icon when enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction holds, and a remembered
     * progress request is applied now that the item exists. The non-expandable case removes the
     * item and forgets its reference.
     */
    @Override
    @SuppressWarnings("WrongConstant")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                if (this.refreshMenuItem != null) {
                    MenuItemCompat.expandActionView(this.refreshMenuItem);
                    this.startProgressWhenReady = false;
                } else {
                    // The item was not found, so the request stays remembered for the next menu
                    // creation.
                    this.startProgressWhenReady = true;
                }
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A deferred ad load from the base class also refills this screen's content ad slot.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its callback does not reach a dead activity, and drops the service
     * reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow actions; the result is OR-ed with super so unhandled ids still
     * reach the base class. The repeat items act only with a playlist. The shuffle items return
     * false after applying, so super sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only to a valid current index; otherwise a toast says there is no
                // current track.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so refreshTrackList
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // While the service has a track, its now-playing text is used unless empty or
                // equal to no_track, and a URL item's uri is appended. Without a track, the
                // playlist's current item is described. If both give nothing, the source name is
                // used.
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String nowPlayingText = this.playerService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{NowPlayingNames.getName(this, this.sourceId)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    Intent stopIntent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so it survives both process death and returning from
     * another screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the fields on each show. Dialog 3 starts a lookup for
     * pendingTrackInfoItem. A live stream gets a metadata task, or the info dialog at once with
     * empty metadata when its uri equals lastBadHtml. An asset gets an asset task and a file gets
     * a file task. With no pending item, an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isChangedHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio115599TrackInfoLookupListener(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TagInfoCallback fileInfoListener = new Audio115599TrackInfoTagCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A null or empty folder uses the uri alone; folder "audio" with uri
                        // "a.mp3" opens "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio115599TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(fileInfoListener);
                this.trackInfoTask = fileTrackInfoTask;
                fileTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio115599TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Ends a track-info lookup: forgets the finished task and its pending item.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Makes dialog 2 open scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's views from the track-info fields, hiding the empty sections.
     */
    void updateTrackInfoViews() {
        // Does nothing unless the dialog is marked showing and its view exists. The title falls
        // back to track_has_no_title. Each further section's heading, divider line and text show
        // together when its string is non-empty and hide together otherwise.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View header = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            header = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio115599.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens; a mode that is neither ONE_TRACK nor ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are the pending sound types set by requestStorageThenSetRingtone, and the
     * row comes from pendingTrackIndex. The pending request is cleared afterwards for every code,
     * whether granted, denied or handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted and is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react on return to the screen: ads refresh, and the manager's last
     * status decides the next step. EXPANDED rebuilds from resources, and SAVED reloads JSON up to
     * one day old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio115599_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks the activity as handing state to its next instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while dialog 2 is
     * showing. The pending item is written only when a lookup runs, and its presence is what
     * onCreate tests.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Binds to AudioService with the START action and PLAYER_TYPE 0 unless a bind already exists
     * or is pending. It registers the playback, ringtone and playlist receivers on the local
     * broadcast manager and then refreshes the control bar from whatever service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.calrera.muraioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.calrera.muraioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache sync, unbinds whenever a bind was requested, and unregisters every
     * receiver so no broadcast reaches a stopped screen. It drops cached views and hides refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && !Audio115599_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 keeps the current bar background; the title colour is always passed on, and
     * -1 there means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base class installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, reapply the
     * effective modes, reconcile with the service, rebind the list and update the indicators.
     * NOT_LOADED falls back to expanding from resources. ERROR hides progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            if ("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when a service exists and
                // either holds no playlist or holds one matching the old playlist. For example, a
                // service playing another screen's playlist gives false, so that playback is not
                // handed this list.
                autoPlay = !(playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio115599_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saved right away so the loaded playlist, now carrying the current modes, is
                    // what the JSON file holds.
                    savePlaylist();
                    if (autoPlay) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist blinks its time, as in onServiceConnected.
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for LOADED. There is no save here, because the expand request
                // already asked the manager to save after expanding.
                autoPlay = !(playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio115599_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (autoPlay) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calrera.muraioffline.Audio115599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only a failed expansion needs the progress
                // hidden.
                String statusString = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects AudioService broadcasts in the control bar and ignores all of them unless the
     * service plays this playlist. STATE_CHANGED sets buttons, blink and seek bar per state and
     * then redraws the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and
     * ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String titleText;
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
                    intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button before audio starts, so a second tap on
                        // play is not offered; the position resets to 0:00.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopTimeBlink();
                            // A stop blanks a real title but leaves "no track" as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // A full refresh reads the new duration and restarts the
                            // once-per-second progress updater.
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    titleText = intent.getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track"; new text arriving while stopped and showing a
                    // real title is blanked, matching the Stopped case.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                    setTrackTitle(titleText);
                } else if ("com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calrera.muraioffline.broadcast.ERROR".equals(action)) {
                    titleText = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
                    if (titleText != null) {
                        setTrackTitle(titleText);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback state, off the main
     * thread. The activity field must be set before execute. It returns a Boolean that is true
     * when any record changed, and onPostExecute then redraws the list unless cancelled. Each pass
     * checks isCancelled so onStop can end it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio115599 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            int last;
            int i;
            CacheItem.CacheState cacheState;
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                return changed;
            }
            // Network policy is read once per run, so every row is judged against the same
            // conditions.
            boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
            boolean downloadAllowed = NetworkPolicy.canDownload();
            AudioItem playingItem;
            boolean playlistsMatch;
            if (activity.playerService != null) {
                playlistsMatch = activity.playlist.matches(activity.playerService.getPlaylist());
                // When the service plays another playlist, rows are compared against
                // AudioItem.empty() instead of a real current item.
                if (playlistsMatch) {
                    playingItem = activity.playerService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }
                last = activity.playlist.size();
                for (i = 0; i < last && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String assetUri = audioItem.uri;
                        boolean selected = audioItem.isSameAs(playingItem);
                        if (activity.cacheService.hasItem(assetUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(assetUri);
                            if (cacheItem.downloaded) {
                                // A record flagged downloaded loses the flag when the cache is
                                // unavailable or its file is gone.
                                if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(assetUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(assetUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(assetUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            cacheState = cacheItem.state;
                            // Queued rows restart their download only when the policy allows
                            // downloads and the item is cacheable and not a live stream.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadIfAbsent(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistsMatch || !selected) {
                                    activity.cacheService.setItemStatus(assetUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row is marked STREAMING or PLAYING while the service plays,
                        // or PAUSED when paused; a stopped service leaves it unchanged.
                        if (playlistsMatch && selected) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setItemStatus(assetUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(assetUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setItemStatus(assetUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the download flags are reconciled. The continue
                // statements skip rows needing no change so that changed stays false for them.
                last = activity.playlist.size();
                for (i = 0; i < last && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String assetUri = audioItem.uri;
                        if (activity.cacheService.hasItem(assetUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(assetUri);
                            if (cacheItem.downloaded) {
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(assetUri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(assetUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(assetUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; the redraw also requires the list view to
            // still exist.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
