/*
 * Runnable that closes dialog 3 on Audio115595 and reports, with a long toast, that the track info
 * could not be read.
 */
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
        // No info dialog is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio115595 activity;
}
