/*
 * Runnable that ends a failed track-info request on Audio115601.
 */
package com.calrera.muraioffline;

import android.widget.Toast;

final class Audio115601TrackInfoErrorRunnable implements Runnable
{
	final Audio115601 activity;

	Audio115601TrackInfoErrorRunnable(Audio115601 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first; the long toast is the only failure notice.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
