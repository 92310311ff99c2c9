package com.calrera.muraioffline;

final class Audio115601$16 implements MetadataTask.LookupListener
{
	final Audio115601 	this$0;
	final AudioItem 	val$item;

	Audio115601$16(Audio115601 activity, AudioItem item)
	{
		this$0 					= activity;
		val$item				= item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamData)
	{
		this$0.showTrackInfoResult(val$item, streamData);
	}

	@Override
	public final void onLookupError(String html, int httpErrorCode)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; no other error code has any
		// effect.
		if (httpErrorCode == -3 || httpErrorCode == -1)
		{
			this$0.lastBadHtml = html;
		}
	}
}
