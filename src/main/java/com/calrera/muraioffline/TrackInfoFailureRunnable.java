/*
 * Runs on the Audio115605 owner when track info could not be fetched, removing dialog 3 and
 * showing a long toast with the unable_to_get_track_info string.
 */
package com.calrera.muraioffline;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Audio115605 owner;

    TrackInfoFailureRunnable(Audio115605 owner) { this.owner = owner; }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
