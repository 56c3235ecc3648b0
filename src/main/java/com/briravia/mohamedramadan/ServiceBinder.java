/*
 * Local binding only: the client receives the running AudioCacheService object and calls it
 * directly in the same process.
 */
package com.briravia.mohamedramadan;

import android.os.Binder;

/**
 * Gives a bound client the service itself.
 */
public class ServiceBinder extends Binder {

    final AudioCacheService service;

    public ServiceBinder (AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return this.service;
    }
}
