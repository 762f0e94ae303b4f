/*
 * Receives the cache loader's result broadcasts and updates the owning service's load state. A
 * broadcast is acted on only when its file name matches service.loadingFileName, so a result for a
 * file no longer being loaded is dropped. On success the map taken from the intent replaces
 * service.cache and a LOADED broadcast is relayed. Cancel and error relay their own broadcasts
 * instead. In each accepted case loadingFileName is reset to "", so a later startLoad of the same
 * name is no longer skipped.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService s) {
        this.service = s;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if ("com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            // A null name, or one that differs from the name being loaded, ends here: a LOADED for
            // "a.dat" while "b.dat" is loading changes nothing.
            if (filename == null || !filename.equals(service.loadingFileName)) {
                return;
            }
            service.loadedFileName = filename;

            // The whole map is replaced, so entries held before this load can no longer be reached
            // through service.cache.
            service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivoro.KicauTengkekButo.extra.AUDIO_CACHE");

            // Clearing a pending request for the same file stops a later save outcome from
            // starting this load again.
            if (filename.equals(service.pendingFileName)) {
                service.pendingFileName = "";
            }

            // The listener goes on the object just taken from the intent, because onCreate only
            // set one on the map the service held then.
            service.cache.setListener(new AudioCacheListener(service));
            service.notifyLoaded(filename);
            service.isLoading = false;
            service.loadingFileName = "";
        } else if ("com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || !filename.equals(service.loadingFileName)) {
                return;
            }
            service.notifyCancelled(filename);
            service.isLoading = false;
            service.loadingFileName = "";
        } else if ("com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || !filename.equals(service.loadingFileName)) {
                return;
            }
            service.notifyError();
            service.isLoading = false;
            service.loadingFileName = "";
        }
    }
}
