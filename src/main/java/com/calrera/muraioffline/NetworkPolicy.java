/*
 * Two checks made before using cached files or downloading: one reads the shared storage state,
 * the other is delegated to ConnectivityUtil.
 */
package com.calrera.muraioffline;

import android.os.Environment;

public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /** Cached files may be trusted and used: the shared storage they live on is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued items may be downloaded now: a network is available. Called on a worker thread. */
    public static boolean canDownload() {
        return ConnectivityUtil.isAvailable();
    }
}
