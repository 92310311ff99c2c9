/*
 * Tag callback for Audio115601 that writes the tags and the item's title and description into the
 * dialog 2 fields, then shows dialog 2.
 */
package com.calrera.muraioffline;

final class Audio115601TrackInfoTagCallback implements TagInfoCallback
{
	final Audio115601 	activity;
	final AudioItem 	item;

	Audio115601TrackInfoTagCallback(Audio115601 activity, AudioItem item)
	{
		this.activity 			= activity;
		this.item		= item;
	}

	@Override
	public final void onTagInfo(TagInfo tagInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null tagInfo is accepted; artist, album and year then become empty strings.
		if (tagInfo != null)
		{
			// The values are copied as given, so a null tag field stays null.
			activity.trackInfoArtist 	= tagInfo.artist;
			activity.trackInfoAlbum 	= tagInfo.album;
			activity.trackInfoYear 	= tagInfo.year;
		} else
		{
			activity.trackInfoArtist 	= "";
			activity.trackInfoAlbum 	= "";
			activity.trackInfoYear 	= "";
		}
		activity.trackInfoShoutcast 	= "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo 	= true;
		// showTrackInfoText runs after the fields and the flag are set, and before dialog 2 is
		// shown.
		activity.showTrackInfoText();
		activity.showDialog(2);
	}
}
