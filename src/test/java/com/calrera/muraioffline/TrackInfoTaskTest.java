/*
 * Robolectric tests run the stream-status lookup and the two tag readers against a local HTTP
 * server and against metadata registered with the shadow retriever. The test class is the listener
 * for every task, and each callback is logged as one comparable entry in a single list. Each run
 * first waits for the task's background result and then idles the main looper, so callbacks posted
 * there land in the list before the asserts check what arrived and in what order.
 */
package com.calrera.muraioffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements MetadataTask.LookupListener, TagInfoCallback {
    /**
     * Entries are kept in arrival order: metadata objects as they are, errors as "code:html", and
     * tags as "artist/album/year" or "no tags", so one list equality checks both content and
     * order.
     */
    private final List<Object> calls = new ArrayList<>();

    @Override
    public void onMetadata(StreamMetadata metadata) {
        calls.add(metadata);
    }

    @Override
    public void onLookupError(String html, int errorCode) {
        calls.add(errorCode + ":" + html);
    }

    @Override
    public void onTagInfo(TagInfo tagInfo) {
        calls.add(tagInfo == null ? "no tags" : tagInfo.artist + "/" + tagInfo.album + "/" + tagInfo.year);
    }

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
        // get blocks for up to ten seconds until the background result exists, and a timeout fails
        // the test rather than hanging it.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // Without idling, callbacks queued on the paused main looper would not yet have reached
        // calls when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The tests request /stream and /bad/;stream.mp3 but are answered from /7.html and
            // /bad/7.html, so the status page is looked up in the stream URL's directory; any
            // other path gets the not-found page.
            String page = path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>"
                    : path.equals("/bad/7.html") ? "<html><body>Stream is up</body></html>" : "<html>Not found</html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The status code follows the body, so only the not-found page is sent with 404.
            exchange.sendResponseHeaders(page.contains("Not found") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void readsTheStatusLineBesideTheStream() throws Exception {
        HttpServer server = startServer();
        try {
            run(new MetadataTask(this), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        assertEquals(1, calls.size());
        StreamMetadata m = (StreamMetadata) calls.get(0);
        // The six numbers map in order to current, online, peak, max, unique and bitrate; the
        // title keeps its comma, so it is everything after the sixth comma.
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128, "Band, The - Song"), Arrays.asList(m.currentListeners,
                m.online, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate, m.getSongTitle()));
    }

    @Test
    public void reportsPagesThatAreNoStatusThenEmptyMetadata() throws Exception {
        HttpServer server = startServer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            run(new MetadataTask(this), base + "/bad/;stream.mp3");
            run(new MetadataTask(this), base + "/gone/stream");
        } finally {
            server.stop(0);
        }
        // Each failed lookup reports an error and then still delivers empty metadata: -1 for a
        // page with no status line, -3 for the 404 page, each with the page body attached.
        assertEquals(Arrays.asList("-1:<html><body>Stream is up</body></html>", StreamMetadata.empty(),
                "-3:<html>Not found</html>", StreamMetadata.empty()), calls);
        run(new MetadataTask(this), base + "/stream");  // server gone: no page, only the empty result
        assertEquals(5, calls.size());
        // assertSame shows that the empty result is one shared instance and not a new object each
        // time.
        assertSame(StreamMetadata.empty(), calls.get(4));
    }

    @Test
    public void readsTagsOfAssetsAndFiles() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // Robolectric's ParcelFileDescriptor.close needs java.io opened to it on Java 17, so close is a no-op here.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100) {
            @Override
            public void close() {
            }
        };
        // The key must describe the same descriptor, offset 0 and length 100 that the task hands
        // the retriever, or the metadata below is not found.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        // Only the artist is registered for this path, so the album and the year come back null,
        // giving "B/null/null".
        ShadowMediaMetadataRetriever.addMetadata("/music/b.mp3", METADATA_KEY_ARTIST, "B");

        run(new AssetInfoTask(this), asset);
        run(new FileTrackInfoTask(this), "file:///music/b.mp3");
        // Nothing is registered for this URL, so the task reports null, which is logged as "no
        // tags".
        run(new FileTrackInfoTask(this), "http://127.0.0.1/none.mp3");
        assertEquals(Arrays.asList("Artist/Album/1999", "B/null/null", "no tags"), calls);

        FileTrackInfoTask cancelled = new FileTrackInfoTask(this);
        cancelled.execute("/music/b.mp3").get(10, TimeUnit.SECONDS);
        // The cancel comes after the background result is already done, yet after idling no fourth
        // entry appears, so a cancelled task delivers no callback.
        cancelled.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
    }
}
