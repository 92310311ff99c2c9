/*
 * Fallback for Audio115601 that closes dialog 3 and opens dialog 2 with the item's title and
 * description only. The artist, album, year and shoutcast fields are emptied.
 */
package com.calrera.muraioffline;

final class Audio115601TrackInfoFallback implements Runnable
{
	final Audio115601 	activity;
	final AudioItem 	item;

	Audio115601TrackInfoFallback(Audio115601 activity, AudioItem item)
	{
		this.activity 			= activity;
		this.item		= item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Unlike onTagInfo in Audio115601TrackInfoTagCallback, showTrackInfoText runs here before the
		// track fields are filled in and prepareTrackInfoDialog is called.
		activity.showTrackInfoText();
		activity.trackInfoTitle 		= item.title;
		activity.trackInfoArtist 		= "";
		activity.trackInfoAlbum 		= "";
		activity.trackInfoYear 		= "";
		activity.trackInfoShoutcast 	= "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		// Set just before showDialog(2), after all the fields are filled.
		activity.showingTrackInfo 	= true;
		activity.showDialog(2);
	}
}
