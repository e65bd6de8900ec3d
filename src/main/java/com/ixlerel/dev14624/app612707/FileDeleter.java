/*
 * AsyncTask that deletes the given paths in the background and passes one success flag to an
 * optional callback.
 */
package com.ixlerel.dev14624.app612707;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            final File file = new File(path);
            // A path that doesn't exist counts as deleted; a failed delete marks the result false
            // but the remaining paths are still tried, and no paths at all gives true.
            if (file.exists() && !file.delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) {
            callback.onDeleted(successful);
        }
    }
}
