/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each step is recorded as a PlaylistStatus in private shared preferences, and each
 * outcome is reported through local broadcasts whose actions share getActionPrefix. Loading reads
 * a Playlist.PlaylistFile, checks its age and hands the result to AudioService. Expanding rebuilds
 * the static current playlist with tracks from four string-array resources and can then save it;
 * saving writes the current playlist to a file. The static currentPlaylist carries playlists
 * between these jobs and other callers, and a CANCEL intent is handled in onStartCommand, ahead of
 * the queue, from the main thread.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588661256_84325f9dd1_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers; it is set by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The file job in progress, for both loading and saving, kept in a field so onStartCommand and
     * onDestroy can mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The builder in progress during EXPAND, kept in a field for the same cross-thread
     * cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
     * and the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1588661256_84325f9dd1_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audioplayer_1588661256_84325f9dd1_PlaylistManager");
    }

    /**
     * Builds a LOAD request for filename; the max age of 0 turns the age check off so a file of
     * any age loads, whereas an intent without this extra gets one day from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.action.LOAD", null, context, Audioplayer_1588661256_84325f9dd1_PlaylistManager.class);
        intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or is not found. A failed load
     * ends as ERROR_LOADING; a cancelled one leaves the status at LOADING for the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load starts so that a concurrent CANCEL can
        // reach it.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    // For example, with the one-day default of 86,400,000 ms, a file stamped two
                    // hours earlier gives an age of 7,200,000 and loads as FRESH, while one
                    // stamped 25 hours earlier gives 90,000,000 and is STALE.
                    long age = now - this.loader.timestamp;
                    // A positive max age rejects playlists older than it (or dated in the future)
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can hear of a load that then ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A missing key gives UNKNOWN. A stored string that is not a constant name makes valueOf
     * throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preference file and STATUS key that putStatusPref writes, so any component
        // in the app can read the worker's progress.
        SharedPreferences preferences = context.getSharedPreferences("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This matches the start of the action and broadcast names only. The extra keys use the
     * shorter "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra." prefix.
     */
    public static String getActionPrefix() {
        return "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1" + ".PlaylistManager.";
    }

    /**
     * Other code sets the playlist that EXPAND and SAVE work on; if it is null when those intents
     * run, they end as ERROR_EXPANDING or ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588661256_84325f9dd1_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1588661256_84325f9dd1_PlaylistManager.currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name ends the save before any file work, with
        // ERROR_SAVING and an error broadcast that leaves out a null name.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before writing, which also stops onDestroy from cancelling this loader
        // mid-write.
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving so that CANCEL can reach the write as well.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These checks read the stored status, not the field, so they work from any context in the app
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every status change goes through here, so the field used by broadcasts and the value seen by
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the name is checked, so isLoadingOrExpanding reports true
            // from the moment the job starts.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after the load and wins over its result, so even a playlist
            // that did load ends as CANCELLED_LOADING with no loaded broadcast.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // The broadcast carries the current status: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastPlaylistNotLoaded(filename);
            }
        } else {
            if ("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared current playlist, not on a file.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept now so that error broadcasts can name the playlist being
                // expanded.
                String originalId = playlist.id;
                // Each of the four resource ids defaults to 0 when its extra is missing; the
                // arrays go to addTracks in the order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME");
                // A save needs the flag set and a name that is not empty; a null name still passes
                // this test and is then rejected inside savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder copies the id, title and metadata of the current playlist,
                        // so the expanded playlist keeps its identity while its tracks come only
                        // from the four resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL that arrived during addTracks or build is caught here and beats a
                // playlist that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
                // Order matters: EXPANDED is stored, then the broadcast makes the new playlist
                // current, and only after that may savePlaylist move the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
                return;
            }
            if ("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.action.SAVE".equals(action)) {
                // The current playlist is saved as it stands; savePlaylist rejects a null playlist
                // or an empty name.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // A CANCEL has already done its work in onStartCommand by the time it reaches the
            // queue, so nothing is left to do here.
            if ("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the one just loaded.
            currentPlaylist = playlist;
            intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Callers must call setStatus first, because the broadcast reports the status field's current
     * value; either argument may be null and is then left out.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (originalPlaylistId != null) {
            intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, as in broadcastPlaylistLoaded, so receivers see the
            // expanded playlist.
            currentPlaylist = newPlaylist;
            intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled when the service goes away, except
        // while the status is SAVING, so a write in progress is not cut short by this check.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the job the worker is busy with instead of waiting behind it.
        if (intent != null && "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661256_84325f9dd1.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent returns at once when
        // it gets it.
        return super.onStartCommand(intent, flags, startId);
    }
}
