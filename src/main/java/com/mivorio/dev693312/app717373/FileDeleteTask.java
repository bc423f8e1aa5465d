/*
 * Deletes the file at the first path on a background thread and passes the result to the callback
 * on the main thread.
 */
package com.mivorio.dev693312.app717373;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface CompletionCallback {
        void onComplete(boolean success);
    }

    private final CompletionCallback callback;

    public FileDeleteTask(CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is called without a null check, so one must be given.
        callback.onComplete(success);
    }
}
