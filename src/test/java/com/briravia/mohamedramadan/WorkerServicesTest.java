/*
 * Robolectric tests that run the worker services for real against a local HTTP server on a free
 * port, driven through Start. The server's handler picks its answer by path: a 404, an HTML
 * content type, a body that stalls after its first KiB until resume is counted down, or a fixed
 * audio body counted in fetches. Each test starts AudioCacheService in setUp and checks the
 * broadcasts Start records and the service's cache.
 */
package com.briravia.mohamedramadan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WorkerServicesTest {

    /**
     * The body served for ordinary paths; tests compare the downloaded file byte for byte with it.
     */
    static final byte[] AUDIO = "RIFF....WAVEfmt tone".getBytes();

    final Start android = new Start();
    /**
     * Counts only ordinary fetches, so a test can tell whether a cached url was fetched again.
     */
    final AtomicInteger fetches = new AtomicInteger();
    /**
     * Holds the slow response after its first KiB until the test or tearDown counts it down.
     */
    final CountDownLatch resume = new CountDownLatch(1);
    /**
     * The Accept header of the latest request, written on a server thread and so volatile.
     */
    volatile String accept;
    HttpServer server;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the stalled response wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Only page.mp3 is served as HTML, and the test expects that download to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // Length -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/slow.mp3")) {
                // Length 0 selects chunked encoding, so the client cannot know the size and keeps
                // reading until the body resumes or ends.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                // Gives the client bytes to read, so it is mid-body when the test cancels.
                body.write(new byte[1024]);
                body.flush();
                try {
                    // Waits at most 10 s, so a test that never resumes cannot block the server
                    // thread for good.
                    resume.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body.write(new byte[1024]);
            } else {
                fetches.incrementAndGet();
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        service = android.service();
    }

    @After
    public void tearDown() {
        // Counting down first frees a handler still waiting, before stop(0) shuts the server.
        resume.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    Intent command(String action) {
        return new Intent(android.app, AudioCacheService.class).setAction(action);
    }

    Intent download(String url) {
        // Sets autoplay so the test can check that DOWNLOADED carries it back.
        android.start(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        // Waits for either outcome, so the same helper serves both the success and the error
        // tests.
        return last(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ERROR);
    }

    // the latest broadcast of the given actions, once one has arrived
    Intent last(String... actions) {
        List<String> wanted = List.of(actions);
        assertTrue(android.until(() -> android.received.stream().anyMatch(i -> wanted.contains(i.getAction()))));
        // reduce keeps the last match, so the latest of several such broadcasts is returned.
        return android.received.stream().filter(i -> wanted.contains(i.getAction())).reduce((a, b) -> b).get();
    }

    /**
     * Status names in the order they were broadcast.
     */
    List<String> statuses() {
        return android.received.stream().filter(i -> i.getAction().equals(AudioCacheService.ACTION_STATUS_CHANGE))
                .map(i -> i.getStringExtra(AudioCacheService.EXTRA_STATUS)).collect(Collectors.toList());
    }

    @Test
    public void aDownloadedFileIsInTheCache() throws Exception {
        String url = url("song.mp3");
        Intent downloaded = download(url);

        assertEquals(AudioCacheService.ACTION_DOWNLOADED, downloaded.getAction());
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // Exactly three status changes, in this order, and none before them.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.isCached(url));
        // The request's Accept header must ask for audio types only.
        assertEquals("audio/*", accept);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void aCachedFileIsNotFetchedAgainUnlessOverwritten() {
        String url = url("song.mp3");
        download(url);

        // With the second argument false, a cached url is not fetched again, yet the call returns
        // true and ALREADY_IN_CACHE is broadcast.
        assertTrue(service.download(url, false, false));
        last(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        assertEquals(1, fetches.get());

        assertTrue(service.download(url, true, false));
        // A second fetch ending in DOWNLOADED shows that a true second argument forces a new
        // download.
        assertTrue(android.until(() -> fetches.get() == 2 && service.getStatus(url) == DownloadStatus.DOWNLOADED));
    }

    @Test
    public void noDownloadStartsWithoutAUrlOrAConnection() {
        // An empty url is refused at once.
        assertFalse(service.download("", false, false));

        // Delivered to the manifest-declared ConnectivityChecker when until() idles the looper,
        // before the download call.
        android.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        android.until(() -> true);
        boolean started = service.download(url("song.mp3"), false, false);
        // A broadcast without the extra sets the static flag back to connected, so later tests are
        // not left offline.
        android.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        android.until(() -> true);
        assertFalse(started);
        // A refused download adds no entry.
        assertFalse(service.contains(url("song.mp3")));
    }

    @Test
    public void anHttpErrorOrAWebPageEndsInError() {
        // One name gets a 404 and the other an HTML page; both must end the same way.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String url = url(name);
            Intent error = download(url);
            assertEquals(AudioCacheService.ACTION_ERROR, error.getAction());
            assertEquals(DownloadStatus.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            // No file exists at the target path, since on error the .part file is never renamed.
            assertFalse(new File(service.getFilePath(url)).exists());
            // Clearing means last() in the next round finds only that round's broadcast.
            android.received.clear();
        }
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        String url = url("slow.mp3");
        assertTrue(service.download(url, false, false));
        // Waits for DOWNLOADING so the cancel reaches FileDownloader while it is blocked reading
        // the stalled body.
        assertTrue(android.until(() -> service.getStatus(url) == DownloadStatus.DOWNLOADING));

        // Reaches FileDownloader's onStartCommand, which sets its flag at once even though its
        // worker is blocked in read.
        service.cancelDownload(url);
        // One round delivers the cancel start to FileDownloader before the body resumes.
        android.until(() -> true);
        // Resuming lets the blocked read return. The loop then sees the flag and stops, and the
        // .part file is deleted.
        resume.countDown();
        assertTrue(android.until(() -> service.getStatus(url) == DownloadStatus.CANCELLED));
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the target nor the .part file is left behind.
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
    }

    @Test
    public void aDeletedFileLeavesItsUrlReady() {
        String url = url("song.mp3");
        download(url);
        String path = service.getFilePath(url);

        android.start(command(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        Intent deleted = last(AudioCacheService.ACTION_DELETED);
        // The deleted broadcast carries the removed file's path as EXTRA_TO_PATH.
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(DownloadStatus.READY, service.getStatus(url));
    }

    @Test
    public void aSavedCacheLoadsBackAndReplacesTheCache() {
        String url = url("song.mp3");
        download(url);
        String path = service.getFilePath(url);
        android.start(command(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "songs.dat"));
        assertEquals("songs.dat", last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Changes made after the save, which the load must undo.
        service.setStatus(url, DownloadStatus.ERROR);
        service.setStatus(url("other.mp3"), DownloadStatus.QUEUED);
        android.start(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "songs.dat"));
        assertEquals("songs.dat", last(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url));
        assertEquals(path, service.getFilePath(url));
        assertTrue(service.isCached(url));
        // other.mp3 was added after the save, so the loaded cache replaces the map rather than
        // merging into it.
        assertFalse(service.contains(url("other.mp3")));
    }

    @Test
    public void requestLoadSavesTheCurrentCacheFirstAndANewFileLoadsEmpty() {
        // A file never written loads as an empty map.
        service.requestLoad("first.dat");
        last(AudioCacheService.ACTION_LOADED);
        service.setStatus(url("song.mp3"), DownloadStatus.READY);
        android.until(() -> true);
        // Clears so that received.get(0) below is the first broadcast of the second request.
        android.received.clear();

        service.requestLoad("second.dat");
        Intent loaded = last(AudioCacheService.ACTION_LOADED);
        // SAVED for first.dat comes before anything else, so the current cache is written out
        // before the next file is read.
        assertEquals(AudioCacheService.ACTION_SAVED, android.received.get(0).getAction());
        assertEquals("first.dat", android.received.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("second.dat", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // second.dat was never written, so the loaded cache is empty and song.mp3 is no longer in
        // it.
        assertFalse(service.contains(url("song.mp3")));
        // The save of the first cache left its file in the app's private files.
        assertTrue(android.app.getFileStreamPath("first.dat").exists());
    }

    @Test
    public void onDestroySavesToTheLoadedFile() {
        service.requestLoad("songs.dat");
        last(AudioCacheService.ACTION_LOADED);
        service.setStatus(url("song.mp3"), DownloadStatus.READY);

        // Destroying through the controller runs onDestroy on the same service instance the test
        // used.
        android.running.get(AudioCacheService.class).destroy();
        // A non-empty songs.dat shows that onDestroy saved to the file last loaded.
        assertTrue(android.until(() -> android.app.getFileStreamPath("songs.dat").length() > 0));
    }
}
