/*
 * Turns the text of a stream server's status page into one object. parse strips the tags, splits
 * the body into seven comma fields and fills the counters and the title; empty() hands out one
 * shared object for the case of no info.
 */
package com.ixlerel.dev14624.app612707;

/**
 * A live stream's SHOUTcast status, as its server's 7.html page gives it:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class StationInfo {

    /**
     * Built with the default values, so its counters are 0 and its title is "".
     */
    private static final StationInfo EMPTY = new StationInfo();

    /** 1 while the stream is up, 0 when it is down. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance standing for "no station info"; callers compare against it.
     */
    static StationInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page. Throws when its body has not the seven fields.
     */
    static StationInfo parse(String html) {
        // Removes every tag, across lines too because of (?s), e.g.
        // "<body>5,1,9,100,7,128,Song</body>" becomes "5,1,9,100,7,128,Song".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps any commas inside the title, e.g. "...,128,Rock, Paper" gives the
        // title "Rock, Paper".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status: " + body);
        }
        StationInfo info = new StationInfo();
        // A field that is not a whole number throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    /**
     * The title the station is playing, "" when it names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
