/*
 * Keeps per-track cache records in a LinkedHashMap in insertion order, so the first record
 * inserted is the first evicted. Setters go through item(), which creates a record on first use,
 * so writing to an unknown key adds an entry and can push out the oldest. Lookups take the
 * object's lock, and read() and write() convert the whole table to and from a JSON array file.
 */
package com.calrera.muraioffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table, keyed by the track's remote address. When more than capacity entries are held,
 * the oldest entry is dropped and its file deleted. The table is stored as a JSON array in the
 * app's files dir.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean ok);
    }

    /**
     * Has capacity 0, so any key added to it is evicted at once, because a size of 1 already
     * exceeds 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusCallback;
    public DeleteListener deleteListener;
    private final int capacity;
    /**
     * Runs after each insert. With capacity 2 and keys a, b and c added in turn, adding c evicts a
     * and deletes a's file if it exists; the listener is told only when a file was present.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= capacity) {
                return false;
            }
            // The entry is still in the map here, so getPath uses its stored fileName. The put
            // that triggered this already holds the lock, so the call does not block.
            File f = new File(getPath(eldest.getKey()));
            if (f.exists()) {
                boolean ok = f.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), f.getPath(), ok);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener l)
    {
        this.capacity = capacity;
        deleteListener = l;
    }

    /**
     * A key without a scheme is already a file name (CacheItem.fileName); an address gets its
     * hash and its last path segment.
     */
    static String fileNameFor(String key)
    {
        // "track01.mp3" is returned unchanged. A remote key whose last segment is "my song!.mp3"
        // becomes the hex of its hashCode, an underscore and "my_song_.mp3", and a key with no
        // segment ends in "_track".
        if (!key.contains("://")) {
            return key;
        }
        String last = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_" + (last == null ? "track" : last.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private synchronized CacheItem item(String key)
    {
        CacheItem it = items.get(key);
        if (it == null) {
            it = new CacheItem();
            it.fileName = fileNameFor(key);
            items.put(key, it);
        }
        return it;
    }

    /**
     * The other map is copied under its own lock and merged under this one, so the two locks are
     * never held together. Equal keys take the other map's record but keep their position, and
     * going over capacity evicts the oldest.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public void setStatus(String key, CacheItem.CacheState status)
    {
        CacheItem it = item(key);
        // Setting the same state again returns early, so the listener hears only changes; a
        // missing record is still created.
        if (it.state == status) {
            return;
        }
        it.state = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public void setSize(String key, int size)
    {
        item(key).size = size;
    }

    public void setFlag(String key, boolean flag)
    {
        item(key).downloaded = flag;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status)
    {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized CacheItem getItem(String key)
    {
        // Unlike the setters this never adds a record; an unknown key gets CacheItem.empty().
        CacheItem it = items.get(key);
        return it != null ? it : CacheItem.empty();
    }

    public String getCacheFilePath(String key)
    {
        return new File(getDirectory(), fileNameFor(key)).getPath();
    }

    public synchronized String getPath(String key)
    {
        CacheItem it = items.get(key);
        // Uses the stored fileName when present and otherwise the name derived from the key, in
        // the same directory.
        return it != null && it.fileName != null && it.fileName.length() > 0
            ? new File(getDirectory(), it.fileName).getPath() : getCacheFilePath(key);
    }

    public String getDirectory()
    {
        Context c = ConnectivityUtil.appContext();
        // Gives an empty string while ConnectivityUtil has no context.
        return c == null ? "" : new File(c.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized boolean isSaved(String key)
    {
        CacheItem it = items.get(key);
        return it != null && it.downloaded;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem it = items.get(key);
        return it != null ? it.state : CacheItem.CacheState.NONE;
    }

    /** FileDownloader writes to TO_PATH + ".part" and renames it when complete. */
    public String createTempPath(String key)
    {
        return getPath(key) + ".part";
    }

    public void setTempPath(String key, String tempPath)
    {
        item(key).tempPath = tempPath;
    }

    static AudioCacheMap read(Context c, String fileName) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = c.openFileInput(fileName);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray a = new JSONArray(bytes.toString("UTF-8"));
        // Uses the default cache size, so a file holding more records than that keeps only the
        // last ones, and the files of dropped records are deleted.
        AudioCacheMap m = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            CacheItem it = m.item(o.getString("key"));
            it.fileName = o.getString("fileName");
            it.downloaded = o.getBoolean("downloaded");
            // An unknown state name throws IllegalArgumentException and a missing field throws
            // JSONException; AudioCacheLoader reports both as ERROR.
            it.state = CacheItem.CacheState.valueOf(o.getString("state"));
            it.size = o.getInt("size");
        }
        return m;
    }

    void write(Context c, String fileName) throws IOException, JSONException
    {
        JSONArray a = new JSONArray();
        // The JSON is built under the lock and written after releasing it. tempPath is not saved,
        // and MODE_PRIVATE replaces the whole file.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem it = e.getValue();
                a.put(new JSONObject().put("key", e.getKey()).put("fileName", it.fileName)
                    .put("downloaded", it.downloaded).put("state", it.state.name()).put("size", it.size));
            }
        }
        OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(a.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
