/*
 * Runnable that ends a failed track-info request on Audio115603.
 */
package com.calrera.muraioffline;

import android.widget.Toast;

final class Audio115603TrackInfoErrorRunnable implements Runnable {
	final Audio115603 audio;

	Audio115603TrackInfoErrorRunnable(Audio115603 context) {
		audio = context;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast instead of showing dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
