/*
 * Behaves exactly like ServiceCacheListener, reaching the service through the receiver's service
 * field.
 */
package com.briravia.mohamedramadan;

/**
 * The listener of a cache that the loader receiver put in place of the service's cache.
 */
public class LoadedCacheListener extends ServiceCacheListener {

    public LoadedCacheListener (AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
