/*
 * Keeps the per-URI entries in service.cache in step with the file downloader's broadcasts and
 * relays most of them to listeners. Every action needs a non-empty FROM_URI that the cache already
 * contains; any other URI is ignored. DOWNLOADING and DOWNLOADED set the entry's status and
 * forward the target path, and DOWNLOADED also marks the entry cached and passes on the autoplay
 * flag. CANCELLED only sets the status and sends no broadcast. ERROR sets the status, then relays
 * either the downloader's message or a generic error.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService s) {
        this.service = s;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if ("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }
            if (!service.cache.contains(fromUri)) {
                return;
            }

            String toPath = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH");
            service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
            service.notifyDownloading(fromUri, toPath);
        }
        // This is a separate if, not an else-if, but the action strings differ, so at most one
        // branch runs for a broadcast.
        if ("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }
            if (!service.cache.contains(fromUri)) {
                return;
            }

            String toPath = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.TO_PATH");
            // The entry is marked cached before DOWNLOADED is relayed. A download request made
            // after that without overwrite then finds isCached true and is answered from the file.
            service.cache.setCached(fromUri, true);
            service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivoro.KicauTengkekButo.extra.AUTOPLAY", false);

            service.notifyDownloaded(fromUri, toPath, autoplay);
        } else if ("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }
            if (!service.cache.contains(fromUri)) {
                return;
            }

            service.cache.setStatus(fromUri, CacheState.CANCELLED);
        } else if ("com.mivoro.KicauTengkekButo.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }
            if (!service.cache.contains(fromUri)) {
                return;
            }

            service.cache.setStatus(fromUri, CacheState.ERROR);

            // The message is relayed through notifyFileError, which puts it in the FILE extra, not
            // in ERROR_MESSAGE. A null or empty message falls back to an error with an empty FILE.
            String error = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
                service.notifyFileError(error);
            } else {
                service.notifyError();
            }
        }
    }
}
