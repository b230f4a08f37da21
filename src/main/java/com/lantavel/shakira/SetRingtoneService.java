package com.lantavel.shakira;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Copies a track to the shared storage folder of its sound type and sets it as the default ringtone,
 * notification sound or alarm; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.lantavel.shakira.SetRingtoneService.";


    public SetRingtoneService()
    { super("SetRingtoneService"); }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) { return; }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            final File copy = copy(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()),
                    values);
            if (uri == null) { uri = Uri.fromFile(copy); }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        }
        catch (IOException | RuntimeException e)
        { result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR", String.valueOf(e.getMessage())); }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }


    /** Copies the track, from the assets or its address, into the shared folder of the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException
    {
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.url.substring(item.url.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        final String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(target))
        {
            final byte[] buffer = new byte[16384];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) { out.write(buffer, 0, n); }
        }
        return target;
    }
}
