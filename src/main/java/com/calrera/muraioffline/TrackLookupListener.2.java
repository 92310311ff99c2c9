package com.calrera.muraioffline;

/**
 * Passes metadata results on to the owner. Errors only record the body text.
 */
final class TrackLookupListener implements MetadataTask.LookupListener {
    final Audio115606 owner;
    final AudioItem item;

    TrackLookupListener(Audio115606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio115606.access$3300(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String bodyText, int errorCode) {
        // Only these two codes keep the body text. Other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = bodyText;
        }

    }
}
