/*
 * Declares the operations a bound client uses, with no implementation here. They cover picking a
 * cache file or merging one in and deleting it, starting or cancelling a download, deleting an
 * item, and reading or setting an item's path, URI, status, progress and saved flag.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes.
 */
public interface AudioCacheServiceApi {
    void selectFile(String filename);

    void mergeAndDelete(String filename);

    String getDirectory();

    CacheItem getItem(String key);

    boolean downloadFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    String getItemPath(String key);

    String getItemUri(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    void setItemProgress(String path, int progress);

    void setItemSaved(String key, boolean isSaving);

    void setItemStatusAndProgress(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);
}
