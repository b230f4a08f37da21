/*
 * Takes a cache file name from the intent and looks up the map AudioCacheService holds under that
 * name. It writes the map to the file, then broadcasts the outcome locally with the file name.
 * IntentService handles the intents one after another.
 */
package com.lantavel.shakira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under a cache file name to that file; broadcasts SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.lantavel.shakira.extra.";


    public AudioCacheSaver()
    { super("AudioCacheSaver"); }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // The service goes to the foreground with a download-icon notification on the audio_cache
        // channel as soon as it is created, before any intent is handled.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try
        {
            // A name with no registered map is reported as ERROR, the same as a failed write.
            if (cache == null) { throw new IOException("No cache registered as " + filename); }
            cache.write(this, filename);
        }
        catch (IOException e)
        { result = "ERROR"; }
        // The action ends in SAVED or ERROR, and FILENAME lets receivers match the broadcast to
        // their file.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lantavel.shakira.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
