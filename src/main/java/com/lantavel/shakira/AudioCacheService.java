/*
 * Keeps an in-memory map of audio URLs and their cached files, starts downloads through a separate
 * downloader service, and writes and reads the map through saver and loader services, reporting
 * results as local broadcasts. Four receivers, registered in onCreate, react to the downloader,
 * saver, loader and updater broadcasts by updating item states, the set of pending URLs and a
 * counter of active downloads. Each download request raises the counter and puts the service in
 * the foreground; finishDownload lowers it and, at zero, saves unsaved changes and leaves the
 * foreground. Change and save timestamps decide whether a save is due, and a static
 * filename-to-map registry lets other components reach a map by its filename. Switching to another
 * cache file saves the current map first and then loads the new file asynchronously.
 */
package com.lantavel.shakira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Background audio cache management

public class AudioCacheService extends Service
    implements AudioCacheApi {
    /*
        State events:
            READY -> QUEUED
            QUEUED -> DOWNLOADING
            DOWNLOADING -> DOWNLOADED
            QUEUED -> CANCELLED
            DOWNLOADING -> CANCELLED
            ANY -> ERROR
     */

    //region Private

    private String currentFilename = "";
    /**
     * Name of the file the saver is writing. startSavingFile refuses a second save of this same
     * name while it is set, and every saver outcome for this name resets it to "".
     */
    private String savingFilename;
    /**
     * Name of the file the loader is reading. startLoader will not start this same name twice, and
     * the loader receiver clears it when the load for this name completes, is cancelled or fails.
     */
    private String loadingFilename;
    /**
     * File name waiting to be loaded once the current save ends. The saver receiver passes it to
     * startLoader and then clears it, so a non-empty value is consumed at most once.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds of the last cache change. hasUnsavedChanges compares it with
     * lastSaveTime. Both start at 0, so nothing counts as unsaved until the first markChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Shared by all instances and created lazily in registerCache. It lets the saver and the merge
     * logic find a map when they only have its filename.
     */
    private static Map<String,AudioCacheMap> caches; // filename -> map

    /**
     * URLs whose completion must call finishDownload to balance activeDownloads. The field is null
     * whenever the set is empty.
     */
    private Set<String> pendingUrls;

    /**
     * Created and registered in onCreate, and unregistered in onDestroy; the null check there
     * prevents a double registration.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so progress updates change the same notification instead of
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one finishDownload. Progress updates reuse the same
     * notification id, so they replace this foreground notification rather than adding a second
     * one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    // mark cache as having changes that should be saved when current task stops
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Called only when the saver reports SAVED for the file being saved. Example: a change at 1000
     * and a save at 1200 gives 1000 > 1200, which is false, so no save is pending. A change
     * recorded in the same millisecond as the save also counts as saved.
     */
    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Handles the five downloader actions. A broadcast tagged with the current filename always
     * applies. A broadcast for another file applies only when the current map already contains its
     * URI. A finished download from another file is also passed to the updater, which records it
     * in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lantavel.shakira.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra gives false here, so such broadcasts are treated as
            // belonging to another cache.
            boolean loaded = filename != null && filename.equals(currentFilename);

            // Marks the item as downloading and adds it to the pending set, so the later
            // DOWNLOADED, CANCELLED or ERROR broadcast calls finishDownload. If the URL is already
            // pending, the set simply keeps one entry.
            if ("com.lantavel.shakira.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // update status
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!loaded) {
                        // ignore items of another cache that this cache doesn't know
                        if (!cache.contains(uri)) {
                            return;
                        }
                    }
                    String path = intent.getStringExtra("com.lantavel.shakira.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if ("com.lantavel.shakira.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // mark item as downloaded, and finish pending requests
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (loaded || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.lantavel.shakira.extra.TO_PATH");
                        // The saved flag is set before the status changes. setStatus fires
                        // internalStatusListener, which marks the cache as changed, so the next
                        // save includes the flag.
                        cache.setSaved(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // The caller's PendingIntent is fired on completion; if it has been
                        // cancelled, the download result still stands and only the autoplay is
                        // skipped.
                        if (intent.getBooleanExtra("com.lantavel.shakira.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The pending check must happen before removePendingUrl drops the entry. A
                        // broadcast for the current file counts as pending even if the URL was
                        // never in the set.
                        boolean pending = false;
                        if (loaded || isPending(uri)) {
                            pending = true;
                        }
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);
                        // finishDownload runs at most once for this download, which keeps
                        // activeDownloads matched to startForegroundNotification.
                        if (pending) {
                            finishDownload();
                        }
                    }
                    // Runs for any broadcast not tagged with the current file, even if the current
                    // map also knew the URI. startUpdater returns without effect when the
                    // filename, URI or path is missing or empty.
                    if (!loaded) {
                        String path = intent.getStringExtra("com.lantavel.shakira.extra.TO_PATH");
                        startUpdater(filename, uri, path, intent);
                    }
                }
            }

            // Only refreshes the foreground notification; the item status is left unchanged.
            // Example: 500000 bytes of 2000000 draws the bar a quarter full, with the target's
            // last path segment as the text.
            if ("com.lantavel.shakira.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // update status
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!loaded) {
                        // ignore items of another cache that this cache doesn't know
                        if (!cache.contains(uri)) {
                            return;
                        }
                    }

                    // update notification
                    long progress = intent.getLongExtra("com.lantavel.shakira.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lantavel.shakira.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lantavel.shakira.extra.TO_PATH");
                    String name = path != null ? fileNameOf(path) : "";
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    // Uses the id passed to startForeground, so this update replaces the
                    // foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets the item to CANCELLED. The counter is lowered only when this download was
            // counted, that is, when it belongs to the current file or its URL is pending.
            if ("com.lantavel.shakira.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (loaded || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (loaded || isPending(uri)) {
                            removePendingUrl(uri);
                            finishDownload();
                        }
                    }
                }
            }

            // Sets the item to ERROR. A message from the downloader is sent on in the FILE extra;
            // without a message the generic error broadcast is sent. The pending count is then
            // settled as in the cancelled case.
            if ("com.lantavel.shakira.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (loaded || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lantavel.shakira.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lantavel.shakira.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (loaded || isPending(uri)) {
                            removePendingUrl(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the builder lazily on the "audio_cache" channel that onCreate sets up on API 26 and
     * later. The builder is shared, so later calls that set content text or progress change it for
     * all later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate. Every broadcast method and every receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Number of startForegroundNotification calls not yet matched by finishDownload.
     * finishDownload clamps it at 0.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The map is registered under the filename before the saver starts, because only the filename
     * travels in the intent. A save for a different name replaces savingFilename even while an
     * earlier save is still running. The saver is started as a foreground service through
     * ContextCompat.
     */
    private void startSavingFile(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.lantavel.shakira.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Attached to the maps this service creates or adopts. It turns each per-item deletion result
     * into a DELETED broadcast, or into an ERROR broadcast that carries a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean status) {
            if (status) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, which attaches the status listener to this map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Called after the internal handling, but only when it is non-null.
     */
    private AudioCacheApi.CacheStatusListener externalStatusListener;
    /**
     * Each status change in an attached map marks the cache as changed, so the next finishDownload
     * or onDestroy saves it. The change is also broadcast as STATUS_CHANGE before being forwarded.
     */
    private AudioCacheApi.CacheStatusListener internalStatusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            markChanged();
            broadcastStatus(uri, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    //endregion

    //region Subscriptions

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.shakira.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.lantavel.shakira.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.lantavel.shakira.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    };

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Skips empty names and a name that is already loading. The result comes back through
     * AudioCacheLoaderReceiver, and the loader is started with a plain startService rather than as
     * a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lantavel.shakira.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra separates the two kinds of load. A merge result is folded into
     * the current map by finishMergeAndDelete. A normal result is applied only if its file is
     * still the current one; otherwise nothing changes.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.shakira.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.lantavel.shakira.extra.MERGE_AND_DELETE", false)) {
                        if (finishMergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // If the registry now holds a different map under this name,
                            // selectCache adopts it and merges in the entries collected in the
                            // interim map. If the registry still holds the same map, nothing is
                            // merged.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            markChanged();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.lantavel.shakira.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge, the missing file is recorded in preferences, so mergeAndDeleteCache
            // will not request it again. For a normal load of the file being loaded, an error is
            // broadcast.
            if ("com.lantavel.shakira.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (intent.getBooleanExtra("com.lantavel.shakira.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // A failed merge load is dropped without any broadcast; only a failed normal load for
            // loadingFilename reports an error.
            if ("com.lantavel.shakira.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
                if (!intent.getBooleanExtra("com.lantavel.shakira.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    };

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Needs a non-empty filename, URI and path. All extras of the downloader broadcast, including
     * the autoplay ones, are copied first, and then the cache filename, key and path are set
     * explicitly.
     */
    private void startUpdater(String filename, String uri, String path, Intent sourceIntent) {
        if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.lantavel.shakira.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.lantavel.shakira.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.lantavel.shakira.extra.KEY", uri);
        intent.putExtra("com.lantavel.shakira.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * SAVED means the updater has recorded a download in another cache file. It fires the autoplay
     * intent and relays DOWNLOADED. Only a URL that is still pending lowers the counter, so a
     * download already settled by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.shakira.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.lantavel.shakira.extra.PATH");
                    if (intent.getBooleanExtra("com.lantavel.shakira.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            if ("com.lantavel.shakira.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingUrl(uri);
                    finishDownload();
                }
            }

            if ("com.lantavel.shakira.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lantavel.shakira.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingUrl(uri);
                    finishDownload();
                }
            }
        }
    };

    //endregion

    //region Derived info

    // static list of registered cache maps
    static public void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // get registered cache map
    static public AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    // mark indicators for when we can't find specific cache file
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }
    /**
     * Returns false for an empty name or an unknown key.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean ret = false;
        if (filename == null || filename.length() <= 0) {
            return ret;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return ret;
        }
        String key = "notfound_" + filename;
        ret = prefs.getBoolean(key, false);
        return ret;
    }

    // last path segment of a file path
    private static String fileNameOf(String filePath) {
        String ret = "";
        if (filePath != null) {
            ret = filePath;
            int slash = ret.lastIndexOf('/');
            if (slash < 0) {
                slash = ret.lastIndexOf('\\');
            }
            if (slash >= 0) {
                ret = ret.substring(slash + 1);
            }
        }
        return ret;
    }

    private boolean hasUnsavedChanges() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        }
        return false;
    }
    /**
     * Saves the current map under currentFilename. startSavingFile ignores an empty name, so
     * nothing is saved before a cache file has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSavingFile(currentFilename, cache);
        }
    }

    // current downloads pending completion
    final boolean isPending(String url) {
        // Returns false for a null URL or when no download is pending.
        return pendingUrls != null && url != null ? pendingUrls.contains(url) : false;
    }
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }
    /**
     * The set is dropped to null once empty, which the null checks in isPending and addPendingUrl
     * expect.
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    // decrement number of downloads still pending, leave foreground if none remaining
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Registers the map under the current name and then starts the saver for that name;
     * startSavingFile registers it again, which changes nothing.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }
    private void saveCache(String filename) {
        startSavingFile(filename, cache);
    }

    /**
     * Returns false for an empty name, for the current name, or when no map is registered under
     * the name; the loader receiver then sends no LOADED. Otherwise the loaded map takes over the
     * listeners, absorbs the current entries, becomes the current map under currentFilename, and
     * loses its own registry entry. Its file is deleted in the background, and its name is flagged
     * as not found.
     */
    private boolean finishMergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap otherCache = AudioCacheService.getCache(filename);
        if (otherCache == null) {
            return false;
        }

        if (otherCache != null) {
            otherCache.deleteListener = deleteListener;

            otherCache.statusListener = internalStatusListener;
            if (otherCache != cache && cache != null) {
                // Entries flow from the current map into the loaded one, which then replaces it.
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
            registerCache(currentFilename, cache);
        }

        // The file lives in the app's private files directory, named exactly as the cache
        // filename.
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean ok) {
                    if (!ok) {
                        broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            fileTask.execute(path);
        }
        // The name is flagged whether or not the background delete succeeds, so it is never merged
        // a second time.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && caches != null) {
            caches.remove(filename);
        }
        return true;
    }

    //endregion

    //region --------------- Public methods --------------

    // switch to the cache stored in the given file, saving the current one first
    public final void setCurrentFilename(String filename) {
        // The filename must be non-null. The same name returns at once. When no file is current
        // yet, the new one is selected with merging, so entries gathered before a file was chosen
        // are kept. Otherwise the current map is saved and the new file is selected without
        // merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            selectCache(filename, false);
        }
    }

    // load the given cache file, merge it into the current cache and delete the file
    public final void mergeAndDeleteCache(String filename) {
        // Runs only for a non-null name that is not empty, not flagged as missing and not current.
        // It does not touch loadingFilename, so it can run alongside a normal load.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lantavel.shakira.extra.FILENAME", filename);
            intent.putExtra("com.lantavel.shakira.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * With no registered map, a fresh empty map is created, registered and loaded; requestLoad
     * does not matter in that branch. With a registered map, that map takes over the listeners
     * and, if requestLoad is set, absorbs the current entries. currentFilename is updated last,
     * and the loader result is checked against it only when its broadcast arrives later.
     */
    private void selectCache(String filename, boolean requestLoad) {
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            // load previously saved cache
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = internalStatusListener;
            if (requestLoad && cache != null && otherCache != cache) {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
        }
        currentFilename = filename;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }
    /**
     * Returns true for a pending URL without touching the counter. Every other path raises the
     * counter first, so each early exit that starts no download calls finishDownload. A cached
     * entry whose file has gone missing falls through and is downloaded again. The method returns
     * false when caching is disabled or the URL is empty.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        // Clears the file name left on the shared builder by an earlier progress update.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        startForegroundNotification(notification);
        if (cache != null && url != null && url.length() > 0) {

            // already cached: report it instead of downloading again
            if (!overwrite) {
                boolean cached = cache.isCached(url);
                if (cached) {
                    String path = cache.getFilePath(url);
                    File file = new File(path);
                    boolean ok = file.exists();
                    if (ok) {
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, path);
                        finishDownload();
                        return true;
                    }
                }
            }

            // download file when cache enabled
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            if (cacheEnabled) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);

                // generate local path and queue-up for download
                new File(cache.getDirectory()).mkdirs();
                String path = cache.generatePath(url);
                cache.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lantavel.shakira.extra.FROM_URI", url);
                intent.putExtra("com.lantavel.shakira.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.lantavel.shakira.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now, so the receiver can still
                // attribute the result correctly after a switch to another cache.
                intent.putExtra("com.lantavel.shakira.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lantavel.shakira.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lantavel.shakira.extra.OVERWRITE", false); // always false, regardless of the overwrite argument
                // Responses typed text/html are passed to the downloader as unacceptable.
                ArrayList<String> blockedMimeTypes = new ArrayList<String>();
                blockedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lantavel.shakira.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
                startService(intent);
                // Added after the downloader has been started; the entry marks this download as
                // counted until its outcome arrives.
                addPendingUrl(url);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Only queued or downloading items are cancelled. No local state changes here; the
     * downloader's CANCELLED broadcast sets the status and lowers the counter.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lantavel.shakira.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lantavel.shakira.extra.FROM_URI", url);
                intent.putExtra("com.lantavel.shakira.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantavel.shakira.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String url) {
        // Returns true once a cached item is accepted, even though deletion runs in the background
        // and may fail. When the path is empty, nothing changes but true is still returned.
        if (cache != null && url != null && url.length() > 0 && CachePreferences.isCacheEnabled() && cache.isCached(url)) {

            // delete the cached file
            final String path = cache.getFilePath(url);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                boolean ok = file.exists();
                if (ok) {
                    FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean ok) {
                            if (ok) {
                                // On success the entry stays in the map, marked not saved and
                                // READY, and a DELETED broadcast follows.
                                cache.setSaved(url, false); // keep the item, but mark it as not saved
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                                return;
                            }
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    fileTask.execute(path);
                } else {
                    // When the file is already gone, the entry is reset silently, with no DELETED
                    // broadcast.
                    cache.setSaved(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors below fall back to "", false or CacheItem.empty() when cache is null, which
     * happens after onDestroy.
     */
    public final String getCacheDirectory() {
        String ret = "";
        if (cache != null) {
            ret = cache.getDirectory();
        }
        return ret;
    }

    public final boolean hasItem(String key) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.contains(key);
        }
        return ret;
    }

    public final boolean isCached(String key) {
        boolean ret = false;
        if (cache != null) {
            ret = cache.isCached(key);
        }
        return ret;
    }

    public final String getCacheFileName(String key) {
        String ret = "";
        if (cache != null) {
            ret = cache.getCacheFileName(key);
        }
        return ret;
    }

    public final String getFilePath(String key) {
        String ret = "";
        if (cache != null) {
            ret = cache.getFilePath(key);
        }
        return ret;
    }

    public final CacheItem getItem(String key) {
        CacheItem ret;
        if (cache != null) {
            ret = cache.get(key);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    /**
     * The setters below do nothing once cache is null; status setters also fire the internal
     * status listener.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    //endregion

    //region --------------- Broadcasts -----------------
    void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        // The URI travels in the FILE extra and the status as its enum name; status must be
        // non-null.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.STATUS", status.name());
        intent.putExtra("com.lantavel.shakira.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        // Listeners match on the action and CATEGORY_DEFAULT. The broadcast stays within the
        // process through LocalBroadcastManager.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.shakira.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.shakira.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds an existing file, so no download takes
     * place.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.shakira.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.shakira.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers; the extra names the cache file, not a URL.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the URI or path in FILE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.shakira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.shakira.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lantavel.shakira.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region --------------- Events -----------------

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder wrapping this service on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind on later binds.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id must match the one used in
        // getNotificationBuilder. The channel is quiet: low importance, no badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // ensure current cache
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = internalStatusListener;

        // listen for file downloads
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.shakira.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lantavel.shakira.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lantavel.shakira.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.shakira.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // listen for cache saves
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lantavel.shakira.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lantavel.shakira.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save guard, so startSavingFile compares against "" rather than null.
                savingFilename = "";
            }
        }

        // listen for cache loads
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lantavel.shakira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lantavel.shakira.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.shakira.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the load guard, so startLoader compares against "" rather than null.
                loadingFilename = "";
            }
        }

        // listen for background cache updates
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lantavel.shakira.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lantavel.shakira.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. Unknown actions fall through and do nothing.
        String action = intent.getAction();

        if (action.equals("com.lantavel.shakira.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.lantavel.shakira.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save. An empty filename here is later ignored by startSavingFile.
            if (intent.getBooleanExtra("com.lantavel.shakira.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
                // ignore save when unchanged
            } else {
                saveCache(filename);
            }
        }
        else if (action.equals("com.lantavel.shakira.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lantavel.shakira.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // An empty name, or the name already loading, is ignored by startLoader.
            startLoader(filename);
        }
        else if (action.equals("com.lantavel.shakira.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.lantavel.shakira.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.shakira.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lantavel.shakira.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, so work
        // that is still pending is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can touch the map after it has been
        // saved and released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before the map is released, since saveIfChanged reads cache and currentFilename.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to keep it
            // from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    //endregion

}
