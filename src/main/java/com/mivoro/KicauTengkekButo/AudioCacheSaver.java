package com.mivoro.KicauTengkekButo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the cache map (extra AUDIO_CACHE) to the file FILENAME, taken in the
 * app's files folder unless it is an absolute path, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Receivers listen for this prefix followed by SAVED or ERROR.
     */
    private static final String BROADCAST = "com.mivoro.KicauTengkekButo.AudioCacheSaver.broadcast.";
    /**
     * The same prefix as AudioService's extras, so senders and receivers must use it too.
     */
    private static final String EXTRA = "com.mivoro.KicauTengkekButo.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        // The ERROR reply may carry a null FILENAME.
        if (filename == null || filename.length() <= 0 || cache == null) {
            reply("ERROR", filename, "Nothing to save");
            return;
        }

        // A relative name resolves inside the app's private files folder.
        File file = new File(filename).isAbsolute() ? new File(filename) : new File(getFilesDir(), filename);
        // Written beside the file first, so a failed save leaves the last saved map whole.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                // The result of mkdirs is ignored. A missing folder shows up as the
                // FileNotFoundException from opening the temp file.
                dir.mkdirs();
            }
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            cache.writeTo(out);
            out.close();
            out = null;
            // Parsed as: (the file exists and delete failed) or the rename failed. Either way the
            // save fails.
            if (file.exists() && !file.delete() || !temp.renameTo(file)) {
                throw new IOException("Could not write " + file);
            }
            reply("SAVED", filename, null);
        } catch (IOException e) {
            // The temp file is removed on every failure, whether in writing, delete or rename.
            temp.delete();
            reply("ERROR", filename, e.getMessage());
        } finally {
            // Still set only when writeTo or close threw.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the error is already reported
                }
            }
        }
    }

    private void reply(String name, String filename, String error) {
        Intent in = new Intent(BROADCAST + name);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits the broadcast to this app's own receivers.
        in.setPackage(getPackageName());
        in.putExtra(EXTRA + "FILENAME", filename);
        if (error != null) {
            in.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        sendBroadcast(in);
    }
}
