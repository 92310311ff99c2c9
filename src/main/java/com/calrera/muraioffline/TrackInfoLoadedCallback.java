/*
 * Receives the tag lookup result for one AudioItem and copies it into the owner's track-info
 * fields before opening dialog 2. Title and description always come from the item; artist, album
 * and year come from tagInfo, or become empty strings when it is null, and the shoutcast field is
 * always cleared.
 */
package com.calrera.muraioffline;

final class TrackInfoLoadedCallback implements TagInfoCallback
{
    final Audio115605 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio115605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagInfo(TagInfo tagInfo)
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        if (tagInfo != null)
        {
            this.owner.trackInfoArtist = tagInfo.artist;
            this.owner.trackInfoAlbum = tagInfo.album;
            this.owner.trackInfoYear = tagInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoState();
        this.owner.showingTrackInfo = true;
        // The views are refreshed only after every field above is assigned, so they show the new
        // values.
        this.owner.updateTrackInfoViews();
        this.owner.showDialog(2);
    }
}
