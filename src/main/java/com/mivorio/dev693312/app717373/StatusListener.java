/*
 * A callback that receives a cache item's key together with its new status.
 */
package com.mivorio.dev693312.app717373;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
