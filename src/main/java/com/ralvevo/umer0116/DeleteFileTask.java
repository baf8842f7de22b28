package com.ralvevo.umer0116;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome to its callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True only when every path was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.callback != null) {
            this.callback.onResult(deleted);
        }
    }
}
