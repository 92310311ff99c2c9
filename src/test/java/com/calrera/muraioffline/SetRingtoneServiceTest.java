/*
 * Runs SetRingtoneService directly on one item from the audio asset folder and checks the outcome
 * of making it the default notification sound. setAsNotificationSound registers a local receiver
 * that records each RINGTONE_SET or ERROR action into actions, gives the service its item, folder
 * and type, runs the intent on the test thread, then idles the main looper so the broadcasts and
 * the toast arrive. A found asset must end in exactly one RINGTONE_SET and a default that points
 * at a copied file; a missing one in exactly one ERROR and no default.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test runs on a new instance, so actions starts empty.
     */
    private final List<String> actions = new ArrayList<>();

    private void setAsNotificationSound(String assetName) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // CATEGORY_DEFAULT lets the filter match the service's broadcasts if they carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(AudioItem.TrackType.AUDIO, assetName, "Chant", null))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // create then handleIntent calls the service's onHandleIntent on this thread, so the work
        // is done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultNotificationSound() {
        setAsNotificationSound("chant_1.ogg");
        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), actions);
        // The system setting holds the default as a URI string, parsed below to query its media
        // row.
        String defaultUri = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        Cursor row = app.getContentResolver().query(Uri.parse(defaultUri),
                new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null);
        assertTrue(row.moveToFirst());
        // DATA holds the path of the stored sound file.
        File file = new File(row.getString(0));
        // The copy sits in a folder named Environment.DIRECTORY_NOTIFICATIONS.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
        assertEquals(1, row.getInt(1));
        // Matching the length of the asset in the source tree, read relative to the working
        // directory, shows the whole file was copied.
        assertEquals(new File("src/main/assets/audio/chant_1.ogg").length(), file.length());
        // The toast names the item's title, "Chant".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Chant"));
    }

    @Test
    public void missingAssetEndsInError() {
        setAsNotificationSound("missing.ogg");
        assertEquals(Collections.singletonList(SetRingtoneService.ERROR), actions);
        // With the asset missing, the system default stays unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
