package com.mivoro.KicauTengkekButo;

/**
 * One entry of the audio cache map: the file a URI is cached in, whether that file is complete,
 * the entry's state and its download progress.
 */
public class CacheItem {

    /**
     * Kept non-null because writeTo writes it with writeUTF.
     */
    String filePath = "";
    boolean cached;
    CacheState state = CacheState.NONE;
    int progress;

    /**
     * A fresh entry, not cached, in state NONE; what a URI that is not in the cache reads as.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All fields are strings, primitives or enums, so this copy shares nothing that can change.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }

    public boolean isCached() {
        return cached;
    }

    public CacheState getState() {
        return state;
    }
}
