package com.calrera.muraioffline;

import android.widget.Toast;

final class Audio115601$19 implements Runnable
{
	final Audio115601 this$0;

	Audio115601$19(Audio115601 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first; the long toast is the only failure notice.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
