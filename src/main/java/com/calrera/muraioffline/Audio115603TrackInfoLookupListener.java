/*
 * Lookup listener bound to one Audio115603 and one track. On this screen the kept error text goes
 * to lastInfoHtml.
 */
package com.calrera.muraioffline;

final class Audio115603TrackInfoLookupListener implements MetadataTask.LookupListener {
	final Audio115603 audio;
	final AudioItem item;

	Audio115603TrackInfoLookupListener(Audio115603 context, AudioItem audioItem)
	{
		audio = context;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// The result is shown for the item captured at construction.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupError(String message, int code) {
		// Only codes -3 and -1 store the message as lastInfoHtml; other codes leave it unchanged.
		if ((code == -3) || (code == -1))
			audio.lastInfoHtml = message;
	}
}
