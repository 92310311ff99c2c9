/*
 * Activity that owns the text of dialog 2 and the listener classes that fill it. Each listener
 * closes dialog 3 and writes the six text fields from a stream lookup, a tag read or just the
 * AudioItem. It then resets the scroll, sets showingTrackInfo and calls showDialog(2). Android
 * then calls onPrepareDialog, which copies the fields into the view made by onCreateDialog. The
 * fields must therefore be written before showDialog(2).
 */
package com.calrera.muraioffline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds what its nested track-info listeners use: the track-info fields, dialog 2 (track info)
 * and the static members they call. It starts no lookup of its own.
 */
public class Audio115604 extends AppCompatActivity
{
    /**
     * Written by MetadataListener's error callback; volatile makes that write visible to other
     * threads.
     */
    volatile String lastInfoHtml;
    /**
     * Text for dialog 2's sections. A null or empty value hides its section in
     * prepareTrackInfoDialog, and an empty title shows track_has_no_title instead.
     */
    String titleText;
    String artistText;
    String albumText;
    String yearText;
    String shoutcastText;
    String descriptionText;
    /**
     * Set true just before showDialog(2) and cleared by OK or cancel. prepareTrackInfoDialog does
     * nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog(2) and null until then, so preparing the dialog before it is
     * first created is a no-op.
     */
    private View trackInfoView;
    /**
     * Restored by the scroll posted in prepareTrackInfoDialog; every path that shows dialog 2
     * resets it to 0.
     */
    private int trackInfoScrollY;

    /**
     * Lookup result: replaces dialog 3 by dialog 2 with the item's title and the stream's status.
     * StreamMetadata.empty() means nothing was read, so only the title and description show.
     */
    static void showTrackInfo(Audio115604 activity, AudioItem item, StreamMetadata metadata)
    {
        activity.removeDialog(3);
        resetTrackInfo(activity);
        // The != test compares references, so only the very object returned by empty() counts as
        // no data.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title "Song X", the title becomes the item title, two line separators
            // and "Song X"; an empty song title leaves just the item title.
            activity.titleText = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline status (any nonzero online value counts as
            // online), current and unique listeners, peak, maximum and bitrate.
            activity.shoutcastText = activity.getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                    + activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
                    + activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
                    + activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            activity.titleText = item.title;
            activity.shoutcastText = "";
        }
        activity.artistText = "";
        activity.albumText = "";
        activity.yearText = "";
        activity.descriptionText = item.description;
        resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    static void resetTrackInfo(Audio115604 activity)
    {
        // This screen runs no lookup of its own, so there is no task or pending item to clear.
    }

    /** Dialog 2 opens at the top. */
    static void resetTrackInfoScroll(Audio115604 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /** Fills dialog 2's views from the fields; an empty field hides its heading, line and text. */
    static void prepareTrackInfoDialog(Audio115604 activity)
    {
        View view = activity.trackInfoView;
        // Returns before touching views if the dialog is not meant to be showing or has never been
        // created.
        if (!activity.showingTrackInfo || (view == null)) {
            return;
        }
        TextView text = (TextView)view.findViewById(R.id.title_text);
        if (text != null) {
            text.setText((activity.titleText != null) && (activity.titleText.length() > 0)
                    ? activity.titleText : activity.getString(R.string.track_has_no_title));
        }
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.artistText);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.albumText);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.yearText);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.shoutcastText);
        // The saved scroll is restored only when a description is shown, because the other
        // sections are short.
        if (showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.descriptionText))
        {
            final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
            // The offset is captured now, so later changes to trackInfoScrollY do not affect the
            // posted scroll.
            final int scrollY = activity.trackInfoScrollY;
            if (scrollView != null) {
                // Posted so the scroll runs after the text is laid out.
                scrollView.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }
        }
    }

    private static boolean showSection(View view, int headingId, int lineId, int textId, String value)
    {
        // For example, "" or null gives GONE for the heading, line and text, and "1999" gives
        // VISIBLE.
        boolean shown = (value != null) && (value.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = view.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = view.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView)view.findViewById(textId);
        if (text != null)
        {
            // A hidden section keeps its old text but is GONE, so stale text never shows.
            if (shown) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return shown;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id != 2) {
            return super.onCreateDialog(id);
        }
        // The view is kept so prepareTrackInfoDialog can reach it. A managed dialog is built once
        // per id until removeDialog is called.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag stops later preparation calls from refilling a closed
                        // dialog.
                        Audio115604.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio115604.this.showingTrackInfo = false;
                    }
                }).create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Android calls this before every showDialog(2), so the views are refilled from the
        // current fields each time.
        if (id == 2) {
            prepareTrackInfoDialog(this);
        }
    }

    /**
     * Lookup listener for one item that passes results to showTrackInfo and keeps the page text
     * for some failures.
     */
    static final class MetadataListener implements MetadataTask.LookupListener
    {
        final Audio115604 owner;
        final AudioItem item;

        MetadataListener(Audio115604 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            Audio115604.showTrackInfo(this.owner, this.item, metadata);
        }

        @Override
        public final void onLookupError(String html, int errorId) {
            // Only error ids -3 and -1 keep the returned HTML. Other errors leave lastInfoHtml unchanged.
            if ((errorId == -3) || (errorId == -1)) this.owner.lastInfoHtml = html;
        }
    }

    /**
     * Fills the track-info fields from the tag lookup and then shows dialog 2.
     */
    static final class TagCallback implements TagInfoCallback
    {
        final Audio115604 owner;
        final AudioItem item;

        TagCallback(Audio115604 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTagInfo(TagInfo tags) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            Audio115604.resetTrackInfo(this.owner);
            this.owner.titleText = this.item.title;
            if (tags != null) {
                this.owner.artistText = tags.artist;
                this.owner.albumText = tags.album;
                this.owner.yearText = tags.year;
            } else {
                this.owner.artistText = "";
                this.owner.albumText = "";
                this.owner.yearText = "";
            }
            this.owner.shoutcastText = "";
            this.owner.descriptionText = this.item.description;
            // Resetting the scroll makes a new track's dialog open at the top.
            Audio115604.resetTrackInfoScroll(this.owner);
            this.owner.showingTrackInfo = true;
            // Fills an already created dialog now; showDialog(2) fills it again through
            // onPrepareDialog.
            Audio115604.prepareTrackInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description. All tag-derived fields are cleared.
     */
    static final class FallbackRunnable implements Runnable
    {
        final Audio115604 owner;
        final AudioItem item;

        FallbackRunnable(Audio115604 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            Audio115604.resetTrackInfo(this.owner);
            Audio115604.prepareTrackInfoDialog(this.owner);
            this.owner.titleText = this.item.title;
            this.owner.artistText = "";
            this.owner.albumText = "";
            this.owner.yearText = "";
            this.owner.shoutcastText = "";
            this.owner.descriptionText = this.item.description;
            // showDialog(2) then refills the views from the fields just set, through
            // onPrepareDialog.
            Audio115604.resetTrackInfoScroll(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows the long unable_to_get_track_info toast when no track info could
     * be read.
     */
    static final class FailureRunnable implements Runnable
    {
        final Audio115604 owner;

        FailureRunnable(Audio115604 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
