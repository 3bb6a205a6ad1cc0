/*
 * Loads a saved cache file on the service's worker thread and reports the outcome by local
 * broadcast. The map is read from the app's files folder at the shared cache capacity. It is
 * registered under its filename only when reading succeeds. A missing file and an unreadable one
 * each get their own broadcast.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = AudioCacheLoader.class.getPackage().getName();
    static final String BROADCAST_LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request there is no filename to load and no one to reply to.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCacheMap(filename,
                    AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.getCacheCapacity()));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own broadcast.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The reply echoes the filename and the merge flag, which is false when absent, so the
        // receiver knows which file it concerns and whether to merge it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
