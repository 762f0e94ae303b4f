package com.mivoro.KicauTengkekButo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks off the main thread whether a file exists, and hands the answer to its callback on the
 * main thread.
 */
public class FileExistsTask extends AsyncTask<String, Void, Boolean> {

    private final FileCheckCallback callback;

    public FileExistsTask(final FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No path, or a null one, counts as not existing.
        return Boolean.valueOf(paths.length > 0 && paths[0] != null && new File(paths[0]).exists());
    }

    @Override
    protected void onPostExecute(Boolean exists) {
        // Runs on the main thread, where the callback touches the service's cache.
        callback.onFileChecked(exists.booleanValue());
    }
}
