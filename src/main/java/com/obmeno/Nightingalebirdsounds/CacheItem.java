package com.obmeno.Nightingalebirdsounds;

/**
 * What the audio cache knows of one track: the name of its file in the cache directory, whether
 * it is downloaded (pinned), and its download or play state.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Set for a file that came with the app rather than from a download. */
    public boolean bundled;
    public String fileName = "";
    /**
     * volatile so that a state set on one thread is seen by others without locking; the other
     * fields carry no such guarantee.
     */
    public volatile CacheItemState state = CacheItemState.NONE;
    public boolean downloaded;
    public int progress;
    /** Where playback of the track last stood, in milliseconds. */
    public int playbackPosition;

    /**
     * Each call returns a new item, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
