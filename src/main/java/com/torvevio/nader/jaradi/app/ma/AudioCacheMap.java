package com.torvevio.nader.jaradi.app.ma;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, keyed by the URI each one is downloaded from. The files are kept in the
 * app's own folder on external storage, which is known without a Context. The map travels between
 * the services as a Parcelable, and its Parcel is also the format of the saved cache file.
 */
public class AudioCacheMap implements CacheManager, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final String cacheDirPath;
    private CacheListener listener;

    public AudioCacheMap()
    {
        this.cacheDirPath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.nader.jaradi.app.ma/cache").getPath();
    }

    /**
     * The item of the key, added as an empty item when the key is unknown.
     */
    private CacheItem item(String itemKey)
    {
        CacheItem item = this.items.get(itemKey);
        if (item == null)
        {
            item = CacheItem.empty();
            this.items.put(itemKey, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String itemKey)
    {
        CacheItem item = this.items.get(itemKey);
        return item != null? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath()
    {
        return this.cacheDirPath;
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(String itemKey, int progress)
    {
        item(itemKey).progress = progress;
    }

    @Override
    public void setProgressStatus(String itemKey, int progress, CacheItem.Status status)
    {
        setProgress(itemKey, progress);
        setStatus(itemKey, status);
    }

    @Override
    public void setStatus(String itemKey, CacheItem.Status status)
    {
        CacheItem item = item(itemKey);
        if (item.status != status)
        {
            item.status = status;
            if (this.listener != null)
                this.listener.onStatusChanged(itemKey, status);
        }
    }

    @Override
    public void setFilePath(String itemKey, String filePath)
    {
        item(itemKey).path = filePath;
    }

    @Override
    public void setComplete(String itemKey, boolean complete)
    {
        item(itemKey).complete = complete;
    }

    @Override
    public boolean containsItem(String itemKey)
    {
        return this.items.containsKey(itemKey);
    }

    @Override
    public boolean isDownloaded(String itemKey)
    {
        return getItem(itemKey).complete;
    }

    @Override
    public CacheItem.Status getStatus(String itemKey)
    {
        return getItem(itemKey).status;
    }

    @Override
    public String getFilePath(String itemKey)
    {
        return getItem(itemKey).path;
    }

    @Override
    public String getFileName(String itemKey)
    {
        return new File(getFilePath(itemKey)).getName();
    }

    /**
     * The path in the cache folder that the key's file is downloaded to, named after the hash of the
     * whole URI and its last segment, so that URIs ending alike get files of their own.
     */
    @Override
    public String generatePath(String itemKey)
    {
        String name = Uri.parse(itemKey).getLastPathSegment();
        return new File(this.cacheDirPath, Integer.toHexString(itemKey.hashCode()) + "-" + (name != null? name : "")).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.complete? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--)
            {
                String itemKey = source.readString();
                map.items.put(itemKey, new CacheItem(source.readString(),
                        CacheItem.Status.valueOf(source.readString()), source.readInt(), source.readInt() != 0));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
