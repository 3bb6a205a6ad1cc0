/*
 * Keeps an in-memory AudioCacheMap of audio downloads for the selected cache file and drives the
 * helper services that download, save, load and update it. Public calls and onStartCommand actions
 * send explicit intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their replies come back as local broadcasts to four inner receivers
 * registered in onCreate, which update the current map and re-broadcast results. Maps are
 * registered by file name in the static cacheMaps registry, and name fields plus pendingDownloads
 * and foregroundCount match replies to requests.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheServiceApi {

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; the null checks keep a second pass through onCreate from registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now in flight, or empty when none; startSaving drops a second request for
     * the same name, and AudioCacheSaverReceiver acts only on replies that carry this name.
     */
    private String savingFilename;
    /**
     * Name of the load now in flight, or empty; startLoading ignores a repeat of it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they carry this name.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends; each saver reply (SAVED, CANCELLED or ERROR)
     * starts loading it when non-empty and then clears it, and startLoading clears it when it
     * starts that same name.
     */
    private String pendingFilename;
    /**
     * Cache file the current map belongs to, with empty meaning none selected yet; every download
     * request carries it as EXTRA_CURRENT_FILENAME, and FileDownloaderReceiver compares the
     * reply's copy with this field.
     */
    private String currentFilename = "";
    /**
     * Number of dispatched downloads not yet finished; startForegroundNotification adds one per
     * dispatch, and finishing replies for a counted key take one off, clamped at zero, where the
     * service saves if changed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Keys with a download in flight; the set is created on first add and set back to null when
     * its last key is removed, so null means nothing pending.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcaster;
    /**
     * Map for currentFilename; null only after onDestroy, which is why the public getters fall
     * back to empty values.
     */
    private AudioCacheMap cache;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Millisecond stamps compared by hasChangedSinceSave: lastChangeTime moves whenever the map
     * reports a status change and after each load or merge, lastSaveTime when a SAVED reply for
     * savingFilename arrives.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Static registry of maps by cache file name, shared by every instance; startSaving registers
     * a map before starting AudioCacheSaver with that name, and the loader receiver reads the map
     * for a LOADED name from here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() { return 1024; }

    /**
     * Null or empty names are ignored; a null map removes the entry for the name, any other map
     * replaces whatever was stored under it. The ConcurrentHashMap is created on the first valid
     * call.
     */
    public static void registerCacheMap(String cacheFilename, AudioCacheMap audioCacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(cacheFilename, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        AudioCacheMap result = null;
        if (cacheFilename != null && cacheFilename.length() > 0 && AudioCacheService.cacheMaps != null) {
            result = AudioCacheService.cacheMaps.get(cacheFilename);
        }
        return result;
    }

    /**
     * Optional extra listener; cacheStatusListener passes every change on to it after the local
     * broadcast.
     */
    private CacheStatusListener statusListener;
    /**
     * Attached only to the map that is current; switchCurrentFile and onDestroy detach it from
     * maps that stop being current, so their changes no longer reach this service.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.Status status) {
            // Marks the cache dirty: with lastSaveTime at 1000, a change at 1500 makes
            // hasChangedSinceSave true until a later SAVED reply is stamped.
            lastChangeTime = System.currentTimeMillis();

            // Send to other activities via a LocalBroadcastManager
            {
                Intent localIntent;
                {
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_STATUS_CHANGE);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status travels as its enum constant name string, next to the item path.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILE, path);
                }
                localBroadcaster.sendBroadcast(localIntent);
            }

            // Notify other listeners
            if (statusListener != null) {
                statusListener.onStatusChanged(path, status);
            }
        }
    };
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initialisers run before this body, so deleteListener is already set for the first map;
     * the status listener is attached in onCreate, because localBroadcaster, which it uses, is
     * only set there.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingFilename = "";
        cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any receiver is registered and before any status change can be broadcast.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id must match the one
        // getNotificationBuilder uses, and the channel is low importance, without badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensures a working map even when the field is null or holds AudioCacheMap.EMPTY, before
        // the status listener is wired to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // Filter for the five downloader replies handled by FileDownloaderReceiver.
            IntentFilter i_downloads = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            i_downloads.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            i_downloads.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            i_downloads.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            i_downloads.addAction(DOWNLOADER_BROADCAST_ERROR);
            i_downloads.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcaster.registerReceiver(downloaderReceiver, i_downloads);
        }
        if (saverReceiver == null) {
            IntentFilter i_saver = new IntentFilter(SAVER_BROADCAST_SAVED);
            i_saver.addAction(SAVER_BROADCAST_CANCELLED);
            i_saver.addAction(SAVER_BROADCAST_ERROR);
            i_saver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, i_saver);
                // With the name cleared, no saver reply matches until startSaving records one; the
                // loader name below is cleared the same way.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i_loader = new IntentFilter(LOADER_BROADCAST_LOADED);
            i_loader.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            i_loader.addAction(LOADER_BROADCAST_CANCELLED);
            i_loader.addAction(LOADER_BROADCAST_ERROR);
            i_loader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, i_loader);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater replies, handled by AudioCacheUpdaterReceiver.
            IntentFilter i_updater = new IntentFilter(ACTION_UPDATE_COMPLETE);
            i_updater.addAction(ACTION_UPDATE_CANCELLED);
            i_updater.addAction(ACTION_UPDATE_ERROR);
            i_updater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, i_updater);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first; clearing savingFilename here also means saveIfChanged
        // below cannot be dropped because a save of the same name is still in flight.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is cleared, since startSaving needs the map; it saves only when
        // currentFilename is non-empty and a change came after the last SAVED reply, and it leaves
        // the map registered in cacheMaps.
        saveIfChanged();
        // Detaching the listeners keeps a map that stays in cacheMaps from calling back into this
        // destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Records, in the private preferences file named after this class, that a merge source was not
     * found; mergeAndDelete reads the same notfound_ key and then skips that name. Null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Registers the map under the name before the saver is started with it, and records the name
     * in savingFilename; a request for the name already being saved is dropped, as are null or
     * empty names and a null map. startForegroundService means that on Android O and later the
     * started service has to call startForeground itself.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                i.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Saves under currentFilename only when hasChangedSinceSave; with no file selected, the empty
     * name makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading; clearing a
     * matching pendingFilename stops a later saver reply from loading it a second time. The reply
     * is handled by AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(i);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * With no map registered for the name, a new map becomes current at once and a load is
     * started; the LOADED reply later calls back here. With a registered map, its listeners are
     * re-attached (onDestroy clears them on the map it held). Either way, when recycle is true,
     * the previous current map's entries are merged into the new current map. The previous map,
     * which may stay in cacheMaps, loses this service's listeners.
     */
    private void switchCurrentFile(String filename, boolean recycle) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        // The old map may stay registered in cacheMaps, so its listeners are removed before it
        // stops being current.
        if (cache != null && cache != cacheMap) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheMap == null) {
            // The new map stays empty until the load finishes, and it is registered under the name
            // before the load is started.
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
            if (recycle && cache != null) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // The identity check stops a map merging into itself, as when a LOADED reply finds the
            // very map that was made current when its load began.
            if (recycle && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Strict comparison of millisecond stamps: a change and a SAVED reply both stamped at 2000
     * count as saved. A change stamped before the SAVED reply arrives also counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * DOWNLOAD and DELETE go to the same methods bound clients call, SAVE_CACHE and LOAD_CACHE
     * fall back to currentFilename when no name is given, and SET_ITEM and START only get the
     * service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file; if both are empty, startSaving ignores
            // the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs just when hasChangedSinceSave; without it, it
            // runs unless the same name is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                boolean changed = hasChangedSinceSave();
                if (changed) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // No action
        } else if (action.equals(ACTION_START)) {
            // No action
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * ERROR broadcast carrying a message and the key it concerns.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_ERROR);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            localIntent.putExtra(EXTRA_FILE, fromUri);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }
    /**
     * ERROR broadcast with no message and an empty file extra, sent when no specific message is
     * available.
     */
    void broadcastError() {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_ERROR);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILE, "");
        }
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Action and extra names are the package name plus a fixed suffix, so any component exchanging
     * intents with this service has to build the same strings.
     */
    private final static String BROADCAST_STATUS_CHANGE = AudioCacheService.class.getPackage().getName() + ".AudioCache.broadcast.STATUS_CHANGE";
    private final static String BROADCAST_SAVED = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.SAVED";
    private final static String BROADCAST_DOWNLOADED = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.DOWNLOADED";
    private final static String BROADCAST_DOWNLOADING = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.DOWNLOADING";
    private final static String BROADCAST_LOADED = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.LOADED";
    private final static String BROADCAST_DELETED = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.DELETED";
    private final static String BROADCAST_ALREADY_IN_CACHE = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String BROADCAST_ERROR = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.ERROR";
    private final static String BROADCAST_CANCELLED = AudioCacheService.class.getPackage().getName()+".AudioCache.broadcast.CANCELLED";

    /**
     * Extras of this service's own broadcasts and of the requests it sends.
     */
    private final static String EXTRA_STATUS = AudioCacheService.class.getPackage().getName()+".extra.STATUS";
    private final static String EXTRA_FILE = AudioCacheService.class.getPackage().getName()+".extra.FILE";
    private final static String EXTRA_FROM_URI= AudioCacheService.class.getPackage().getName()+".extra.FROM_URI";
    private final static String EXTRA_TO_PATH= AudioCacheService.class.getPackage().getName()+".extra.TO_PATH";
    private final static String EXTRA_FILENAME= AudioCacheService.class.getPackage().getName()+".extra.FILENAME";
    private final static String EXTRA_ERROR_MESSAGE= AudioCacheService.class.getPackage().getName()+".extra.ERROR_MESSAGE";

    /**
     * Actions accepted by onStartCommand.
     */
    private final static String ACTION_START = AudioCacheService.class.getPackage().getName() + ".AudioCache.action.START";
    private final static String ACTION_SAVE_CACHE = AudioCacheService.class.getPackage().getName() + ".AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE = AudioCacheService.class.getPackage().getName() + ".AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SET_ITEM = AudioCacheService.class.getPackage().getName() + ".AudioCache.action.SET_ITEM";
    private final static String ACTION_DOWNLOAD = AudioCacheService.class.getPackage().getName() + ".AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE = AudioCacheService.class.getPackage().getName() + ".AudioCache.action.DELETE";

    /**
     * Extras of requests sent to, and replies received from, the helper services.
     */
    private final static String EXTRA_OVERWRITE = AudioCacheService.class.getPackage().getName()+".extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = AudioCacheService.class.getPackage().getName()+".extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = AudioCacheService.class.getPackage().getName()+".extra.AUTOPLAY_INTENT";
    private final static String EXTRA_ONLY_IF_CHANGED = AudioCacheService.class.getPackage().getName()+".extra.ONLY_IF_CHANGED";
    private final static String EXTRA_ACCEPT_HEADER = AudioCacheService.class.getPackage().getName()+".extra.ACCEPT_HEADER";
    private final static String EXTRA_TIMESTAMP = AudioCacheService.class.getPackage().getName()+".extra.TIMESTAMP";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = AudioCacheService.class.getPackage().getName()+".extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_PROGRESS_BYTES = AudioCacheService.class.getPackage().getName()+".extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = AudioCacheService.class.getPackage().getName()+".extra.TOTAL_BYTES";
    private final static String EXTRA_MERGE_AND_DELETE = AudioCacheService.class.getPackage().getName()+".extra.MERGE_AND_DELETE";
    private final static String EXTRA_KEY = AudioCacheService.class.getPackage().getName()+".extra.KEY";
    private final static String EXTRA_PATH = AudioCacheService.class.getPackage().getName()+".extra.PATH";

    /**
     * FileDownloader broadcast actions that FileDownloaderReceiver listens for.
     */
    private final static String DOWNLOADER_BROADCAST_DOWNLOADED = AudioCacheService.class.getPackage().getName() + ".FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADING = AudioCacheService.class.getPackage().getName() + ".FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_BROADCAST_PROGRESS = AudioCacheService.class.getPackage().getName() + ".FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_BROADCAST_CANCELLED = AudioCacheService.class.getPackage().getName() + ".FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_BROADCAST_ERROR = AudioCacheService.class.getPackage().getName() + ".FileDownloader.broadcast.ERROR";

    /**
     * AudioCacheSaver replies; each carries EXTRA_FILENAME, which must equal savingFilename to be
     * acted on.
     */
    private final static String SAVER_BROADCAST_SAVED = AudioCacheService.class.getPackage().getName() + ".AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_BROADCAST_CANCELLED = AudioCacheService.class.getPackage().getName() + ".AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_BROADCAST_ERROR = AudioCacheService.class.getPackage().getName() + ".AudioCacheSaver.broadcast.ERROR";

    /**
     * AudioCacheLoader replies; EXTRA_MERGE_AND_DELETE in a reply marks it as answering
     * mergeAndDelete rather than a normal load.
     */
    private final static String LOADER_BROADCAST_LOADED = AudioCacheService.class.getPackage().getName() + ".AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_BROADCAST_FILE_NOT_FOUND = AudioCacheService.class.getPackage().getName() + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_BROADCAST_CANCELLED = AudioCacheService.class.getPackage().getName() + ".AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_BROADCAST_ERROR = AudioCacheService.class.getPackage().getName() + ".AudioCacheLoader.broadcast.ERROR";

    /**
     * Handles downloader replies. A reply is acted on when it was sent for the current cache file,
     * or when the current map holds the key; PROGRESS only updates the notification, while
     * DOWNLOADED, CANCELLED and ERROR count down foregroundCount when the reply is for the current
     * file or the key is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraCurrentFilename = intent.getStringExtra(EXTRA_CURRENT_FILENAME);
            // True when the download was requested while the same cache file was current; a
            // download started under file a that finishes after selectFile moved to file b gives
            // false.
            boolean isActiveDownloader = (extraCurrentFilename != null && extraCurrentFilename.equals(AudioCacheService.this.currentFilename));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and adds the key to pendingDownloads; a key already
                // added at dispatch keeps a single entry.
                if (fromUri != null && fromUri.length() > 0 && (isActiveDownloader || cache.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    // Send to other activities via a LocalBroadcastManager
                    {
                        Intent localIntent;
                        {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_DOWNLOADING);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                            localIntent.putExtra(EXTRA_TO_PATH, toPath);
                        }
                        localBroadcaster.sendBroadcast(localIntent);
                    }
                }
            }
            // Uses if, not else-if, but the action strings differ, so at most one branch runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveDownloader || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The caller's PendingIntent is fired once here; a cancelled PendingIntent
                        // is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }

                        // Computed before the key is removed below, since isPending would then be
                        // false.
                        boolean countsDown = (isActiveDownloader || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Send to other activities via a LocalBroadcastManager
                        {
                            Intent localIntent;
                            {
                                localIntent = new Intent();
                                localIntent.setAction(BROADCAST_DOWNLOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                                localIntent.putExtra(EXTRA_TO_PATH, toPath);
                            }
                            localBroadcaster.sendBroadcast(localIntent);
                        }

                        // Leave the foreground once no download is active
                        if (countsDown) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download was requested under another cache file, so AudioCacheUpdater is
                    // started with the original extras plus that file name, key and path, to mark
                    // the item in that file's map. Both blocks can run: if the current map also
                    // holds the key, it was marked above too. The reply goes to
                    // AudioCacheUpdaterReceiver.
                    if (!isActiveDownloader) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // An empty file name, key or path skips the update.
                        if (extraCurrentFilename != null && extraCurrentFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0
                        ) {
                            Intent i = new Intent(ACTION_UPDATE, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_CURRENT_FILENAME, extraCurrentFilename);
                            i.putExtra(EXTRA_KEY, fromUri);
                            i.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveDownloader || cache.containsItem(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                        {
                            // Keeps only the last path segment for the notification text:
                            // "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" (no slash) gives
                            // "y.mp3", "song.mp3" stays as is, and null becomes empty.
                            String sep = "/";
                            int si = toFile != null ? toFile.lastIndexOf(sep) : -1;
                            if (si < 0 && toFile != null) {
                                sep = "\\";
                                si = toFile.lastIndexOf(sep);
                            }
                            toFile = si >= 0 ? toFile.substring(si + sep.length()) : (toFile != null ? toFile : "");
                        }
                        // Uses the id of the foreground notification, so this updates it in place.
                        // The int casts assume byte counts below 2^31, and a total of 0, as when
                        // the extra is absent, gives setProgress(0, 0, false), which shows no bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveDownloader || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Counted down only when the reply is for the current file or the key was
                        // pending.
                        boolean countsDown = (isActiveDownloader || isPending(fromUri));
                        if (countsDown) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Leave the foreground once no download is active
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveDownloader || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Forwards the downloader's own message when it has one, else sends the
                        // generic ERROR broadcast.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent;
                            {
                                localIntent = new Intent();
                                localIntent.setAction(BROADCAST_ERROR);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                                localIntent.putExtra(EXTRA_FILE, fromUri);
                            }
                            localBroadcaster.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        // Leave the foreground once no download is active
                        if (isActiveDownloader || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles saver replies for the name in savingFilename; replies for any other name, such as a
     * save replaced by a newer startSaving call, are ignored. Each matching outcome clears
     * savingFilename and starts any pendingFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives; hasChangedSinceSave compares against it.
                    lastSaveTime = System.currentTimeMillis();

                    // Send to other activities via a LocalBroadcastManager
                    {
                        Intent localIntent;
                        {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_SAVED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                        }
                        localBroadcaster.sendBroadcast(localIntent);
                    }

                    // Cleared before the pending load so the next startSaving is not blocked.
                    savingFilename = "";

                    // Load immediately if we've been waiting for the save to finish first
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancelled and failed saves leave lastSaveTime alone, so hasChangedSinceSave
                    // stays true and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Load immediately if we've been waiting for the save to finish first
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Load immediately if we've been waiting for the save to finish first
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles loader replies, both for normal loads and for mergeAndDelete requests, told apart by
     * EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge path: the loaded file's map absorbs the current entries and becomes
                    // the current map under currentFilename, and the loaded file is then deleted
                    // and forgotten. Nothing happens when the name became current in the meantime
                    // or no map is registered for it.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                // Hook up the event listeners to the newly loaded AudioCacheMap
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = cacheStatusListener;
                                // Add the current entries to the loaded map
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                // Make the loaded AudioCacheMap current
                                cache = loadedCache;
                                // The merged map replaces the current file's entry, so the next
                                // save of currentFilename writes the merged content; with no
                                // current file, the empty name is ignored.
                                registerCacheMap(currentFilename, cache);
                                {
                                    // Delete the merged file
                                    File file = getFileStreamPath(filename);
                                    String filePath = file.getAbsolutePath();
                                    // A file already gone counts as deleted; otherwise deletion
                                    // runs through FileDeleter and its result is not checked.
                                    boolean isSuccess = !file.exists();
                                    if (!isSuccess) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleteComplete(boolean success) {
                                                // The result is not used
                                            }
                                        }).execute(filePath);
                                    }
                                }
                                // Recording not-found makes later mergeAndDelete calls for this
                                // name do nothing, and removing the registry entry drops the
                                // loaded file's own name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged map due for saving.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A normal load is applied only if its file is still current; a load that
                    // finishes after selectFile moved on leaves its map registered but not
                    // current. With recycle true, the current map's entries, such as statuses set
                    // while the load ran, are merged into the registered map when it is a
                    // different object.
                    if (filename.equals(currentFilename)) {
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The load counts as a change, so the next saveIfChanged writes the map
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // Cleared whether or not the file was applied, so the name can be loaded
                    // again.
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Cancellation only clears loadingFilename and tells listeners; pendingFilename is
            // left as it is.
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Only merge requests are recorded as not found; a normal load of a missing file
                // just reports a generic ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Ignore merge failures
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Merge failures are not recorded as not found, so a later mergeAndDelete for
                    // the name asks the loader again.
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }
    /**
     * Makes the named file current. The name must not be null; an empty name or the current name
     * does nothing. When no file was selected yet, the current entries are merged into the new
     * file's map; otherwise the old map is registered and saved under its own name first, and the
     * switch keeps the entries apart. With a null map it only switches.
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load the named file for merging into the current map; the LOADED
     * reply does the merge. Names recorded as not found and the current name are skipped, and the
     * name must not be null. The current name is checked again when the reply comes, since the
     * selection can change in between.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notMerged = false;
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null && prefs.getBoolean("notfound_" + filename, false)) {
                notMerged = true;
            }
            if (!notMerged && !filename.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(i);
            }
        }
    }

    /**
     * Created once with the channel id made in onCreate; ongoing, alert-once and without a time
     * stamp, so repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Every dispatch adds one to foregroundCount and calls startForeground again with the same id,
     * which replaces the shown notification; the receivers take the count back down.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet ignores a key that is already present, so a key appears at most once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * These getters delegate to the current map and return an empty string, CacheItem.empty() or
     * false while the map is null after onDestroy.
     */
    public String getDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }
    
    public CacheItem getItem(String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }
    
    /**
     * Plain download with no overwrite and no autoplay.
     */
    public boolean downloadFile(String key) {
        return download(key, false, false, null);
	}
    
    /**
     * Returns true when the key is already pending (no new request is sent), when the cached file
     * still exists (status READY plus an ALREADY_IN_CACHE broadcast), or when a download was
     * dispatched. Returns false for a null cache, an empty key or no network. The foreground
     * notification is started only for a dispatched download, which the receivers count down.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) return true; // Warning: true here means we've already dispatched a request to download key.

        if (cache != null && key != null && key.length() > 0) {
            // Without overwrite, an entry marked cached is only reused if its file is still on
            // disk; if the file is gone, the code falls through to a fresh download.
            if (!overwrite && cache.isCached(key)) {
                String toPath = cache.getItemPath(key);
                if (new File(toPath).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);

                    // Send to other activities via a LocalBroadcastManager
                    {
                        broadcastAlreadyInCache(key, toPath);
                    }
                    return true;
                }
            }
            // With no network, nothing is queued and false is returned, even for a cached entry
            // whose file is gone.
            if (NetworkUtils.isNetworkAvailable()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);

                // The result of mkdirs is not checked; it is also false when the directory already
                // exists.
                new File(cache.getDirectory()).mkdirs();
                // A fresh path is generated and stored on the item, then read back for the
                // request.
                String toPath = cache.generateItemPath(key);
                cache.setItemPath(key, toPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, key);
                i.putExtra(EXTRA_TO_PATH, cache.getItemPath(key));
                i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name travels with the request so FileDownloaderReceiver can
                // tell whether a reply belongs to the map that is current when it arrives.
                i.putExtra(EXTRA_CURRENT_FILENAME, currentFilename);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                i.putExtra(EXTRA_OVERWRITE, false);
                {
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                }

                // Goes foreground and counts the dispatch before the downloader is started; the
                // key is then marked pending, so a second call for it returns true at once.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(i);
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }
    
    /**
     * Only items QUEUED or DOWNLOADING are cancelled; the downloader's CANCELLED reply then
     * updates the status and counts down. Other statuses, a null map and an empty key do nothing.
     */
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, key);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                i.putExtra(EXTRA_CURRENT_FILENAME, currentFilename);
                startService(i);
            }
        }
    }
    
    /**
     * Returns true when the key is cached and NetworkUtils reports a network, even if the path is
     * empty or the deletion is still running; otherwise false, with nothing deleted. The deletion
     * result arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isNetworkAvailable()) {
            if (cache.isCached(key)) {
                final String path = cache.getItemPath(key); // Obtain the existing filename
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean result) {
                                if (result) {
                                    cache.setDownloaded(key, false); // Mark the file as not downloaded
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    // Send to other activities via a LocalBroadcastManager
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already missing is treated as deleted: the flags are reset at
                        // once and no DELETED broadcast is sent.
                        cache.setDownloaded(key, false); // Mark the file as not downloaded
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    public String getItemPath(String key) {
        return (cache != null ? cache.getItemPath(key) : "");
    }
    
    public String getItemUri(String key) {
        return (cache != null ? cache.getItemUri(key) : "");
    }
    
    public boolean containsItem(String key) {
        return (cache != null ? cache.containsItem(key) : false);
    }
    
    public boolean isCached(String key) {
        return (cache != null ? cache.isCached(key) : false);
    }
    
    /**
     * These setters change the current map only and do nothing once onDestroy has cleared it.
     */
    public void setItemProgress(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }
    
    /**
     * isSaving is stored as the item's downloaded flag.
     */
    public void setItemSaved(String key, boolean isSaving) {
        if (cache != null) {
            cache.setDownloaded(key, isSaving);
        }
    }
    
    public void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
    	if (cache != null) {
    		cache.setProgressAndStatus(key, progress, status);
    	}
    }
    
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Broadcast of a finished load or merge, carrying the cache file name under EXTRA_FILENAME.
     */
    final void broadcastLoaded(String fromUri) {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, fromUri);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcast of a cancelled save or load, with the file name.
     */
    final void broadcastCancelled(String fromUri) {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_CANCELLED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, fromUri);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }
    /**
     * Sent by download when a cached file is reused instead of downloaded again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, toPath);

        }
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent by the updater receiver; the downloader receiver builds its DOWNLOADED broadcast
     * inline.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_DOWNLOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, toPath);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sent after a successful delete, from deleteItem or from a map's delete listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent;
        {
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_DELETED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, toPath);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * The updater's SAVED action differs from the saver's SAVED action through its
     * AudioCacheUpdater prefix, so neither receiver sees the other's replies.
     */
    private final static String ACTION_UPDATE_COMPLETE = AudioCacheService.class.getPackage().getName() + ".AudioCacheUpdater.broadcast.SAVED";
    private final static String ACTION_UPDATE = AudioCacheService.class.getPackage().getName() + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Extra naming the cache file whose map a download or update belongs to.
     */
    private final static String EXTRA_CURRENT_FILENAME = AudioCacheService.class.getPackage().getName() + ".extra.AUDIO_CACHE_FILENAME";
    private final static String ACTION_UPDATE_CANCELLED = AudioCacheService.class.getPackage().getName() + ".AudioCacheUpdater.broadcast.CANCELLED";
    private final static String ACTION_UPDATE_ERROR = AudioCacheService.class.getPackage().getName() + ".AudioCacheUpdater.broadcast.ERROR";

    /**
     * Sent to FileDownloader by cancelDownload.
     */
    private final static String ACTION_CANCEL = AudioCacheService.class.getPackage().getName() + ".FileDownloader.action.CANCEL";

    /**
     * Handles updater replies for downloads that finished under another cache file. Worked case: a
     * download starts while file a is current, then file b becomes current without the key;
     * DOWNLOADED is then ignored for b's map, the updater runs for a, and COMPLETE here finds the
     * key still pending, removes it and counts down. If b holds the key, the downloader reply
     * already counted down, and COMPLETE only re-broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_COMPLETE.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Fires the caller's autoplay PendingIntent when the reply carries one; a
                    // cancelled one is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }

                    // isPending being true proves the set is non-null here.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        // Send to other activities via a LocalBroadcastManager
                        {
                            broadcastDownloaded(key, toPath);
                        }

                        // Leave the foreground once no download is active
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }
            // Cancelled and failed updates only release the pending key and the foreground count;
            // no broadcast is sent.
            if (ACTION_UPDATE_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if (ACTION_UPDATE_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
