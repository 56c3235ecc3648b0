/*
 * Callback told of each status change on a CacheStore, with the url and its new status.
 */
package com.briravia.mohamedramadan;

public interface CacheListener {

    void onStatusChange(String from, DownloadStatus status);
}
