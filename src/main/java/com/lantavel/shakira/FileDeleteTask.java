package com.lantavel.shakira;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports to its callback whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;


    public FileDeleteTask(DeleteCallback callback)
    { this.callback = callback; }


    @Override
    protected Boolean doInBackground(String... paths)
    {
        final File file = new File(paths[0]);
        // A file that was already missing counts as deleted, so deleting the same path twice still
        // reports success.
        return file.delete() || !file.exists();
    }


    @Override
    protected void onPostExecute(Boolean ok)
    { callback.onResult(ok); }
}
