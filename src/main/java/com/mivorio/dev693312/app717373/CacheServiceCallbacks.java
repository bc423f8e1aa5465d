/*
 * The calls a bound client makes on the cache service to query, download and delete cached tracks
 * by key, and to start a download that may play on completion.
 */
package com.mivorio.dev693312.app717373;

import android.app.PendingIntent;

/**
 * What a bound client asks of AudioCacheService.
 */
public interface CacheServiceCallbacks {
    boolean containsItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    CacheItem getItem(String key);

    boolean download(String key);

    boolean deleteCachedFile(String key);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent intentAutoPlay);
}
