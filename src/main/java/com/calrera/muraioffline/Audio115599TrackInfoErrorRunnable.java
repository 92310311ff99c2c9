/*
 * Closes dialog 3 on Audio115599 and shows the long unable_to_get_track_info toast.
 */
package com.calrera.muraioffline;

import android.widget.Toast;

final class Audio115599TrackInfoErrorRunnable implements Runnable
{
	final Audio115599 owner;

	Audio115599TrackInfoErrorRunnable(Audio115599 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
