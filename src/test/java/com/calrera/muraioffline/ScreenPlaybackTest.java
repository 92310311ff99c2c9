/*
 * Drives each screen's player controls and checks them against host.audio, the audio service the
 * host exposes: play, pause and stop with their time display, previous and next while another list
 * plays, the seek bar, and shuffle and repeat. The helpers wrap one view or menu action together
 * with host.settle, so each assertion sees that action's result; click also demands that the
 * button be visible. open must run first in every test, since controller and screen stay null
 * until it does, and the recreate test replaces screen from the controller.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-5 of every screen: play, pause and stop; previous and next; seek; shuffle and repeat. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.screens();
    }

    private final Class<?> screenClass;
    private final AppHost host = new AppHost();
    /**
     * Set by open and used by the test that recreates the screen.
     */
    private ActivityController<?> controller;
    private Activity screen;

    public ScreenPlaybackTest(String name, Class<?> screenClass) {
        this.screenClass = screenClass;
    }

    private void open() {
        controller = host.open(screenClass);
        screen = (Activity) controller.get();
    }

    /**
     * Looks views up on the current screen, so after a recreate they come from the new instance.
     */
    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private String title(int row) {
        // Expected titles come from the adapter, so they follow whatever list the screen loaded.
        return ((PlaylistAdapter) list().getAdapter()).getItem(row).title;
    }

    private String playing() {
        // Reads the service rather than the screen, so it reports the service's track even while
        // another list is playing.
        return host.audio.getCurrentItem().title;
    }

    private void click(int id) {
        // Visibility is asserted first because performClick fires the listener on a hidden view as
        // well.
        assertEquals(View.VISIBLE, view(id).getVisibility());
        view(id).performClick();
        host.settle();
    }

    private void tapRow(int row) {
        // The row has to be laid out, since its view holder is null otherwise.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which is how the blink
     * steps below are timed.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseAndStop() {
        open();
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(title(0), text(R.id.track_title));
        // A bar maximum of 1500 alongside a total of 0:01 means the label shows whole seconds
        // only, dropping the remaining 500.
        assertEquals("0:01", text(R.id.time_total));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(1500, bar.getMax());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        View time = view(R.id.time_current);
        // While paused the current time blinks: each 500 ms step flips it, starting with
        // invisible.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(title(0), playing());
        // Resuming leaves the time visible whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());

        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals(title(1), playing());
        assertEquals(title(1), text(R.id.track_title));
        // The ongoing notification reopens this screen at the playing track.
        Intent reopen = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
        // AutoPlayTrack carries row 1, the row just tapped; -1 is only the fallback when the extra
        // is absent.
        assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        // Stop resets the time to 0:00 and brings the play button back.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextAlsoWhileAnotherListPlays() {
        // A one-track list set on the service and started before the screen opens, so another list
        // is already playing.
        Playlist other = new Playlist.PlaylistExpander("Elsewhere/playlist_0", "Elsewhere").addTracks(
                new String[] {"audio/radio_1.ogg"}, new String[] {"Elsewhere"}, new String[1],
                new String[] {"audio"}).build();
        host.audio.setPlaylist(other);
        // The play action goes straight to AudioService, so playback starts without any screen.
        host.app.startService(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class));
        host.settle();
        open();

        // The service keeps the other list; next moves this screen's own current track.
        click(R.id.next);
        click(R.id.next);
        // assertSame proves the very same Playlist object is still set on the service.
        assertSame(other, host.audio.getPlaylist());
        assertEquals("Elsewhere", playing());
        assertTrue(host.audio.isPlaying());
        // Play switches the service to this screen's list at the track the next presses chose,
        // expected to be row 1.
        click(R.id.play);
        assertEquals(title(1), playing());

        // prev from row 1 lands on row 0 and updates the title shown.
        click(R.id.prev);
        assertEquals(title(0), playing());
        assertEquals(title(0), text(R.id.track_title));
        click(R.id.next);
        assertEquals(title(1), playing());
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void seekBarMovesThePlayer() {
        open();
        tapRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // setProgress from code reports fromUser as false, so the player must stay put; a position
        // under 1000 shows it did.
        bar.setProgress(1200);
        assertTrue(host.audio.getCurrentPosition() < 1000);

        // Calling the listener with fromUser true acts like a drag to 1000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.settle();
        int position = host.audio.getCurrentPosition();
        // The upper bound of 1100 leaves room for playback that runs during settle.
        assertTrue(position >= 1000 && position < 1100);
        // The bar holds the sought 1000 rather than the 1200 set earlier, and the time reads 0:01.
        assertEquals(1000, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * Builds a fresh menu through the screen's own create and prepare callbacks, so the checked
     * states come from what the recreated screen restored.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShownChecked() {
        open();
        // Pressing the indicator turns shuffle on and shows its toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_on);

        // Each press of the repeat indicator steps the mode: the first repeats the current song,
        // the second gives ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        // Both modes are stored by enum name in the preferences file named after AudioActivity,
        // under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.calrera.muraioffline.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        controller.recreate();
        host.settle();
        screen = (Activity) controller.get();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The service still holds ONE_TRACK after the screen is recreated.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }
}
