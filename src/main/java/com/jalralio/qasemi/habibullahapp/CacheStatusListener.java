/*
 * Callback that is told the new download status of the cache entry with the given key.
 */
package com.jalralio.qasemi.habibullahapp;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
