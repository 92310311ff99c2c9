/*
 * Shows a three-track playlist through PlaylistAdapter in a RecyclerView inside a bare activity,
 * with the test itself as both the click listener and the context-menu listener. It checks that
 * rows are bound to titles and that a tap reports the row's adapter position. It also checks that
 * the listener fills a row's context menu with that row's position. Finally, once playerState is
 * Playing, the state column must mark only the current track.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Positions reported by onItemClick, in order.
     */
    private final List<Integer> clicks = new ArrayList<>();

    @Override
    public void onItemClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group 4 and an item id equal to the position let the assertions tell which row built the
        // menu.
        menu.add(4, position, 0, "Share");
    }

    @Test
    public void showsRowsAndRoutesTapsAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_0", "Test")
                .addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"audio", "audio", "audio"})
                .build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist,
                R.layout.audio_list_row_audio115419));
        activity.setContentView(recycler);
        // Idling lets the layout pass run, so the three child views exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recycler.getChildCount());
        assertEquals("B", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());

        recycler.getChildAt(1).performClick();
        assertEquals(1, (int) clicks.get(0));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu is built from row 2, so the listener gets position 2 and the single item has id
        // 2.
        recycler.getChildAt(2).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(4, menu.getItem(0).getGroupId());
        assertEquals(2, menu.getItem(0).getItemId());

        // Current index 2 and a Playing state are rebound through notifyDataSetChanged: row 0
        // shows an empty state, and row 2 shows the playing marker.
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.PlaybackState.Playing;
        recycler.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", state(recycler, 0));
        assertEquals("\u25B6", state(recycler, 2));
    }

    /**
     * Reads the state text of an attached child; child index equals adapter position here only
     * because all three rows fit on screen and none are scrolled away.
     */
    private static String state(RecyclerView recycler, int row) {
        return ((TextView) recycler.getChildAt(row).findViewById(R.id.row_state)).getText().toString();
    }
}
