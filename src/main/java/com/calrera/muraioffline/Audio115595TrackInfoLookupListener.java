/*
 * Lookup listener tied to one Audio115595 and one track. It forwards a metadata result to the
 * activity and keeps the page text for some failures.
 */
package com.calrera.muraioffline;

final class Audio115595TrackInfoLookupListener
    implements MetadataTask.LookupListener
{

    /**
     * Keeps the activity and the track so the lookup result is shown for that track.
     */
    Audio115595TrackInfoLookupListener(Audio115595 audio115595, AudioItem audioItem)
    {
        activity = audio115595;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        // The item stored at construction is passed along, so the result is shown for the track
        // that started the lookup.
        activity.showTrackInfo(item, streamMetadata);
    }

    /**
     * Only codes -3 and -1 keep the returned text in lastBadHtml. Other errors are ignored.
     */
    @Override
    public final void onLookupError(String html, int errorCode)
    {
        // Keep the returned page for these result codes
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    final Audio115595 activity;
    final AudioItem item;
}
