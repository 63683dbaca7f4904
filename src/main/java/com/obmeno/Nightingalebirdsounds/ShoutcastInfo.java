package com.obmeno.Nightingalebirdsounds;

/**
 * What is known of a track beyond its playlist entry: the song title, and for a SHOUTcast
 * stream its status, listener counts and bitrate.
 */
public class ShoutcastInfo {
    /**
     * One shared instance. Changing its public counts would change them for every holder of
     * empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public ShoutcastInfo(String songTitle) {
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared instance that stands for "nothing known".
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
