/*
 * Deletes files off the main thread and reports one overall result, on the main thread, to an
 * optional callback.
 */
package com.solnorex.onepieceringtone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background. Success means that none of the files is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // Every path is tried even after a failure. A path that never existed fails delete but
            // no longer exists, so it still counts as success, and with no paths at all the result
            // is true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
