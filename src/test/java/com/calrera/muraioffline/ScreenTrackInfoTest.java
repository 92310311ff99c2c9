/*
 * Checks the Track info dialog of each screen: tags read from an asset, the status of a live
 * stream fetched over HTTP, a lookup that outlives a recreate, and lookups that fail. info drives
 * the common path: it picks the context entry, sees progress dialog 3 showing, idles the main
 * looper until the lookup ends and dialog 3 is gone, then returns dialog 2. A local HttpServer
 * answers the stream lookup, and the shadow MediaMetadataRetriever is given tags keyed to the
 * asset's data source. The constructor opens the screen once per test instance.
 */
package com.calrera.muraioffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.screens();
    }

    private final Class<?> cls;
    private final AppHost host = new AppHost();
    private final ActivityController<?> controller;
    private final Activity screen;
    private final RecyclerView rows;

    public ScreenTrackInfoTest(String name, Class<?> cls) {
        this.cls = cls;
        controller = host.open(cls);
        screen = (Activity) controller.get();
        rows = screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        // A negative row means the last item; the tests pass -1 for the live stream row.
        return ((PlaylistAdapter) rows.getAdapter()).getItem(row < 0 ? rows.getAdapter().getItemCount() - 1 : row);
    }

    /** Picks "Track info" from the row's context menu; returns dialog 2 once the lookup is over. */
    private Dialog info(int row) {
        // Robolectric prepares a managed dialog only when it creates it, so dialog 2 is made anew each time.
        screen.removeDialog(2);
        // The same negative rule picks the last laid-out child view.
        View view = rows.getChildAt(row < 0 ? rows.getChildCount() - 1 : row);
        screen.onContextItemSelected(AppHost.rowEntry(screen, view, R.string.audio_context_menu_track_info));
        ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        // idle runs the queued lookup results on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog 3 is removed, not only dismissed, once the lookup ends.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /** Text of a section of dialog 2, or null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        // A hidden section gives null, so the tests can assert that it is absent.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static HttpServer server() throws Exception {
        // Port 0 binds a free loopback port; getAddress().getPort() reports the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>7,1,20,50,5,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // Only /7.html answers 200; every other path gets 404 with the same body, so the title
            // and bitrate asserted below can come only from a request for /7.html.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void showsTagsOfAnAssetAndTheStatusOfALiveStream() throws Exception {
        // Maps a file descriptor to "asset@" plus its offset, so the data source built here from
        // the asset matches the one the screen builds from the same asset and the tags below are
        // found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd(item(0).uri);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        Dialog dialog = info(0);
        assertEquals(item(0).title, shown(dialog, R.id.title_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
        assertEquals("Artist", shown(dialog, R.id.artist_text));
        assertEquals("Album", shown(dialog, R.id.album_text));
        assertEquals("1999", shown(dialog, R.id.year_text));

        HttpServer server = server();
        try {
            // Points the last item at the local server's /stream path.
            item(-1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            dialog = info(-1);
        } finally {
            // Stopping is safe once info returns, since the lookup has already finished inside it.
            server.stop(0);
        }
        String separator = System.getProperty("line.separator");
        // For a stream, title_text joins the item title, a blank line and the song text from the
        // server.
        assertEquals(item(-1).title + separator + separator + "Band - Song", shown(dialog, R.id.title_text));
        String status = shown(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The status starts with the online text and ends with the bitrate string formatted for
        // 128.
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        // Tag sections stay hidden for a stream.
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aTurnWhileTheTagsAreReadStillShowsTheTrackInfo() {
        AudioItem item = item(0);
        screen.onContextItemSelected(AppHost.rowEntry(screen, rows.getChildAt(0), R.string.audio_context_menu_track_info));
        // the turned screen restores the progress dialog before its playlist is back; Android
        // prepares it anew, which Robolectric leaves to the screen's own call
        Activity turned = (Activity) controller.recreate().get();
        turned.showDialog(3);
        host.settle();
        // Dialog 2 still shows the item chosen before the turn.
        assertEquals(item.title, shown(shadowOf(turned).getDialogById(2), R.id.title_text));
    }

    @Test
    public void failedLookupsStillShowTheItem() throws Exception {
        HttpServer server = server();
        // Stopping before use leaves a port nothing listens on, so the lookup cannot connect.
        server.stop(0);
        item(-1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Dialog dialog = info(-1);
        assertEquals(item(-1).title, shown(dialog, R.id.title_text));
        // The failed status section is hidden while the title still shows.
        assertNull(shown(dialog, R.id.shoutcast_text));

        // A path with no asset behind it makes the tag read fail.
        item(0).uri = "audio/missing.ogg";
        dialog = info(0);
        assertEquals(item(0).title, shown(dialog, R.id.title_text));
        assertEquals(item(0).description, shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));

        // With no pending item (as when Android restores dialog 3), dialog 3 goes; all but Audio115419 say so.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(cls == Audio115419.class ? null : screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }
}
