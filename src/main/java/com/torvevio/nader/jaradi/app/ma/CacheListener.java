package com.torvevio.nader.jaradi.app.ma;

/**
 * Told of each status change of a cached item.
 */
public interface CacheListener
{
    void onStatusChanged(String itemKey, CacheItem.Status status);
}
