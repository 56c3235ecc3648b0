/*
 * Robolectric tests of the cache as clients use it: through the bound service, through status
 * broadcasts and the service's listener, and through AudioCacheMap parceling and file naming. Each
 * test gets a fresh Start, whose receiver collects the app's broadcasts into received and whose
 * until() drives the services the app starts.
 */
package com.briravia.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * No request is made to this url. It only serves as a map key and for its last path segment,
     * song.mp3.
     */
    static final String URL = "http://127.0.0.1/music/song.mp3";

    final Start android = new Start();

    @Test
    public void aBoundClientReadsAndSetsItemsThroughTheService() {
        AudioCacheService started = android.service();
        // onBind is called directly rather than through a connection, and the returned
        // ServiceBinder yields the service itself as the store.
        CacheStore store = ((ServiceBinder) started.onBind(new Intent(android.app, AudioCacheService.class))).getService();

        // An unknown url reports NONE and an empty path without becoming an entry.
        assertFalse(store.contains(URL));
        assertEquals(DownloadStatus.NONE, store.getStatus(URL));
        assertEquals("", store.getFilePath(URL));
        assertEquals(DownloadStatus.NONE, store.getItem(URL).status);

        store.setFilePath(URL, "/music/song");
        store.setCached(URL, true);
        // Writes through the binder's store show up on the started service, since both are the
        // same object.
        assertTrue(started.contains(URL));
        assertTrue(started.isCached(URL));
        assertEquals("/music/song", started.getItem(URL).filePath);
        assertEquals("song.mp3", store.getTitle(URL));
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheListenerAlsoAfterALoad() {
        AudioCacheService service = android.service();
        List<String> heard = new ArrayList<>();
        service.setListener((from, status) -> heard.add(from + " " + status));

        service.setStatus(URL, DownloadStatus.READY);
        // until() idles the main looper, which delivers the broadcast to Start's receiver.
        assertTrue(android.until(() -> android.received.size() == 1));
        Intent change = android.received.get(0);
        assertEquals(AudioCacheService.ACTION_STATUS_CHANGE, change.getAction());
        assertEquals("READY", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(URL, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(List.of(URL + " READY"), heard);

        // After a load replaces the service's cache, a status change must still be broadcast and
        // still reach the listener set before the load.
        android.start(new Intent(android.app, AudioCacheService.class).setAction(AudioCacheService.ACTION_LOAD_CACHE));
        assertTrue(android.until(() -> service.loadedFileName.length() > 0));
        service.setStatus(URL, DownloadStatus.QUEUED);
        // One other broadcast arrives between the two status changes, so QUEUED is the third one
        // received.
        assertTrue(android.until(() -> android.received.size() == 3));
        assertEquals("QUEUED", android.received.get(2).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(List.of(URL + " READY", URL + " QUEUED"), heard);
    }

    @Test
    public void aParcelledMapComesBackWithItsItems() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(URL, "/music/song");
        map.setCached(URL, true);
        map.setStatus(URL, DownloadStatus.DOWNLOADED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/music/song", copy.getFilePath(URL));
        assertTrue(copy.isCached(URL));
        assertEquals(DownloadStatus.DOWNLOADED, copy.getStatus(URL));
        // The copy holds only the entries that were written, and reading another url adds none.
        assertFalse(copy.contains("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void eachUrlHasItsOwnFileInTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap();
        String path = map.createFilePath(URL);
        // createFilePath is stable per url and differs between urls, so a url always maps to the
        // same cache file.
        assertEquals(path, map.createFilePath(URL));
        assertNotEquals(path, map.createFilePath("http://127.0.0.1/music/other.mp3"));
        assertTrue(path.startsWith(map.getCacheDirPath() + "/"));
    }
}
