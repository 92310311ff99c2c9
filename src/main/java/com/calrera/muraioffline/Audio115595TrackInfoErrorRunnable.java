package com.calrera.muraioffline;

import android.widget.Toast;

final class Audio115595TrackInfoErrorRunnable
    implements Runnable
{

    Audio115595TrackInfoErrorRunnable(Audio115595 audio115595)
    {
        activity = audio115595;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG. No info dialog is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio115595 activity;
}
