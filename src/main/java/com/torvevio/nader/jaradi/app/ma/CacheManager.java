/*
 * Declares the operations clients use on the audio cache, each keyed by the download URI;
 * AudioCacheMap implements them, and the tests use AudioCacheService through them. In
 * AudioCacheMap each setter changes one field of an item, only setStatus notifies the listener,
 * and getters answer for unknown keys with empty-item values.
 */
package com.torvevio.nader.jaradi.app.ma;

/**
 * Access to the audio cache: the items keyed by the URI they are downloaded from.
 */
public interface CacheManager
{
    CacheItem getItem(String itemKey);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String itemKey, int progress);

    void setProgressStatus(String itemKey, int progress, CacheItem.Status status);

    void setStatus(String itemKey, CacheItem.Status status);

    void setFilePath(String itemKey, String filePath);

    void setComplete(String itemKey, boolean complete);

    boolean containsItem(String itemKey);

    boolean isDownloaded(String itemKey);

    CacheItem.Status getStatus(String itemKey);

    String getFilePath(String itemKey);

    String getFileName(String itemKey);

    String generatePath(String itemKey);
}
