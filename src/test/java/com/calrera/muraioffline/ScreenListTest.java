/*
 * Runs three checks against every screen the host lists: the rows its list holds and how they are
 * loaded, the toolbar entries that refresh, jump to the playing track and stop, and what a
 * recreate keeps along with where Up leads. Each test gets a fresh AppHost, and host.settle is
 * called after every step that hands work on, before the assertions read the screen, its list, its
 * toolbar menu or host.audio. The managed flag, set from the screen class in the constructor,
 * splits the expectations: only those four screens show a fourth row, spin the refresh entry and
 * write a saved playlist file.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;


import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 9 and 10 of every screen: its list, the refresh/current-track/stop options, Up and rotation. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h360dp") // about two rows in view, so the list can scroll
public class ScreenListTest {

    /**
     * Each entry of AppHost.screens() supplies the name and class passed to the constructor, and
     * {0} labels each run with the name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.screens();
    }

    /**
     * Builds both the broadcast action and the saved playlist file name, so it must match the
     * prefix the screen itself uses.
     */
    private final String name;
    private final Class<?> cls;
    /** The screens whose arrays hold a `playlist` entry, loaded through their manager. */
    private final boolean managed;
    private final AppHost host = new AppHost();

    public ScreenListTest(String name, Class<?> cls) {
        this.name = name;
        this.cls = cls;
        // Membership is by exact class, so any class outside these four is expected to show three
        // rows, no refresh entry and no saved file.
        managed = Arrays.asList(Audio115595.class, Audio115601.class, Audio115605.class, Audio115606.class)
                .contains(cls);
    }

    /**
     * The toolbar is found by R.id.action_bar on the decor view, so this is the menu the screen's
     * own option handling fills.
     */
    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.getWindow().getDecorView().findViewById(R.id.action_bar)).getMenu();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    @Test
    public void showsItsPlaylist() throws Exception {
        // The screen is started, the receiver registered and only then settle called, so the
        // broadcast sent while settling is caught.
        final Activity screen = (Activity) host.start(cls).get();
        // A one-element array lets the anonymous receiver hand back what it saw.
        final boolean[] spinning = {false};
        // Registered after the screen's receiver, so it runs once the screen has handled "not found".
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the spinner at the moment "not found" is handled; managed screens are
                // expected to report true, so they begin expanding at that point.
                spinning[0] = menu(screen).findItem(R.id.refresh).isActionViewExpanded();
            }
        };
        // The action is the screen name followed by the manager's suffix; adding CATEGORY_DEFAULT
        // lets the filter match a broadcast that carries that category, which a filter without it
        // would reject.
        IntentFilter notFound = new IntentFilter("com.calrera.muraioffline." + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notFound.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, notFound);
        host.settle();
        // Unregistered right after settle, so later broadcasts in this test cannot overwrite the
        // value read above.
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(receiver);

        // Example: a managed screen such as Audio115595 shows 4 rows, every other screen 3.
        assertEquals(managed ? 4 : 3, list(screen).getAdapter().getItemCount());
        assertEquals(managed, spinning[0]);
        // Only managed screens write name_playlist.json to the app's files.
        assertEquals(managed, screen.getFileStreamPath(name + "_playlist.json").exists());
        if (managed) {
            // By the end of settle the expansion has finished and the spinner is collapsed again.
            assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
            // Opened again, the screen shows the list its manager saved instead of expanding anew.
            Path saved = screen.getFileStreamPath(name + "_playlist.json").toPath();
            String title = ((PlaylistAdapter) list(screen).getAdapter()).getItem(0).title;
            // Every occurrence of row 0's title in the saved JSON is replaced, so the reopened
            // screen can show "Saved title" only if it read that file.
            Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace(title, "Saved title").getBytes("UTF-8"));
            Activity again = (Activity) host.open(cls).get();
            assertEquals("Saved title", ((PlaylistAdapter) list(again).getAdapter()).getItem(0).title);
        }
    }

    @Test
    public void refreshesGoesToCurrentTrackAndStops() {
        Activity screen = (Activity) host.open(cls).get();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        if (managed) {
            // clickMenuItem runs the screen's own handler for the refresh entry.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            // peekNextStartedService leaves the intent queued and checks only that its action ends
            // in PlaylistManager.action.EXPAND.
            assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
            host.settle();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(4, list(screen).getAdapter().getItemCount());
        } else {
            // Unmanaged screens have no refresh entry, so findItem returns null.
            assertNull(refresh);
        }

        // The last row plays; with the list at its top, the entry brings that row into view.
        RecyclerView list = list(screen);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Example: last is 3 on managed screens and 2 on the others.
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolling first makes the last row's view holder exist; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(last);
        host.settle();
        list.findViewHolderForAdapterPosition(last).itemView.performClick();
        host.settle();
        list.scrollToPosition(0);
        host.settle();
        // With about two rows in view, the playing row must be off screen here, otherwise the jump
        // below would prove nothing.
        assertTrue(rows.findLastVisibleItemPosition() < last);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        host.settle();
        // The playing row is the final one, so once brought into view it is the last visible
        // position.
        assertEquals(last, rows.findLastVisibleItemPosition());
        // No toast at all has been shown, since a track is current.
        assertNull(ShadowToast.getLatestToast());

        // Once the last track has ended with repeat off, there is no current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.settle();
        assertFalse(host.audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With playback over, the same entry only shows the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // getChildAt(0) is the top row, since the list was scrolled back to position 0.
        list.getChildAt(0).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void rotationKeepsInfoPositionAndModesAndUpReturnsToLauncher() {
        ActivityController<?> controller = host.open(cls);
        Activity screen = (Activity) controller.get();
        // AppHost.rowEntry builds the Track info context entry for row 0, and selecting it opens
        // managed dialog 2.
        screen.onContextItemSelected(AppHost.rowEntry(screen, list(screen).getChildAt(0), R.string.audio_context_menu_track_info));
        host.settle();
        // Dialog 2's title_text shows the chosen row's title, which is kept to compare after the
        // recreate.
        String title = ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)).getText().toString();
        assertEquals(((PlaylistAdapter) list(screen).getAdapter()).getItem(0).title, title);
        // Scrolling to the end leaves a nonzero first fully visible row, so the position check
        // after recreate fails if the scroll is lost.
        list(screen).scrollToPosition(list(screen).getAdapter().getItemCount() - 1);
        host.settle();
        int first = ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // recreate replaces the activity instance, so screen has to be fetched again from the
        // controller.
        controller.recreate();
        host.settle();
        screen = (Activity) controller.get();
        assertEquals(first, ((LinearLayoutManager) list(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        // Robolectric keeps managed dialogs in its shadow and restores none, so dialog 2 is shown
        // again as Android's restoreManagedDialogs does; its text comes from the screen's saved state.
        screen.showDialog(2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // android.R.id.home is the Up entry; the screen is expected to start MainActivity and
        // finish itself.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
