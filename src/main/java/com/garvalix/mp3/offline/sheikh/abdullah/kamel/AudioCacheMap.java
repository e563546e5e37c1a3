package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records, keyed by source URI. Used from worker threads and from the main thread.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Called when the map itself deletes a cached file.
     */
    public interface DeleteCallback
    {
        void onDeleted(String name, String path, boolean success);
    }

    /** Placeholder with no entries. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    public transient AudioCacheApi.StatusCallback statusCallback;
    public transient DeleteCallback deleteCallback;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /** Copies every record of other into this map; other's record wins on the same key. */
    public void mergeFrom(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        CacheItem item = items.get(key);
        boolean created = item == null;
        if (created)
            item = record(key);
        if (created || item.state != state)
        {
            item.state = state;
            notifyChanged(key, item);
        }
    }

    public CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    public void setSaved(String key, boolean saved)
    {
        CacheItem item = saved ? record(key) : items.get(key);
        if (item != null && item.saved != saved)
        {
            item.saved = saved;
            notifyChanged(key, item);
        }
    }

    public void setProgress(String key, int progress)
    {
        CacheItem item = items.get(key);
        if (item != null && item.progress != progress)
        {
            item.progress = progress;
            notifyChanged(key, item);
        }
    }

    /** The live record, or an empty one when there is none. */
    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isAvailable(String key)
    {
        return items.containsKey(key);
    }

    public boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.saved && item.fileName != null && item.fileName.length() > 0;
    }

    /** Full path of the record's cached file, or "" when it has none. */
    public String getPath(String key)
    {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(getFolderPath(), item.fileName).getAbsolutePath();
    }

    /** The app's external files folder audio_cache. */
    public String getFolderPath()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /** A new random file name with the URI's extension that does not exist in the folder yet. */
    public String createFilename(String fromUri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String suffix = extension != null && extension.length() > 0 ? "." + extension : "";
        String name;
        do
        {
            name = UUID.randomUUID().toString() + suffix;
        }
        while (new File(getFolderPath(), name).exists());
        return name;
    }

    /** Stores the bare file name; a different file the record had is deleted. */
    public void setFilename(String key, String filename)
    {
        CacheItem item = record(key);
        String oldName = item.fileName;
        if (oldName != null && oldName.length() > 0 && !oldName.equals(filename))
        {
            File oldFile = new File(getFolderPath(), oldName);
            if (oldFile.exists())
            {
                boolean success = oldFile.delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleted(key, oldFile.getAbsolutePath(), success);
            }
        }
        if (oldName == null || !oldName.equals(filename))
        {
            item.fileName = filename;
            notifyChanged(key, item);
        }
    }

    private CacheItem record(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            CacheItem created = CacheItem.empty();
            item = items.putIfAbsent(key, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem item)
    {
        AudioCacheApi.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, item.state);
    }
}
