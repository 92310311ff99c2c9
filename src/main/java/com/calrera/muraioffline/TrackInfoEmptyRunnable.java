/*
 * Runs on the Audio115605 owner when track info has no tag data: it removes dialog 3, refreshes
 * the track-info views, fills only the title and description from the item while setting artist,
 * album, year and shoutcast to empty strings, marks track info as showing and opens dialog 2.
 */
package com.calrera.muraioffline;

final class TrackInfoEmptyRunnable implements Runnable
{
    final Audio115605 owner;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio115605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoProgress();
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoState();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
