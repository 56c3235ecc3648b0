/*
 * The states an entry's download passes through. NONE is what an unknown url reports.
 */
package com.briravia.mohamedramadan;

public enum DownloadStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
