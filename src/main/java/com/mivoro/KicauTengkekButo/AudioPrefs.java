package com.mivoro.KicauTengkekButo;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen, so they are fixed defaults: caching on,
 * no automatic download of queued entries; storage is ready when external storage is mounted.
 */
public final class AudioPrefs {

    private AudioPrefs() {
    }

    public static boolean isStorageReady() {
        // Only a read-write mount counts. A read-only mount is not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
