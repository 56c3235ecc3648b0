/*
 * An IntentService that takes a url, a target path, an Accept header and a list of refused MIME
 * type prefixes. It streams the response body into a .part file beside the target and renames it
 * on success. The cancel flag and the current url are shared between onStartCommand on the main
 * thread and onHandleIntent on the worker thread. Each download broadcasts DOWNLOADING first, then
 * exactly one of DOWNLOADED, CANCELLED or ERROR, each carrying the url.
 */
package com.briravia.mohamedramadan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one url at a time, off the main thread, to its TO_PATH and reports by broadcast. A
 * CANCEL intent for the url being fetched stops it and leaves no part file.
 */
public class FileDownloader extends IntentService {

    /**
     * The url being fetched, or empty between downloads, so a cancel for a url not in progress
     * sets nothing.
     */
    private volatile String current = "";
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    // A cancel must reach the download in progress, so it is read here, before the queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AudioCacheService.FILE_DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())
                && this.current.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
            this.cancelled = true;
        }
        // Every intent, cancel included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already acted on in onStartCommand. Its queued copy runs only after the
        // download it targeted has ended, so it is dropped here and cannot stop a later download.
        if (AudioCacheService.FILE_DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())) return;

        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File part = new File(to + ".part");
        // Reset for each download, so a flag left by an earlier cancel never stops this one.
        this.cancelled = false;
        this.current = from;

        Intent downloading = new Intent(AudioCacheService.FILE_DOWNLOADER_DOWNLOADING);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcast(downloading, from);

        Intent result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            String error = null;
            // Reading the response code sends the request. Any code of 400 or more becomes the
            // error text, for example "HTTP 404 Not Found".
            if (connection.getResponseCode() >= 400) {
                error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else {
                // String.valueOf turns a missing content type into the text "null". Lower-casing
                // lets an entry such as text/html match TEXT/HTML.
                String type = String.valueOf(connection.getContentType()).toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) for (String mimeType : unacceptable) {
                    // A prefix match, so text/html also refuses "text/html; charset=utf-8". The
                    // last matching entry sets the message.
                    if (type.startsWith(mimeType)) error = "Unacceptable content type " + type;
                }
            }
            if (error == null) {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!this.cancelled && (count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                // The rename happens only when not cancelled, so a cancelled download never
                // produces the target file. A cancel ends the read loop between buffers, not
                // inside a blocked read.
                if (!this.cancelled && !part.renameTo(new File(to))) error = "Unable to write " + to;
            }
            connection.disconnect();

            // A cancel takes precedence over an error found in the same run.
            if (this.cancelled) {
                result = new Intent(AudioCacheService.FILE_DOWNLOADER_CANCELLED);
            } else if (error == null) {
                result = new Intent(AudioCacheService.FILE_DOWNLOADER_DOWNLOADED);
                result.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            } else {
                result = error(error);
            }
        } catch (IOException e) {
            result = error(e.toString());
        }
        // Runs after every result, including an IOException. After a successful rename no .part
        // file remains and this delete just returns false.
        part.delete();
        // Cleared before the result broadcast, so a cancel arriving from here on matches nothing.
        this.current = "";
        broadcast(result, from);
    }

    private static Intent error(String message) {
        Intent intent = new Intent(AudioCacheService.FILE_DOWNLOADER_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        return intent;
    }

    private void broadcast(Intent intent, String from) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        sendBroadcast(intent);
    }
}
