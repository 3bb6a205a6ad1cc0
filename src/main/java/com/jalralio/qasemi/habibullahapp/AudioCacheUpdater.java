/*
 * Marks one key as downloaded at a path and saves the cache map to its file, on the service's
 * worker thread while in the foreground. It uses the map registered under the filename when there
 * is one. Otherwise it reads the file, or starts an empty map when the file is missing. A local
 * broadcast that always carries the key and path reports the outcome.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the file named by AUDIO_CACHE_FILENAME, and the file is saved.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = AudioCacheUpdater.class.getPackage().getName();
    static final String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_CURRENT_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
    static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this service with startForegroundService.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and get no reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_CURRENT_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The error reply is prepared up front, so any exception thrown below leaves it as the
        // answer.
        Intent reply = new Intent(BROADCAST_ERROR);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(file, AudioCacheService.getCacheCapacity());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the key becomes the first item of a
                    // fresh map at the shared capacity.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // setItemPath creates the item when absent, which can drop the least recently used
            // item and delete its file once the map is full.
            map.setItemPath(key, path);
            map.setDownloaded(key, true);
            // A map just read from the file has no statusListener, so this status change notifies
            // no one.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            reply = new Intent(BROADCAST_SAVED);
            // The saved reply carries all of the request's extras, the filename among them.
            reply.putExtras(intent.getExtras());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        reply.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
