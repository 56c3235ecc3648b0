/*
 * Save requests are handled in turn on the IntentService worker thread. Only the item map of the
 * parceled AudioCacheMap is written, with Java serialization, which is the form AudioCacheLoader
 * reads back.
 */
package com.briravia.mohamedramadan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, off the main thread, and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = AudioCacheService.CACHE_SAVER_SAVED;
        // MODE_PRIVATE replaces any earlier content, so the file holds exactly the map of the last
        // save.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            // A failed write still broadcasts, with the error action and the same file name.
            action = AudioCacheService.CACHE_SAVER_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
