package com.torvevio.nader.jaradi.app.ma;

/**
 * The state of one cached file: where it is stored, its status, the download progress and whether
 * the file is complete on disk.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String path;
    public Status status;
    public int progress;
    public boolean complete;

    public CacheItem(String path, Status status, int progress, boolean complete)
    {
        this.path = path;
        this.status = status;
        this.progress = progress;
        this.complete = complete;
    }

    /**
     * A new item with no path, status NONE, no progress and not complete.
     */
    public static CacheItem empty()
    {
        return new CacheItem("", Status.NONE, 0, false);
    }
}
