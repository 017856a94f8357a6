/*
 * Runs one file deletion on AsyncTask's background thread and then DeleteCallback on the main
 * thread.
 */
package com.garverex.youssef;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file off the main thread, then hands over to the callback on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Void> {
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... paths) {
        // Only the first path is used and delete's result is ignored, so the callback runs even
        // when nothing was deleted.
        new File(paths[0]).delete();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.run();
    }
}
