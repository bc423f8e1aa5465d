/*
 * Holds one track's cache state.
 */
package com.mivorio.dev693312.app717373;

/**
 * The cache state of one track, kept in an AudioCacheMap under the track's URI.
 */
public class CacheItem {
    /**
     * The same states can describe downloading and playback.
     */
    public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Full path of the downloaded file, "" when none was chosen. */
    public String filename = "";
    /** The track's resume position in milliseconds. */
    public int value;

    /**
     * Returns a new instance on every call, so a caller may change the fields of what it gets
     * without touching any other item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
