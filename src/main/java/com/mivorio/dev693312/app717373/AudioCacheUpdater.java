/*
 * Records one audio item as downloaded in a cache map stored in a named file, then reports the
 * outcome as a local broadcast (saved, error or cancelled) that carries the request's extras.
 * onHandleIntent runs on the IntentService worker thread: it loads the map, sets the key's file
 * name, downloaded flag and status, and saves the map back. On Android O and later, onStartCommand
 * puts the service in the foreground with a notification on the channel created in onCreate, and
 * the end of onHandleIntent or onDestroy removes it. The downloadTask field holds the cancel
 * signal of the load or save in progress, and the main thread cancels it on a cancel action or in
 * onDestroy.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev693312.app717373.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev693312.app717373.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_CANCEL = "com.mivorio.dev693312.app717373.AudioCacheUpdater.action.CANCEL";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev693312.app717373.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev693312.app717373.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev693312.app717373.extra.PATH";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it in onHandleIntent, while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile DownloadTask downloadTask;
    /**
     * True only between startForeground and the next stopForeground, so the service leaves the
     * foreground only when it is actually in it.
     */
    private boolean foreground;

    /**
     * Must match the channel created in onCreate, since onStartCommand builds its notification on
     * this id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the channel for the notification
            NotificationChannel channel =
                    new NotificationChannel(channelId,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {

        // Reads the volatile field once so the null check and cancel act on the same signal, even
        // if the worker thread replaces it in between.
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
            downloadTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Each non-null start, cancel included, enters the foreground before the action is
            // checked, so a cancel briefly posts the notification and then removes it below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification n = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, n);
            }

            String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because a queued intent waits until the
            // current onHandleIntent returns and would arrive after the load or save it should
            // stop.
            if (action != null && action.equals(ACTION_CANCEL)) {

                DownloadTask task = downloadTask;
                if (task != null) {
                    task.cancel();
                }

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread, cancel intents
        // included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_SET_DOWNLOADED.equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                String path = intent.getStringExtra(EXTRA_PATH);
                String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

                // All three extras must be non-empty; for example, a request without EXTRA_PATH
                // gets an error broadcast and no file is read or written.
                if ((cacheFileName == null || cacheFileName.length() == 0) || (key == null || key.length() == 0) || (path == null || path.length() == 0)) {
                    // Error!
                    broadcastError(intent);
                }
                else {

                    // Stays empty when no saved file exists, so the first request creates a map
                    // holding only its own key.
                    AudioCacheMap cacheMap = new AudioCacheMap();

                    boolean cancelled = false;

                    // Load the existing cache map
                    if (cacheFileName != null && cacheFileName.length() > 0) {
                        // The signal is published before the load so that a cancel arriving during
                        // it has something to cancel.
                        DownloadTask signal = downloadTask = new CacheCancelSignal();
                        try {
                            cacheMap.load(this, cacheFileName, signal);
                            // The local signal is checked because onDestroy may clear downloadTask
                            // while the load runs.
                            if (signal.isCancelled())
                            {
                                cancelled = true;
                                broadcastCancelled(intent);
                            }
                            downloadTask = null;
                        } catch (FileNotFoundException e) {
                            // No saved cache map yet; continue with an empty one
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancelled = true;
                            broadcastError(intent);
                            downloadTask = null;
                        }
                    }

                    // Skipped when the load was cancelled or failed with an I/O error; either way,
                    // one broadcast has already gone out.
                    if (!cancelled) {
                        // The entry is marked downloaded in three ways: file name, downloaded flag
                        // and DOWNLOADED status.
                        cacheMap.setFileName(key, path);
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Save the cache map
                        if (cacheFileName != null && cacheFileName.length() > 0) {
                            DownloadTask signal = downloadTask = new CacheCancelSignal();
                            try {
                                cacheMap.save(this, cacheFileName, signal);
                                // A cancelled save sends only the cancelled broadcast, never the
                                // saved one.
                                if (signal.isCancelled()) {
                                    broadcastCancelled(intent);
                                } else {
                                    downloadTask = null;
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_SAVED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        // Copying the request's extras lets receivers tell from
                                        // the key and path which item was saved.
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                            }
                        } else {
                            broadcastError(intent);
                        }
                    }
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Runs after every intent, so each request holds the foreground only while its own work
        // runs.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Broadcasts that the given request failed.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Mirrors broadcastError; receivers tell outcomes apart only by action, since both carry the
     * request's own extras.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
