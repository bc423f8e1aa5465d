/*
 * Runs on the IntentService worker thread, loading one private cache file into a fresh
 * AudioCacheMap. The map is handed to AudioCacheService only when loading finished uncancelled.
 * The outcome goes out as a local broadcast whose action ends in the result word. onDestroy
 * cancels a load in progress through the shared loadTask field.
 */
package com.mivorio.dev693312.app717373;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new map, registers it under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev693312.app717373.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev693312.app717373.extra.MERGE_AND_DELETE";

    private DownloadTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Cancelling makes load stop reading entries, so the handled intent then reports
        // CANCELLED.
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = new AudioCacheMap();
        String result;
        loadTask = new CacheCancelSignal();
        try {
            cacheMap.load(this, filename, loadTask);
            // A cancelled load leaves a partial map, so it is dropped instead of registered.
            if (loadTask.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        loadTask = null;

        Intent broadcastIntent = new Intent("com.mivorio.dev693312.app717373.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The caller's MERGE_AND_DELETE flag is echoed unchanged, false when absent, so the
        // receiver knows what to do with the registered map.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
