/*
 * Fallback for Audio115603 that opens dialog 2 with only the AudioItem's title and description,
 * after emptying the tag and shoutcast fields.
 */
package com.calrera.muraioffline;

final class Audio115603TrackInfoFallback implements Runnable {
	final Audio115603 audio;
	final AudioItem item;

	Audio115603TrackInfoFallback(Audio115603 context, AudioItem audioItem)
	{
		audio = context;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as onTagInfo with no tag info, except that updateTrackInfoViews runs here
		// before the fields are set.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		// The flag is set after prepareTrackInfoDialog and before showDialog(2).
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
