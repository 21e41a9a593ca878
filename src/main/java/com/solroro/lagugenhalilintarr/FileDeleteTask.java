/*
 * Deletes files on a background thread and reports on the main thread, through the constructor's
 * callback, whether every one was deleted.
 */
package com.solroro.lagugenhalilintarr;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and hands the result to the callback on the main
 * thread: true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; with no
            // paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
