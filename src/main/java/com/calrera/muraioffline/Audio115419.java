/*
 * Runs an audio playlist screen: it lists the tracks of one playlist in a RecyclerView, drives
 * playback through a bound AudioService by sending it action intents, and mirrors the service's
 * state in a control bar with a seek bar, play/pause buttons and shuffle and repeat indicators.
 * The playlist is either built straight from resource arrays or loaded and expanded by the
 * Audio115419_PlaylistManager service, which hands it back through a static getter and local
 * broadcasts. Shuffle and repeat modes are saved in shared preferences and pushed into both the
 * local and the service playlist. Context-menu actions set a track as ringtone, notification or
 * alarm sound after permission checks, share it, manage its cache entry, or open a track-info
 * dialog filled by a background lookup. Binding and receiver registration happen in onStart and
 * are undone in onStop, so service state reaches the screen only while it is started.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.calrera.muraioffline.Playlist.RepeatMode;
import com.calrera.muraioffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons (onClick), to row taps from the playlist adapter
 * (onItemClick) and to the adapter's request to build a row context menu
 * (onCreateItemContextMenu), and routes all of them into service intents or local playlist
 * changes.
 */
public class Audio115419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter
        .ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; only isParentReachable uses it, passing "material" as the style to
     * check against.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * -1 means no station has been chosen; onCreate replaces it with NowPlayingNames.getDefaultId,
     * and the share actions use it to build a fallback message when no track text is available.
     */
    int stationId;
    /**
     * Item whose track-info lookup is running or about to run for dialog 3. It is saved under
     * "GettingTrackInfo" so a recreated activity knows a lookup was in flight, and showTrackInfo
     * clears it once results arrive.
     */
    AudioItem pendingItem;
    /**
     * The trackInfo* strings are written by showTrackInfo, read by onPrepareDialog to fill dialog
     * 2, and saved and restored through the instance-state bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by the metadata lookup's error callback for codes -3 and -1 and compared by
     * hasChangedInfo against a stream URI; when they are equal, the next info request for that URI
     * skips the network lookup. Being volatile, a write from another thread is seen by the main
     * thread.
     */
    volatile String lastInfoMessage;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel listener set it
     * back to false, and onCreate uses the restored value to choose a zero maximum age when
     * reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the view is laid out.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title still needs the service's now-playing text or should be blanked on
     * stop.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound flips to true only in onServiceConnected, while bindRequested marks that
     * bindService has been called; onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, either when the service connects or when the track list is refreshed, and
     * then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * When set, the first track is played once the service and playlist are both ready; onCreate
     * always clears it, so only code that sets it elsewhere would trigger this path.
     */
    private boolean autoPlayPending;
    private boolean bindRequested;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and playlist index kept across the
     * permission dialogs and system screens; -1 in both means nothing is pending, and every exit
     * path resets them.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Held only while the refresh action is shown; startRefreshAnimation and stopRefreshAnimation
     * expand or collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType;
    /**
     * One Toast is reused so a new message replaces the text of the previous one instead of
     * queuing another toast.
     */
    private Toast toast;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a cache reconciliation does not keep running after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheClient cacheClient;
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that needs expanding by the playlist
     * manager; it decides whether onCreate, onRestart and onStop talk to that service.
     */
    private boolean playlistExpandable;
    /**
     * Tint colors for the control bar; applyColorTheme replaces them from the toolbar swatch or
     * the theme, with the secondary color used for inactive shuffle and repeat indicators.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Records that a refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later; it survives recreation through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * Whichever lookup task (metadata, asset tags or file tags) is filling the info dialog;
     * cancelling the progress dialog or destroying the activity cancels it.
     */
    private TrackInfoTask infoTask;
    /**
     * Gates for the context-menu entries; the constructor enables all of them and
     * onContextItemSelected rechecks each flag before acting.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * blinkState flips on every BlinkTimer tick, alternating the elapsed-time view between visible
     * and invisible while playback is paused.
     */
    private boolean blinkState;
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * results are posted through it before touching dialogs.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the local
     * one, runs any pending auto-play and refreshes the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference holder; its get() result may be null, which the later
            // null checks on audioService allow for.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackControls();
            // A service already paused on this playlist makes the elapsed time start blinking
            // right away, just as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: the service has no playlist (it is given the local one), the service
            // playlist matches the local one (the local side adopts the service's object so both
            // share current index and state), or it is some other playlist (left alone).
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio115419.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio115419.this.playlist.matches(playlist)) {
                    Audio115419.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // Unlike refreshTrackList, this path plays the requested track without checking
                // whether the service is already playing or paused; autoPlayTrack wins over
                // autoPlayPending, and both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are repainted from the effective modes because the service may have
            // supplied a playlist with different modes.
            updateShuffleButton(getEffectiveShuffleMode());
            updateRepeatButton(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once bound, the cache actions in the context menu call the
     * service object directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheServiceBound = true;
            // Order matters: "audio_cache.dat" is selected first, and only then is the
            // activity-specific "Audio115419_cache.dat" passed to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio115419_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache client is dropped when the cache service goes away.
            cacheClient = null;
        }
    };
    /**
     * Moves the seek bar and elapsed time to the service's position, then reschedules itself every
     * 1000 ms for as long as the service reports it is playing; once playback stops, the loop ends
     * until updatePlaybackControls posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; that value is still
                // handed to setProgress, but the label shows "0:00" instead of formatting -1.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Sets the initial state: no station, nothing pending, stream player type, every menu entry
     * enabled, no auto-play track, and an unknown rotation.
     */
    public Audio115419() {
        stationId = -1;
        showingTrackInfo = false;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both tint colors start at this value and are replaced by applyColorTheme, which onCreate
        // calls with -1 and onToolbarSwatchReady calls with the toolbar text color.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        audioCacheService = null;
        cacheServiceBound = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkState = false;
        // Each tick applies the current blinkState, then flips it: starting from false, the first
        // tick hides the time, the second shows it, and so on; stopTimeBlink stops the timer and
        // forces the view visible again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the "listening to" share text for an item. With a title it appends whatever artist,
     * album and year are present in parentheses, separated by ", ", then the URI for URL items;
     * without a title it uses the URI alone. Example: title "Song", artist "A", album "B", no year
     * gives "Song (A, B)", and for a URL item "Song (A, B) " followed by the URI; the result is
     * then passed through the listening_to string resource.
     */
    private String describeTrack(AudioItem playlistItem) {
        String trackDesc = "";
        if (playlistItem != null) {
            String artist;
            String album;
            String year;
            boolean hasTitle = playlistItem.title != null && playlistItem.title.length() > 0;
            String title = playlistItem.title;
            if (hasTitle) {
                artist = playlistItem.artist;
                album = playlistItem.album;
                year = playlistItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc = title + " (";
                    if (hasArtist) {
                        trackDesc += artist;
                        if (hasAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDesc += album;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                } else {
                    trackDesc = title;
                }
                // Remote items carry their URI in the share text as well; the space is added only
                // when there is already text before it.
                if (playlistItem.isUrl()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += playlistItem.uri;
                }
            } else {
                // No title: the URI, if any, is the whole description; an item with neither leaves
                // the description empty and only the listening_to wording remains.
                if (playlistItem.uri != null && playlistItem.uri.length() > 0) {
                    trackDesc = playlistItem.uri;
                }
            }
        }
        // Always returns the formatted resource string, even when trackDesc is empty.
        return this.getString(R.string.listening_to, trackDesc);
    }

    /**
     * Final step of a track-info lookup. Either metadata (live streams) or tags (local items) or
     * neither may be supplied; the fields are filled and dialog 2 shown on the handler's thread,
     * so callers may invoke this from a lookup callback.
     */
    private void showTrackInfo(AudioItem playlistItem, StreamMetadata metadata, TagInfo tags) {
        // Clearing infoTask and pendingItem first means a save in between records no lookup in
        // progress, and the progress dialog's cancel listener no longer finds a task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog (rather than dismissing it) discards it, so the
                    // next showDialog(3) builds a fresh one through onCreateDialog and runs
                    // onPrepareDialog again.
                    Audio115419.this.removeDialog(3);
                    String shoutcast = "";
                    // Only non-empty metadata fills the stream section; StreamMetadata.empty() is
                    // compared by identity and leaves trackInfoShoutcast as "", which hides that
                    // section in onPrepareDialog.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // When the stream reports a current song, the title becomes the item
                        // title, a blank line, then the song title; otherwise only the item title
                        // is shown.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                playlistItem.title + crlf + crlf + metadata.getSongTitle() :
                                playlistItem.title;
                        // Builds one line each for online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined by the platform
                        // line separator; online is treated as true for any non-zero value.
                        shoutcast = getString(
                                metadata.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + crlf
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + crlf
                                + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = playlistItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Without tags, artist, album and year are blank, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item, whatever the lookup
                    // returned, and the scroll offset is reset so the new dialog opens at the top.
                    trackInfoDescription = playlistItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedInfo(playlistItem.uri);
                }
            });
        }
    }

    /**
     * The pause button is shown only when the service is playing and the playlist it plays matches
     * this screen's; playing some other playlist still shows play here. Buttons are looked up
     * lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying;
        if (isPlaying && !isPlayingPlaylist()) {
            showPauseButton = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL and any other
     * mode reset the shuffle icon and use the secondary color.
     */
    private void updateShuffleButton(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, in that order, then shows the optional toast; a null or empty message
     * shows nothing.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {

        Playlist playlist = null;

        // Switching to SHUFFLE reshuffles the local list each time; switching to SEQUENTIAL only
        // changes the mode field here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's playlist is fetched separately because it may be a different object from
        // the local one.
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {

                // If we don't have a local playlist, or if the service playlist is
                // different...
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleButton(shuffleMode);

        // The mode is stored by enum name under "PLAYLIST_MODE", which loadSavedShuffleMode reads
        // back with valueOf; commit writes synchronously before continuing.
        SharedPreferences prefs = this.getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, primary for active and secondary for off.
     */
    private void updateRepeatButton(RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                }
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, repaints the indicator and
     * stores the mode name under "REPEAT_MODE"; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatButton(repeatMode);

        SharedPreferences prefs = this.getModePreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The same listener handles both buttons and must check which button was pressed; a back-press
     * or outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the given text is non-null and differs from lastInfoMessage; a null argument
     * always gives false. onPrepareDialog passes a stream URI and skips the network lookup when
     * this is false.
     */
    private boolean hasChangedInfo(String message) {
        return message != null && !message.equals(lastInfoMessage);
    }

    /**
     * Remembers what the user wanted (code 1, 2 or 3 and a track) and explains why the system
     * write-settings screen is needed. Confirming opens that screen with request code 50, and
     * onActivityResult resumes the request; declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String writeSettingsPermissionRequestMessage = getString(R.string
                .write_settings_permission_request);

        this.showPermissionDialog(writeSettingsPermissionRequestMessage, new DialogInterface
                .OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent requestFileWritePermissionIntent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        requestFileWritePermissionIntent.setData(Uri.parse("package:com.calrera.muraioffline"));
                        startActivityForResult(requestFileWritePermissionIntent, 50);

                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio115419.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Second permission step for setting a sound. With storage permission already granted, it
     * calls setAsRingtone at once for codes 1, 2 and 3; otherwise it shows a rationale dialog when
     * the platform asks for one, or requests the permission directly, and
     * onRequestPermissionsResult finishes the work using the pending values.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int hasWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If permission is still missing, every branch returns early, leaving the pending code and
        // index set for the permission result.
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String externalStoragePermissionRequestMessage = getString(R.string.file_save_permission_request);
                this.showPermissionDialog(externalStoragePermissionRequestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The system request uses the
                            // stored pendingRequestCode, so the result is handled under the same
                            // 1/2/3 codes. Every other button falls through and clears the pending
                            // state.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio115419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            }
                            default:
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // The request code passed here is the same 1, 2 or 3, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Audio115419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Any other request code performs nothing here but still clears the pending state below.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than the given
     * age; a 0 age is passed on as-is. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers an expand.
     */
    private void loadPlaylist(long maximumAgeMillis) {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115419.PlaylistManager.action.LOAD", null, this, Audio115419_PlaylistManager.class);

        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115419_playlist.json");
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
        this.startService(intent);
    }

    private void showToast(String toastMessage) {

        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }

        // The Toast is created once with empty text and reused by later calls.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later
     * comparisons with no_track still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * -1 means "no swatch color": the primary color then comes from the toolbar theme, and it is
     * left unchanged if that theme attribute is missing. The secondary color defaults to the
     * primary and is derived from the toolbar theme when available. Play, pause, prev, next, title
     * and time views take the primary color; shuffle and repeat indicators take the secondary one.
     */
    private void applyColorTheme(int swatchColor) {
        int themeResourceId;

        if (swatchColor == -1) {
            themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext
                        (this, themeResourceId));
            }
        } else {
            this.primaryColor = swatchColor;
        }

        this.secondaryColor = this.primaryColor;
        themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResourceId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this,
                    themeResourceId), this.primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        ImageView next = (ImageView)findViewById(R.id.next);
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);

        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }

        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.primaryColor);
        }

        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, external storage, a loaded playlist, a valid index, that the item is not a
     * live stream, and that a phone radio exists for ringtones; each failure shows a long toast
     * and stops. Passing all checks hands the item, its folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int playlistIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index yields null here rather than calling getItem, so it ends in the
        // "could not get selected item" toast.
        AudioItem playlistItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;

        if (playlistItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                    .LENGTH_LONG).show();
            return;
        }

        if (playlistItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are allowed without a
        // phone radio.
        if (!this.hasCellularRadio() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                    .LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM", playlistItem);
        intent.putExtra("com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Marks the track current in the local playlist, then, only if the service object exists,
     * hands the playlist to the service and starts it with the play action and TRACK_INDEX. The
     * item is read through the adapter, so a row that the adapter cannot return stops here after
     * the current index has already been changed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, so this must not run before onCreate.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and auto-play off are set before the play intent so the service does
            // not resume an earlier position or auto-start on its own.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());

            intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackControls treat the title as unset
            // and fetch the service's now-playing text.
            titleView = null;

            // With the service object present but not bound, a new binding is requested;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display strings; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resID = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resID = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(resID);
    }

    /**
     * Returns "audio_event": the literal is lowercased and "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. An empty playlist
     * carrying the key, source, current modes and owner class is first placed in the manager's
     * static slot, the manager fills it and saves it to the JSON file, and a PLAYLIST_EXPANDED or
     * ERROR broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115419.PlaylistManager.action.EXPAND", null, this
                .getApplicationContext(), Audio115419_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio115419/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getEffectiveShuffleMode();
        expander.repeatMode = this.getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio115419_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115419_track_files);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio115419_track_titles);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio115419_track_descriptions);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio115419_track_types);
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115419_playlist.json");
        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();

    }

    /**
     * Creates the adapter on first use or gives the existing adapter the current playlist,
     * restores the saved scroll position, and then handles any pending auto-play. Auto-play only
     * starts when the service is stopped, or paused on a different playlist: with autoPlayTrack 3
     * and a stopped service, track 3 plays; with the service paused on this same playlist, nothing
     * plays and the request is dropped.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this
                    , playlist, R.layout.audio_list_row_audio115419));
        } else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();

        // Without a playlist or service, pending auto-play is kept for onServiceConnected to
        // handle.
        if (playlist == null || audioService == null) {
            return;
        }
        // A specific track from the intent takes priority over playing from the start.
        if (autoPlayTrack >= 0) {
            boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                playTrack(0);
            }
        }
        // Reached only from the auto-play branches; the early return above keeps the flag when
        // nothing was pending.
        autoPlayPending = false;
    }

    /**
     * Mode preferences live in a file shared under the "AudioActivity" name, unlike the list
     * position, which uses this activity's own getPreferences file.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.calrera.muraioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks here are used only when getModePreferences returns null.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode effectiveRepeatMode = loadSavedRepeatMode();

        if (effectiveRepeatMode == null) {
            if (playlist != null) {
                effectiveRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                effectiveRepeatMode = audioService.getRepeatMode();
            } else {
                effectiveRepeatMode = RepeatMode.OFF;
            }
        }

        return effectiveRepeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode: saved preference, then local playlist, then service,
     * then SEQUENTIAL; the saved value defaults to SEQUENTIAL when absent.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode effectiveShuffleMode = this.loadSavedShuffleMode();

        if (effectiveShuffleMode == null) {
            if (playlist != null) {
                effectiveShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                effectiveShuffleMode = audioService.getShuffleMode();
            } else {
                effectiveShuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return effectiveShuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getModePreferences();

        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getModePreferences();

        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, where the layout manager
     * reports -1), together with the playlist's player state and current track. These go to this
     * activity's own preferences file.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefEditor.putString("playerState", playlist.playerState.name());
                    prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefEditor.commit();
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the local playlist matches
     * the service's; many controls and broadcasts are ignored when this is false.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            playingPlaylist = playlist.matches(audioService.getPlaylist());
        }
        return playingPlaylist;
    }

    /**
     * Before Android M no special permission is needed to write system settings, so this reports
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is treated as radio-less.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context
                .TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the startProgressWhenReady flag makes onCreateOptionsMenu
     * start the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred-start flag so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again on every call;
     * without it nothing is updated. When the service is absent or plays another playlist,
     * everything is reset to "0:00" and no_track, the blink stops and the list is redrawn.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // A seek bar is enabled here only for the playlist this screen shows; a service with no
        // track yet leaves it enabled at position 0.
        seekBar.setEnabled(true);

        boolean hasTrack = audioService.hasTrack();
        if (!hasTrack) {
            seekBar.setProgress(0);
        } else {
            // The seek bar's range is the duration in the same units as getCurrentPosition, so a
            // progress value can be passed to seekTo unchanged.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when it looks unset: no cached view, no text, or the
            // no_track placeholder; a title set by a broadcast is kept otherwise.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string
                    .no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int elapsedTime = audioService.getCurrentPosition();

            if (elapsedTime != -1) {
                seekBar.setProgress(elapsedTime);
                final String time = TimeFormat.format(elapsedTime);
                this.setCurrentTime(time);
            } else {
                seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            String totalTimeString = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";

            this.setTotalTime(totalTimeString);

            // Starts the one-second progress loop; while paused or stopped no updates are
            // scheduled.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

        // A new listener is set on every call. Only user drags seek, and only when the service
        // plays this playlist; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (audioService == null) {
                    return;
                }

                if (fromUser) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String elapsedTime = TimeFormat.format(progress);
                    setCurrentTime(elapsedTime);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is passed to the manager through its static slot before the SAVE intent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calrera.muraioffline.Audio115419.PlaylistManager.action.SAVE", null, this, Audio115419_PlaylistManager.class);

        intent.putExtra("com.calrera.muraioffline.PlaylistManager.extra.FILENAME", "Audio115419_playlist.json");
        Audio115419_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the current track when the
    // service plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // Playlist.sync() runs before the comparisons below. For both callers in
            // PlaylistManagerReceiver, playlist is the same object as newPlaylist.
            Playlist.sync();
            // When the service playlist differs from the new one but matches it, the current track
            // index is carried over; an unrelated service playlist makes the method return without
            // replacing anything.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int previousTrackIndex = servicePlaylist.getCurrentIndex();

                // The service's own index is trusted only if it points at the item actually
                // playing. Otherwise the playing item is looked up in the new list, first as an
                // item and then by URI; for example, a service index of -1 with the playing item's
                // URI found at position 4 makes 4 current.
                if (previousTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(previousTrackIndex), audioService.getCurrentItem())) {
                    AudioItem oldAudioItem = audioService.getCurrentItem();
                    if (oldAudioItem != null) {
                        previousTrackIndex = newPlaylist.indexOf(oldAudioItem);
                        if (previousTrackIndex == -1) {
                            previousTrackIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
                        }
                    } else {
                        previousTrackIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the new playlist's current index as it
                // was.
                if (newPlaylist.isValidIndex(previousTrackIndex)) {
                    newPlaylist.setCurrentIndex(previousTrackIndex);
                }
            }
            // The new playlist takes the service's playback state whenever the service had a
            // playlist, matching or not.
            newPlaylist.playerState = audioService.getState();
        }

        // Replacing the playlist also clears startPosition so the next play starts from the
        // beginning.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Does nothing if the time view was never looked up; otherwise it stops the timer and leaves
     * the time visible, whatever the last tick set.
     */
    private void stopTimeBlink() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which is
     * how onContextItemSelected knows both. Group 6 is track info, 1 to 3 the sound types and 4
     * share. The ringtone entry needs a phone radio, and an invalid index yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int playlistIndex) {
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, playlistIndex, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && this.hasCellularRadio()) {
                contextMenu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, playlistIndex, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, playlistIndex, 0, R
                        .string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, playlistIndex, 0, R.string
                        .audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio115419_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow continues to the storage permission step; if not, the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    this.ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop send the service's action intents and
     * do nothing without a service. Prev and next go through the service only when it plays this
     * playlist; otherwise they move the local current index and redraw the list, or toast when
     * there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                // Play always hands the local playlist to the service first and starts from its
                // current index (0 with no local playlist), with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio115419.getEventName();
                this.getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());

                startService(intent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());

                startService(intent);
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());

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
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());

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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (this.getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with
                // its own toast.
                RepeatMode repeatMode = this.getEffectiveRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Routes a row context-menu choice by group id, with the item id as playlist index. Items with
     * id -1 and unknown groups go to the base class; all handled groups return true even when
     * their checks stop them early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int playlistIndex;

        if ((playlistIndex = menuItem.getItemId()) == -1) {
            return super.onContextItemSelected(menuItem);
        }


        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case 1: {
                if (!this.ringtoneMenuEnabled) {
                    break;
                }
                // With the right to write settings, the flow goes straight to the storage
                // permission step; otherwise the write-settings dialog runs first and resumes the
                // flow through onActivityResult.
                if (this.canWriteSettings()) {
                    this.ensureStoragePermission(1, playlistIndex);
                    break;
                }
                this.requestWriteSettingsPermission(1, playlistIndex);
                break;
            }
            case 2: {
                if (!this.notificationMenuEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.ensureStoragePermission(2, playlistIndex);
                    break;
                }
                this.requestWriteSettingsPermission(2, playlistIndex);
                break;
            }
            case 3: {
                if (!this.alarmMenuEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.ensureStoragePermission(3, playlistIndex);
                    break;
                }
                this.requestWriteSettingsPermission(3, playlistIndex);
                break;
            }
            // Shares the row's track description as plain text. An empty description falls back to
            // the station name; a missing playlist or item shows a toast and starts nothing.
            case 4:{
                if (!shareMenuEnabled) {
                    break;
                }
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null) {
                        String message = this.describeTrack(item);

                        if (message.length() == 0) {
                            message = this.getString(R.string.listening_to, NowPlayingNames.getName(this, stationId));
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
                    this.startActivity(intent);
                }
                break;
            }
            // Download-then-play for a cacheable, non-live item. It builds a play intent for the
            // row with this playlist's id, the manager prefix, the title and a pending intent that
            // reloads the playlist, wraps it in a PendingIntent, and passes it to the cache
            // service to fire once the download completes.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own request code from IdGenerator, so the two
                // created below are distinct and do not replace earlier ones that differ only in
                // extras.
                int requestCode = IdGenerator.next();

                Playlist playlist = this.playlist;
                String title = item.title;

                Intent intent = new Intent("com.calrera.muraioffline.audio.action.PLAY", null, this, AudioService.class);

                intent.putExtra("com.calrera.muraioffline.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_MANAGER_PREFIX", Audio115419_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.calrera.muraioffline.extra.TITLE", title);
                }
                Intent loadIntent = Audio115419_PlaylistManager.buildLoadIntent(this, "Audio115419_playlist.json");
                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                intent.putExtra("com.calrera.muraioffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                if (playPendingIntent == null) {
                    // A null PendingIntent aborts the download-and-play.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When bound, the cache service is called directly; otherwise the same request
                // goes out as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                } else {
                    Context context = this;
                    Intent intent2 = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, context.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.calrera.muraioffline.extra.FROM_URI", item.uri);
                    intent2.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", true);
                    intent2.putExtra("com.calrera.muraioffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                    context.startService(intent2);
                }
                Audio115419.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download without playing: skipped for missing, uncacheable or live items, sent as a
            // DOWNLOAD intent with AUTOPLAY false when the cache service is not bound.
            case 12: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(playlistIndex);

                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.calrera.muraioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", item.uri);
                    intent.putExtra("com.calrera.muraioffline.extra.AUTOPLAY", false);
                    this.startService(intent);
                } else {
                    audioCacheService.downloadIfAbsent(item.uri);
                }

                break;
            }
            // Cancelling a download needs the bound cache service; without it the choice is
            // ignored.
            case 13: {
                if (this.playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) {
                    break;
                }
                audioCacheService.cancelDownload(item.uri);
                break;
            }
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15: {
                this.playTrack(playlistIndex);
                Audio115419.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (17) act only when the row is the current track of the playlist the
            // service is playing; both clear the start position and auto-play before sending the
            // action.
            case 16: {
                if (audioService == null) {
                    break;
                }
                boolean playingSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (!playingSamePlaylist) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());

                startService(intent);
                break;
            }
            case 17: {
                if (audioService == null) {
                    break;
                }
                boolean playingSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (!playingSamePlaylist) {
                    break;
                }
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());

                startService(intent);
                break;
            }
            // Restarts the row: for the track now playing, seeks to 0 and zeroes its cached size;
            // for other rows, only zeroes the size, and only when the cache service is bound. The
            // list is redrawn only if something changed.
            case 18: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                boolean needRefresh = false;
                if (playingSamePlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
                    }
                    needRefresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
                    needRefresh = true;
                }
                if (!needRefresh) {
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            // Removes the row's cached file, by direct call when the cache service is bound or by
            // a DELETE intent otherwise.
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.calrera.muraioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calrera.muraioffline.extra.FROM_URI", item.uri);
                    this.startService(intent);
                    break;
                }
                audioCacheService.deleteCache(item.uri);
                break;
            }
            // Track info: the item is stored in pendingItem and showDialog(3) opens the progress
            // dialog, whose onPrepareDialog starts the lookup.
            case 6: {
                if (playlist == null) {
                    break;
                }
                AudioItem playlistItem = playlist.getItem(playlistIndex);

                if (playlistItem != null) {
                    pendingItem = playlistItem;
                    showDialog(3);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * dialog and refresh state from the bundle, reads the auto-play extra, and either starts a
     * playlist load or builds the playlist from resources. Binding to the audio service happens
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio115419_activity_title);
        // The control bar comes from a ViewStub; if inflation yields nothing, the stub is hidden.
        ViewStub bottomBarStub = (ViewStub)this.findViewById(R.id.music_controls);

        if (bottomBarStub != null) {
            bottomBarStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id; onToolbarSwatchReady
            // looks it up by R.id.music_controls.
            bottomBarStub.setInflatedId(View.NO_ID);
            View bottomBarInflated = bottomBarStub.inflate();
            if (bottomBarInflated == null) {
                bottomBarStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = NowPlayingNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // A pending info lookup counts as "getting track info" even when the dialog itself was not
        // showing, so the playlist load below uses a zero age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastInfoMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, nothing new is started; its broadcast
        // will deliver the playlist once onStart registers the receiver.
        if (!Audio115419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio115419_track_types, R.array.Audio115419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, the same age onRestart uses.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Playlists that need no expansion are built in place from the four resource
                // arrays with the current saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio115419/playlist_0";
                expander = expander.loadResources(this, R.array.Audio115419_track_files, R.array.Audio115419_track_titles, R.array.Audio115419_track_descriptions, R.array.Audio115419_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getEffectiveShuffleMode();
                expander.repeatMode = this.getEffectiveRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();

            }
        } else {
            // After a restore, the bundle already supplied playlistExpandable and
            // needRefreshAction, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio115419_track_types, R.array.Audio115419_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio115419_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies the theme colors now; onToolbarSwatchReady applies them again when a swatch
        // color arrives.
        this.applyColorTheme(-1);


    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown during a
     * lookup; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                Dialog trackInfo = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfo;
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so it is rebuilt next time; if no task is set, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar or removes it, and keeps the
     * refresh item only when a refresh action is needed, starting its animation if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This overload of the base class takes the inflater, the menu and a false flag; its
        // return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup before the activity goes away; the service reference is dropped
     * but unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices always fall through to the base handler, and repeat choices do so when there
     * is no playlist; other handled items return true without it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled;
        eventHandled = true;
        ShuffleMode savedMode;
        RepeatMode newMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                savedMode = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(savedMode, null);
                eventHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                savedMode = ShuffleMode.SHUFFLE;
                this.setShuffleMode(savedMode, null);
                eventHandled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist == null) {
                    eventHandled = false;
                    break;
                } else {
                    newMode = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newMode, null);
                    eventHandled = true;
                    break;
                }
            }
            case R.id.repeat_mode_off: {
                if (playlist == null) {
                    eventHandled = false;
                    break;
                } else {
                    newMode = RepeatMode.OFF;
                    this.setRepeatMode(newMode, null);
                    eventHandled = true;
                    break;
                }
            }
            case R.id.repeat_mode_single: {
                if (playlist == null) {
                    eventHandled = false;
                    break;
                } else {
                    newMode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newMode, null);
                    eventHandled = true;
                    break;
                }
            }
            // Scrolls the list to the current track, or toasts no_current_track when the index is
            // invalid.
            case R.id.goto_current_track: {
                eventHandled = true;
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                Intent shareIntent;
                String message = "";

                // Without a playing track, the share text describes the local current item. With
                // one, it uses the service's now-playing text, skipping the no_track placeholder,
                // and appends the URI for remote items; an empty result falls back to the station
                // name.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = this.describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to
                            , NowPlayingNames.getName(this, stationId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);
                }
                eventHandled = true;
                break;
            }
            // The list position is saved before expanding, so refreshTrackList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            default: {
                eventHandled = false;
                break;
            }
        }

        if (!eventHandled) {
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;

    }

    /**
     * Called on every showDialog. For dialog 2 it fills each section from the trackInfo fields and
     * hides heading, line and text when a value is empty. For dialog 3 it starts the right lookup
     * for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View d;
        if (id == 2) {

            // If the dialog is not marked as showing or its view was never inflated, it is shown
            // as last prepared.
            if (showingTrackInfo && trackInfoView != null) {
                d = trackInfoView;
                TextView titleText = (TextView) d.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() >
                            0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = d.findViewById(R.id.artist_heading);
                View artistLine = d.findViewById(R.id.artist_line);
                TextView artistText = (TextView) d.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = d.findViewById(R.id.album_heading);
                View albumLine = d.findViewById(R.id.album_line);
                TextView albumText = (TextView) d.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = d.findViewById(R.id.year_heading);
                View yearLine = d.findViewById(R.id.year_line);
                TextView yearText = (TextView) d.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = d.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = d.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) d.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = d.findViewById(R.id.description_heading);
                View descriptionLine = d.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) d.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the dialog is laid out; it is reapplied only when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView) d.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            AudioItem playlistItem = pendingItem;

            // With nothing pending the progress dialog is removed again; the removal is posted so
            // it runs after this callback returns.
            if (playlistItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio115419.this.removeDialog(3);
                        }
                    });
                }
            } else if (playlistItem.type.isLiveStream()) {
                // Live streams query stream metadata unless the URI equals the last recorded error
                // message, in which case empty metadata is shown at once.
                if (hasChangedInfo(playlistItem.uri)) {
                    this.pendingItem = playlistItem;
                    MetadataTask.LookupListener trackInfoTaskCallback = new MetadataTask.LookupListener() {
                        @Override
                        public final void onMetadata(StreamMetadata streamMetadata) {
                            showTrackInfo(playlistItem, streamMetadata, null);
                        }

                        @Override
                        public final void onLookupError(String html, int errorCode) {
                            // Only error codes -3 and -1 record the returned text; other errors
                            // record nothing, so the next request looks the stream up again.
                            if (errorCode == -3 || errorCode == -1) {
                                lastInfoMessage = html;
                            }
                        }
                    };
                    MetadataTask metadataTask = new MetadataTask(trackInfoTaskCallback);

                    infoTask = metadataTask;
                    metadataTask.execute(new String[]{playlistItem.uri});
                } else {
                    showTrackInfo(playlistItem, StreamMetadata.empty(), null);
                }
            } else {
                // Local items read tags in the background, from the app's assets or from a file
                // path.
                this.pendingItem = playlistItem;
                TagInfoCallback trackInfoTaskCallback = new TagInfoCallback() {
                    @Override
                    public final void onTagInfo(TagInfo tagInfo) {
                        // For local items the dialog uses the item's own title and description
                        // with the tags that were read.
                        showTrackInfo(playlistItem, null, tagInfo);
                    }
                };
                if (playlistItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
                    infoTask = assetInfoTask;
                    try {
                        String filePath = playlistItem.uri;
                        String folderPath = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist's folder when one is set; an
                        // empty or null folder, or a playlist still loading after a restore, means
                        // the asset root.
                        if (folderPath != null && !"".equals(folderPath)) {
                            filePath = folderPath + "/" + filePath;
                        }
                        // Opening the asset can throw IOException; in that case the info dialog is
                        // shown with no tags instead.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(playlistItem, null, null);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // Non-asset items pass their URI straight to the file tag reader.
                    FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(trackInfoTaskCallback);
                    infoTask = fileTrackInfoTask;
                    fileTrackInfoTask.execute(new String[]{playlistItem.uri});
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; any repeat
     * mode other than ALL_TRACKS and ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean shuffleOff = getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL;
                MenuItem shuffleItem = subMenu
                        .findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
        if (menuItem2 != null) {
            SubMenu subMenu2 = menuItem2.getSubMenu();
            if (subMenu2 != null) {
                RepeatMode effectiveRepeat = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (effectiveRepeat) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu2.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from ensureStoragePermission and finish the pending sound request for
     * pendingTrackIndex when the first result is granted. Pending state is cleared afterwards for
     * every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's last status decides: EXPANDED
     * expands again, SAVED loads the saved file if it is at most a day old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio115419_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 day
                final long MAXIMUM_AGE_MILLISECS = 24 * 60 * 60 * 1000;

                this.loadPlaylist(MAXIMUM_AGE_MILLISECS);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to reopen the info dialog and refresh state after recreation;
     * pendingItem is saved only when a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is written.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each start refreshes the player type, binds once to AudioService, registers the three local
     * receivers and refreshes the controls; onStop undoes the binding and the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);


        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.calrera.muraioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null; onStop nulls each field, so each
        // start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calrera.muraioffline.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calrera.muraioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calrera.muraioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calrera.muraioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.calrera.muraioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


        // Runs before the service connects, so the first call usually shows the reset state until
        // onServiceConnected calls it again.
        this.updatePlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio115419_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested but not yet connected binding is also unbound, and both flags are reset so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and reloads the title.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar's background as it was; the text color is
     * passed to applyColorTheme, where -1 means "use the toolbar theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist items with the files on disk and the
    // current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio115419 owner;

        /**
         * Walks the playlist and brings each cached item's state in line with the disk and the
         * player. Downloaded items whose file cannot be confirmed lose their keep-offline flag,
         * DOWNLOADED items become flagged or reset to NONE, and with a service, queued items are
         * downloaded and stale PLAYING or STREAMING states become STOPPED. Returns true when
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
                return changed;
            }

            // Both network checks are read once before the loop and apply to every item.
            boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
            boolean downloadEnabled = NetworkPolicy.canDownload();

            if (owner.audioService != null) {
                boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands in as the
                // current item so no row counts as current.
                AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = owner.playlist.size();

                // The loop also ends early when the task is cancelled.
                for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String itemUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.downloaded) {
                                boolean verifiedLocal = false;
                                // The file on disk is checked only while the cache is available. Otherwise
                                // verifiedLocal stays false and the keep-offline flag is cleared.
                                if (cacheAvailable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = owner.audioCacheService.getCachedPath(cacheItem.fileName);

                                    verifiedLocal = new File(path).exists();
                                }

                                if (!verifiedLocal) {
                                    owner.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item with its file present gets the keep-offline
                                // flag; with no file or the cache unavailable it falls back to
                                // NONE. Either way the list is marked changed.
                                boolean verifiedLocal = false;

                                if (cacheAvailable && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    String path = owner.audioCacheService.getCachedPath(cacheItem.fileName);

                                    verifiedLocal = new File(path).exists();
                                }
                                if (verifiedLocal) {
                                    owner.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items start downloading only when downloads are allowed and
                            // the item is cacheable and not live; otherwise a PLAYING or STREAMING
                            // state on any non-current row is reset to STOPPED.
                            if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's cache state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left unchanged in any other
                        // state.
                        if (isPlayingPlaylist && isCurrentItem) {
                            CacheItem.CacheState playbackState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                playbackState = CacheItem.CacheState.PAUSED;
                            } else {
                                playbackState = null;
                            }

                            if (playbackState != null) {
                                owner.audioCacheService.setItemStatus(itemUrl, playbackState);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; no download or playback states are
                // changed.
                int playlistSize = owner.playlist.size();

                for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem item = owner.playlist.getItem(i);

                    if (item != null) {
                        String itemUrl = item.uri;
                        if (owner.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.downloaded) {
                                boolean verifiedLocal = false;

                                // Same rule as above: with the cache unavailable, or with no local
                                // path, the keep-offline flag is cleared without looking at disk.
                                if (!cacheAvailable || owner.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    owner.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                } else {
                                    String path = owner.audioCacheService.getCachedPath(cacheItem.fileName);

                                    verifiedLocal = new File(path).exists();
                                    if (!verifiedLocal) {
                                        owner.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean verifiedLocal = false;

                                if (cacheAvailable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = owner.audioCacheService.getCachedPath(cacheItem.fileName);

                                    verifiedLocal = new File(path).exists();
                                }
                                if (verifiedLocal) {
                                    owner.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean shouldReloadList = (Boolean) result;
            if (!isCancelled() && shouldReloadList && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context packageContext, Intent intent) {

        }
    }

    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces the local one,
     * NOT_LOADED triggers an expand, and an expand error stops the refresh animation.
     * PLAYLIST_SAVED needs no action here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context packageContext, Intent intent) {
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            String action;
            action = intent.getAction();

            if ("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, against the old one; a service without
                // a playlist counts as playing this one.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio115419_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    // The new playlist takes the effective modes read just above, so saved
                    // preferences override whatever the file stored.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs before the adapter refresh, so any carried-over
                    // current index is already set when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleButton(getEffectiveShuffleMode());
                    Audio115419.this.updateRepeatButton(getEffectiveRepeatMode());

                    // A loaded playlist is saved back at once; the expanded one was already saved
                    // by the manager.
                    savePlaylist();

                    // If the service was playing the old playlist (or had none), it now gets the
                    // new instance with the start position cleared.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    // Resumes the paused-time blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh one is built from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio115419_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {


                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(getEffectiveShuffleMode());
                    Audio115419.this.updateRepeatButton(getEffectiveRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if (!"com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calrera.muraioffline.Audio115419.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, and only ERROR_EXPANDING changes
                // anything.
                String statusString = intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context packageContext, Intent intent) {
            String action;
            action = intent.getAction();

            if (!"com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calrera.muraioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts in the control bar: state changes, position, now-playing text and
     * errors. Every broadcast is ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context packageContext, Intent intent) {
            String action;
            action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.calrera.muraioffline.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.calrera.muraioffline.extra.STATE");
                intent.getIntExtra("com.calrera.muraioffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;


                // The STATE extra is parsed with PlaybackState.valueOf; states other than the four
                // handled only trigger the list redraw below.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Ensure that we show the title and "playing" indicator
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    // Ensure that we show "paused" indicator and start the
                    // time blink
                    case Paused: {

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Ensure that we show "playing" indicator
                    case Playing: {

                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Ensure that we remove indicators and stop time blink
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();


                        // On stop, a real track title is blanked; the no_track placeholder is left
                        // as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Update list items to reflect the new state
                adapter = recyclerView.getAdapter();

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calrera.muraioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar only when it has been looked up; a missing
                // SEEK_POSITION extra moves it to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calrera.muraioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.calrera.muraioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.calrera.muraioffline.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track; while the service is stopped, a real title
                // already on screen is replaced with an empty string instead of the new text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService
                            .PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);

            } else if (!"com.calrera.muraioffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calrera.muraioffline.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title area; without a message the
                // title is kept. TRACK_CHANGED broadcasts change nothing here.
                String errorMessage = intent.getStringExtra("com.calrera.muraioffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
