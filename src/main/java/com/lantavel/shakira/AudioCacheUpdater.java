package com.lantavel.shakira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks an item downloaded in a cache file that is not the loaded one: reads the file, sets the item's copy and
 * state, writes it back; broadcasts SAVED or ERROR with the download's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.lantavel.shakira.extra.";


    public AudioCacheUpdater()
    { super("AudioCacheUpdater"); }


    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.lantavel.shakira.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        { return; }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String uri = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try
        {
            final AudioCacheMap cache = AudioCacheMap.read(this, filename);
            cache.setPath(uri, intent.getStringExtra(EXTRA + "PATH"));
            cache.setSaved(uri, true);
            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, filename);
        }
        catch (IOException e)
        { result = "ERROR"; }
        final Intent broadcast = new Intent("com.lantavel.shakira.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
