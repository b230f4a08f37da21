/*
 * Runs each intent on the IntentService worker thread. It reads the track, its asset folder and
 * its sound type from extras, opens the track from the app's assets or its URL, and writes the
 * bytes into a new media store entry. It then makes that entry the system default for the type. On
 * API 29 and later the media store creates the file under a relative folder. Earlier versions
 * write the file into the public directory first and register it by absolute path. The outcome
 * goes out through LocalBroadcastManager, so only receivers inside this app's process hear it.
 */
package com.lantavel.shakira;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared storage folder of its sound type, adds it to the media store and sets it as the
 * default ringtone, notification sound or alarm; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and broadcast action is built from this prefix, so senders and receivers
     * must append the same suffixes.
     */
    private static final String PREFIX = "com.lantavel.shakira.SetRingtoneService.";


    public SetRingtoneService()
    { super("SetRingtoneService"); }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no track, so it is dropped without any broadcast.
        if (intent == null) { return; }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, including a missing extra, lands in the
        // ringtones folder.
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the url's last segment: "songs/a.mp3" gives "a.mp3", and a url without
        // a slash stays whole, since lastIndexOf returns -1.
        final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        // Only asset tracks use this path: folder "audio" with url "a.mp3" gives "audio/a.mp3",
        // while a null or empty folder leaves the url unchanged.
        final String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream())
        {
            final Uri uri;
            if (Build.VERSION.SDK_INT >= 29)
            {
                // The media store keeps the file: the app hands it the track's bytes
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) { copy(in, out); }
            }
            else
            {
                final File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                copy.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(copy)) { copy(in, out); }
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            }
            // The uri comes from whichever branch ran, so the default always points at the entry
            // just inserted.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        }
        catch (IOException | RuntimeException e)
        { result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR", String.valueOf(e.getMessage())); }
        // Reached after both the success path and the caught-error path, so receivers learn either
        // outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }


    /**
     * read blocks until at least one byte arrives or returns -1 at end of stream, so the loop ends
     * only at the stream's end. The caller owns and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        final byte[] buffer = new byte[16384];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) { out.write(buffer, 0, n); }
    }
}
