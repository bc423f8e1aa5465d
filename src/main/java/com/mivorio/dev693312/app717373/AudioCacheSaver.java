/*
 * Runs on the IntentService worker thread. It writes the map AudioCacheService registered under
 * the given file name to that private file, then broadcasts the result. From Android O each start
 * command first puts the service in the foreground with a saving notification, and each handled
 * intent ends by removing it. onDestroy cancels a save in progress through saveTask, which save
 * checks between entries.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file and answers SAVED,
 * CANCELLED or ERROR with FILENAME. AudioCacheService starts it as a foreground service, on the
 * "audio_cache" channel that the service creates.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev693312.app717373.extra.FILENAME";

    private DownloadTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a service started as foreground must call startForeground promptly, so it
        // happens here on the main thread before the intent is queued for the worker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification n = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, n);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // ERROR is also the answer when no map is registered under the name and when save
            // throws.
            String result = "ERROR";
            if (cacheMap != null) {
                saveTask = new CacheCancelSignal();
                try {
                    cacheMap.save(this, filename, saveTask);
                    // save returns normally when cancelled, so the result is read from the signal;
                    // the file then keeps its previous contents.
                    result = saveTask.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                saveTask = null;
            }

            Intent broadcastIntent = new Intent("com.mivorio.dev693312.app717373.AudioCacheSaver.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        // Runs for every intent, null ones included, so the saving notification goes away after
        // each save; before Android O there is no foreground state to leave.
        stopForeground(true);
    }
}
