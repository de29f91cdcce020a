/*
 * Every call is keyed by a track's url; download also carries overwrite and autoplay flags and a
 * PendingIntent from the caller.
 */
package com.solnorex.onepieceringtone;

import android.app.PendingIntent;

/**
 * The cache calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheApi {
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadDefault(String url);

    boolean hasItem(String url);

    boolean isFileCached(String url);

    String getPath(String url);

    void setPinned(String url, boolean pinned);

    void setStatus(String url, CacheItem.Status status);
}
