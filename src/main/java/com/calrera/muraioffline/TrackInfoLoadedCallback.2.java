package com.calrera.muraioffline;

/**
 * Fills the owner's track-info fields from the item and the tag info, then shows dialog 2 in place
 * of dialog 3.
 */
final class TrackInfoLoadedCallback implements TagInfoCallback {
    final Audio115606 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio115606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagInfo(TagInfo audioTagInfo) {
        this.owner.removeDialog(3);
        Audio115606.access$5300(this.owner);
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
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio115606.access$5100(this.owner);
        // Set before showDialog so the flag is already true while the dialog is built.
        this.owner.showingTrackInfo = true;
        Audio115606.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
