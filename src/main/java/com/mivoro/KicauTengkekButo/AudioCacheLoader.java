package com.mivoro.KicauTengkekButo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * IntentService that reads the cache map from the file FILENAME, taken in the app's files folder
 * unless it is an absolute path, and broadcasts LOADED with FILENAME and the map as AUDIO_CACHE,
 * or ERROR with FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivoro.KicauTengkekButo.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.mivoro.KicauTengkekButo.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // A null or empty name replies ERROR, still echoing the name so the caller can match it.
        if (filename == null || filename.length() <= 0) {
            reply("ERROR", filename, null, "No file to load");
            return;
        }

        // Relative names resolve under getFilesDir(), so callers may pass a bare name or a full
        // path.
        File file = new File(filename).isAbsolute() ? new File(filename) : new File(getFilesDir(), filename);
        // A file not yet written is not an error: reply LOADED with an empty map.
        if (!file.exists()) {
            reply("LOADED", filename, new AudioCacheMap(), null);
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            reply("LOADED", filename, AudioCacheMap.readFrom(in), null);
        } catch (IOException e) {
            reply("ERROR", filename, null, e.getMessage());
        } finally {
            // Close on success or failure; a close failure cannot change the reply already sent.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the map is already read
                }
            }
        }
    }

    private void reply(String name, String filename, AudioCacheMap cache, String error) {
        Intent in = new Intent(BROADCAST + name);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers inside this app.
        in.setPackage(getPackageName());
        in.putExtra(EXTRA + "FILENAME", filename);
        if (cache != null) {
            in.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        if (error != null) {
            in.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        sendBroadcast(in);
    }
}
