package com.lantavel.shakira;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks in the order they play, with the current track, and the shuffle and repeat modes.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the playlist came from. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /** The assets folder the album's asset paths are in, empty for the assets' root. */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The index of the current track, -1 when there is none. */
    public int position = -1;
    public long lastEventTime;

    private final List<AudioItem> items;
    /** The indices of the items in the order they play. */
    private final List<Integer> order = new ArrayList<Integer>();


    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        // Copied, so later changes to the caller's list do not change this playlist.
        this.items = new ArrayList<AudioItem>(items);
        // The playing order starts as 0..n-1, so sequential play follows the items' own order.
        for (int i = 0; i < items.size(); i++) { order.add(i); }
    }


    /**
     * Whether an album's playlist has an entry that must be expanded (a remote playlist file) before it can play.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Only indices that have both a type and a file are checked; a type past the end of the
        // files array is ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) { return true; }
        }
        return false;
    }


    public int size()
    { return items.size(); }


    public boolean isValidIndex(int index)
    { return index >= 0 && index < items.size(); }


    public AudioItem getItem(int index)
    { return isValidIndex(index) ? items.get(index) : null; }


    public int getCurrentIndex()
    { return position; }


    public void setCurrentIndex(int index)
    { position = isValidIndex(index) ? index : -1; }


    /**
     * The check on -1 keeps "no current track" from matching an index of -1 while position is also
     * -1.
     */
    public boolean isCurrentIndex(int index)
    { return index != -1 && index == position; }


    public AudioItem getCurrentItem()
    { return getItem(position); }


    /** The address of the track at the index. */
    public String getUrl(int index)
    { return isValidIndex(index) ? items.get(index).url : ""; }


    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (AudioItem.areSame(items.get(i), item)) { return i; }
        }
        return -1;
    }


    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // With duplicate addresses the first match wins.
            if (items.get(i).url.equals(url)) { return i; }
        }
        return -1;
    }


    /** Whether the other is the same album's playlist. */
    public boolean isSameAs(Playlist other)
    { return other != null && id != null && id.equals(other.id); }


    /**
     * Compares only the playing order of indices, not the items themselves.
     */
    public boolean hasSameOrder(Playlist other)
    { return other != null && order.equals(other.order); }


    /** Puts the tracks in a new random order that starts with the current track. */
    public void shuffle()
    {
        // The whole order is reshuffled, then the current track is moved to the front so that
        // advancing plays every other track before it comes round again.
        Collections.shuffle(order);
        if (isValidIndex(position))
        {
            // Integer.valueOf makes this remove the element equal to the position; remove(int)
            // would drop the element at that place in the list instead.
            order.remove(Integer.valueOf(position));
            order.add(0, position);
        }
    }


    /**
     * Moves to the track after the current one in the playing order, by the repeat mode: at the end of a track
     * ONE_TRACK plays it again; past the last track ALL_TRACKS starts over and OFF ends. Returns the new current
     * index, -1 when the playlist has ended.
     */
    public int advance(AdvanceReason reason)
    {
        if (items.isEmpty()) { return position = -1; }
        // ONE_TRACK repeats only when the track ends on its own; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position))
        { return position; }
        // With no current track indexOf gives -1, so place is 0 and play starts at the head of the
        // playing order.
        int place = order.indexOf(position) + 1;
        if (place >= order.size())
        {
            // OFF and ONE_TRACK both end past the last track, and the current index is cleared to
            // -1.
            if (repeatMode != RepeatMode.ALL_TRACKS) { return position = -1; }
            // In shuffle mode each new round gets a fresh random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) { Collections.shuffle(order); }
            place = 0;
        }
        return position = order.get(place);
    }


    /** Moves to the track before the current one in the playing order; before the first, ALL_TRACKS wraps. */
    public int previous()
    {
        if (items.isEmpty()) { return position = -1; }
        // From the first place, or with no current track (-1 - 1 = -2), place is below 0.
        int place = order.indexOf(position) - 1;
        // Without ALL_TRACKS, previous on the first track stays on it rather than ending.
        if (place < 0) { place = (repeatMode == RepeatMode.ALL_TRACKS) ? order.size() - 1 : 0; }
        return position = order.get(place);
    }


    /**
     * Builds a playlist from an album's array resources, and expands the entries that are remote playlist files
     * into the tracks they list.
     */
    public static class PlaylistExpander
    {
        /**
         * These mirror the Playlist fields, and build() copies them over.
         */
        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int position = -1;
        public long lastEventTime;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in expand().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;


        public PlaylistExpander(Context context)
        {}


        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }


        /** Adds the entries of an album's arrays as they are, without expanding any. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes)
        {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // The files array sets the count; shorter titles, descriptions or types arrays give ""
            // for the missing entries.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.Type.parse(entry(types, i))));
            }
            return this;
        }


        /**
         * Adds the entries, each remote playlist file (type "playlist") replaced by the tracks it lists. An entry
         * that cannot be fetched fails the expansion; a cancel stops it between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = PlaylistLoader.LoadState.RUNNING;
            try
            {
                for (int i = 0; i < files.length; i++)
                {
                    // Checked before each entry, so a cancel during a fetch takes effect once that
                    // fetch returns; tracks added so far stay, but build() returns null.
                    if (isCancelled()) { return this; }
                    final AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                    if (type == AudioItem.Type.PLAYLIST)
                    { items.addAll(fetchPlaylist(files[i], entry(descriptions, i))); }
                    else
                    { items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type)); }
                }
                // Reached only when every entry was handled; an IOException leaves the items added
                // before it in place.
                state = PlaylistLoader.LoadState.DONE;
            }
            catch (IOException e)
            { state = PlaylistLoader.LoadState.FAILED; }
            return this;
        }


        /** The playlist built so far; null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            // A builder that is still pending or running yields a playlist of whatever has been
            // added so far.
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) { return null; }
            final Playlist playlist = new Playlist(id, name, items);
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A position outside the items becomes -1.
            playlist.setCurrentIndex(position);
            playlist.lastEventTime = lastEventTime;
            return playlist;
        }


        public boolean isPending()
        { return state == PlaylistLoader.LoadState.PENDING; }


        public boolean isRunning()
        { return state == PlaylistLoader.LoadState.RUNNING; }


        public boolean isCancelled()
        { return state == PlaylistLoader.LoadState.CANCELLED; }


        public void cancel()
        { state = PlaylistLoader.LoadState.CANCELLED; }


        /**
         * A missing or too-short array gives "" instead of throwing.
         */
        private static String entry(String[] array, int index)
        { return (array != null && index < array.length) ? array[index] : ""; }


        /** The tracks an M3U or PLS file lists; titles from #EXTINF or TitleN, else the address itself. */
        private static List<AudioItem> fetchPlaylist(String address, String description) throws IOException
        {
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // The connection is closed in finally, so a bad status still releases it.
            try
            {
                // Any status other than 200 fails the whole expansion, not just this entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                { throw new IOException("HTTP " + connection.getResponseCode() + " for " + address); }
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                final List<String> plsTitles = new ArrayList<String>();
                // An #EXTINF title is kept only until the next address line, which takes it and
                // then clears it.
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0)
                    { title = line.substring(line.indexOf(',') + 1).trim(); }
                    else if (line.matches("(?i)title\\d+=.*"))
                    { plsTitles.add(line.substring(line.indexOf('=') + 1)); }
                    else if (line.matches("(?i)file\\d+=.*"))
                    { tracks.add(track(line.substring(line.indexOf('=') + 1), null, description)); }
                    else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("["))
                    {
                        // Other key=value lines, such as a PLS NumberOfEntries=2, are skipped; an
                        // address with a scheme does not match because its ':' comes before any
                        // '='.
                        if (line.matches("[A-Za-z]\\w*=.*")) { continue; }
                        tracks.add(track(line, title, description));
                        title = null;
                    }
                }
                // TitleN lines pair with the File lines in the order they were read, not by their
                // number; extra titles or tracks are left as they are.
                for (int i = 0; i < plsTitles.size() && i < tracks.size(); i++)
                { tracks.set(i, track(tracks.get(i).url, plsTitles.get(i), description)); }
            }
            finally
            { connection.disconnect(); }
            return tracks;
        }


        private static AudioItem track(String url, String title, String description)
        { return new AudioItem((title != null && !title.isEmpty()) ? title : url, description, url, AudioItem.Type.AUDIO); }
    }


    /**
     * Reads and writes a playlist in a file of the app's private storage, with the time it was saved.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by load().
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private JSONObject saved;
        private final Playlist playlist;


        /**
         * A loader made this way can only load; save() needs the playlist.
         */
        public PlaylistLoader()
        { this(null); }


        public PlaylistLoader(Playlist playlist)
        { this.playlist = playlist; }


        public boolean isPending()
        { return state == LoadState.PENDING; }


        public boolean isRunning()
        { return state == LoadState.RUNNING; }


        public boolean isCancelled()
        { return state == LoadState.CANCELLED; }


        public boolean hasFailed()
        { return state == LoadState.FAILED; }


        /** Reads the file; a missing file throws FileNotFoundException, one that is not a playlist fails. */
        public void load(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                { bytes.write(buffer, 0, n); }
            }
            catch (FileNotFoundException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel while reading returns before parsing, so saved is left as it was.
            if (isCancelled()) { return; }
            try
            {
                saved = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without "timestamp" throws JSONException here and the load fails.
                timestamp = saved.getLong("timestamp");
                state = LoadState.DONE;
            }
            catch (JSONException e)
            { state = LoadState.FAILED; }
        }


        /** The playlist the loaded file holds. */
        public Playlist createPlaylist(Context context)
        {
            // Only valid once load() has reached DONE; saved is null before that.
            final JSONArray tracks = saved.optJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; tracks != null && i < tracks.length(); i++)
            {
                final JSONObject track = tracks.optJSONObject(i);
                // A missing type means AUDIO; a type name the enum does not know makes valueOf
                // throw IllegalArgumentException.
                items.add(new AudioItem(track.optString("title"), track.optString("description"),
                        track.optString("url"), AudioItem.Type.valueOf(track.optString("type", "AUDIO"))));
            }
            // An absent id loads as null, and isSameAs never matches a null id.
            final Playlist loaded = new Playlist(saved.optString("id", null), saved.optString("name", null), items);
            loaded.repeatMode = RepeatMode.valueOf(saved.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(saved.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // A saved position outside the items becomes -1.
            loaded.setCurrentIndex(saved.optInt("position", -1));
            loaded.lastEventTime = saved.optLong("lastEventTime");
            final JSONArray order = saved.optJSONArray("order");
            // The saved order is used only when its length matches the item count; otherwise the
            // sequential order from the constructor stays.
            if (order != null && order.length() == items.size())
            {
                loaded.order.clear();
                // optInt gives 0 for an entry that is not a number.
                for (int i = 0; i < order.length(); i++) { loaded.order.add(order.optInt(i)); }
            }
            return loaded;
        }


        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            try
            {
                final JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("position", playlist.position);
                json.put("lastEventTime", playlist.lastEventTime);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type.name()));
                }
                json.put("items", tracks);
                // The playing order is saved too, so a shuffled order survives a reload.
                json.put("order", new JSONArray(playlist.order));
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                { out.write(json.toString().getBytes(StandardCharsets.UTF_8)); }
                state = LoadState.DONE;
            }
            catch (JSONException e)
            {
                // The JSON error is rethrown as an IOException, so callers handle a single
                // exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
