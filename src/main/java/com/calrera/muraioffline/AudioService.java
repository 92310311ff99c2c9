/*
 * Keeps one MediaPlayer and a PlaybackState machine (Stopped, Preparing, Playing, Paused) for the
 * held playlist. Commands arrive as start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT), as calls
 * from screens bound through ServiceBinder, and as MediaPlayer callbacks. Every state change goes
 * through setState, which copies the state into the playlist, broadcasts STATE_CHANGED and enters
 * or leaves the foreground. A PLAY for a playlist id not held is parked in the waiting fields
 * while the manager's load PendingIntent runs, and the static onPlaylistLoaded hook finishes it.
 * The static hooks post to the main looper so they touch fields on the thread that runs the
 * commands.
 */
package com.calrera.muraioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with a MediaPlayer and reports every change as a local
 * broadcast. While a track is preparing or playing it runs in the foreground with a notification
 * that reopens the screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.calrera.muraioffline.audio.action.";
    private static final String EXTRA_PREFIX = "com.calrera.muraioffline.extra.";
    private static final String BROADCAST_PREFIX = "com.calrera.muraioffline.broadcast.";
    private static final String CHANNEL_ID = "audio_service";
    /**
     * Reused by every startForeground call, so each state change replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, reached by the playlist managers' static calls.
    private static AudioService instance;

    /** Position (ms) at which the next prepared track starts; used once. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; before that the position and duration getters
     * return -1 and seekTo does nothing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Last PLAYER_TYPE seen on a bind or start intent; an intent without it keeps the old value.
     * Echoed in every STATE_CHANGED.
     */
    private int playerType;
    // A PLAY for a playlist the service does not hold waits here until a manager loads it.
    private boolean autoPlay;
    /**
     * Id, index and title of the parked PLAY; read only while autoPlay is true.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private String waitingTitle;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        // Cleared only when it still points here, so the static hooks stop reaching a destroyed
        // service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // Example: PLAY with PLAYLIST_ID b while a is held waits for b; PLAY without an id, or
        // with a's id, plays TRACK_INDEX (default 0) in a.
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                waitForPlaylist(intent, id, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /** false = hold the handed-over playlist without starting; drops a waiting PLAY. */
    public void setAutoPlay(boolean b) {
        autoPlay = b;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before prepare nothing happens, and startPosition is how a track starts mid-way.
     * POSITION_CHANGED carries the requested ms, not a position read back.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    /**
     * With no playlist the mode is dropped, and the getters report OFF and SEQUENTIAL.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A manager loaded p (worker thread): a PLAY waiting for p's id now plays from it. */
    public static void onPlaylistLoaded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the post runs on the main thread, so a service destroyed
                // in the meantime is skipped.
                AudioService service = instance;
                // A wait cleared by setAutoPlay(false), a load failure or an earlier play ends
                // here without playing.
                if (service != null && service.autoPlay && p != null && p.id != null
                        && p.id.equals(service.waitingPlaylistId)) {
                    service.playWaiting(p);
                }
            }
        });
    }

    /**
     * A manager is replacing p by its expansion: an idle service lets go of its copy of p, so the
     * screen hands it the expanded list rather than taking the stale one back.
     */
    public static void onPlaylistExpanded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service lets go; one preparing, playing or paused keeps its copy.
                if (service != null && p != null && service.isStopped() && p.matches(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    private void waitForPlaylist(Intent intent, String id, int index) {
        autoPlay = true;
        waitingPlaylistId = id;
        waitingTrackIndex = index;
        waitingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Only the latest wait listens: a receiver from an earlier wait is removed before a new
        // one is added.
        unregisterManagerReceiver();
        if (prefix != null) {
            // The manager reports a load it could not make; the waiting PLAY is then dropped.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // An intent matches only if the filter lists all its categories; this lets intents
            // tagged CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    autoPlay = false;
                    unregisterManagerReceiver();
                    // A service started only for this wait would otherwise stay alive idle.
                    if (isStopped()) {
                        stopSelf();
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent means no load will come, so the wait is dropped.
                autoPlay = false;
            }
        }
    }

    private void playWaiting(Playlist p) {
        // Cleared before playing, so a second onPlaylistLoaded for the same id does not restart
        // the track.
        autoPlay = false;
        unregisterManagerReceiver();
        playlist = p;
        int index = waitingTrackIndex;
        AudioItem item = p.getItem(index);
        // The title names the track when the saved list no longer has it at that index.
        if (waitingTitle != null && (item == null || !waitingTitle.equals(item.title))) {
            for (int i = 0; i < p.size(); i++) {
                if (waitingTitle.equals(p.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        play(index);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** Plays track index (0 when invalid); the loaded track itself resumes when paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index 7 in a five-track list plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Asking for the track already loaded does not restart it: Playing or Preparing is left
        // alone, and Paused resumes, or goes back to Preparing so that onPrepared starts it once
        // ready.
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first also clears prepared, so nothing reads the old player's position while
        // the new one prepares.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // An index with no track, such as the -1 of a finished list, ends playback and the
            // service.
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Listeners hear of the new track and its text before the Preparing state change.
        broadcast(newBroadcast("TRACK_CHANGED"));
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is the playlist folder joined to the uri, e.g. albums/x plus
                // 01.mp3 gives albums/x/01.mp3; with no folder the uri is used alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0
                        ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                // A file path, file:// or http(s) URL; live streams are prepared the same way.
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // An open or data-source failure stops playback and then reports ERROR with the uri
            // and message.
            fail(item.uri + ": " + e.getMessage());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        // Pausing while Preparing touches no player; onPrepared then sees Paused and leaves the
        // track unstarted. Stopped and Paused stay as they are.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf does not end the service while screens are still bound to it.
        stopSelf();
    }

    private void fail(String message) {
        // Stopping first means STATE_CHANGED Stopped is broadcast before ERROR.
        stop();
        broadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared can only be true with a live player.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is used by the first track that prepares and then reset; 0 starts from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // A pause while preparing leaves the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            // Without a playlist there is no next track, so completion ends playback.
            stop();
            return;
        }
        // The playlist's repeat and shuffle modes pick the next track; none (-1) ends playback.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        startTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem != null ? currentItem.uri + ": MediaPlayer error " + what + "/" + extra : "MediaPlayer error " + what);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            // Copied into the held playlist, so the playlist object carries the last state too.
            playlist.playerState = s;
        }
        broadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", s.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        if (s == PlaybackState.Preparing || s == PlaybackState.Playing) {
            // Foreground only while Preparing or Playing; Paused and Stopped remove the
            // notification along with the foreground status.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists with the same values does nothing, so calling
            // this for every notification changes nothing after the first.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class the notification opens nothing when tapped.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            // The screen receives the current index as AutoPlayTrack and fromNotification as true;
            // CLEAR_TOP brings back an existing instance of that screen instead of stacking
            // another.
            intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras are
            // replaced by the latest index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
