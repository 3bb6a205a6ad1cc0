/*
 * Saves a registered cache map to the app's files folder on the service's worker thread, running
 * in the foreground while it does. It answers with a local broadcast that names the file. A
 * filename with no registered map and a failed write both yield the error broadcast.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = AudioCacheSaver.class.getPackage().getName();
    static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Error is the default, so it stands when no map is registered under the filename or when
        // writeTo throws.
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // getFileStreamPath resolves the name inside the app's private files folder, and
                // writeTo replaces any earlier contents of that file.
                map.writeTo(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager keeps the reply inside the app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
