/*
 * Each start intent either queues a download or cancels one. onStartCommand records the URL in the
 * queued or cancelled set before the intent joins the IntentService queue, so a CANCEL is noted
 * while an earlier download is still running. onHandleIntent fetches the URL over HTTP into a
 * .part file and checks for cancellation between chunks. It renames the file to the target path
 * once the download is complete. Each outcome is broadcast with the original intent's extras, so
 * receivers can match it by FROM_URI and TO_PATH.
 */
package com.lantavel.shakira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL to a file, one at a time, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. An intent with the CANCEL action stops the download of its URL, running or queued.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.lantavel.shakira.extra.";
    private static final String BROADCAST = "com.lantavel.shakira.FileDownloader.broadcast.";

    /** The URLs queued or downloading, and those of them a CANCEL has come for. */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());


    public FileDownloader()
    { super("FileDownloader"); }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String uri = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (intent != null && "com.lantavel.shakira.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel for a URL that is not queued is dropped, so it can't cancel a later
            // download of the same URL.
            if (queued.contains(uri)) { cancelled.add(uri); }
        }
        else if (uri != null)
        { queued.add(uri); }
        // CANCEL intents still join the queue, and onHandleIntent skips any intent that has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || intent.getAction() != null) { return; }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File partial = new File(file.getPath() + ".part");
        try
        {
            // A download cancelled while it waited in the queue ends here, before any connection
            // is opened.
            if (cancelled.remove(uri))
            {
                broadcast(BROADCAST + "CANCELLED", intent);
                return;
            }
            broadcast(BROADCAST + "DOWNLOADING", intent);
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            try
            {
                // Any final status other than 200 is treated as an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                { throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri); }
                final String type = connection.getContentType();
                final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are dropped before matching, so "text/html; charset=utf-8" is checked
                // as "text/html".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
                { throw new IOException("Unacceptable content " + type + " for " + uri); }
                // This is -1 when the server sends no length, and PROGRESS then carries
                // TOTAL_BYTES -1.
                final long total = connection.getContentLength();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
                {
                    final byte[] buffer = new byte[16384];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                    {
                        // Cancellation is checked once per chunk read, and the partial file is
                        // deleted before CANCELLED is sent.
                        if (cancelled.remove(uri))
                        {
                            partial.delete();
                            broadcast(BROADCAST + "CANCELLED", intent);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // PROGRESS is sent once per chunk with the running byte count; after three
                        // full 16384-byte reads, done is 49152.
                        broadcast(BROADCAST + "PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            finally
            { connection.disconnect(); }
            // The target name appears only once the file is complete, so nothing sees a
            // half-written file under it.
            if (!partial.renameTo(file)) { throw new IOException("Unable to write " + file); }
            broadcast(BROADCAST + "DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Any partial bytes are removed, and the exception's message travels as ERROR_MESSAGE.
            partial.delete();
            broadcast(BROADCAST + "ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            // Both sets are cleared whatever the outcome, so a later request for the same URL
            // starts fresh and a stale cancel can't stop it.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }


    /** Broadcasts the action with the download's extras: FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, ... */
    private void broadcast(String action, Intent download)
    {
        final Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(download.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
