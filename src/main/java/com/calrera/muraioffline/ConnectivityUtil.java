/*
 * Answers whether a network is connected without being given a Context.
 */
package com.calrera.muraioffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil
{
    private ConnectivityUtil()
    {
    }

    /**
     * The running application. The callers have no Context at hand (AudioCacheMap is built in a
     * field initialiser), so it is taken from the process's ActivityThread.
     */
    static Context appContext()
    {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any reflection failure gives null, which isAvailable reports as no connection.
            return null;
        }
    }

    public static boolean isAvailable()
    {
        Context c = appContext();
        ConnectivityManager cm = c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False with no context, no ConnectivityManager, no active network, or a network that is
        // not connected.
        return info != null && info.isConnected();
    }
}
