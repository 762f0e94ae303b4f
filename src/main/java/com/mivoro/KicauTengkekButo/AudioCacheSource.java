package com.mivoro.KicauTengkekButo;

/**
 * The cache entries by source URI: the map holds them, and the service forwards these calls to
 * its map.
 */
public interface AudioCacheSource {

    void setListener(AudioCacheListener listener);

    /**
     * The path the URI's file would go to. It does not add an entry.
     */
    String allocatePath(String fromUri);

    void setFilePath(String fromUri, String filePath);

    boolean isCached(String fromUri);

    void setCached(String fromUri, boolean cached);

    String getCacheDirPath();

    String getFileName(String fromUri);

    /**
     * In AudioCacheMap this is a copy, and it is an empty entry for an unknown URI.
     */
    CacheItem getCacheItem(String fromUri);

    boolean contains(String fromUri);

    void setProgress(String fromUri, int progress);

    void setProgressWithStatus(String fromUri, int progress, CacheState status);

    /**
     * In AudioCacheMap the listener hears only real changes.
     */
    void setStatus(String fromUri, CacheState status);

    String getFilePath(String fromUri);

    CacheState getStatus(String fromUri);
}
