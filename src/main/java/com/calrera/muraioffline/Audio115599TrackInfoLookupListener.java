/*
 * Lookup listener bound to one Audio115599 and one track. A result is passed on with that track,
 * and errors only touch lastBadHtml.
 */
package com.calrera.muraioffline;

final class Audio115599TrackInfoLookupListener implements MetadataTask.LookupListener
{
	final Audio115599 owner;
	final AudioItem item;

	Audio115599TrackInfoLookupListener(Audio115599 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata meta)
	{
		// This goes to showTrackInfoDialog, not to a method named showTrackInfo.
		owner.showTrackInfoDialog(item, meta);
	}

	@Override
	public final void onLookupError(String html, int status)
	{
		// Only lookup statuses -3 and -1 keep the raw HTML. Other results leave lastBadHtml
		// unchanged.
		if ((status == -3) || (status == -1)) owner.lastBadHtml = html;
	}
}
