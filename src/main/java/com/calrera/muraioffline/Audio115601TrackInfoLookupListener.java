/*
 * Lookup listener bound to one Audio115601 and one track. It passes a stream result on with that
 * track and keeps the page text for some failures.
 */
package com.calrera.muraioffline;

final class Audio115601TrackInfoLookupListener implements MetadataTask.LookupListener
{
	final Audio115601 	activity;
	final AudioItem 	item;

	Audio115601TrackInfoLookupListener(Audio115601 activity, AudioItem item)
	{
		this.activity 					= activity;
		this.item				= item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamData)
	{
		// This goes to showTrackInfoResult together with the item captured at construction.
		activity.showTrackInfoResult(item, streamData);
	}

	@Override
	public final void onLookupError(String html, int httpErrorCode)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; no other error code has any
		// effect.
		if (httpErrorCode == -3 || httpErrorCode == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
