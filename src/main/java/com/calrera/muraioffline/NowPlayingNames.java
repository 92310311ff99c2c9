/*
 * Gives the string resource id and text of the station name; getName reads any string resource id,
 * such as the one getDefaultId returns.
 */
package com.calrera.muraioffline;

import android.content.Context;

/** The name shown in "Listening to %s" when no track gives one. */
public final class NowPlayingNames {
    private NowPlayingNames() {
    }

    /** The default station: the app's name. */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
