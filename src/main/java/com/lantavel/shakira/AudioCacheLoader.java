package com.lantavel.shakira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file and registers its map with AudioCacheService; broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the file name and whether the load is for a merge.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.lantavel.shakira.extra.";


    public AudioCacheLoader()
    { super("AudioCacheLoader"); }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try
        { AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename)); }
        catch (FileNotFoundException e)
        { result = "FILE_NOT_FOUND"; }
        catch (IOException e)
        { result = "ERROR"; }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lantavel.shakira.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename)
                        .putExtra(EXTRA + "MERGE_AND_DELETE",
                                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
