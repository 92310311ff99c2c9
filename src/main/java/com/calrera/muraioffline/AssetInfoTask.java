/*
 * Reads tags from an asset in the background and hands the resulting TagInfo, or null on failure,
 * to the callback in onPostExecute. Only the first descriptor passed to the task is read.
 */
package com.calrera.muraioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset; closes the descriptor when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TagInfoCallback callback;

    public AssetInfoTask(TagInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to the asset's own bytes within the
            // descriptor's file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TagInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
