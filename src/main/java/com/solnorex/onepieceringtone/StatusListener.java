/*
 * Callback for a cache entry's new status, with the entry named by its url or file path.
 */
package com.solnorex.onepieceringtone;

public interface StatusListener {
    void onStatusChanged(String urlOrFile, CacheItem.Status status);
}
