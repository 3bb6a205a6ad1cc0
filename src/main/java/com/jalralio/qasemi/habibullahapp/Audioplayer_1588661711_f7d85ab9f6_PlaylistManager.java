/*
 * Runs playlist work as queued background requests: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. Each request
 * arrives as an intent with an action and extras. It is handled one at a time on the worker thread
 * in onHandleIntent and ends in a local broadcast: loaded, not loaded, expanded, saved or error.
 * Every status change goes through setStatus, which keeps a volatile copy and commits the status
 * name to private SharedPreferences, so static helpers such as isExpanding can read it from any
 * component. The last loaded or expanded playlist is held in a static field that expand and save
 * requests read. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander before the queue reaches that intent.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist} instances in a
 * background thread using intents. The current status is stored in SharedPreferences so that
 * other components can query it, and results are sent as local broadcasts.
 */
public class Audioplayer_1588661711_f7d85ab9f6_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; the cancel action is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.action.CANCEL";

    /**
     * Request extras; the same filename key is reused in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; 0 turns off the age check in loadPlaylist, and a missing
     * extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Array resource IDs are read with getIntExtra, which defaults to 0; an expand request must
     * supply real string-array IDs for all four, since each is passed straight to getStringArray.
     */
    private static final String EXTRA_FILES_ARRAY_RES = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RES = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RES = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RES = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.broadcast.ERROR";

    // extras for broadcasts.
    public static final String EXTRA_STATUS = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id on loaded and expanded broadcasts and on expand errors.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Tracks the current playlist in memory during application execution
     */
    private static Playlist currentPlaylist = null;


    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    // synchronization between threads for status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread and not cleared anywhere in this class, so it
     * stays true for the rest of this service instance, and later load or expand requests handled
     * by it end as cancelled.
     */
    private volatile boolean cancelled;

    // loader and expander can be cancelled from onStartCommand and onDestroy.
    private volatile Playlist.PlaylistFile loader;

    /**
     * Holds the builder of the latest expand request and is not reset afterwards, so a builder
     * cancelled earlier still counts in the load branch's cancellation check.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audioplayer_1588661711_f7d85ab9f6_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {


        // Explicit intent aimed at this service class; a max age of 0 makes loadPlaylist skip the
        // freshness test, so any readable file is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The field serves this service's own broadcasts and onDestroy, while the preference copy lets
     * other components see progress; writing both here keeps them in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns the playlist only when it was read and is fresh enough. Returns null on
     * cancellation, failure, staleness, a missing file or an I/O error. A failure ends as
     * ERROR_LOADING; on cancellation the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        // Stays null on every path except a fresh read, which is how onHandleIntent tells success
        // from failure.
        Playlist result = null;

        // Create the PlaylistFile instance
        loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {

                // The time is taken before load, so the time spent reading is not counted in the
                // file's age.
                long now = System.currentTimeMillis();

                // PlaylistFile instance loads a playlist from a file.
                loader.load(this, filename);

                // No status is set here; onHandleIntent sees the cancelled loader and reports
                // CANCELLED_LOADING.
                if (loader.isCancelled()) {

                    // loading was cancelled

                } else {

                    if (loader.isFailed()) {

                        // nothing usable was read
                        setStatus(PlaylistStatus.ERROR_LOADING);

                    } else {

                        // Playlist was loaded from file
                        long age = now - loader.timestamp;
                        // Example with the default one-day limit of 86,400,000 ms: a file stamped
                        // 25 hours ago has an age of 90,000,000 and is STALE. A timestamp in the
                        // future gives a negative age and is also STALE. With maxAgeInMillis 0 the
                        // whole test is skipped.
                        if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {

                            // Playlist on file is too old
                            setStatus(PlaylistStatus.STALE);

                        } else {

                            // Only this branch fills result; FRESH is set after reading and before
                            // the audio service is told.
                            result = loader.readPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            // hand the loaded playlist to the audio service
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }

            } catch (FileNotFoundException e) {

                // This catch must stay before IOException, its superclass, or the compiler rejects
                // it; keeping it separate lets listeners tell NOT_FOUND from ERROR_LOADING in the
                // not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preference file and STATUS key that saveStatus writes; stored text must be a
        // PlaylistStatus constant name, because valueOf is used.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the preference file name with a trailing dot appended.
     */
    public static String getKeyPrefix() {
        return "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, possibly while the worker is still loading
     * or expanding; it only flags those tasks and does not wait for them.
     */
    @Override
    public void onDestroy() {

        // stage cancellation for long-running tasks

        if (this.status != PlaylistStatus.SAVING && loader != null) {
            // The loader is flagged only while the status is not SAVING, because savePlaylist
            // reuses this same field and a save in progress is left unflagged.
            if (loader.isPending() || loader.isRunning()) {

                // soft cancellation for the loader
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the status.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();

    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a save queued after
        // an expand sees the playlist that expand produced.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // request until a result status replaces it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age of cached Playlist.
                // After this duration, the status is set to STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);

                // A null or empty filename fails without creating a loader; when it was null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);

                } else {

                    // Initialize the Playlist instance for use by application.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // check for user interruption (cancel)
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        // Cancellation is checked before the null result, since a cancelled load
                        // also returns null and would otherwise be reported as not loaded with
                        // status LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

                    } else if (playlist == null) {

                        // not loaded
                        // Send an notice intended for whoever might be listening.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name carried here is what loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);

                    } else {

                        // playlist available, Send an broadcast intended for
                        // whoever might be listening.
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only on success, so a failed
                        // load keeps the previous one.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loaded);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of this branch works on one playlist
                // even if another component calls setCurrentPlaylist meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);

                } else {

                    final String playlistId = sourcePlaylist.id;
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_ARRAY_RES, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // still passes this test and then fails inside savePlaylist with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // The cancel flag is checked before any resource is read; the return skips the
                    // rest of the branch.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;

                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // create expander
                            this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                // load resources
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                // copy the settings of the current playlist
                                this.expander.description = sourcePlaylist.description;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.category = sourcePlaylist.category;
                                // expand playlist
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // the expander may have been cancelled meanwhile
                    if (this.expander != null && this.expander.isCancelled()) {

                        // A cancel during addTracks or build is caught here even when a playlist
                        // came back.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    } else if (playlist == null) {

                        // Reached when getResources gave null or the builder returned no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    } else {
                        // the task of expansion completed successfully

                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the source playlist, before currentPlaylist
                        // is switched to the expanded one below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Send an broadcast intended for whoever might be listening.
                        if (playlist != null) {

                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(expanded);
                        }
                        // save the expanded playlist if requested in intent
                        if (save) {
                            // Saving runs in this same request after the expanded broadcast, so
                            // listeners see EXPANDED first and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds at this moment; a null playlist or a
                // missing filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by save requests and expand-then-save. Success sets SAVED and sends the saved
     * broadcast; every other path, including an IOException, falls through to ERROR_SAVING and an
     * error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // check for valid filename and Playlist
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so a cancel intent can reach it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // Returning here keeps the error steps below from running after a successful
                    // save.
                    return;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The status name is read from the field when the broadcast is sent, so callers set the
     * failure status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Send an broadcast intended for
        // whoever might be listening.
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * commit writes synchronously and blocks the worker until the value is stored, so a component
     * that calls readStatus after a broadcast sees the matching status.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.jalralio.qasemi.habibullahapp.Audioplayer_1588661711_f7d85ab9f6.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            // open/prepare for edit and save the Playlist update status value
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit the edits to the store synchronously on this thread
                editor.commit();
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this service and by other components in the
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void sendSavedBroadcast(String filename) {
        // Send an notice intended for
        // whoever might be listening.

        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);

        saved.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(saved);

    }

    /**
     * Lets other components set the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so they work without a running
     * service instance; the stored value persists until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1588661711_f7d85ab9f6_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread for each start request before IntentService queues it, which lets a
     * cancel reach a load or expand already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // detect cancellation and immediately stage a polite shutdown
        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                this.cancelled = true;

                // The loader is flagged by setting its state directly, while the expander has its
                // own cancel call.
                if (this.loader != null) {
                    // soft cancellation for loader
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    // expander has cancellation api
                    this.expander.cancel();
                }

                // The cancel intent is still passed to super below and queued; its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
