/*
 * Keeps an in-memory map of audio cache entries keyed by URI, starts their downloads, and saves
 * and loads that map through separate services, reporting each change as a local broadcast.
 * Requests arrive either as onStartCommand actions or through the bound CacheServiceCallbacks
 * methods. Downloads go to FileDownloader, and four inner receivers registered in onCreate handle
 * the replies from the downloader, saver, loader and updater. The active map lives in cacheMap and
 * is also published in a static filename-to-map registry, so a save or load can reach it by name.
 * activeDownloadCount and pendingDownloads decide when the foreground notification is removed and
 * when a save is triggered.
 */
package com.mivorio.dev693312.app717373;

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

import com.mivorio.dev693312.app717373.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get the same map operations through CacheServiceCallbacks (containsItem, isCached,
 * startDownload, deleteCachedFile) that start intents reach through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceCallbacks {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by every instance and reached through the static helpers. It is created lazily on the
     * first registration, so getCacheMap returns null for every name until then.
     */
    static private Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file the active map belongs to, empty until selectFile runs. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE. startDownload stamps it on each download
     * request, so the replies can be matched back to it.
     */
    String currentFileName = "";

    /**
     * Reads the flag that markFileNotFound writes under "notfound_" plus the filename in the
     * private "AudioCacheService" preferences. An empty name returns false without opening
     * preferences. The name must not be null, because length() is called on it before any check.
     */
    static boolean isFileNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =  context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Starts the saver for currentFileName only when a status change was recorded after the last
     * confirmed save. startSaver still drops an empty name, a null map, or a name whose save is
     * already running.
     */
    private void saveIfUnsaved() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private StatusListener statusListener;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasUnsavedChanges.
     * Example: a change at 1000 and a SAVED reply at 1500 mean nothing is unsaved; a new change at
     * 1600 makes it unsaved again. lastSaveTime is taken when the SAVED reply arrives, not when
     * the save starts.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Given to every map the service makes active (at construction, in selectFile and when
     * merging). It turns the map's delete results into a DELETED broadcast or a file ERROR
     * broadcast whose message is formatted from unable_to_delete_file with the full path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String fullPath, boolean success) {
            if (success) {
                broadcastDeleted(key, fullPath);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * The active map. It is replaced by selectFile or by a merge load and set to null in
     * onDestroy, which is why the accessor methods check it for null. Field initialisers run in
     * textual order, so mapStatusListener, declared below, is still null here and cannot be
     * attached yet.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to the active map in onCreate, selectFile and the merge load. Each status change
     * stamps lastChangeTime, which is what makes hasUnsavedChanges true. It then broadcasts
     * STATUS_CHANGE and only afterwards calls the optional outside listener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(status, key);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The intent carries only the filename, so the map is registered under that name first and is
     * then reachable through getCacheMap. savingFileName is set before the start, so a second
     * request for the same name is dropped until a SAVED, CANCELLED or ERROR reply clears it. A
     * different name can still start its own save.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                saverIntent.putExtra("com.mivorio.dev693312.app717373.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * A null map removes the name from the registry, and a null or empty name is ignored.
     * Registering a second map under an existing name replaces the first, which is how the merge
     * load moves currentFileName to the merged map.
     */
    static public void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for any name before the first registration, and for
     * an unknown name. selectFile treats null as "not loaded yet".
     */
    static public AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Persists the per-filename flag that isFileNotFound reads. apply() writes asynchronously, so
     * the receiver calling this does not wait on disk. Only true is ever written by this code, and
     * a null or empty name is ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =  context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both times start at 0, so a fresh instance reports no unsaved changes until a status change
     * or a load stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Built once and reused, so each PROGRESS update only changes the text and progress of the
     * same builder. It uses the "audio_cache" channel that onCreate creates on API 26 and later.
     * setOnlyAlertOnce keeps the repeated progress notifications silent.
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
     * Counts downloads this service started that have not yet finished, been cancelled or failed.
     * Each terminal path decrements it, clamps it at 0, and at 0 saves pending changes and removes
     * the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * URIs with a download request in flight. The set is reset to null whenever it empties, so
     * every reader must check it for null first. startDownload returns early for a URI already in
     * it, so one URI is never requested twice at once.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing, so a
     * DOWNLOADING reply for a request made by startDownload does not duplicate it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A FileDownloader reply concerns this service when its AUDIO_CACHE_FILENAME equals
     * currentFileName or its URI is already a key of the active map. Otherwise it is ignored,
     * except for DOWNLOADED, which is also forwarded to AudioCacheUpdater for the cache file it
     * belongs to.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.AUDIO_CACHE_FILENAME");
            // Compares the name stamped by startDownload with the current one. After selectFile
            // switches files, replies to requests made under the old file give false here.
            boolean isThisFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            if ("com.mivorio.dev693312.app717373.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
                // Also adds the URI to pendingDownloads, so the later terminal reply for it passes
                // the isDownloadPending checks and releases the count.
                if (uri != null && uri.length() > 0 && (isThisFile || cacheMap.containsKey(uri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItemStatus.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, toPath);
                }
            }

            if ("com.mivorio.dev693312.app717373.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isThisFile || cacheMap.containsKey(uri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status change already sees the item marked as downloaded.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // This is the PendingIntent that startDownload put on the request. If
                            // it has been cancelled, the CanceledException is swallowed and
                            // autoplay simply does not happen.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URI leaves pendingDownloads, because
                        // isDownloadPending reads that set.
                        boolean countedDownload = isThisFile || isDownloadPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);

                        // Example: with two downloads started the count is 2. The first DOWNLOADED
                        // reply drops it to 1 and the notification stays. The second drops it to
                        // 0, so saveIfUnsaved runs and stopForeground(true) removes the
                        // notification.
                        if (countedDownload) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfUnsaved();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for every reply whose file is not the current one, even when its URI
                    // was also found in the active map and handled above. It is skipped when the
                    // filename, URI or target path is missing.
                    if (!isThisFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Record the downloaded state in the cache file the download belongs to.
                            Intent intentUpdater = new Intent("com.mivorio.dev693312.app717373.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra first carries AUTOPLAY and
                                // AUTOPLAY_INTENT along. The three puts that follow then override
                                // the filename, KEY and PATH values.
                                intentUpdater.putExtras(intent.getExtras());
                            }
                            intentUpdater.putExtra("com.mivorio.dev693312.app717373.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            intentUpdater.putExtra("com.mivorio.dev693312.app717373.extra.KEY", uri);
                            intentUpdater.putExtra("com.mivorio.dev693312.app717373.extra.PATH", toPath);
                            // Started as a foreground service through ContextCompat, so the start
                            // is permitted on API 26 and later while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            }

            // Only updates the notification; the map and the counters are untouched.
            if ("com.mivorio.dev693312.app717373.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isThisFile || cacheMap.containsKey(uri))) {
                    long totalBytes = intent.getLongExtra("com.mivorio.dev693312.app717373.extra.PROGRESS_BYTES", 0);
                    long totalExpectedBytes = intent.getLongExtra("com.mivorio.dev693312.app717373.extra.TOTAL_BYTES", 0);
                    String filename;
                    String toPath = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.TO_PATH");
                    // The text shown is the last path segment: "/x/audio/ep1.mp3" gives "ep1.mp3".
                    // A backslash is searched only when there is no slash. A path with neither is
                    // shown whole, and a missing path is shown as empty text.
                    if (toPath != null) {
                        filename = toPath;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    } else {
                        filename = "";
                    }
                    // The long byte counts are narrowed to int for setProgress, which holds at
                    // most 2,147,483,647. Both counts default to 0 when their extras are missing.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalExpectedBytes, (int) totalBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED and then releases the count exactly as DOWNLOADED does,
            // without setting the downloaded flag.
            if ("com.mivorio.dev693312.app717373.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isThisFile || cacheMap.containsKey(uri))) {
                    cacheMap.setStatus(uri, CacheItemStatus.CANCELLED);

                    if (isThisFile || isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfUnsaved();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty ERROR_MESSAGE is sent in the FILE extra of the ERROR broadcast.
            // Otherwise broadcastError sends an empty FILE. The count is released afterwards, as
            // on the other terminal replies.
            if ("com.mivorio.dev693312.app717373.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isThisFile || cacheMap.containsKey(uri))) {
                    cacheMap.setStatus(uri, CacheItemStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev693312.app717373.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isThisFile || isDownloadPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfUnsaved();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the save in flight, or "" when none is running. startSaver sets it; a matching saver
     * reply, onCreate and onDestroy clear it.
     */
    private String savingFileName;

    /**
     * Acts only on replies that name the save in flight. Each of the three outcomes clears
     * savingFileName and then starts the queued deferred load, if there is one. Only SAVED
     * advances lastSaveTime, so after CANCELLED or ERROR hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastCacheSaved(filename);
                    savingFileName = "";
                    if (deferredLoadFileName != null && deferredLoadFileName.length() > 0) {
                        loadFile(deferredLoadFileName);
                        deferredLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (deferredLoadFileName != null && deferredLoadFileName.length() > 0) {
                        loadFile(deferredLoadFileName);
                        deferredLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (deferredLoadFileName != null && deferredLoadFileName.length() > 0) {
                        loadFile(deferredLoadFileName);
                        deferredLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the load in flight, set by loadFile. CANCELLED, FILE_NOT_FOUND and non-merge ERROR
     * replies are acted on only when they match it.
     */
    private String loadingFileName;
    /**
     * A name to load once the current save ends. It is cleared whenever that load actually starts.
     */
    private String deferredLoadFileName = "";

    /**
     * Every reply is split by MERGE_AND_DELETE. Merge replies fold another file's map into the
     * active map; plain replies finish a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (merge) {
                        // Merge the loaded map into the current one, then delete its file.
                        boolean bSuccess = false;
                        // The map for the loaded file is looked up in the registry by its name. If
                        // none is registered there, nothing changes and no LOADED broadcast is
                        // sent.
                        AudioCacheMap mapFrom = AudioCacheService.getCacheMap(filename);
                        // Merging the current file into itself is skipped by this name check.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            if (mapFrom != null) {
                                if (mapFrom != null) {
                                    mapFrom.deleteListener = deleteListener;
                                    mapFrom.statusListener = mapStatusListener;
                                    // mergeFrom is called on the loaded map with the previous
                                    // active map as argument. It is skipped when the two are the
                                    // same object or when there is no active map.
                                    if (mapFrom != cacheMap && cacheMap != null) {
                                        mapFrom.mergeFrom(cacheMap);
                                    }
                                    cacheMap = mapFrom;
                                    // Re-registered under the current name, so later saves and
                                    // getCacheMap(currentFileName) find the merged map rather than
                                    // the one it replaced.
                                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. FileDeleteTask removes the file in the background,
                                // and its result is not used.
                                File fileToDelete = getFileStreamPath(filename);
                                String fileFullPath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.CompletionCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(fileFullPath);
                                }
                                // Runs whether or not the file existed, so
                                // isFileNotFound(filename) is true afterwards. The registry entry
                                // is also removed, so the merged file is not looked up again.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                bSuccess = true;
                            }
                        }
                        if (bSuccess) {
                            // Stamps a change, so the merged content counts as unsaved and the
                            // next saveIfUnsaved writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load of the current file is applied. selectFile with bClean true
                        // makes the registered map active and merges the previous active map into
                        // it. lastChangeTime is then stamped, so a freshly loaded map counts as
                        // unsaved.
                        if (filename.equals(currentFileName)) {
                            selectFile(filename, true);
                            if (filename.equals(deferredLoadFileName)) {
                                deferredLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.MERGE_AND_DELETE", false);
                // In merge mode the name is flagged as not found, so isFileNotFound reports it.
                // markFileNotFound ignores a null name. In plain mode the reply ends the load in
                // flight as an error.
                if (merge) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are ignored without a broadcast, and loadingFileName is left
                // as it is.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for DOWNLOADED replies that belong
     * to another cache file. SAVED always broadcasts DOWNLOADED and fires autoplay if the extras
     * ask for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Example: a URI requested under file A stays pending after selectFile
                    // switches to file B. Its DOWNLOADED reply then has isThisFile false, and if
                    // B's map lacks the URI, the first block skips it. Its count is released here
                    // when the updater's SAVED reply arrives.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfUnsaved();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only release the count for a URI still pending; nothing is
                // broadcast for them.
                final String key = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfUnsaved();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfUnsaved();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The exact instances are kept so onDestroy can unregister them. Null means that receiver is
     * not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this app
     * process get it. Each one carries CATEGORY_DEFAULT. Here the status is sent as the enum name
     * string and the key goes in the FILE extra.
     */
    void broadcastStatusChange(CacheItemStatus status, String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: the FILE extra is empty and there is no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the item key in FILE and the text in
     * ERROR_MESSAGE.
     */
    void broadcastFileError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * DOWNLOADING, DOWNLOADED and DELETED all carry the same FROM_URI and TO_PATH pair, so one
     * receiver can read them alike.
     */
    void broadcastDownloading(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev693312.app717373.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before the first startForeground posts to "audio_cache". It is
        // low importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is null or the shared EMPTY instance. It then attaches
        // mapStatusListener, which the field initialiser could not do.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;


        // Each receiver is registered once, and its filter lists every action its onReceive
        // checks.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev693312.app717373.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Registering resets savingFileName, so a new instance starts with no save marked
                // in flight. loadingFileName is reset the same way below.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    final boolean isDownloadPending(String fromUri) {
        // Safe for a null URI and for an empty set, returning false in both cases.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Forwards to the active map, and does nothing once onDestroy has set the map to null.
     */
    public void setItemValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    /**
     * The map's status changes reach mapStatusListener, so they are broadcast and count as
     * unsaved.
     */
    public void setItemStatus(String key, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, cached);
        }
    }

    @Override
    public boolean containsItem(String key) {
        return cacheMap != null && cacheMap.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    @Override
    public String getCachedPath(String key) {
        // Returns "" when there is no map; otherwise it returns whatever path the map holds for
        // the key.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem result;

        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            // Returns an empty placeholder item instead of null when there is no active map.
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public boolean download(String key) {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true once the item is cached and storage is ready, before the background delete
     * finishes; the outcome arrives as a DELETED or ERROR broadcast. Returns false for a null or
     * empty key, no map, storage not ready, or an item not cached.
     */
    @Override
    public boolean deleteCachedFile(String key) {
        boolean bSuccess = false;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (CacheSettings.isStorageReady()) {
                    if (cacheMap.isCached(key)) {
                        String fullPath = cacheMap.getPath(key);
                        if (fullPath != null && fullPath.length() > 0) {
                            File file = new File(fullPath);
                            boolean exists = file.exists();
                            // If the file is already gone, the entry is reset to not downloaded
                            // and READY at once, without a DELETED broadcast.
                            if (exists) {

                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.CompletionCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Runs after the background delete. The status change also
                                        // reaches mapStatusListener, so STATUS_CHANGE is broadcast
                                        // as well as DELETED.
                                        if (success) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setStatus(key, CacheItemStatus.READY);
                                            broadcastDeleted(key, fullPath);
                                        } else {
                                            broadcastFileError(key, getString(R.string.unable_to_delete_file, fullPath));
                                        }
                                    }
                                });
                                deleteTask.execute(fullPath);
                            } else {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItemStatus.READY);
                            }
                        }
                        // Reached even when the map holds no path for the key, in which case
                        // nothing is deleted.
                        bSuccess = true;
                    }
                }
            }
        }
        return bSuccess;
    }

    /**
     * overwrite set to true skips the already-in-cache shortcut and downloads again. The return
     * value says whether a download was requested or the file was already present.
     */
    @Override
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent intentAutoPlay) {
        boolean bSuccess = false;

        // A URI already in flight returns true without touching the counter or the notification,
        // so repeated requests do not inflate activeDownloadCount.
        if (isDownloadPending(uri)) {
            return true;
        }

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Incremented before the URI and storage are checked, and given back where no download is
        // requested. The service enters the foreground immediately, as a service started with
        // startForegroundService must.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // The shortcut applies only when overwrite is false, the map calls the item cached,
            // and the file exists on disk. If the file is missing, the request falls through to a
            // fresh download.
            if (!overwrite && cacheMap.isCached(uri)) {
                String fullPath = cacheMap.getPath(uri);
                File target = new File(fullPath);
                if (target.exists()) {
                    cacheMap.setStatus(uri, CacheItemStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev693312.app717373.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.mivorio.dev693312.app717373.extra.TO_PATH", fullPath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The shortcut gives back its count. The notification is removed only when no
                    // other download holds it: with one other download active the count goes from
                    // 2 to 1 and the notification stays.
                    if (--activeDownloadCount == 0) {
                        stopForeground(true);
                    }
                    return true;
                }
            }

            if (CacheSettings.isStorageReady()) {
                // Setting QUEUED first broadcasts STATUS_CHANGE through the listener and marks the
                // map unsaved. mkdirs does nothing when the directory already exists, and its
                // result is ignored.
                cacheMap.setStatus(uri, CacheItemStatus.QUEUED);
                // Download immediately.
                File dirFile = new File(cacheMap.getDirectory());
                dirFile.mkdirs();

                // The new file name is stored before the path is read, so getPath(uri) below
                // returns the new target.
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back on every
                // downloader reply, where isThisFile compares it with currentFileName.
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.TIMESTAMP", System.currentTimeMillis());

                if (intentAutoPlay != null) {
                    downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY_INTENT", intentAutoPlay);
                }
                // The downloader always receives OVERWRITE false. The overwrite parameter here
                // only bypasses the cache shortcut above.
                downloadIntent.putExtra("com.mivorio.dev693312.app717373.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev693312.app717373.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                startService(downloadIntent);
                // Marked pending after the request is started. The count taken above stays held
                // until a terminal reply for this URI releases it.
                addPendingDownload(uri);

                bSuccess = true;
            }
        }
        // Every path that did not request a download gives back its count: no map, an empty URI,
        // or storage not ready.
        if (!bSuccess && --activeDownloadCount == 0) {
            stopForeground(true);
        }
        return bSuccess;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply is handled during teardown. Registry
        // entries are left in place, so a later instance's selectFile can still find the maps by
        // name.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaver ignores a null map.
        saveIfUnsaved();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it without a null
        // check. START and SET_ITEM only start the service and do nothing else.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev693312.app717373.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev693312.app717373.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, saveCache gets
            // an empty or null name, which startSaver ignores.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED true, the save is skipped unless hasUnsavedChanges reports a
            // change.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev693312.app717373.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            loadFile(filename);
        } else if (action.equals("com.mivorio.dev693312.app717373.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev693312.app717373.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
            // The key comes from FROM_URI. The return value is dropped, and the outcome arrives by
            // broadcast.
            deleteCachedFile(key);
        } else if (action.equals("com.mivorio.dev693312.app717373.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.mivorio.dev693312.app717373.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY", false);
            final PendingIntent intentAutoPlay = intent.getParcelableExtra("com.mivorio.dev693312.app717373.extra.AUTOPLAY_INTENT");
            // All extras are optional. A missing URI ends in startDownload's failure path, which
            // gives back the count.
            startDownload(uri, overwrite, autoplay, intentAutoPlay);
        }

        // START_NOT_STICKY stops the system from recreating the service after it kills it, so no
        // null intent is redelivered here.
        return START_NOT_STICKY;
    }

    void saveCache(String filename) {

        // Saves the active map under the given name, with the same rules as startSaver.
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader with only the name. A second request for the name already loading is
     * dropped until a loader reply clears loadingFileName. Starting the load also clears a
     * matching deferred entry.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev693312.app717373.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loaderIntent);

                if (filename.equals(deferredLoadFileName)) {
                    deferredLoadFileName = "";
                }
            }
        }
    }

    /**
     * With no map registered under the name, an empty map is created, registered and loaded; its
     * content arrives later through LOADED. With a map registered, that map takes the listeners
     * and, when bClean is true, absorbs the previous active map. Local broadcasts are delivered
     * later on the main thread, so currentFileName is already set when the LOADED check compares
     * it.
     */
    void selectFile(String filename, boolean bClean) {
        AudioCacheMap mapFrom = AudioCacheService.getCacheMap(filename);
        if (mapFrom == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            mapFrom.deleteListener = deleteListener;
            mapFrom.statusListener = mapStatusListener;
            if (bClean && cacheMap != null && mapFrom != cacheMap) {
                mapFrom.mergeFrom(cacheMap);
            }
            cacheMap = mapFrom;
        }
        currentFileName = filename;
    }
}
