package com.mivoro.KicauTengkekButo;

/**
 * State of one cache entry: where its download stands, and whether the player is using it.
 */
public enum CacheState {
    /**
     * Stored by name in cache files and parcels. Renaming a constant breaks reading older data.
     */
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    STREAMING,
    PLAYING,
    PAUSED,
    STOPPED
}
