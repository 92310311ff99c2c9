/*
 * Runs each queued save on the IntentService worker thread, so a slow write never blocks the
 * caller, and reports the outcome only through a local broadcast whose action name ends in the
 * result word.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * broadcasts SAVED, CANCELLED (no map registered any more) or ERROR with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context c)
    {
        return new NotificationCompat.Builder(c, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Entering the foreground in onCreate covers every intent queued while this instance
        // lives, not only the first.
        startForeground(1, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
        AudioCacheMap m = AudioCacheService.getCacheMap(fileName);
        // Stays CANCELLED when getCacheMap has nothing for this name, so no file is touched.
        String result = "CANCELLED";
        if (m != null) {
            try {
                m.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                // Any exception from write, not just an IOException, becomes ERROR.
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.calrera.muraioffline.AudioCacheSaver.broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filter, since an intent matches only when
        // the filter has every one of its categories.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.calrera.muraioffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
