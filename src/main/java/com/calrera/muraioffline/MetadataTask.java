/*
 * Fetches the "7.html" page beside the given stream URL on the worker side, strips its HTML and
 * parses it into StreamMetadata. When parsing gives nothing, it keeps the raw page and a code. The
 * errorPage and errorCode fields carry that failure from doInBackground to onPostExecute, which
 * then reports through the LookupListener.
 */
package com.calrera.muraioffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page "7.html" beside the stream's address. On the main thread
 * it reports a page that is not a status line through onLookupError (-3: HTTP error page, -1: no
 * status line in the page), then always calls onMetadata, with StreamMetadata.empty() when nothing
 * could be read.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public interface LookupListener {
        void onMetadata(StreamMetadata metadata);

        void onLookupError(String html, int errorCode);
    }

    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final int TIMEOUT_MILLIS = 15000;

    private final LookupListener listener;
    private String errorPage;
    private int errorCode;

    public MetadataTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Status servers send the audio stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            boolean ok = status == HttpURLConnection.HTTP_OK;
            // A non-200 reply still has its body read from the error stream, so the HTTP error
            // page can be passed on to onLookupError.
            String page = readPage(ok ? connection.getInputStream() : connection.getErrorStream());
            StreamMetadata metadata = ok ? StreamMetadata.parse(Html.fromHtml(page).toString()) : null;
            if (metadata == null) {
                errorPage = page;
                errorCode = ok ? -1 : -3;
            }
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            // A connect or read failure leaves errorPage null, so the listener gets only
            // onMetadata, with empty metadata.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        if (errorPage != null) {
            listener.onLookupError(errorPage, errorCode);
        }
        listener.onMetadata(metadata != null ? (StreamMetadata) metadata : StreamMetadata.empty());
    }

    /**
     * The size is checked before each read, so up to one buffer more than MAX_PAGE_BYTES can get
     * through: at most 16383 + 4096 = 20479 bytes. A null stream, which getErrorStream can give,
     * reads as "". The stream is closed in every case.
     */
    private static String readPage(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
