package com.calrera.muraioffline;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups. Results reach the callbacks in onPostExecute, on the main
 * thread; a task stopped with cancel(true) calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
