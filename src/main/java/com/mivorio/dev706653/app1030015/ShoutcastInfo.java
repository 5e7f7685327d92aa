package com.mivorio.dev706653.app1030015;

/**
 * The fields of a Shoutcast v1 status page (7.html), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * empty() is the one "no info" value; callers compare it by reference.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** The stream status field: 0 when the stream is offline, anything else when it is online. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the text of a status page's body; returns null when it is not seven comma-separated
     * fields with six numbers first. The song title is the rest of the line and may hold commas.
     */
    static ShoutcastInfo parse(String body) {
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }

    /** The title of the song on the stream now, or "" when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
