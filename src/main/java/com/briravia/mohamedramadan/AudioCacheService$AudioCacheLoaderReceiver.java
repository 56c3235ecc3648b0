package com.briravia.mohamedramadan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// broadcastin keykerden gelen veriyi otomatik olarak almak icin broadcast receiver:
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver (AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Results for any file other than loadingFileName are ignored, so a late reply from an earlier
     * load cannot replace the cache. Cancel and error end the load without touching cache.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
        final String action = intent.getAction();
        String fileName;

        if (AudioCacheService.CACHE_LOADER_LOADED.equals(action)) {
            fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
                this.service.loadedFileName = fileName;
                // The whole cache is replaced by the parcelled map. The map must be present,
                // because the listener is set on it below.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                if (fileName.equals(this.service.pendingFileName)) {
                    this.service.pendingFileName = "";
                }

                this.service.cache.setListener(new LoadedCacheListener(this));

                this.service.broadcastLoaded(fileName);

                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if (AudioCacheService.CACHE_LOADER_CANCELLED.equals(action)) {
            fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
                this.service.broadcastCancelled(fileName);

                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if (AudioCacheService.CACHE_LOADER_ERROR.equals(action)) {
            fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
                this.service.broadcastError();

                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
