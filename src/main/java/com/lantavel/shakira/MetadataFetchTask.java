package com.lantavel.shakira;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gets a live stream's status from its Shoutcast server's 7.html page: listeners, status, peak, maximum, unique
 * listeners, bitrate and the song playing. An error is reported with the stream's address, then the listener gets
 * the empty metadata, so that the track info still shows.
 */
public class MetadataFetchTask extends TrackInfoTask<String>
{
    /** The server can't be reached. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answers with an error status. */
    public static final int ERROR_STATUS = -2;
    /** The server's page is not a Shoutcast status. */
    public static final int ERROR_FORMAT = -3;

    public interface DownloadListener
    {
        void onDownloaded(TrackMetadata metadata);

        void onError(String report, int errorCode);
    }

    private final DownloadListener listener;
    private String streamUrl;
    private int errorCode;


    public MetadataFetchTask(DownloadListener listener)
    { this.listener = listener; }


    @Override
    protected Object doInBackground(String... urls)
    {
        streamUrl = urls[0];
        try
        {
            final URL stream = new URL(streamUrl);
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                            .openConnection();
            // Shoutcast answers only browsers with the status page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = ERROR_STATUS;
                    return null;
                }
                final StringBuilder page = new StringBuilder();
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) { page.append(line); }
                return parse(page.toString());
            }
            finally
            { connection.disconnect(); }
        }
        catch (IOException e)
        {
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }


    /** The metadata in a 7.html page, null when the page holds none. */
    private TrackMetadata parse(String page)
    {
        final String body = page.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "");
        final String[] fields = body.split(",", 7);
        if (fields.length < 7)
        {
            errorCode = ERROR_FORMAT;
            return null;
        }
        try
        {
            final TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException e)
        {
            errorCode = ERROR_FORMAT;
            return null;
        }
    }


    @Override
    protected void onPostExecute(Object result)
    {
        if (result == null) { listener.onError(streamUrl, errorCode); }
        listener.onDownloaded((result != null) ? (TrackMetadata) result : TrackMetadata.empty());
    }
}
