package com.mivoro.KicauTengkekButo;

/**
 * Listener that the service sets on its cache map: passes every change of an entry's state on to
 * the service, which broadcasts it as STATUS_CHANGE.
 */
public class AudioCacheListener {

    private final AudioCacheService service;

    public AudioCacheListener(final AudioCacheService s) {
        this.service = s;
    }

    /**
     * Forwards the URI and new state unchanged; the service does the broadcasting itself.
     */
    public void onStatusChanged(String fromUri, CacheState status) {
        service.notifyStatusChange(fromUri, status);
    }
}
