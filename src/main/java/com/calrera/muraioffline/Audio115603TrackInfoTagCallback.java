/*
 * Tag callback for Audio115603 that fills the dialog 2 fields from the tags and from the
 * AudioItem's title and description, then opens dialog 2.
 */
package com.calrera.muraioffline;

final class Audio115603TrackInfoTagCallback implements TagInfoCallback {
	final Audio115603 audio;
	final AudioItem item;

	Audio115603TrackInfoTagCallback(Audio115603 context, AudioItem audioItem) {
		audio = context;
		item = audioItem;
	}

	@Override
	public final void onTagInfo(TagInfo tagInfo) {
		// Closes dialog 3 before dialog 2 is shown with the new values.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (tagInfo != null) {
			// The values are copied unchanged, so null tag fields stay null.
			audio.trackInfoArtist = tagInfo.artist;
			audio.trackInfoAlbum = tagInfo.album;
			audio.trackInfoYear = tagInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}
}
