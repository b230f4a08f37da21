/*
 * Points a MediaMetadataRetriever at a remote URL with no extra request headers and reads the tags
 * through AssetMetadataTask.read. onPostExecute then gives the TrackInfo, or null, to the
 * listener.
 */
package com.lantavel.shakira;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class AudioMetadataTask extends TrackInfoTask<String>
{
    private final TrackInfoListener listener;


    public AudioMetadataTask(TrackInfoListener listener)
    { this.listener = listener; }


    @Override
    protected Object doInBackground(String... urls)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first URL is used. A connection failure or an unsupported source throws a
            // RuntimeException, which yields null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.read(retriever);
        }
        catch (RuntimeException e)
        { return null; }
        finally
        { AssetMetadataTask.close(retriever); }
    }


    @Override
    protected void onPostExecute(Object result)
    { listener.onTrackInfo((TrackInfo) result); }
}
