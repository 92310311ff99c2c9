/*
 * Drives AudioService through its start-command intents under Robolectric and checks the order of
 * the local broadcasts it sends. setUp makes every media source report a one-second track and
 * registers one receiver that turns each broadcast into a short token in `events`. It also binds
 * to the service to get the instance the tests use. Each test installs a playlist and calls
 * `send`, which runs onStartCommand and then idles the main looper so queued broadcasts are
 * delivered; `take` then drains the tokens for comparison.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key the service reads and writes; it is joined with names such as
     * "STATE", "TRACK_INDEX" or "PLAYLIST_ID".
     */
    private static final String X = "com.calrera.muraioffline.extra.";
    /**
     * Class name that the notification's content intent must open; the download test also appends
     * "_PlaylistManager" to it to name the loader service.
     */
    private static final String OWNER = "com.calrera.muraioffline.Audio115419";
    /**
     * Broadcast tokens in arrival order; only `take` empties it, so each assertion sees just what
     * happened since the previous `take`.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source is a one-second track, as a device's player would report it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A 1000 ms duration with a zero preparation delay: preparation completes on the
                // next idle, so one `send` yields both "Preparing" and "Playing", and getDuration
                // returns 1000.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.calrera.muraioffline.broadcast." + a);
        }
        // An intent filter rejects any intent whose categories it lacks, so broadcasts that carry
        // the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String a = i.getAction();
                // State broadcasts become the state name, such as "Playing"; now-playing text
                // becomes the text, which the tests expect to be the track title; a track change
                // becomes "TRACK"; anything else becomes the part after the last dot, so
                // "...broadcast.ERROR" becomes "ERROR".
                events.add(a.endsWith("STATE_CHANGED") ? i.getStringExtra(X + "STATE")
                        : a.endsWith("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(X + "NOW_PLAYING_TEXT")
                        : a.endsWith("TRACK_CHANGED") ? "TRACK" : a.substring(a.lastIndexOf('.') + 1));
            }
        }, filter);
        // The same intent is used for creation and for onBind.
        Intent start = new Intent("com.calrera.muraioffline.audio.action.START").putExtra(X + "PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder holds a reference to the service, and the instance taken from it is the one
        // every later call goes to.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
    }

    /**
     * Every track is typed "audio" and has a null description; setting ownerClassName is what
     * makes the notification intent target OWNER.
     */
    private static Playlist playlist(String[] files, String[] titles) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio115419/playlist_0", "p");
        e.ownerClassName = OWNER;
        String[] types = new String[files.length];
        Arrays.fill(types, "audio");
        return e.addTracks(files, titles, new String[files.length], types).build();
    }

    private void send(String action, Intent extras) {
        // Flags are 0 and startId is always 1; idling afterwards runs everything the command
        // posted, so its broadcasts are already in `events` when this returns.
        service.onStartCommand(new Intent(action).putExtras(extras), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int track) {
        send(action, new Intent().putExtra(X + "TRACK_INDEX", track));
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    /**
     * Play on index 0 must give the token order TRACK, title, Preparing, Playing.
     */
    @Test
    public void playPauseNextStop() {
        Playlist p = playlist(new String[] { "/music/a.mp3", "/music/b.mp3" }, new String[] { "A", "B" });
        service.setPlaylist(p);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK", "A", "Preparing", "Playing"), take());
        assertEquals(1000, service.getDuration());
        // The content intent of the last foreground notification reopens OWNER with the playing
        // index in "AutoPlayTrack" and a true "fromNotification" flag.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Pausing takes the service out of the foreground and copies the Paused state into the
        // playlist's playerState.
        send(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("Paused"), take());
        assertEquals(AudioService.PlaybackState.Paused, p.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Resuming the paused track gives only "Playing", with no new TRACK or Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), take());

        // Next goes from index 0 to 1 and prepares the new track from the start.
        send(service.getNextAction(), 0);
        assertEquals(Arrays.asList("TRACK", "B", "Preparing", "Playing"), take());
        assertEquals(1, p.getCurrentIndex());

        // Stop sends "Stopped" and leaves the service with no track.
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), take());
        assertFalse(service.hasTrack());
    }

    /**
     * Stops first so each call starts from the same state, then plays index 1, the last of two
     * tracks, and throws away the startup tokens. Moving the clock forward 1000 ms reaches the
     * one-second duration, so the player completes and only the tokens from end-of-track handling
     * are returned.
     */
    private List<String> endOfLastTrack(Playlist.RepeatMode mode) {
        send(service.getStopAction(), 0);
        service.setRepeatMode(mode);
        send(service.getPlayAction(), 1);
        take();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return take();
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        service.setPlaylist(playlist(new String[] { "/music/a.mp3", "/music/b.mp3" }, new String[] { "A", "B" }));
        // OFF stops after the last track, ONE_TRACK plays B again, and ALL_TRACKS wraps around to
        // A.
        assertEquals(Arrays.asList("Stopped"), endOfLastTrack(Playlist.RepeatMode.OFF));
        assertEquals(Arrays.asList("TRACK", "B", "Preparing", "Playing"), endOfLastTrack(Playlist.RepeatMode.ONE_TRACK));
        assertEquals(Arrays.asList("TRACK", "A", "Preparing", "Playing"), endOfLastTrack(Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void unplayableSourceEndsInError() {
        service.setPlaylist(playlist(new String[] { "missing.mp3" }, new String[] { "M" }));
        send(service.getPlayAction(), 0);
        // A source that cannot be played gets as far as "Preparing", then the service reports
        // "Stopped" before the ERROR broadcast and ends stopped.
        assertEquals(Arrays.asList("TRACK", "M", "Preparing", "Stopped", "ERROR"), take());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadPlayWaitsForTheManagersLoad() {
        Playlist p = playlist(new String[] { "/music/a.mp3", "/music/b.mp3" }, new String[] { "A", "B" });
        PendingIntent load = PendingIntent.getService(app, 1,
                new Intent("test.LOAD").setClassName(app, OWNER + "_PlaylistManager"), PendingIntent.FLAG_IMMUTABLE);
        // The saved list has the track at another index now; the title finds it.
        send(service.getPlayAction(), new Intent().putExtra(X + "TRACK_INDEX", 0).putExtra(X + "PLAYLIST_ID", p.id)
                .putExtra(X + "TITLE", "B").putExtra(X + "PLAYLIST_LOAD_INTENT", load));
        // The PendingIntent starts a service, so the shadow application records it as the next
        // started service with action "test.LOAD".
        assertEquals("test.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(take().isEmpty());

        AudioService.onPlaylistLoaded(p);
        shadowOf(Looper.getMainLooper()).idle();
        // TRACK_INDEX was 0, but track B is what plays, so the TITLE extra chose the track within
        // the loaded list.
        assertEquals(Arrays.asList("TRACK", "B", "Preparing", "Playing"), take());
    }
}
