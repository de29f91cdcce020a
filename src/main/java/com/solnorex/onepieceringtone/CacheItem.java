/*
 * A mutable cache entry whose fields are volatile, so a status or progress written on one thread
 * is seen on another. Each field is read and written on its own, not as a unit.
 */
package com.solnorex.onepieceringtone;

/**
 * One entry of an audio cache map: the cached file's name inside the cache directory, whether the
 * file is kept, and the entry's download or playback status.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public volatile String fileName = "";
    public volatile boolean pinned;
    public volatile Status status = Status.NONE;
    public volatile int progress;

    /**
     * Unlike AudioTrack.empty, each call gives a fresh instance with an empty file name and status
     * NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
