/*
 * Each status change is both broadcast and passed to the service's own listener, in that order.
 */
package com.briravia.mohamedramadan;

/**
 * Broadcasts each status change of the service's cache and hands it on to the listener that a
 * bound client set on the service.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener (AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String from, DownloadStatus status) {
        this.service.broadcastStatusChange(from, status);
        // The listener is read from the service on each call, so one set or replaced later is used
        // without a new ServiceCacheListener.
        if (this.service.listener != null) this.service.listener.onStatusChange(from, status);
    }
}
