/*
 * Keeps one CacheItem per url in a synchronized map. Reads never add entries, while every setter
 * creates the entry on first use through item(). Only status changes are reported to the listener.
 * Parceling writes just the item map, so a copy rebuilt by CREATOR has the same entries but no
 * listener.
 */
package com.briravia.mohamedramadan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache itself: an entry per url. A setter on a url that is not held adds it. Status changes
 * go to the listener. It travels in intents to the saver and back from the loader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A single shared instance; its setters add entries like any other map's, so a change through
     * it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // written and read whole by AudioCacheSaver and AudioCacheLoader
    final Map<String, CacheItem> items;
    /**
     * Not parceled or saved, so a rebuilt or loaded map starts with none until setListener is
     * called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(Map<String, CacheItem> items) {
        // Copies the given map, so later changes to the caller's map never reach this one. The
        // synchronized wrapper makes single calls atomic.
        this.items = Collections.synchronizedMap(new HashMap<>(items));
    }

    private CacheItem item(String from) {
        // Locking the wrapped map, the same lock its own methods take, makes the get and the put
        // one step. Two threads setting the same new url therefore share one CacheItem.
        synchronized (this.items) {
            CacheItem item = this.items.get(from);
            if (item == null) {
                item = new CacheItem();
                this.items.put(from, item);
            }
            return item;
        }
    }

    @Override
    public CacheItem getItem(String from) {
        // Unlike item(), a miss returns a fresh empty item that is not stored, so reading a url
        // never makes contains() true.
        CacheItem item = this.items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    // The map is made before the service has a Context, so the folder is named without one.
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.briravia.mohamedramadan/cache").getPath();
    }

    @Override
    public void setListener(CacheListener value) {
        this.listener = value;
    }

    @Override
    public void setProgress(String from, int percentComplete) {
        item(from).percentComplete = percentComplete;
    }

    @Override
    public void setProgressStatus(String from, int percentComplete, DownloadStatus status) {
        setProgress(from, percentComplete);
        setStatus(from, status);
    }

    @Override
    public void setStatus(String from, DownloadStatus status) {
        item(from).status = status;
        // Called after the item already holds the new status. Progress, path and cached setters
        // never reach the listener.
        if (this.listener != null) this.listener.onStatusChange(from, status);
    }

    @Override
    public void setFilePath(String from, String to) {
        item(from).filePath = to;
    }

    @Override
    public void setCached(String from, boolean state) {
        item(from).cached = state;
    }

    @Override
    public boolean isCached(String from) {
        return getItem(from).cached;
    }

    @Override
    public DownloadStatus getStatus(String from) {
        return getItem(from).status;
    }

    @Override
    public String getFilePath(String from) {
        return getItem(from).filePath;
    }

    @Override
    public String getTitle(String from) {
        // Example: a url ending in /music/song.mp3 gives song.mp3, while a url with no path
        // segment gives null and so the empty string.
        String title = Uri.parse(from).getLastPathSegment();
        return title != null ? title : "";
    }

    // one name per url
    @Override
    public String createFilePath(String from) {
        // nameUUIDFromBytes hashes the url's UTF-8 bytes into a name-based UUID. The same url
        // therefore always maps to the same file in the cache folder, and different urls almost
        // surely to different files.
        return new File(getCacheDirPath(), UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    @Override
    public boolean contains(String from) {
        return this.items.containsKey(from);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the item map is written; createFromParcel passes what it reads back to the copying
        // constructor.
        dest.writeSerializable((Serializable) this.items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((Map<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
