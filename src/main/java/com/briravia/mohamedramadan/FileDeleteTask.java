/*
 * The delete runs on the AsyncTask background thread, and the result is handed to the callback on
 * the main thread.
 */
package com.briravia.mohamedramadan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports to its DeleteCallback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask (DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false both for a missing file and for a
        // failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleteFinished(deleted);
    }
}
