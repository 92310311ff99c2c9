/*
 * Dismisses the owner's dialog with id 3 and shows a long toast saying track information could not
 * be retrieved.
 */
package com.calrera.muraioffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio115606 owner;

    TrackInfoErrorRunnable(Audio115606 owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
