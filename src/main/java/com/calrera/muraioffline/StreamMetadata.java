/*
 * Holds the listener counts, bitrate and song title read from one comma-separated server status
 * line. parse builds an instance or returns null, and empty gives one shared instance with all
 * counts 0 and an empty title.
 */
package com.calrera.muraioffline;

/**
 * Status of a live stream server, read from its status line.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "nothing could be read" instance; callers compare it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"
     * (the title may contain commas); null when the text is not such a line.
     */
    static StreamMetadata parse(String line) {
        // The limit of 7 keeps later commas in the title, so "5,1,9,100,4,128,A, B" gives the
        // title "A, B". Fewer than seven fields, including an empty line, give null.
        String[] parts = line.trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        // Each numeric field is trimmed first, so " 5" parses; a single non-integer field rejects
        // the whole line.
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.online = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = parts[6].trim();
        return metadata;
    }
}
