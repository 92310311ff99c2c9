/*
 * Fallback for Audio115599 that replaces dialog 3 with dialog 2 and shows only the item's title
 * and description; artist, album, year and shoutcast are emptied.
 */
package com.calrera.muraioffline;

final class Audio115599TrackInfoFallback implements Runnable
{
	final Audio115599 owner;
	final AudioItem item;

	Audio115599TrackInfoFallback(Audio115599 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.updateTrackInfoViews();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
