/*
 * IntentService worker that loads one saved cache map off the main thread and reports the outcome
 * only within the app. Intents are handled one at a time. A missing file and any other failure,
 * including a malformed entry, get separate result actions, so a receiver can tell them apart.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map file FILENAME, registers the map with AudioCacheService.putCacheMap and
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the echoed MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The same name is used to open the file and is echoed in the broadcast.
        String fileName = intent.getStringExtra("com.calrera.muraioffline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // For example, a successful load sends the action
        // "com.calrera.muraioffline.AudioCacheLoader.broadcast.LOADED".
        Intent i = new Intent("com.calrera.muraioffline.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.calrera.muraioffline.extra.FILENAME", fileName);
        // The flag is only passed through and defaults to false; it does not change this service's
        // behaviour.
        i.putExtra("com.calrera.muraioffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.calrera.muraioffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
