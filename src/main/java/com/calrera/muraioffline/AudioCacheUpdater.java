/*
 * Runs one SET_DOWNLOADED request at a time on the worker thread: it picks the map to change, sets
 * the entry's flag and DOWNLOADED state, writes the file, and sends one broadcast either way, so
 * the caller always hears back with KEY.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME that is not the
 * current one (in its registered map if there is one, else in the file) and saves that file.
 * Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.calrera.muraioffline.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(2, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast.
        if (!"com.calrera.muraioffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent i;
        try {
            // The registered in-memory map is preferred, so the written file holds that map's
            // other entries as they stand in memory.
            AudioCacheMap m = AudioCacheService.getCacheMap(fileName);
            if (m == null) {
                try {
                    m = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new empty map of the default size; any other
                    // read failure reaches the outer catch and gives ERROR.
                    m = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            m.setFlag(key, true);
            m.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            m.write(this, fileName);
            i = new Intent("com.calrera.muraioffline.AudioCacheUpdater.broadcast.SAVED");
            // PATH, AUTOPLAY and AUTOPLAY_INTENT are passed through from the request untouched, so
            // the listener can act on the same track.
            i.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
            i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (Exception e) {
            i = new Intent("com.calrera.muraioffline.AudioCacheUpdater.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
