/*
 * Holds the service, url and path for one delete, and is called on the main thread by
 * FileDeleteTask.onPostExecute.
 */
package com.briravia.mohamedramadan;

/**
 * What the service does when a FileDeleteTask ends: a deleted file leaves its url not cached and
 * READY, and is broadcast; a file not deleted is broadcast as an error.
 */
public class DeleteCallback {

    final AudioCacheService service;
    final String url;
    final String filePath;

    public DeleteCallback (AudioCacheService service, String url, String filePath) {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
    }

    void onDeleteFinished(boolean deleted) {
        if (deleted) {
            // The entry stays in the cache with its file path; only its cached flag and status
            // change, and READY is reported through the service.
            this.service.setCached(this.url, false);
            this.service.setStatus(this.url, DownloadStatus.READY);
            this.service.broadcastDeleted(this.url, this.filePath);
        } else {
            // The url's entry is left as it was when the file could not be deleted.
            this.service.broadcastErrorMessage(this.url, "Unable to delete " + this.filePath);
        }
    }
}
