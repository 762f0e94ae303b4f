/*
 * Receives the cache saver's result broadcasts for the owning service. It acts only on the file
 * named in service.savingFileName. SAVED, CANCELLED and ERROR are handled alike: the outcome is
 * relayed, the saving state is cleared, and then any pendingFileName left by requestLoad is
 * loaded. This completes requestLoad's save-then-load sequence, because the waiting load starts
 * whatever the save's outcome.
 */
package com.mivoro.KicauTengkekButo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService s) {
        this.service = s;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if ("com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || !filename.equals(service.savingFileName)) {
                return;
            }

            service.notifySaved(filename);
            // Resetting savingFileName matters because startSave skips a name equal to it, so a
            // later save of this file would otherwise be ignored.
            service.isSaving = false;
            service.savingFileName = "";

            if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                service.startLoad(service.pendingFileName);
                // The pending name is cleared even when startLoad returns early (for example
                // because that name is already loading), so the same request is not started again
                // by the next save outcome.
                service.pendingFileName = "";
            }
        } else if ("com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || !filename.equals(service.savingFileName)) {
                return;
            }
            // This is the same AudioCache CANCELLED broadcast that the loader receiver sends, so
            // listeners can tell a cancelled save from a cancelled load only by what they asked
            // for.
            service.notifyCancelled(filename);
            service.isSaving = false;
            service.savingFileName = "";

            if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                service.startLoad(service.pendingFileName);
                service.pendingFileName = "";
            }
        } else if ("com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivoro.KicauTengkekButo.extra.FILENAME");
            if (filename == null || !filename.equals(service.savingFileName)) {
                return;
            }
            // notifyError sends an empty FILE extra, so this error broadcast does not say which
            // save failed.
            service.notifyError();
            service.isSaving = false;
            service.savingFileName = "";

            if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                service.startLoad(service.pendingFileName);
                service.pendingFileName = "";
            }
        }
    }
}
