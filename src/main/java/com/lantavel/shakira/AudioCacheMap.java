package com.lantavel.shakira;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items of one cache file, by the track's address, at most maxSize of them: past that the item used
 * longest ago is dropped and its copy deleted.
 */
public class AudioCacheMap
{
    /** Told when dropping an item has deleted its copy, or failed to. */
    public interface CacheDeleteListener
    {
        void onDeleted(String uri, String path, boolean status);
    }

    /**
     * With maxSize 0, every put evicts the new entry at once, so items created through item() are
     * never kept.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.CacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;


    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the eldest entry is the one used
        // longest ago.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.maxSize) { return false; }
                final File copy = new File(getDirectory(), eldest.getValue().fileName);
                // Counts as deleted when no copy was saved or the file is already gone.
                final boolean deleted = !eldest.getValue().saved || copy.delete() || !copy.exists();
                if (AudioCacheMap.this.deleteListener != null)
                { AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), copy.getPath(), deleted); }
                // The entry is dropped even when deleting failed; the listener then gets false.
                return true;
            }
        };
    }


    /** The folder the copies are kept in. */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lantavel.shakira/files/audio")
                .getAbsolutePath();
    }


    /** A path in the folder for the copy of the track at the address. */
    public String generatePath(String uri)
    {
        // For "…/My Song!.mp3" the name is "My_Song_.mp3"; the hex hash keeps equal names from
        // different addresses apart. An address ending in '/' gives an empty name.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }


    /**
     * Inserting a missing item can evict the eldest, and the lookup counts as a use.
     */
    private synchronized CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }


    /**
     * containsKey leaves the use order unchanged.
     */
    public synchronized boolean contains(String uri)
    { return items.containsKey(uri); }


    /** The track's item; an empty one when the cache doesn't hold it. */
    public synchronized CacheItem get(String uri)
    {
        final CacheItem item = items.get(uri);
        // The empty item isn't stored, so lookups of unknown tracks never grow the map.
        return (item != null) ? item : CacheItem.empty();
    }


    /** Whether a saved copy of the track is in the cache. */
    public synchronized boolean isCached(String uri)
    { return items.containsKey(uri) && items.get(uri).saved; }


    /** The path of a track's copy; given a copy's file name instead of a track, that file's path in the folder. */
    public synchronized String getFilePath(String key)
    {
        // A key the map doesn't hold is taken as a file name; a held item without a file name
        // gives "".
        if (!items.containsKey(key)) { return new File(getDirectory(), key).getAbsolutePath(); }
        final String name = items.get(key).fileName;
        return name.isEmpty() ? "" : new File(getDirectory(), name).getAbsolutePath();
    }


    public synchronized String getCacheFileName(String uri)
    { return get(uri).fileName; }


    public synchronized CacheItem.CacheState getStatus(String uri)
    { return get(uri).state; }


    public void setStatus(String uri, CacheItem.CacheState status)
    {
        item(uri).state = status;
        // Read once, so the listener checked is the one called.
        final AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) { listener.onStatusChanged(uri, status); }
    }


    public void setSaved(String uri, boolean saved)
    { item(uri).saved = saved; }


    public void setPath(String uri, String path)
    { item(uri).fileName = new File(path).getName(); }


    public void setSize(String uri, int size)
    { item(uri).size = size; }


    public void setSizeAndStatus(String uri, int size, CacheItem.CacheState status)
    {
        setSize(uri, size);
        setStatus(uri, status);
    }


    /** Takes in the other map's items that this one doesn't hold. */
    public void mergeFrom(AudioCacheMap other)
    {
        final Map<String, CacheItem> theirs;
        // Copied under the other map's lock and inserted under this one, so both locks are never
        // held together. Both maps then share the same CacheItem objects, and the inserts may
        // evict this map's eldest items.
        synchronized (other) { theirs = new LinkedHashMap<String, CacheItem>(other.items); }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
            {
                if (!items.containsKey(entry.getKey())) { items.put(entry.getKey(), entry.getValue()); }
            }
        }
    }


    /** Reads a cache file of the app's private storage; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(Context context, String filename) throws IOException
    {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename))
        {
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            { text.write(buffer, 0, n); }
        }
        // A file holding more items than this size loses the eldest while reading, and their saved
        // copies are deleted.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
            final JSONArray array = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                final JSONObject json = array.getJSONObject(i);
                // A repeated address overwrites the earlier item's fields.
                final CacheItem item = map.item(json.getString("uri"));
                item.fileName = json.getString("fileName");
                item.size = json.getInt("size");
                item.saved = json.getBoolean("saved");
                // The state isn't stored: saved items come back DOWNLOADED, the rest READY.
                item.state = item.saved ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
            }
        }
        catch (JSONException e)
        { throw new IOException(e); }
        return map;
    }


    /** Writes the items to a cache file of the app's private storage. */
    public void write(Context context, String filename) throws IOException
    {
        final JSONArray array = new JSONArray();
        try
        {
            final ArrayList<Map.Entry<String, CacheItem>> entries;
            // Snapshot taken under the lock; JSON and file writing run outside it. Entries come
            // out oldest use first, so reading them back restores the order.
            synchronized (this) { entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet()); }
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                        .put("size", item.size).put("saved", item.saved));
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            { out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8)); }
        }
        catch (JSONException e)
        { throw new IOException(e); }
    }
}
