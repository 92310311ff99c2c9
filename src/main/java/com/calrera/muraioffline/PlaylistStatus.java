/*
 * Steps of a playlist job in three phases, load, expand and save, each with success, error and
 * cancel outcomes.
 */
package com.calrera.muraioffline;

/** Progress of a PlaylistManager job; the names are stored in prefs and sent as the STATUS extra. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
