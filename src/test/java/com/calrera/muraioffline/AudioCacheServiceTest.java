/*
 * Exercises AudioCacheService end to end against a local HTTP server. Requests go in through
 * onStartCommand, and runStarted runs the IntentServices the service starts by hand. Results are
 * read back from the service, from files on disk and from cache files. The server serves BODY for
 * every path, marked as HTML for .html paths. For /slow paths it sends 100 bytes and then waits on
 * release, so a download can be caught mid-way. AsyncTasks run inline unless a test swaps the
 * executor.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Common prefix of the service's extra keys; X + "FROM_URI", for example, names the URL extra.
     */
    private static final String X = "com.calrera.muraioffline.extra.";
    /**
     * Only its length and the byte-for-byte match of the saved copy matter.
     */
    private static final byte[] BODY = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * sent opens once a slow response has flushed its first part, and release lets that response
     * finish; tearDown opens release so no handler thread stays blocked.
     */
    private final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port, and url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
            ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is announced even for /slow paths, so the client keeps reading while
            // the handler waits.
            ex.sendResponseHeaders(200, BODY.length);
            OutputStream out = ex.getResponseBody();
            out.write(BODY, 0, slow ? 100 : BODY.length);
            out.flush();
            if (slow) {
                sent.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                out.write(BODY, 100, BODY.length - 100);
            }
            ex.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String action, String url)
    {
        // Explicit intent to AudioCacheService whose action names the cache command, carrying the
        // URL extra.
        return new Intent("com.calrera.muraioffline.AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(X + "FROM_URI", url);
    }

    /** Runs each service the code started (IntentServices), then delivers the local broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception
    {
        // Loops until nothing is pending, since a handled intent may start more services. Each
        // intent gets a fresh instance. onHandleIntent is found by reflection on the concrete
        // class, because the class is known only from the intent. Idling after each one delivers
        // the local broadcasts sent back to AudioCacheService.
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Service s = Robolectric.buildService(c, i).create().get();
            c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(s, i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CacheItem.CacheState state(String url)
    {
        return acs.getCacheItem(url).state;
    }

    @Test
    public void downloadWithAutoplayIsSavedAndFiresIntent() throws Exception
    {
        String url = url("/a/song.mp3");
        // selectCache starts work of its own, which runStarted completes before the download is
        // requested.
        acs.selectCache("test_cache.dat");
        runStarted();
        // The autoplay intent is a broadcast PendingIntent, so its action appears among the sent
        // broadcasts once the download finishes.
        PendingIntent played = PendingIntent.getBroadcast(app, 0, new Intent("played"), PendingIntent.FLAG_IMMUTABLE);
        acs.onStartCommand(request("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", played), 0, 1);
        runStarted();
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(acs.getCachedPath(url)).toPath()));
        assertEquals("played", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Dropping the in-memory map makes the loader below read the cache file from disk, which
        // shows the download was saved.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "test_cache.dat"));
        runStarted();
        CacheItem read = AudioCacheService.getCacheMap("test_cache.dat").getItem(url);
        assertTrue(read.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, read.state);
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception
    {
        String url = url("/page.html");
        // The server answers this path with text/html, so the download must end in ERROR and leave
        // no file.
        acs.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runStarted();
        assertEquals(CacheItem.CacheState.ERROR, state(url));
        assertFalse(new File(acs.getCachedPath(url)).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception
    {
        String url = url("/b/song.mp3");
        acs.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runStarted();
        File f = new File(acs.getCachedPath(url));
        assertTrue(f.exists());
        // DELETE runs through an AsyncTask, and idling delivers its result so the item is marked
        // not downloaded.
        acs.onStartCommand(request("DELETE", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.exists());
        assertFalse(acs.getCacheItem(url).downloaded);

        // a delete still running when the service ends reports back without it
        url = url("/b/other.mp3");
        acs.onStartCommand(request("DOWNLOAD", url), 0, 3);
        runStarted();
        f = new File(acs.getCachedPath(url));
        List<Runnable> running = new ArrayList<>();
        // Collecting the runnables instead of running them keeps the delete pending until after
        // onDestroy.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        acs.onStartCommand(request("DELETE", url), 0, 4);
        acs.onDestroy();
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.exists());
    }

    @Test
    public void theDownloadNotificationEndsWithTheLastDownload() throws Exception
    {
        String url = url("/c/song.mp3");
        acs.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runStarted();
        // already on disk: nothing is fetched
        assertTrue(acs.download(url, false, false, null));
        // The notification stays through this second download and must be stopped once no download
        // is left.
        acs.onStartCommand(request("DOWNLOAD", url("/c/next.mp3")), 0, 2);
        runStarted();
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    private Intent command(String action, String fileName)
    {
        return new Intent("com.calrera.muraioffline.AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(X + "FILENAME", fileName);
    }

    @Test
    public void cacheFilesKeepEarlierItemsAndLaterChanges() throws Exception
    {
        // a track downloaded before any cache file is chosen stays once one is
        String url = url("/e/song.mp3");
        acs.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runStarted();
        acs.selectCache("first_cache.dat");
        runStarted();
        assertTrue(acs.isSaved(url));

        // a change made while a save is on its way is saved by the next changed-only save
        acs.onStartCommand(command("SAVE_CACHE", null), 0, 2);
        // The saver is run by hand rather than through runStarted, so a change can be made between
        // this save and the next request.
        Intent save = shadowOf(app).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onHandleIntent(save);
        // The pause puts the change below at a later clock time than the save just run.
        Thread.sleep(5);
        AudioCacheService.getCacheMap("first_cache.dat").setStatus(url("/e/next.mp3"), CacheItem.CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        acs.onStartCommand(command("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        // A started service means the changed-only save was not skipped.
        assertNotNull(shadowOf(app).getNextStartedService());

        // another cache file can be loaded again
        new AudioCacheMap(4, null).write(app, "other_cache.dat");
        acs.onStartCommand(command("LOAD_CACHE", "other_cache.dat"), 0, 4);
        runStarted();
        acs.onStartCommand(command("LOAD_CACHE", "other_cache.dat"), 0, 5);
        // Loading the same file a second time still starts a loader rather than being skipped as
        // already loaded.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        String url = url("/slow.mp3");
        acs.onStartCommand(request("DOWNLOAD", url), 0, 1);
        Intent dl = shadowOf(app).getNextStartedService();
        FileDownloader fd = Robolectric.buildService(FileDownloader.class, dl).create().get();
        // The downloader is built and run on its own thread, because onHandleIntent blocks while
        // the server holds back the rest of the body.
        Thread t = new Thread(() -> fd.onHandleIntent(dl));
        t.start();
        // Waiting on sent ensures the first 100 bytes have been sent, so the cancel reaches a
        // running download.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        acs.cancelDownload(url);
        // The cancel intent goes to the same FileDownloader instance that is running, not to a new
        // one.
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server may finish only now, so the downloader sees the cancel before the body is
        // complete.
        release.countDown();
        t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, state(url));
        assertFalse(new File(acs.getCachedPath(url)).exists());
    }

    @Test
    public void fullMapDropsItsOldestTrackAndDeletesTheFile() throws Exception
    {
        final StringBuilder deleted = new StringBuilder();
        // A map built with 1 and a listener that records each dropped key followed by its deletion
        // result.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.append(key).append(ok));
        File first = new File(map.getPath(url("/a.mp3")));
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), BODY);
        map.setStatus(url("/a.mp3"), CacheItem.CacheState.DOWNLOADED);
        // Adding a second key drops the first, so the listener must report its key with true and
        // both the file and the entry must be gone.
        map.setStatus(url("/b.mp3"), CacheItem.CacheState.QUEUED);
        assertEquals(url("/a.mp3") + "true", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.contains(url("/a.mp3")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        // Sends a finished download whose AUDIO_CACHE_FILENAME names a cache file other than the
        // service's own, which must be recorded in that file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.calrera.muraioffline.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", url("/a.mp3"))
            .putExtra(X + "TO_PATH", "/cache/a.mp3").putExtra(X + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        // Idling delivers the broadcast to the service's receiver; runStarted then runs whatever
        // it started to record the item.
        shadowOf(Looper.getMainLooper()).idle();
        runStarted();
        // The check reads the cache file from disk, not memory, to show the record reached the
        // file.
        assertTrue(AudioCacheMap.read(app, "other_cache.dat").isSaved(url("/a.mp3")));
    }
}
