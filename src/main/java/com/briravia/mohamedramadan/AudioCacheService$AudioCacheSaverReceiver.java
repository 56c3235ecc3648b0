package com.briravia.mohamedramadan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// broadcastin keykerden gelen veriyi otomatik olarak almak icin broadcast receiver:
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver (AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Results for any file other than savingFileName are ignored. Saved, cancelled and error all
     * end the save the same way, and each then starts the pending load. A requested switch of
     * cache file therefore still happens when the save fails.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
        final String action = intent.getAction();
        String fileName;

        if (AudioCacheService.CACHE_SAVER_SAVED.equals(action)) {
            fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName != null) && (fileName.equals(this.service.savingFileName))) {
                this.service.broadcastSaved(fileName);

                this.service.saving = false;
                this.service.savingFileName = "";

                // loadCache also clears pendingFileName when it starts that file. Clearing it here
                // covers the case where loadCache skips the call because that name is already
                // loading.
                if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0)) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if (AudioCacheService.CACHE_SAVER_CANCELLED.equals(action)) {
            fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName != null) && (fileName.equals(this.service.savingFileName))) {
                this.service.broadcastCancelled(fileName);

                this.service.saving = false;
                this.service.savingFileName = "";

                if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0)) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if (AudioCacheService.CACHE_SAVER_ERROR.equals(action)) {
            fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName != null) && (fileName.equals(this.service.savingFileName))) {
                this.service.broadcastError();

                this.service.saving = false;
                this.service.savingFileName = "";

                if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0)) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }
    }
}
