/*
 * Writes straight into Audio115606's package-visible fields in a fixed order: reset, fill,
 * prepare, show. The dialog sees whatever the fields hold at the moment it is shown.
 */
package com.calrera.muraioffline;

/**
 * Fills the owner's track-info fields from the item and the tag info, then shows dialog 2 in place
 * of dialog 3.
 */
final class TrackInfoTagCallback implements TagInfoCallback {
    final Audio115606 owner;
    final AudioItem item;

    TrackInfoTagCallback(Audio115606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagInfo(TagInfo audioTagInfo) {
        this.owner.removeDialog(3);
        // The reset comes first, so any field not assigned below starts from resetTrackInfo's
        // state.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;

        // Without tag info, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (audioTagInfo != null) {
            this.owner.trackInfoArtist = audioTagInfo.artist;
            this.owner.trackInfoAlbum = audioTagInfo.album;
            this.owner.trackInfoYear = audioTagInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path has no server status, so that section is always emptied.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog is prepared and its views updated before showDialog, so it opens with this
        // track's values.
        this.owner.prepareTrackInfoDialog();
        // Set before showDialog so the flag is already true while the dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoViews();
        this.owner.showDialog(2);
    }
}
