package com.nordelio.duna;

/**
 * What a stream server's status page tells: its body is
 * "current,status,peak,max,unique,bitrate,now playing", as in "3,1,9,100,2,128,Artist - Song".
 */
class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String nowPlaying = "";

    /** No data: the instance callers compare with. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a status page, tags and all; a page without the seven fields, or with a figure that
     * is not a number, gives empty(). The now-playing text keeps any commas it has.
     */
    static StreamMetadata parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.nowPlaying = fields[6].trim();
        return metadata;
    }

    String getNowPlaying() {
        return nowPlaying;
    }
}
