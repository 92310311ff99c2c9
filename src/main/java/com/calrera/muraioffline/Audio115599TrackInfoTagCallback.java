/*
 * Tag callback for Audio115599 that fills the dialog 2 fields from the tags and the AudioItem,
 * then opens dialog 2. The title and description come only from the item.
 */
package com.calrera.muraioffline;

final class Audio115599TrackInfoTagCallback implements TagInfoCallback
{
	final Audio115599 owner;
	final AudioItem item;

	Audio115599TrackInfoTagCallback(Audio115599 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTagInfo(TagInfo meta)
	{
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;

		// A null lookup result still shows dialog 2, with empty artist, album and year fields.
		if (meta != null)
		{
			// The tag values are copied unchanged, so null fields stay null.
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Tags carry no stream data, so the shoutcast field is always emptied.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;

		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
