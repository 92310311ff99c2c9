/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and sound-type extras, then derives the label, the public directory, the title and the
 * MIME type. It streams the track from assets or a file path through copy into a new MediaStore
 * entry, then makes that entry the default. Either way, finish toasts on the main thread and sends
 * a local broadcast with no extras: RINGTONE_SET on success, ERROR on any exception.
 */
package com.calrera.muraioffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track to the public folder for its kind of sound, adds it to the MediaStore as that
 * kind, makes it the default sound of that kind, toasts the outcome and broadcasts RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys and broadcast actions. Callers put the AudioItem under AUDIO_ITEM, an optional
     * asset folder under AUDIO_FOLDER and a RingtoneManager type under RINGTONE_TYPE.
     */
    public static final String AUDIO_ITEM = "com.calrera.muraioffline.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.calrera.muraioffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.calrera.muraioffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.calrera.muraioffline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.calrera.muraioffline.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone; the label and directory below also fall back to the
        // ringtone ones for any type other than notification or alarm.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the item's uri becomes the copy's file name, and also its title
        // when the item has none.
        String name = new File(item.uri).getName();
        String title = (item.title != null) && (item.title.length() > 0) ? item.title : name;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Takes the text after the last dot, lowercased, so "song.MP3" gives "mp3". With no dot
        // the whole name is looked up, and an unknown extension leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For the three known types exactly one of these kind flags is true, and IS_MUSIC is
        // always false for the copy.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        try
        {
            // Assets are opened relative to the folder when one is given, so folder "sounds" and
            // uri "a.mp3" give "sounds/a.mp3". Other items are read as files, with a file: URI
            // reduced to its path.
            InputStream in = item.isAsset()
                    ? getAssets().open((folder == null) || (folder.length() == 0) ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            Uri uri;
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // Scoped storage: the MediaStore creates the file in the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // The entry must exist first, because the output stream is opened on the new
                    // entry's uri.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                else
                {
                    // Before Q the file is written directly and then registered through its DATA
                    // path, the reverse of the order in the branch above.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally
            {
                // The input is closed here whichever branch ran or failed; copy closes only the
                // output.
                in.close();
            }
            // A failed insert becomes an exception, so it is reported through the same ERROR path
            // as I/O failures.
            if (uri == null) {
                throw new IOException("MediaStore insert failed");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(RINGTONE_SET, getString(R.string.ringtone_set, typeName, title));
        }
        catch (Exception e)
        {
            // IOException from the copy, or SecurityException without WRITE_SETTINGS.
            finish(ERROR, getString(R.string.unable_to_set_ringtone, typeName));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // The output is closed even after a failed write, so the file or entry stream is
            // released; the caller closes the input.
            out.close();
        }
    }

    private void finish(String action, final String message)
    {
        // Toasts need a looper; the service works on its own worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // The broadcast carries only the action; a receiver's filter must match the default
        // category as well.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
