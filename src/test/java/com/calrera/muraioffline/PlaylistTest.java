/*
 * Tests Playlist and its helpers. PlaylistExpander builds and expands track lists, and
 * PlaylistLoader writes and reads JSON files in app storage. The playlist managers' load, expand
 * and cancel paths and the statuses they report are covered, along with navigation under repeat
 * and shuffle modes and the parsing of AudioItem and TrackType. Most tests start from the fixed
 * `three` fixture. Two tests run loopback HTTP servers, and the cancellation test holds the
 * download thread inside a CookieHandler so that a cancel arrives while a request is still open.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calrera.muraioffline.AudioItem.TrackType;
import com.calrera.muraioffline.Playlist.PlaylistExpander;
import com.calrera.muraioffline.Playlist.PlaylistLoader;
import com.calrera.muraioffline.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static Playlist three() {
        return new PlaylistExpander("T/playlist_0", "T").addTracks(new String[] { "a.ogg", "b.ogg", "http://h/s" },
                new String[] { "A", "B", "S" }, new String[] { "", "", "" }, new String[] { "audio", "", "stream" }).build();
    }

    @Test
    public void savedPlaylistReadsBackEqualWithItsSaveTime() throws Exception {
        PlaylistExpander e = new PlaylistExpander("T/playlist_0", "T");
        e.repeatMode = RepeatMode.ALL_TRACKS;
        e.style = "dark";
        Playlist p = e.addTracks(new String[] { "a.ogg", "http://h/s" }, new String[] { "A", "S" },
                new String[] { "d", null }, new String[] { "audio", "stream" }).build();
        p.folder = "audio";
        p.setCurrentIndex(1);
        // Taken before saving, so the stored timestamp must fall between this value and the time
        // after reading.
        long before = System.currentTimeMillis();
        new PlaylistLoader(p).save(ctx, "t.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.open(ctx, "t.json");
        Playlist q = loader.readPlaylist(ctx);
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(q != p && q.isEqualTo(p));
        assertEquals("T|audio|ALL_TRACKS|dark|d|STREAM", q.name + "|" + q.folder + "|" + q.repeatMode + "|" + q.style
                + "|" + q.getItem(0).description + "|" + q.getCurrentItem().type);
    }

    @Test
    public void missingFileIsNotFoundAndABrokenFileIsALoadingError() throws Exception {
        // A missing file makes open throw FileNotFoundException, while a file that exists but does
        // not parse is reported through the manager's status.
        try {
            new PlaylistLoader().open(ctx, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = ctx.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // JSON cut off right after the "tracks" key, so reading must fail.
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        Audio115595_PlaylistManager manager = Robolectric.buildService(Audio115595_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio115595_PlaylistManager.createLoadIntent(ctx, "broken.json"));
        // The manager records ERROR_LOADING instead of throwing out of onHandleIntent.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio115595_PlaylistManager.readStatus(manager));
    }

    /** A manager whose track arrays hold one `playlist` entry, the M3U at this address. */
    public static class WebListManager extends Audio115595_PlaylistManager {
        /**
         * Static because Robolectric creates the service itself; the test sets this before
         * buildService.
         */
        static String m3u;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Every string-array lookup returns one element: "playlist" for the type array
                    // and the M3U address for any other array, so the manager sees a single
                    // playlist entry.
                    return new String[] { id == R.array.Audio115595_track_types ? "playlist" : m3u };
                }
            };
        }
    }

    @Test
    public void cancelDuringAnM3uDownloadEndsTheExpansionAsCancelled() throws Exception {
        // The download stalls once connected, as the host's HTTP stack asks for the request's cookies.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                asked.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        // Port 0 picks a free port. No handler is registered, so once released the request can
        // only get a 404, yet the expected status is CANCELLED_EXPANDING, so the cancel must win
        // over that failure.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        List<String> statuses = new ArrayList<>();
        // Collects the STATUS extra of each ERROR broadcast under this manager's action prefix.
        IntentFilter error = new IntentFilter(Audio115595_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.calrera.muraioffline.PlaylistManager.extra.STATUS"));
            }
        }, error);
        try {
            WebListManager.m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            WebListManager manager = Robolectric.buildService(WebListManager.class).create().get();
            // Expansion works on the static current playlist, so a fixture is installed first.
            Audio115595_PlaylistManager.setCurrentPlaylist(three());
            Intent expand = new Intent(Audio115595_PlaylistManager.getActionPrefix() + "action.EXPAND");
            expand.putExtra(Audio115595_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio115595_track_files);
            expand.putExtra(Audio115595_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio115595_track_types);
            // Runs on its own thread because it blocks in the cookie handler; the test thread then
            // sends CANCEL through onStartCommand while the expansion is still in progress.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(Audio115595_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 2);
            // Releases the download only after the cancel was handled, then waits at most 10 s for
            // the worker to finish.
            cancelled.countDown();
            worker.join(10000);
            assertFalse(worker.isAlive());
            // Delivers the broadcasts the worker posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio115595_PlaylistManager.readStatus(manager));
            // Exactly one status broadcast, so the cancel is not reported twice.
            assertEquals(Arrays.asList("CANCELLED_EXPANDING"), statuses);
        } finally {
            // Runs even if an assertion fails: it restores the default cookie handling, frees a
            // worker that may still be waiting, and stops the server.
            CookieHandler.setDefault(null);
            cancelled.countDown();
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anExpandLeftQueuedByACancelIsReportedOnceAsCancelled() throws Exception {
        for (String n : new String[] { "419", "595", "599", "601", "603", "604", "605", "606" }) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(getClass().getPackage().getName()
                    + ".Audio115" + n + "_PlaylistManager");
            // One manager uses a different package prefix, both for its actions and for its STATUS
            // extra key.
            String base = "604".equals(n) ? "com.samplemaker.muraioffline." : "com.calrera.muraioffline.";
            String prefix = base + "Audio115" + n + ".PlaylistManager.";
            // A fresh list per class; receivers from earlier passes stay registered but match only
            // their own prefixes.
            List<String> statuses = new ArrayList<>();
            IntentFilter error = new IntentFilter(prefix + "broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getStringExtra(base + "PlaylistManager.extra.STATUS"));
                }
            }, error);
            // setCurrentPlaylist is static, so it is invoked with a null target.
            c.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, three());
            Service manager = Robolectric.buildService(c).create().get();
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is called reflectively, and setAccessible lets the call through
            // whatever access each class declares it with.
            handle.setAccessible(true);
            handle.invoke(manager, new Intent(prefix + "action.EXPAND"));
            shadowOf(Looper.getMainLooper()).idle();
            // The message `n` names the manager whose statuses differ.
            assertEquals(n, Arrays.asList("CANCELLED_EXPANDING"), statuses);
        }
    }

    @Test
    public void playlistEntriesExpandIntoTheirM3uTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the same M3U body for every path under /lists/, but with status 200 only for
        // paths ending in ".m3u" and 404 for the rest. The body has a header, an EXTINF line with
        // title "First" before a relative entry, a blank line, and an absolute URL with no EXTINF.
        server.createContext("/lists/", x -> {
            byte[] body = "#EXTM3U\n#EXTINF:12,First\nsong1.mp3\n\nhttp://other/x/two.ogg\n".getBytes("UTF-8");
            x.sendResponseHeaders(x.getRequestURI().getPath().endsWith(".m3u") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            // The first type is padded and mixed-case, so it must still parse as a playlist. The
            // asset list turns into two tracks at indices 0 and 1, "x.ogg" moves to 2, and the web
            // list's two entries take 3 and 4, making 5 in total with the blank line skipped.
            Playlist p = new PlaylistExpander(ctx).addTracks(new String[] { "audio/evening.m3u", "x.ogg", base + "a.m3u" },
                    new String[] { "Evening", "X", "Web" }, new String[3], new String[] { " Playlist ", "audio", "playlist" })
                    .build();
            assertEquals(5, p.size());
            assertEquals("audio/evening_2.ogg|Evening song two", p.getUri(0) + "|" + p.getItem(0).title);
            assertEquals("x.ogg", p.getUri(2));
            // A relative entry is resolved against the list's own URL, and it takes its title from
            // the EXTINF line before it.
            assertEquals(base + "song1.mp3|First|AUDIO", p.getUri(3) + "|" + p.getItem(3).title + "|" + p.getItem(3).type);
            // With no EXTINF line, the title is the file name from the URL.
            assertEquals("two.ogg", p.getItem(4).title);

            // "gone.txt" gets a 404, so an expansion whose only entry fails makes build return
            // null; null title and description arrays are accepted.
            assertNull(new PlaylistExpander("T", "T").addTracks(new String[] { base + "gone.txt" }, null, null,
                    new String[] { "playlist" }).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expandableOnlyWithAPlaylistEntry() {
        // Expected true for the Audio115595 arrays and false for the Audio115419 ones.
        assertTrue(Playlist.isExpandable(ctx, R.array.Audio115595_track_types, R.array.Audio115595_track_files));
        assertFalse(Playlist.isExpandable(ctx, R.array.Audio115419_track_types, R.array.Audio115419_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist p = three();
        // Indices outside 0 to size-1 give null instead of throwing.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        // Under the default mode, the first manual next lands on index 0, and previous does not go
        // below 0.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        // Going past the last track without repeat leaves no current track (-1).
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes to 2.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.MANUAL);
        p.previous();
        // Under ONE_TRACK, a manual next followed by previous ends back on index 2.
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // After shuffle, three manual nexts visit every index once and end back on index 1, so one
        // lap through the shuffled order returns to the start.
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        assertEquals(1, p.getCurrentIndex());
        // The test expects the shuffled order to differ from an unshuffled copy of the fixture.
        assertFalse(p.hasSameOrder(three()));
    }

    @Test
    public void trackTypeAndLocationAreParsed() {
        // Parsing trims and ignores case; an empty or unknown type such as "video" falls back to
        // AUDIO.
        assertEquals(TrackType.PLAYLIST, TrackType.parse(" PlayList "));
        assertEquals(TrackType.STREAM, TrackType.parse("stream"));
        assertEquals(TrackType.AUDIO, TrackType.parse(""));
        assertEquals(TrackType.AUDIO, TrackType.parse("video"));
        Playlist p = three();
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isUrl());
        assertTrue(p.getItem(2).isUrl() && !p.getItem(2).isCacheable() && p.getItem(2).type.isLiveStream());
        // An upper-case "HTTPS" scheme still counts as a cacheable URL, while the live stream in
        // the fixture does not.
        assertTrue(new AudioItem(TrackType.AUDIO, "HTTPS://h/a.mp3", "a", null).isCacheable());
        // An absolute file path is not treated as an asset, unlike the relative "a.ogg".
        assertFalse(new AudioItem(TrackType.AUDIO, "/sdcard/a.mp3", "a", null).isAsset());
    }
}
