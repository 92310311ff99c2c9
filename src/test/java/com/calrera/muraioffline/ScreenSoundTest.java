/*
 * Checks the sound and share entries of each screen's row context menu: setting a row as the
 * default ringtone, notification or alarm sound through the write-settings request and then the
 * storage permission request, refusing a live stream, and sharing a row or the playing track as
 * text. The constructor opens the screen, so every test starts from a screen already on the host.
 * allowWriteSettings sets the write-settings app-op the screen consults, and rowEntry gives the
 * same item a long press on the row builds.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenSoundTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.screens();
    }

    private final AppHost host = new AppHost();
    private final Class<?> cls;
    /**
     * Opened in the constructor, so each test method gets its own instance and its own screen.
     */
    private final Activity screen;

    public ScreenSoundTest(String name, Class<?> cls) {
        this.cls = cls;
        screen = (Activity) host.open(cls).get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row's context menu entry with this title, as a long press builds it. */
    private MenuItem rowEntry(int position, int titleId) {
        // The row has to be laid out, since its view holder is null otherwise.
        return AppHost.rowEntry(screen, list().findViewHolderForAdapterPosition(position).itemView, titleId);
    }

    /**
     * Sets OPSTR_WRITE_SETTINGS for this app's uid and package on the shadow AppOpsManager.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getOpPackageName(), mode);
    }

    @Test
    public void setsDefaultSoundThroughBothPermissionRequests() {
        // Each screen takes one of the three kinds: ringtone, notification sound, alarm sound.
        int kind = Arrays.asList(MainActivity.SCREENS).indexOf(cls) % 3;
        int entry = new int[] {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound}[kind];
        int type = new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}[kind];
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED denies writing settings, so the screen first has to explain and ask.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);

        screen.onContextItemSelected(rowEntry(0, entry));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog starts the system write-settings page for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives with the app-op now allowed, and the screen goes on to request
        // WRITE_EXTERNAL_STORAGE alone.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Until storage is granted the default for this type stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is handed the grant, and settle lets the work it starts finish.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The new default URI points at a media row whose title is row 0's title.
        Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(0).title, row.getString(0));

        // A live stream is refused with its toast, and nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        int stream = 0;
        // Walks to the first live stream row; the test relies on every screen having one.
        while (!adapter.getItem(stream).type.isLiveStream()) {
            stream++;
        }
        screen.onContextItemSelected(rowEntry(stream, entry));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream), ShadowToast.getTextOfLatestToast());
        // getNextStartedService returning null shows no service was started for the stream.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void sharesRowTrackAndWhatIsPlaying() {
        // Row 1's item, shared once through its context entry and once as the playing track.
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        screen.onContextItemSelected(rowEntry(1, R.string.audio_context_menu_share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // EXTRA_TEXT is the listening_to string formatted with the row's title.
        assertEquals(screen.getString(R.string.listening_to, item.title), send.getStringExtra(Intent.EXTRA_TEXT));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertTrue(host.audio.hasTrack());
        // clickMenuItem returns true when the share entry is handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, item.title), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
