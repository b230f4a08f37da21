/*
 * Reads an audio asset's tags with a MediaMetadataRetriever. doInBackground points the retriever
 * at the asset's bytes and reads artist, album and year through read(). onPostExecute then passes
 * the TrackInfo, or null, to the listener. AudioMetadataTask reuses read() and close() for remote
 * files.
 */
package com.lantavel.shakira;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
    private final TrackInfoListener listener;


    public AssetMetadataTask(TrackInfoListener listener)
    { this.listener = listener; }


    @Override
    protected Object doInBackground(AssetFileDescriptor... files)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first descriptor is used. Its offset and length confine the retriever to
            // this asset's bytes within the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            // A source the retriever can't read throws a RuntimeException, which yields null just
            // as a file without tags does.
            return read(retriever);
        }
        catch (RuntimeException e)
        { return null; }
        finally
        {
            // Both the retriever and the asset descriptor are released on success and on failure.
            close(retriever);
            try { files[0].close(); }
            catch (IOException e) { }
        }
    }


    /** The tags the retriever found; null when it found none. */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        final TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Take a file with no tags: the sum is "" + "" + "", which is empty, so the result is
        // null. One non-empty tag keeps the info, with the others left as "".
        return (info.artist + info.album + info.year).isEmpty() ? null : info;
    }


    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        final String value = retriever.extractMetadata(key);
        // Missing tags become "", so the concatenation in read() never contains "null".
        return (value != null) ? value : "";
    }


    static void close(MediaMetadataRetriever retriever)
    {
        // Release failures are swallowed so that cleanup in a finally block can't replace the
        // result.
        try { retriever.release(); }
        catch (Exception e) { }
    }


    @Override
    protected void onPostExecute(Object result)
    { listener.onTrackInfo((TrackInfo) result); }
}
