/*
 * Runs one File.delete on a background thread and hands the result to the callback on the main
 * thread; only the first path given to execute is used.
 */
package com.alrebex.songandlyrics.bestapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is missing or cannot be removed; execute must be given at least one
        // path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
