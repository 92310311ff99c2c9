package com.calrera.muraioffline;

final class Audio115601$18 implements Runnable
{
	final Audio115601 	this$0;
	final AudioItem 	val$item;

	Audio115601$18(Audio115601 activity, AudioItem item)
	{
		this$0 			= activity;
		val$item		= item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		// Unlike onTagInfo in Audio115601$17, showTrackInfoText runs here before the track fields
		// are filled in and prepareTrackInfoDialog is called.
		this$0.showTrackInfoText();
		this$0.trackInfoTitle 		= val$item.title;
		this$0.trackInfoArtist 		= "";
		this$0.trackInfoAlbum 		= "";
		this$0.trackInfoYear 		= "";
		this$0.trackInfoShoutcast 	= "";
		this$0.trackInfoDescription = val$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo 	= true;
		this$0.showDialog(2);
	}
}
