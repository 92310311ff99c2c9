package com.calrera.muraioffline;

final class Audio115601$17 implements TagInfoCallback
{
	final Audio115601 	this$0;
	final AudioItem 	val$item;

	Audio115601$17(Audio115601 activity, AudioItem item)
	{
		this$0 			= activity;
		val$item		= item;
	}

	@Override
	public final void onTagInfo(TagInfo tagInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null tagInfo is accepted; artist, album and year then become empty strings.
		if (tagInfo != null)
		{
			this$0.trackInfoArtist 	= tagInfo.artist;
			this$0.trackInfoAlbum 	= tagInfo.album;
			this$0.trackInfoYear 	= tagInfo.year;
		} else
		{
			this$0.trackInfoArtist 	= "";
			this$0.trackInfoAlbum 	= "";
			this$0.trackInfoYear 	= "";
		}
		this$0.trackInfoShoutcast 	= "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo 	= true;
		this$0.showTrackInfoText();
		this$0.showDialog(2);
	}
}
