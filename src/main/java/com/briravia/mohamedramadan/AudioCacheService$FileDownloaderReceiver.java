package com.briravia.mohamedramadan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver (AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Uses service.cache directly, so cache must be non-null here. onDestroy unregisters this
     * receiver before setting cache to null. Urls not in the cache are ignored.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
        final String action = intent.getAction();
        if (AudioCacheService.FILE_DOWNLOADER_DOWNLOADING.equals(action)) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if ((from != null) && (from.length() > 0)) {
                if (this.service.cache.contains(from)) {
                    String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    this.service.cache.setStatus(from, DownloadStatus.DOWNLOADING);
                    this.service.broadcastDownloading(from, to);
                }
            }
        }
        if (AudioCacheService.FILE_DOWNLOADER_DOWNLOADED.equals(action)) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if ((from != null) && (from.length() > 0)) {
                if (this.service.cache.contains(from)) {
                    String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    this.service.cache.setCached(from, true);
                    this.service.cache.setStatus(from, DownloadStatus.DOWNLOADED);
                    // autoPlay is passed through from the downloader's intent to the DOWNLOADED
                    // broadcast.
                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    this.service.broadcastDownloaded(from, to, autoPlay);
                }
            }
        } else if (AudioCacheService.FILE_DOWNLOADER_CANCELLED.equals(action)) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if ((from != null) && (from.length() > 0)) {
                if (this.service.cache.contains(from)) {
                    // Only the status changes, and no broadcast is sent for a cancel.
                    this.service.cache.setStatus(from, DownloadStatus.CANCELLED);
                }
            }
        } else if (AudioCacheService.FILE_DOWNLOADER_ERROR.equals(action)) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if ((from != null) && (from.length() > 0)) {
                if (this.service.cache.contains(from)) {
                    this.service.cache.setStatus(from, DownloadStatus.ERROR);
                    String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // A non-empty message is broadcast as the EXTRA_FILE value. Without one, a
                    // plain error with an empty EXTRA_FILE is sent.
                    if ((message != null) && (message.length() > 0)) {
                        this.service.broadcastErrorFile(message);
                    }
                    else this.service.broadcastError();
                }
            }
        }
    }
}
