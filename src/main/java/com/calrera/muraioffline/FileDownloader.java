/*
 * Runs queued downloads one at a time on the IntentService worker, while cancellations are
 * recorded at once on the main thread in cancelTimes; the worker checks that map before
 * connecting, between chunks and before the rename. Each job broadcasts DOWNLOADING, then PROGRESS
 * at most every half second, then one result, all tagged with the request's AUDIO_CACHE_FILENAME
 * and FROM_URI. Data goes to the .part file, which replaces TO_PATH only after a full read that
 * was not cancelled.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".part") and reports as local broadcasts. A
 * CANCEL request is noted at once, so it stops a running download or one queued before it.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.calrera.muraioffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.calrera.muraioffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.calrera.muraioffline.extra.";

    /**
     * Maps FROM_URI to the TIMESTAMP of the most recently received CANCEL; concurrent because the
     * main thread writes it while the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        // The cancel is still queued; onHandleIntent skips it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long timestamp)
    {
        Long t = cancelTimes.get(key);
        // A cancel stamped 100 stops requests stamped 100 or earlier, while a request stamped 120
        // still runs.
        return t != null && t >= timestamp;
    }

    private Intent result(Intent request, String what)
    {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast of a job names its cache file and source, so listeners can tell jobs
        // apart.
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File target = new File(to);
        File part = new File(to + ".part");
        // Sent even when an existing file means nothing is fetched.
        lbm.sendBroadcast(result(intent, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", to));
        String outcome = "DOWNLOADED";
        // An existing target without OVERWRITE is reported DOWNLOADED without a request.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
            outcome = download(lbm, intent, from, to, part, timestamp);
        }
        // Drops any partial data after CANCELLED or ERROR; after a successful rename there is
        // nothing left to delete.
        part.delete();
        Intent done = result(intent, outcome);
        if (outcome.equals("DOWNLOADED")) {
            // Only a DOWNLOADED result carries TO_PATH and the autoplay extras.
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            done.putExtra(EXTRA + "TO_PATH", to);
            done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (autoplay != null) {
                done.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            }
        }
        lbm.sendBroadcast(done);
    }

    /** Returns the name of the result broadcast. */
    private String download(LocalBroadcastManager lbm, Intent intent, String from, String to, File part, long timestamp)
    {
        // A job cancelled while queued ends here without opening a connection.
        if (isCancelled(from, timestamp)) {
            return "CANCELLED";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(from).openConnection();
            // Timeouts surface as IOException and so as ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            // Anything but 200 is ERROR, including a redirect that HttpURLConnection does not
            // follow by itself.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERROR";
            }
            String type = conn.getContentType() == null ? "" : conn.getContentType().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String r : refused) {
                    // Prefix match on lower-cased text: text/ refuses text/html; charset=utf-8.
                    if (type.startsWith(r.toLowerCase(Locale.US))) {
                        return "ERROR";
                    }
                }
            }
            // An unknown length (-1) is reported as 0 total bytes.
            long total = Math.max(0, conn.getContentLength());
            long done = 0, lastReport = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (isCancelled(from, timestamp)) {
                        // Returning here still closes both streams and disconnects through the
                        // finally blocks, and onHandleIntent deletes the .part file.
                        return "CANCELLED";
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // lastReport starts at 0 and elapsedRealtime counts from boot, so the first
                    // chunk is reported at once.
                    if (SystemClock.elapsedRealtime() - lastReport >= 500) {
                        lastReport = SystemClock.elapsedRealtime();
                        lbm.sendBroadcast(result(intent, "PROGRESS").putExtra(EXTRA + "TO_PATH", to)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrived during the last read still wins over the finished file.
            if (isCancelled(from, timestamp)) {
                return "CANCELLED";
            }
            File target = new File(to);
            // Any older file at TO_PATH is removed first so the rename can take its name; a failed
            // rename is ERROR.
            target.delete();
            return part.renameTo(target) ? "DOWNLOADED" : "ERROR";
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad FROM_URI also gives ERROR.
            return "ERROR";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
