/*
 * Passes a metadata lookup result for one AudioItem to the owner's showTrackInfo. On a lookup
 * error it only stores the returned HTML in the owner's lastBadHtml, and any other error code is
 * dropped without further action.
 */
package com.calrera.muraioffline;

final class TrackLookupListener implements MetadataTask.LookupListener
{
    final Audio115605 owner;
    final AudioItem item;

    TrackLookupListener(Audio115605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata result) { this.owner.showTrackInfo(this.item, result); }

    @Override
    public final void onLookupError(String html, int errorCode)
    {
        // Only these error codes keep the returned text.
        if ( (errorCode == -3) || (errorCode == -1) ) { this.owner.lastBadHtml = html; }
    }
}
