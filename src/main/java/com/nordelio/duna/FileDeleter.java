package com.nordelio.duna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
