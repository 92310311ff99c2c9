/*
 * Reads the tag data of one audio source in the background and hands it to the TagInfoCallback, or
 * hands it null when MediaMetadataRetriever cannot open the source.
 */
package com.calrera.muraioffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a local file (path or file:// URI) or an http(s) URL.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    private final TagInfoCallback callback;

    public FileTrackInfoTask(TagInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return TagInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs after the return value is chosen, so the retriever is freed on both paths;
                // a failed release is only logged and keeps that result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object tagInfo) {
        callback.onTagInfo((TagInfo) tagInfo);
    }
}
