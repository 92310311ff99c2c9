/*
 * Forwards a stream-status lookup's result to the Audio115606 screen for the given item, and for
 * two error codes keeps the returned body text on that screen.
 */
package com.calrera.muraioffline;

/**
 * Passes metadata results on to the owner. Errors only record the body text.
 */
final class TrackInfoLookupListener implements MetadataTask.LookupListener {
    final Audio115606 owner;
    final AudioItem item;

    TrackInfoLookupListener(Audio115606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // Passes the metadata straight through; any null handling is left to the owner.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLookupError(String bodyText, int errorCode) {
        // Only these two codes keep the body text. Other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = bodyText;
        }

    }
}
