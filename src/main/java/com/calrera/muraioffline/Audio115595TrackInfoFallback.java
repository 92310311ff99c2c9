/*
 * Fallback runnable for Audio115595 that replaces dialog 3 with dialog 2 and fills dialog 2 only
 * from the AudioItem it was given.
 */
package com.calrera.muraioffline;

final class Audio115595TrackInfoFallback
    implements Runnable
{

    Audio115595TrackInfoFallback(Audio115595 audio115595, AudioItem audioItem)
    {
        activity = audio115595;
        item = audioItem;
    }

    /**
     * Opens the dialog with only the item's own title and description. Every tag field is cleared
     * so no values from a previously shown track remain.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.updateTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        // All six fields and this flag are set before showDialog(2), so the dialog opens with this
        // track's values and not with those of an earlier track.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio115595 activity;
    final AudioItem item;
}
