/*
 * Load requests are handled one at a time on the IntentService worker thread. Each one
 * deserializes a url-to-CacheItem map and wraps it in a fresh AudioCacheMap, which goes back to
 * the service inside the broadcast.
 */
package com.briravia.mohamedramadan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's private file FILENAME into an AudioCacheMap, off the main thread, and
 * broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file not written yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(AudioCacheService.CACHE_LOADER_LOADED);
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            // The AudioCacheMap constructor copies the read map into a new synchronized one. No
            // listener travels with it, so the received cache has none until one is set.
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap((Map<String, CacheItem>) in.readObject()));
        } catch (FileNotFoundException e) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            // Replacing the intent drops the LOADED action and any cache extra, so an error
            // broadcast carries only the file name added below.
            result = new Intent(AudioCacheService.CACHE_LOADER_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is added on every path, so a receiver can tell which file a LOADED or
        // ERROR broadcast is about.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
