/*
 * Two static checks that decide whether caching may run: one asks storage state, one reads a
 * resource flag.
 */
package com.mivorio.dev693312.app717373;

import android.os.Environment;

public class CacheSettings {
    /** Downloads need mounted, writable external storage. */
    public static boolean isStorageReady() {
        // Only the exact MEDIA_MOUNTED state passes, so read-only mounted storage counts as not
        // ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether tracks left QUEUED are downloaded when the player screen opens (res/values/cache.xml). */
    public static boolean isAutoDownloadEnabled() {
        // Read from the application's resources on every call.
        return MivorioApplication.getInstance().getResources().getBoolean(R.bool.audio_cache_auto_download);
    }
}
