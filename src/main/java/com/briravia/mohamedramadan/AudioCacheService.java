/*
 * Runs an Android service that keeps a map of audio cache entries and answers every cache query by
 * delegating to it. Downloads, cache saves and cache loads are handed to separate helper services
 * through intents. The results come back as broadcasts to three nested receivers registered in
 * onCreate, which update the map and re-broadcast app-facing actions. Switching to another cache
 * file is a two-step chain: requestLoad saves the current file and records the new name in
 * pendingFileName, and the saver receiver then starts the load. The loader receiver swaps in the
 * loaded map.
 */
package com.briravia.mohamedramadan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to the cache field, so both bound clients and
 * start commands work on whichever map is current; once the field is null, every query returns a
 * neutral default and every setter does nothing.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set only by the loader receiver when a LOADED broadcast matches; stays empty until a load
     * succeeds, in which case onDestroy's saveCache call is ignored because saveCache rejects an
     * empty name.
     */
    String loadedFileName = "";
    // cache file to load once the current cache has been saved
    String pendingFileName = "";

    /**
     * Replaced wholesale by the loader receiver with the map carried in the LOADED broadcast, and
     * set to null in onDestroy; saveCache casts it to AudioCacheMap, so it must always hold that
     * type.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Stored by setListener but not passed on to the map here; the map's own listener is set in
     * onCreate and by the loader receiver.
     */
    CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null only while registered; onCreate registers it only when null and
     * onDestroy unregisters and clears it, so each one is registered once per lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this service, so bound clients call the
        // CacheStore methods and download/delete directly.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced by a fresh map before a listener is
        // attached, so the listener is never set on that shared instance.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap();
        }

        this.cache.setListener(new ServiceCacheListener(this));

        if (this.downloaderReceiver == null) {
            // Covers the four outcomes the FileDownloader service reports; FileDownloaderReceiver
            // tells them apart by action.
            IntentFilter downloaderFilter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(FILE_DOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(FILE_DOWNLOADER_CANCELLED);
            downloaderFilter.addAction(FILE_DOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            // Listens for the three outcomes of a save started by saveCache.
            IntentFilter saverFilter = new IntentFilter(CACHE_SAVER_SAVED);
            saverFilter.addAction(CACHE_SAVER_CANCELLED);
            saverFilter.addAction(CACHE_SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerReceiver(this.saverReceiver, saverFilter);

                // Clears any save marker, so the first saveCache call after creation is never
                // treated as a duplicate.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            // Listens for the three outcomes of a load started by loadCache.
            IntentFilter loaderFilter = new IntentFilter(CACHE_LOADER_LOADED);
            loaderFilter.addAction(CACHE_LOADER_CANCELLED);
            loaderFilter.addAction(CACHE_LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerReceiver(this.loaderReceiver, loaderFilter);

                // Clears any load marker, so the first loadCache call after creation is never
                // treated as a duplicate.
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast reaches this service after it
        // starts tearing down.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            // Clearing savingFileName before the final save means the duplicate check in saveCache
            // cannot skip that save.
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.loading = false;
            this.loadingFileName = "";
        }

        // Must run before cache is set to null: saveCache does nothing when cache is null, and it
        // puts the current map into the saver intent.
        saveCache(this.loadedFileName);

        if (this.cache != null) {
            // Detaches the listener so the discarded map no longer calls back into this service.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public CacheItem getItem(String from) {
        CacheItem item;
        // Returns CacheItem.empty() instead of null once the map has been discarded.
        if (this.cache != null) item = this.cache.getItem(from);
        else item = CacheItem.empty();
        return item;
    }

    @Override
    public String getCacheDirPath() {
        String cacheDir = "";
        // An empty string means no directory is known; download still calls mkdirs on it.
        if (this.cache != null) cacheDir = this.cache.getCacheDirPath();
        return cacheDir;
    }

    @Override
    public void setListener(CacheListener value) {
        this.listener = value;
    }

    @Override
    public void setProgress(String from, int percentComplete) {
        // This setter and the ones below do nothing when the map is null, so late callbacks after
        // onDestroy are harmless.
        if (this.cache != null) cache.setProgress(from, percentComplete);
    }

    @Override
    public void setProgressStatus(String from, int percentComplete, DownloadStatus status) {
        if (this.cache != null) cache.setProgressStatus(from, percentComplete, status);
    }

    @Override
    public void setStatus(String from, DownloadStatus status) {
        if (this.cache != null) cache.setStatus(from, status);
    }

    @Override
    public void setFilePath(String from, String to) {
        if (this.cache != null) cache.setFilePath(from, to);
    }

    @Override
    public void setCached(String from, boolean state) {
        if (this.cache != null) cache.setCached(from, state);
    }

    @Override
    public boolean isCached(String from) {
        // Getters default to false, NONE or empty strings when there is no map; callers cannot
        // tell a missing map from a missing entry.
        boolean state = false;
        if (this.cache != null) state = cache.isCached(from);
        return state;
    }

    @Override
    public DownloadStatus getStatus(String from) {
        DownloadStatus state = DownloadStatus.NONE;
        if (this.cache != null) state = this.cache.getStatus(from);
        return state;
    }

    @Override
    public String getFilePath(String from) {
        String path = "";
        if (this.cache != null) path = cache.getFilePath(from);
        return path;
    }

    @Override
    public String getTitle(String from) {
        String title = "";
        if (this.cache != null) title = cache.getTitle(from);
        return title;
    }

    @Override
    public String createFilePath(String from) {
        String path = "";
        if (this.cache != null) path = cache.createFilePath(from);
        return path;
    }

    @Override
    public boolean contains(String from) {
        boolean found = false;
        if (this.cache != null) found = cache.contains(from);
        return found;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        final String from;
        final boolean overwrite;
        final boolean autoPlay;

        String fileName;

        action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = DEFAULT_CACHE_FILE_NAME;
            }
            // Goes straight to saveCache and does not touch pendingFileName or loadedFileName.
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = DEFAULT_CACHE_FILE_NAME;
            }
            // Calls loadCache directly and skips requestLoad, so the current map is not saved
            // first.
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            from = intent.getStringExtra(EXTRA_FROM_URI);
            overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(from, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from);
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when a download was queued or the file is already on disk, and false when there
     * is no map, the URL is null or empty, or there is no connectivity; in the false case the
     * entry's status is left unchanged. A true result only means the FileDownloader service was
     * started, and completion arrives later through FileDownloaderReceiver.
     */
    public boolean download(String from, boolean overwrite, boolean autoPlay) {

        String to;
        boolean cachedFileExists;
        File file;
        Intent intent;
        ArrayList<String> list;

        boolean success = false;

        if (this.cache != null) {
            if ((from != null) && (from.length() > 0)) {

                // The shortcut applies only when overwrite is false, the entry is marked cached
                // and its file still exists. A cached entry whose file has vanished falls through
                // and is downloaded again.
                if (!overwrite && isCached(from)) {
                    to = getFilePath(from);
                    file = new File(to);
                    cachedFileExists = file.exists();

                    if (cachedFileExists) {
                        // Marks the entry READY and broadcasts ALREADY_IN_CACHE with the existing
                        // path and the autoPlay flag, so a listener can play the file at once
                        // without a download.
                        setStatus(from, DownloadStatus.READY);

                        intent = new Intent();
                        intent.setAction(ACTION_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, from);
                        intent.putExtra(EXTRA_TO_PATH, to);
                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        sendBroadcast(intent);

                        return true;
                    }
                }
                if (ConnectivityChecker.isConnected()) {

                    // QUEUED is set before the downloader starts; the receiver later moves it to
                    // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                    setStatus(from, DownloadStatus.QUEUED);
                    // Creates the cache directory so the downloader can write into it; an existing
                    // directory is fine, and the result is not checked.
                    new File(getCacheDirPath()).mkdirs();
                    to = createFilePath(from);
                    setFilePath(from, to);

                    intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    // The target path is read back from the map rather than taken from the local
                    // variable, so the downloader gets whatever setFilePath stored.
                    intent.putExtra(EXTRA_TO_PATH, getFilePath(from));
                    // Asks the downloader for audio content and passes text/html as a MIME type to
                    // refuse. It always sends overwrite as false, whatever the caller asked for.
                    intent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_HEADER_AUDIO);
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    list = new ArrayList<>();
                    list.add(UNACCEPTABLE_MIME_TYPE);
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, list);

                    startService(intent);

                    success = true;
                }
            }
        }

        return success;
    }

    // saves the current cache first when another cache file is requested
    public void requestLoad(String value) {
        // Three cases. If nothing is loaded yet, the load starts now. If a different file is
        // loaded, for example loaded "a.dat" and "b.dat" requested, pendingFileName becomes
        // "b.dat" and "a.dat" is saved; the saver receiver then loads "b.dat" once that save ends.
        // If the same file is requested again, any pending switch is dropped.
        if ((value != null) && (value.length() > 0)) {
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                loadCache(value);
            } else {
                if (!value.equals(this.loadedFileName)) {
                    this.pendingFileName = value;
                    saveCache(this.loadedFileName);
                } else {
                    this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only an entry whose status is DOWNLOADING gets a cancel intent. QUEUED and all other
     * statuses do nothing, and the CANCELLED status is set later by FileDownloaderReceiver when
     * the downloader reports back.
     */
    public void cancelDownload(String url) {
        Intent intent;
        DownloadStatus status;

        if (this.cache != null) {
            if ((url != null) && (url.length() > 0)) {
                status = getStatus(url);
                if (status != DownloadStatus.QUEUED) {
                    if (status == DownloadStatus.DOWNLOADING) {
                        // Sends an explicit intent to the FileDownloader service with the cancel
                        // action; the URL identifies which download to stop.
                        intent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, url);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the URL is marked cached, even though deleting an existing file finishes
     * asynchronously in FileDeleteTask. Returns false when there is no map, the URL is null or
     * empty, there is no connectivity, or the entry is not cached.
     */
    public boolean deleteCachedFile(String url) {
        boolean cached;

        File file;
        String filePath;

        if (this.cache != null) {
            if ((url != null) && (url.length() > 0)) {
                if (ConnectivityChecker.isConnected()) {
                    if (isCached(url)) {
                        filePath = getFilePath(url);
                        if (filePath != null && filePath.length() > 0) {
                            file = new File(filePath);
                            if (file.exists()) {
                                // The file is removed off the calling thread, and DeleteCallback
                                // receives the URL and path to handle the outcome.
                                new FileDeleteTask(new DeleteCallback(this, url, filePath)).execute(filePath);
                            } else {
                                // The file is already gone, so the entry is marked not cached and
                                // READY at once, with no task and no broadcast.
                                setCached(url, false);
                                setStatus(url, DownloadStatus.READY);
                            }
                            cached = true;
                        } else cached = true;
                    } else cached = false;
                }
                else cached = false;
            } else cached = false;
        } else cached = false;

        return cached;
    }

    /**
     * Sent to the downloader with each download request as the accepted content type.
     */
    public static final String ACCEPT_HEADER_AUDIO = "audio/*";
    /**
     * Listed as unacceptable so the downloader can refuse responses of that MIME type.
     */
    public static final String UNACCEPTABLE_MIME_TYPE = "text/html";

    /**
     * Used by onStartCommand when a save or load intent carries no filename.
     */
    static final String DEFAULT_CACHE_FILE_NAME = "com.briravia.mohamedramadan_cache.dat";

    /**
     * Actions exchanged with the FileDownloader, AudioCacheSaver and AudioCacheLoader services;
     * the receivers' filters in onCreate must list exactly these.
     */
    static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.briravia.mohamedramadan.FileDownloader.action.CANCEL";
    static final String FILE_DOWNLOADER_DOWNLOADED = "com.briravia.mohamedramadan.FileDownloader.broadcast.DOWNLOADED";
    static final String FILE_DOWNLOADER_DOWNLOADING = "com.briravia.mohamedramadan.FileDownloader.broadcast.DOWNLOADING";
    static final String FILE_DOWNLOADER_CANCELLED = "com.briravia.mohamedramadan.FileDownloader.broadcast.CANCELLED";
    static final String FILE_DOWNLOADER_ERROR = "com.briravia.mohamedramadan.FileDownloader.broadcast.ERROR";

    static final String CACHE_SAVER_SAVED = "com.briravia.mohamedramadan.AudioCacheSaver.broadcast.SAVED";
    static final String CACHE_SAVER_CANCELLED = "com.briravia.mohamedramadan.AudioCacheSaver.broadcast.CANCELLED";
    static final String CACHE_SAVER_ERROR = "com.briravia.mohamedramadan.AudioCacheSaver.broadcast.ERROR";

    static final String CACHE_LOADER_LOADED = "com.briravia.mohamedramadan.AudioCacheLoader.broadcast.LOADED";
    static final String CACHE_LOADER_CANCELLED = "com.briravia.mohamedramadan.AudioCacheLoader.broadcast.CANCELLED";
    static final String CACHE_LOADER_ERROR = "com.briravia.mohamedramadan.AudioCacheLoader.broadcast.ERROR";

    /**
     * App-facing broadcast actions sent by the broadcast helpers below.
     */
    public static final String ACTION_DOWNLOADING = "com.briravia.mohamedramadan.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.briravia.mohamedramadan.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_STATUS_CHANGE = "com.briravia.mohamedramadan.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.briravia.mohamedramadan.AudioCache.broadcast.ERROR";
    public static final String ACTION_DELETED = "com.briravia.mohamedramadan.AudioCache.broadcast.DELETED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.briravia.mohamedramadan.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_SAVED = "com.briravia.mohamedramadan.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.briravia.mohamedramadan.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.briravia.mohamedramadan.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by the start commands, the helper services and the app-facing broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.briravia.mohamedramadan.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.briravia.mohamedramadan.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.briravia.mohamedramadan.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.briravia.mohamedramadan.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.briravia.mohamedramadan.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.briravia.mohamedramadan.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE = "com.briravia.mohamedramadan.extra.AUDIO_CACHE";

    public static final String EXTRA_FILENAME = "com.briravia.mohamedramadan.extra.FILENAME";
    public static final String EXTRA_FILE = "com.briravia.mohamedramadan.extra.FILE";

    public static final String EXTRA_STATUS = "com.briravia.mohamedramadan.extra.STATUS";

    public static final String EXTRA_AUTOPLAY = "com.briravia.mohamedramadan.extra.AUTOPLAY";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.briravia.mohamedramadan.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.briravia.mohamedramadan.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.briravia.mohamedramadan.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.briravia.mohamedramadan.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.briravia.mohamedramadan.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.briravia.mohamedramadan.AudioCache.action.DELETE";

    /**
     * Each helper sends an implicit broadcast tagged with CATEGORY_DEFAULT so app components can
     * listen without binding.
     */
    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name under EXTRA_STATUS, and the URL goes under EXTRA_FILE
     * rather than EXTRA_FROM_URI.
     */
    void broadcastStatusChange(String from, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, from);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE, so receivers can read that key on every ERROR
     * broadcast.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Carries both the message and the URL under separate keys, unlike broadcastErrorFile, which
     * sends one value under EXTRA_FILE.
     */
    void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE , message);
        intent.putExtra(EXTRA_FILE, url);
        sendBroadcast(intent);
    }

    boolean saving;
    /**
     * Names the save in flight; the saver receiver ignores any result whose filename differs, and
     * saveCache skips a second request for the same name.
     */
    String savingFileName;

    private void saveCache(String fileName) {

        Intent intent;

        // Nothing happens for a null or empty name or once the map is gone; onDestroy relies on
        // this when no cache file was ever loaded.
        if ((fileName != null) && (fileName.length() > 0) && (this.cache != null)) {
            if (!fileName.equals(savingFileName)) {
                intent = new Intent(this, AudioCacheSaver.class);
                // The map travels as a parcelable extra, so the saver service writes the state
                // current at this moment; later changes need another save.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, fileName);

                this.saving = true;
                this.savingFileName = fileName;

                startService(intent);
            }
        }
    }

    /**
     * Re-broadcast by the saver receiver only after the filename in the SAVED broadcast matches
     * savingFileName.
     */
    void broadcastSaved(String value) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, value);
        sendBroadcast(intent);
    }

    boolean loading;
    /**
     * Names the load in flight and works like savingFileName: stale loader results are ignored and
     * a repeat request for the same name is skipped.
     */
    String loadingFileName;

    void loadCache(String fileName) {

        Intent intent;

        if ((fileName != null) && (fileName.length() > 0) && (this.cache != null)) {
            if (!fileName.equals(loadingFileName)) {
                intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);

                this.loading = true;
                this.loadingFileName = fileName;

                startService(intent);

                // Clearing a matching pending name stops the saver receiver from starting the same
                // load again when a save finishes.
                if (fileName.equals(this.pendingFileName)) this.pendingFileName = "";
            }
        }
    }

    /**
     * Sent after the new map is installed, so listeners that query the service at that point see
     * the loaded entries.
     */
    void broadcastLoaded(String value) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, value);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String value) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, value);
        sendBroadcast(intent);
    }

    /**
     * FileDownloaderReceiver passes the downloader's error message as the value, so EXTRA_FILE
     * here holds message text, not a URL.
     */
    void broadcastErrorFile(String value) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, value);
        sendBroadcast(intent);
    }

    public static class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The receiver reads and changes the service's map and calls its broadcast helpers, so it
         * must be unregistered before the map is discarded.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver (AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            // Each branch acts only on a non-empty URL that the current map contains, so results
            // for entries of a previously loaded cache file are dropped.
            final String action = intent.getAction();
            if (AudioCacheService.FILE_DOWNLOADER_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (this.service.cache.contains(from)) {
                        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        this.service.cache.setStatus(from, DownloadStatus.DOWNLOADING);
                        this.service.broadcastDownloading(from, to);
                    }
                }
            }
            // This is a plain if rather than else-if, but the actions are distinct, so at most one
            // branch runs per broadcast.
            if (AudioCacheService.FILE_DOWNLOADER_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (this.service.cache.contains(from)) {
                        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The entry is marked cached before DOWNLOADED is broadcast, so a listener
                        // that plays the file sees it as cached; autoPlay is echoed from what
                        // download() sent.
                        this.service.cache.setCached(from, true);
                        this.service.cache.setStatus(from, DownloadStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        this.service.broadcastDownloaded(from, to, autoPlay);
                    }
                }
            } else if (AudioCacheService.FILE_DOWNLOADER_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (this.service.cache.contains(from)) {
                        // Only the status changes; no app-facing broadcast is sent for a cancelled
                        // download.
                        this.service.cache.setStatus(from, DownloadStatus.CANCELLED);
                    }
                }
            } else if (AudioCacheService.FILE_DOWNLOADER_ERROR.equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (this.service.cache.contains(from)) {
                        this.service.cache.setStatus(from, DownloadStatus.ERROR);
                        String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0)) {
                            // A non-empty message from the downloader is forwarded; otherwise a
                            // generic error broadcast is sent.
                            this.service.broadcastErrorFile(message);
                        }
                        else this.service.broadcastError();
                    }
                }
            }
        }
    }

    // broadcastin keykerden gelen veriyi otomatik olarak almak icin broadcast receiver:
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver (AudioCacheService service) {
            super();
            this.service = service;
        }

        /**
         * SAVED, CANCELLED and ERROR all end the same way: they send their own broadcast, clear
         * the save marker and start any pending load. A failed or cancelled save still lets
         * requestLoad's switch go ahead.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if (AudioCacheService.CACHE_SAVER_SAVED.equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Matching against savingFileName ignores results from a save that has since been
                // replaced.
                if ((fileName != null) && (fileName.equals(this.service.savingFileName))) {
                    this.service.broadcastSaved(fileName);

                    this.service.saving = false;
                    this.service.savingFileName = "";

                    // The pending name is cleared after loadCache; loadCache already clears it
                    // when the names match, so this is a second guarantee that it does not run
                    // twice.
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

    // broadcastin keykerden gelen veriyi otomatik olarak almak icin broadcast receiver:
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver (AudioCacheService service) {
            super();
            this.service = service;
        }

        /**
         * Only LOADED changes the service's data. CANCELLED and ERROR just report and clear the
         * load marker, leaving the previous map and loadedFileName in place.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if (AudioCacheService.CACHE_LOADER_LOADED.equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
                    // Records the file now in use, so a later requestLoad or onDestroy saves back
                    // to this name.
                    this.service.loadedFileName = fileName;
                    // The map from the broadcast replaces the current one entirely; entries not in
                    // the file are dropped and the previous map is not saved here.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                    if (fileName.equals(this.service.pendingFileName)) {
                        this.service.pendingFileName = "";
                    }

                    // The incoming map has no listener from onCreate, so one built around this
                    // receiver is attached before listeners are told about the load.
                    this.service.cache.setListener(new LoadedCacheListener(this));

                    this.service.broadcastLoaded(fileName);

                    // The load marker is cleared last, after LOADED is broadcast.
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            } else if (AudioCacheService.CACHE_LOADER_CANCELLED.equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
                    this.service.broadcastCancelled(fileName);

                    // The previous map stays in use; only the marker is cleared so the same file
                    // can be requested again.
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            } else if (AudioCacheService.CACHE_LOADER_ERROR.equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(this.service.loadingFileName))) {
                    // Sends the generic error with an empty EXTRA_FILE, so listeners are not told
                    // which file failed to load.
                    this.service.broadcastError();

                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            }
        }
    }
}
