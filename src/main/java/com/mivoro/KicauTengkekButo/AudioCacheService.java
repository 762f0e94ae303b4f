/*
 * Runs as an Android service that owns the audio cache map, exposes it through AudioCacheSource,
 * and coordinates the helper services that download files and save or load the map. Requests come
 * in as start intents or as calls through the binder. The work is handed to FileDownloader,
 * AudioCacheSaver or AudioCacheLoader with startService, and their results return as broadcasts to
 * the three receivers registered in onCreate. Those receivers update this class's package-private
 * fields and send AudioCache broadcasts. Save and load each track one in-flight file name, so a
 * repeated request for that name is skipped, and pendingFileName holds a load that must wait for a
 * save. Apart from setListener, each AudioCacheSource method forwards to cache and returns an
 * empty default once onDestroy has set cache to null.
 */
package com.mivoro.KicauTengkekButo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheSource {

    /**
     * Name of the file last loaded, set only by the loader receiver. requestLoad compares requests
     * with it and onDestroy saves back to it; while it is empty, startSave does nothing.
     */
    String loadedFileName = "";
    /**
     * Name of the save in flight, or "" when none is running. It is null until onCreate sets it,
     * and equals(null) is false, so that changes no check.
     */
    String savingFileName;
    /**
     * A load requested while another file was loaded. It waits here until the saver receiver sees
     * the save of loadedFileName end, then is passed to startLoad.
     */
    String pendingFileName = "";
    /**
     * Name of the load in flight, or "" when none is running. The loader receiver accepts only
     * broadcasts naming this file.
     */
    String loadingFileName;
    boolean isSaving;
    boolean isLoading;

    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    /**
     * Every forwarded source call goes to this map. The loader receiver replaces it on each load
     * and onDestroy sets it to null.
     */
    AudioCacheSource cache = new AudioCacheMap();

    /**
     * Holds the listener given to setListener. The map itself is given a separate
     * AudioCacheListener that wraps this service.
     */
    AudioCacheListener listener;

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced, so the listener below is never set
        // on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new AudioCacheListener(this));

        // Each receiver is registered only while its field is null, so a receiver already held is
        // not registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilterWeb = new IntentFilter();
            intentFilterWeb.addAction("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.DOWNLOADED");
            intentFilterWeb.addAction("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.DOWNLOADING");
            intentFilterWeb.addAction("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.CANCELLED");
            intentFilterWeb.addAction("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.ERROR");
            // Every broadcast built in this class adds CATEGORY_DEFAULT, and an intent's
            // categories must all appear in the filter for it to match.
            intentFilterWeb.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilterWeb);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilterSaver = new IntentFilter();
            intentFilterSaver.addAction("com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.SAVED");
            intentFilterSaver.addAction("com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilterSaver.addAction("com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.ERROR");
            intentFilterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilterSaver);
                isSaving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilterLoader = new IntentFilter();
            intentFilterLoader.addAction("com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.LOADED");
            intentFilterLoader.addAction("com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilterLoader.addAction("com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.ERROR");
            intentFilterLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilterLoader);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; earlier
     * versions have no such flag, so the two-argument call is used.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // All receivers are unregistered before the final save below, so nothing here receives
            // that save's result.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // Writes the map back to the last loaded file; nothing happens when no file was loaded.
        // savingFileName was just reset, so a save of the same name that was already in flight
        // does not block this one.
        startSave(loadedFileName);

        if (cache != null) {
            // The map's listener is removed before cache is nulled; after that, the forwarding
            // methods return their empty defaults.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.mivoro.KicauTengkekButo.AudioCache.action.START")) {
            // nothing to do, the service is simply kept running
        } else if (action.equals("com.mivoro.KicauTengkekButo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Save and load fall back to the same default name, so a SAVE_CACHE and then a
                // LOAD_CACHE with no FILENAME use the same file.
                filename = "com.mivoro.KicauTengkekButo_cache.dat";
            }
            startSave(filename);

        } else if (action.equals("com.mivoro.KicauTengkekButo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivoro.KicauTengkekButo_cache.dat";
            }
            // LOAD_CACHE calls startLoad directly, not requestLoad, so the map currently loaded is
            // not saved first.
            startLoad(filename);

        } else if (action.equals("com.mivoro.KicauTengkekButo.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivoro.KicauTengkekButo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivoro.KicauTengkekButo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);

        } else if (action.equals("com.mivoro.KicauTengkekButo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY, the system does not restart the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind again, when clients
        // bind after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Returns true when the request is answered from the cache or handed to FileDownloader.
     * Returns false for a null cache, an empty URI, or when AudioPrefs reports that storage is not
     * ready.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, an entry marked cached whose file still exists is answered at once as
        // READY with ALREADY_IN_CACHE. If the file is gone, the code falls through to a new
        // download.
        if (!overwrite && cache.isCached(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);
            File downloadingFile = new File(toPath);
            if (downloadingFile.exists()) {
                cache.setStatus(fromUri, CacheState.READY);

                Intent in = new Intent();
                in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.ALREADY_IN_CACHE");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", fromUri);
                in.putExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH", toPath);
                in.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", autoplay);
                sendBroadcast(in);
                return true;
            }
        }

        if (AudioPrefs.isStorageReady()) {

            // QUEUED is set before the downloader starts, and cancelDownload sends a cancel only
            // for QUEUED or DOWNLOADING.
            cache.setStatus(fromUri, CacheState.QUEUED);

            File outputDir = new File(cache.getCacheDirPath());
            // Creates the cache directory and any missing parents; a directory that already exists
            // is left as it is.
            outputDir.mkdirs();
            String outputPath = cache.allocatePath(fromUri);
            // The allocated path is stored on the entry before the intent is built, so the TO_PATH
            // read back from cache is this new path.
            cache.setFilePath(fromUri, outputPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", autoplay);
            // The caller's overwrite flag only decides whether the cache check above is skipped;
            // the downloader is always sent false.
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.OVERWRITE", false);

            ArrayList<String> mimeTypeList = new ArrayList<String>();
            mimeTypeList.add("text/html");
            intent.putStringArrayListExtra("com.mivoro.KicauTengkekButo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
            startService(intent);
            return true;
        }

        return false;
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        // Only stored on the service; the map keeps the listener that onCreate or the loader
        // receiver gave it.
        this.listener = listener;
    }

    @Override
    public final String allocatePath(String fromUri) {
        // Like every forwarding method below, this returns an empty default ("", false,
        // CacheItem.empty() or CacheState.NONE) once cache is null.
        return cache != null ? cache.allocatePath(fromUri) :
                "";
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) :
                false;
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() :
                "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) :
                "";
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        return cache != null ? cache.getCacheItem(fromUri) :
                CacheItem.empty();
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) :
                false;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String fromUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressWithStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) :
                "";
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) :
                CacheState.NONE;
    }

    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheState currentStatus = cache.getStatus(fromUri);
        // A queued or running download is sent a cancel, since the downloader already has the job.
        if (currentStatus == CacheState.QUEUED || currentStatus == CacheState.DOWNLOADING) {

            // The status is not changed here. It becomes CANCELLED only when the downloader's
            // CANCELLED broadcast reaches the downloader receiver.
            Intent intent = new Intent("com.mivoro.KicauTengkekButo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false unless cache exists, the URI is non-empty, storage is ready and the entry
        // is marked cached. Otherwise it returns true, even when the stored path is empty and
        // nothing is done.
        if (cache != null && fromUri != null && fromUri.length() > 0 && AudioPrefs.isStorageReady() && cache.isCached(fromUri)) {

            final String toPath = cache.getFilePath(fromUri);

            if (toPath != null && toPath.length() > 0) {
                File downloadingFile = new File(toPath);
                if (downloadingFile.exists()) {
                    // An existing file is checked by FileExistsTask, and its result arrives later
                    // through FileCheckCallback with the URI and path, not through this return
                    // value.
                    FileExistsTask task = new FileExistsTask(new FileCheckCallback(this, fromUri, toPath));
                    task.execute(toPath);
                } else {
                    // A cached entry whose file is already gone is just unmarked and reset to
                    // READY, with no broadcast.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    final void notifyDownloading(String from, String to) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.DOWNLOADING");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", from);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH", to);
        sendBroadcast(in);
    }

    /**
     * All three error senders share the ERROR action. This one puts the URI in FILE and the text
     * in ERROR_MESSAGE; notifyError sends an empty FILE; notifyFileError puts its argument in FILE
     * with no ERROR_MESSAGE.
     */
    final void notifyErrorMessage(String fromUri, String error) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE", error);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILE", fromUri);
        sendBroadcast(in);
    }

    final void notifyDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", fromUri);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH", toPath);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", autoplay);
        sendBroadcast(in);
    }

    final void notifyStatusChange(String fromUri, CacheState status) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.STATUS_CHANGE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, which CacheState.valueOf can turn back
        // into the constant.
        in.putExtra("com.mivoro.KicauTengkekButo.extra.STATUS", status.name());
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILE", fromUri);
        sendBroadcast(in);
    }

    final void notifyError() {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILE", "");
        sendBroadcast(in);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI", fromUri);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH", toPath);
        sendBroadcast(in);
    }

    final void notifyFileError(final String filePath) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILE", filePath);
        sendBroadcast(in);
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, together with the target name.
     * It is skipped for an empty name, a null cache, or a name already being saved. Only
     * AudioCacheMap instances are ever assigned to cache here or in the loader receiver, so the
     * cast holds.
     */
    private void startSave(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.mivoro.KicauTengkekButo.extra.FILENAME", filename);
        isSaving = true;
        // The in-flight name is set before startService, so a repeat call for that name that
        // arrives before the saver answers returns at the check above.
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Only the file name is sent; the loader sends back a new map in its LOADED broadcast, and the
     * receiver installs it.
     */
    final void startLoad(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivoro.KicauTengkekButo.extra.FILENAME", filename);
        isLoading = true;
        loadingFileName = filename;
        startService(intent);

        // A load that was waiting for this same name has now started, so it no longer counts as
        // pending.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // When another cache is already loaded, it is saved first; the requested one is loaded after the save ends.
    public final void requestLoad(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (loadedFileName == null || loadedFileName.length() == 0) {
            // With nothing loaded there is nothing to save, so the load starts at once.
            startLoad(filename);
            return;
        }
        if (!filename.equals(loadedFileName)) {
            // Example: with "a.dat" loaded, requestLoad("b.dat") sets pending to "b.dat" and saves
            // "a.dat". If that save is already running, startSave returns early, but the saver
            // receiver still starts "b.dat" when the save ends.
            pendingFileName = filename;
            startSave(loadedFileName);
            return;
        }
        // Asking for the file already loaded only drops any earlier pending request.
        pendingFileName = "";
        return;
    }

    final void notifyLoaded(String filename) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILENAME", filename);
        sendBroadcast(in);
    }

    final void notifySaved(String filename) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.SAVED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILENAME", filename);
        sendBroadcast(in);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so the action alone does not say which
     * one ended.
     */
    final void notifyCancelled(String filename) {
        Intent in = new Intent();
        in.setAction("com.mivoro.KicauTengkekButo.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivoro.KicauTengkekButo.extra.FILENAME", filename);
        sendBroadcast(in);
    }
}
