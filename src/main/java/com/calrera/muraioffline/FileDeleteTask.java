/*
 * Runs the deletes on AsyncTask's background thread and hands one combined result to the optional
 * callback on the main thread; with no paths the result is true.
 */
package com.calrera.muraioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback cb)
    {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean ok = true;
        for (String p : paths) {
            File f = new File(p);
            // A file already gone counts as deleted; one failure makes the result false, but later
            // paths are still tried.
            ok &= f.delete() || !f.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
