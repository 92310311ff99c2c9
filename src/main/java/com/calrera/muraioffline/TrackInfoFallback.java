/*
 * Shows a basic track-info dialog built from an AudioItem: it dismisses dialog 3, clears the
 * owner's track fields, fills in only the title and description, then prepares and shows dialog 2.
 */
package com.calrera.muraioffline;

final class TrackInfoFallback implements Runnable {
    final Audio115606 owner;
    final AudioItem item;

    TrackInfoFallback(Audio115606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // The views are refreshed while the fields hold their reset values. The title and
        // description set below reach the screen only through prepareTrackInfoDialog.
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
