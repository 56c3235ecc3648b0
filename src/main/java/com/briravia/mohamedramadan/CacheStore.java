/*
 * Implemented by AudioCacheMap and used by bound clients through the service. Every method is
 * keyed by the url string passed as from. Setters add an entry for an unknown url, while getters
 * fall back to an empty item without adding one.
 */
package com.briravia.mohamedramadan;

/**
 * The audio cache as its clients see it: one entry per url, with its file, status and progress.
 */
public interface CacheStore {

    CacheItem getItem(String from);

    String getCacheDirPath();

    void setListener(CacheListener value);

    void setProgress(String from, int percentComplete);

    void setProgressStatus(String from, int percentComplete, DownloadStatus status);

    void setStatus(String from, DownloadStatus status);

    void setFilePath(String from, String to);

    void setCached(String from, boolean state);

    boolean isCached(String from);

    DownloadStatus getStatus(String from);

    String getFilePath(String from);

    String getTitle(String from);

    String createFilePath(String from);

    boolean contains(String from);
}
