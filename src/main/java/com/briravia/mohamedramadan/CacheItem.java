/*
 * A mutable per-url record whose public fields AudioCacheMap sets directly. Being Serializable
 * lets the whole map be saved and parceled.
 */
package com.briravia.mohamedramadan;

import java.io.Serializable;

/**
 * One url's entry in the cache.
 */
public class CacheItem implements Serializable {

    public String filePath = "";
    public DownloadStatus status = DownloadStatus.NONE;
    public boolean cached;
    public int percentComplete;

    // the entry of a url that is not in the cache
    public static CacheItem empty() {
        return new CacheItem();
    }
}
