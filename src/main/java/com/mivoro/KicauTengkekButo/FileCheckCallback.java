package com.mivoro.KicauTengkekButo;

import java.io.File;

/**
 * Finishes the service's deletion of a cached file once FileExistsTask has checked it: deletes
 * the file, marks the entry not cached and READY, and broadcasts DELETED, or ERROR when the file
 * could not be deleted.
 */
public class FileCheckCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    public FileCheckCallback(final AudioCacheService service, final String fromUri, final String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    /**
     * When the file is gone already, there is nothing to delete, and the entry is still marked not
     * cached and reported DELETED.
     */
    public void onFileChecked(boolean exists) {
        if (exists && !new File(toPath).delete()) {
            // The entry keeps its cached flag and status here, since the file is still there.
            service.notifyErrorMessage(fromUri, "Could not delete " + toPath);
            return;
        }
        // The service may have been destroyed while the check ran.
        if (service.cache != null) {
            service.cache.setCached(fromUri, false);
            service.cache.setStatus(fromUri, CacheState.READY);
        }
        service.notifyDeleted(fromUri, toPath);
    }
}
