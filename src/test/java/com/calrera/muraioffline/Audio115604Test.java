/*
 * Tests Audio115604's nested track-info helpers directly on a set-up activity. Each test builds a
 * listener or runnable for one stream item, runs it, and reads the sections of the dialog it
 * shows. shown() lets posted work run first and returns null for a hidden section, so assertNull
 * means the section is not visible, not that it is empty.
 */
package com.calrera.muraioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio115604Test {
    private final Audio115604 activity = Robolectric.buildActivity(Audio115604.class).setup().get();
    private final AudioItem item = new AudioItem(AudioItem.TrackType.STREAM, null, "Radio", "Live talk");

    /** Visible text of a section of the shown dialog 2, or null when the section is hidden. */
    private String shown(int textId) {
        // Dialog work may be posted, so the main looper is idled before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView text = ShadowDialog.getLatestDialog().findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void metadataListenerShowsSongAndStationStatus() {
        // The status line parses to status 1 and the song "Band - Song". The title section then
        // joins the item title, an empty line and the song.
        new Audio115604.MetadataListener(activity, item).onMetadata(StreamMetadata.parse("5,1,9,100,4,128,Band - Song"));
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Band - Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertNull(shown(R.id.artist_text));
        assertEquals("Live talk", shown(R.id.description_text));
    }

    @Test
    public void tagCallbackShowsTagsAndFallbackClearsThem() {
        TagInfo tags = new TagInfo();
        tags.artist = "Band";
        tags.album = "Album";
        tags.year = "1999";
        new Audio115604.TagCallback(activity, item).onTagInfo(tags);
        assertEquals("Band", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        // Tag results leave the stream-status section empty, so it is hidden.
        assertNull(shown(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it, so let it create dialog 2 anew.
        activity.removeDialog(2);
        // The fallback shows only the item's own title and description; the previous call's tags
        // are gone.
        new Audio115604.FallbackRunnable(activity, item).run();
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("Live talk", shown(R.id.description_text));
    }

    @Test
    public void failureRunnableToasts() {
        new Audio115604.FailureRunnable(activity).run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
