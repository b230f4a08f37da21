/*
 * Tests AudioCacheService against a local HttpServer on a free port, recording the cache's local
 * broadcasts by the name that follows their common prefix. Robolectric only records the services
 * the cache starts, so await plays Android's part: it builds each started service once, passes it
 * the intent, idles the main looper and sleeps, for up to 500 rounds. Every service built goes
 * into controllers and is destroyed in tearDown, which also unblocks the slow response, stops the
 * server and gives registerCache null for cache.json. The last test works on an AudioCacheMap
 * directly, without the service.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The receiver strips this prefix, so broadcasts holds only names such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.lantavel.shakira.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        { broadcasts.add(intent.getAction().substring(BROADCAST.length())); }
    };
    /**
     * Holds the slow response halfway; tearDown counts it down so the server's handler does not
     * wait out its 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    private String base;


    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals the body, so the downloaded file must be exactly 3000
            // bytes.
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) { out.write(new byte[3000]); }
        });
        server.createContext("/slow.mp3", exchange ->
        {
            // Declares 40000 bytes but sends 20000, flushes, then waits up to 5 seconds for
            // release before sending the rest; write errors after the client goes away are
            // swallowed.
            exchange.sendResponseHeaders(200, 40000);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(new byte[20000]);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[20000]);
            }
            catch (Exception e) { }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded, and only with the default category added.
        for (String name : new String[] { "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED" })
        { filter.addAction(BROADCAST + name); }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = start(AudioCacheService.class);
        cache.setCurrentFilename("cache.json");
    }


    /** Creates a service the way Android does; the test destroys it, which unregisters its receivers. */
    private <S extends Service> S start(Class<S> type)
    {
        // The service is created but not started; await starts it with the intents it is sent.
        ServiceController<S> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller.get();
    }


    @After
    public void tearDown()
    {
        for (ServiceController<? extends Service> controller : controllers) { controller.destroy(); }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
        AudioCacheService.registerCache("cache.json", null);
    }


    /** Runs the services the cache started, as Android would, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception
    {
        // 500 rounds of at least 10 ms each gives a condition about 5 seconds; each round first
        // drains every service intent started so far.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                    started = shadowOf(app).getNextStartedService())
            {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName(), true,
                        getClass().getClassLoader()).asSubclass(Service.class);
                // One instance per service class, reused for every later intent, with the round
                // number as start id.
                if (!services.containsKey(type)) { services.put(type, start(type)); }
                services.get(type).onStartCommand(started, 0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A condition still false after the last round fails the test.
        assertTrue(condition.getAsBoolean());
    }


    private static BooleanSupplier has(List<String> list, String item)
    { return () -> list.contains(item); }


    @Test
    public void aDownloadEndsOnDiskAndTheSavedCacheLoadsBack() throws Exception
    {
        String url = base + "/track.mp3";
        assertTrue(cache.startDownload(url, false, false, null));
        await(has(broadcasts, "DOWNLOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertEquals(3000, new File(cache.getFilePath(url)).length());
        // SAVED means the cache wrote its file, which the next service reads back.
        await(has(broadcasts, "SAVED"));

        // registerCache gets null before the second service is built, so that service must load
        // cache.json rather than share the first one's state; LOADED tells when it has.
        AudioCacheService.registerCache("cache.json", null);
        AudioCacheService reloaded = start(AudioCacheService.class);
        reloaded.setCurrentFilename("cache.json");
        await(has(broadcasts, "LOADED"));
        assertTrue(reloaded.isCached(url));
        assertEquals(cache.getFilePath(url), reloaded.getFilePath(url));
        // Asking again for a URL already cached still returns true and leaves the service out of
        // the foreground.
        assertTrue(reloaded.startDownload(url, false, false, null));
        assertTrue(shadowOf(reloaded).isForegroundStopped());
    }


    @Test
    public void aMissingUrlEndsInError() throws Exception
    {
        // The server has no handler for this path, so HttpServer answers with a 404.
        String url = base + "/missing.mp3";
        cache.startDownload(url, false, false, null);
        await(() -> cache.getItem(url).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }


    @Test
    public void cancelEndsInCancelled() throws Exception
    {
        String url = base + "/slow.mp3";
        cache.startDownload(url, false, false, null);
        // DOWNLOADING is seen while the slow response is held after its first 20000 bytes.
        await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // Waits until the downloader exists and no started intent is left, so the cancel has
        // reached it before the rest of the body is released.
        await(() -> services.get(FileDownloader.class) != null && shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }


    @Test
    public void deleteRemovesTheCachedCopy() throws Exception
    {
        String url = base + "/track.mp3";
        cache.startDownload(url, false, false, null);
        await(has(broadcasts, "DOWNLOADED"));
        File copy = new File(cache.getFilePath(url));
        // Deleting the copy broadcasts DELETED and puts the item back to READY, no longer cached.
        assertTrue(cache.deleteCachedFile(url));
        await(has(broadcasts, "DELETED"));
        assertFalse(copy.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }


    @Test
    public void mergeAndDeleteCacheTakesInTheOtherFilesItems() throws Exception
    {
        // Another cache file is written with one saved item, for the service to merge.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setPath("http://media.example.com/other.mp3", "/somewhere/other.mp3");
        other.setSaved("http://media.example.com/other.mp3", true);
        other.write(app, "other.json");

        cache.mergeAndDeleteCache("other.json");
        await(has(broadcasts, "LOADED"));
        assertTrue(cache.isCached("http://media.example.com/other.mp3"));
        // The merged item's file name is the last segment of its stored path, and the merged file
        // is then deleted.
        assertEquals("other.mp3", cache.getCacheFileName("http://media.example.com/other.mp3"));
        await(() -> !app.getFileStreamPath("other.json").exists());
    }


    @Test
    public void theCacheKeepsAtMostItsSizeAndDropsTheItemUsedLongestAgo() throws Exception
    {
        List<String> dropped = new ArrayList<String>();
        // A map of capacity 2 whose listener records each dropped URL and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> dropped.add(uri + " " + deleted));
        for (String name : new String[] { "a", "b", "c" })
        {
            String url = "http://media.example.com/" + name + ".mp3";
            map.setPath(url, map.generatePath(url));
            // The directory and an empty file are made so the item has a file on disk when it is
            // dropped.
            new File(map.getDirectory()).mkdirs();
            new File(map.getFilePath(url)).createNewFile();
            map.setSaved(url, true);
            // Reading a after b is saved makes b the item used longest ago, so adding c, the third
            // item, drops b and deletes its file.
            if (name.equals("b")) { map.get("http://media.example.com/a.mp3"); }
        }
        assertEquals(List.of("http://media.example.com/b.mp3 true"), dropped);
        assertFalse(map.contains("http://media.example.com/b.mp3"));
        assertTrue(map.isCached("http://media.example.com/a.mp3"));
    }
}
