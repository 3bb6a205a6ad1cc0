/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. A load reads a playlist file and may reject it by age; an expand rebuilds the current
 * playlist with tracks from four string-array resources and may then save it; a save writes the
 * current playlist to a file. The latest playlist lives in a static field that package components
 * reach through static accessors, and each status change is persisted in private SharedPreferences
 * so static queries work without a service instance.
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

public class Audioplayer_1588662359_48fc26a0ce_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the
     * "STATUS" key; readStatus and saveStatus must use the same name.
     */
    private static final String PREFERENCES_NAME = "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.jalralio.qasemi.habibullahapp.Audioplayer_1588662359_48fc26a0ce.PlaylistManager.broadcast.ERROR";

    /**
     * These four fields are written on the worker thread in onHandleIntent and read or changed
     * from onStartCommand and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives any one service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers in the same process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1588662359_48fc26a0ce_PlaylistManager() {
        super("Audioplayer_1588662359_48fc26a0ce_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the age check in loadPlaylist, so a file loaded through
     * this intent is never rejected as stale. The one-day default in onHandleIntent applies only
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588662359_48fc26a0ce_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the file opened, was not too old and was read. In every other
     * case it returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled open leaves status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

        Playlist result = null;

        // Store a new file loader instance in a member field so we can cancel
        // it if this service is asked to stop.
        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {

            try {

                // Open the file; its age is checked below if maxAgeMilliSecs is positive.
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);

                if (!(fileLoader.isCancelled() || fileLoader.isFailed())) {
                    // Example: now = 10,000 and timestamp = 4,000 gives 6,000 ms. With a max age of
                    // 5,000 the file is too old. A negative value means timestamp is later than now,
                    // and that also counts as too old.
                    long milliSecsSinceSave = now - fileLoader.timestamp;
                    // With maxAgeMilliSecs of 0, as createLoadIntent sets it, the left operand is
                    // false and the file is accepted whatever its timestamp.
                    boolean fileIsTooOld = (maxAgeMilliSecs > 0L)
                            && (milliSecsSinceSave < 0L || milliSecsSinceSave > maxAgeMilliSecs);
                    if (!fileIsTooOld) {

                        // If the open was cancelled or failed, readPlaylist() is never called and the
                        // result stays null.
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it. A missing key yields
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(str);
        }

        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588662359_48fc26a0ce_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Validates its inputs first. A null playlist or a null or empty name sets ERROR_SAVING and
     * sends an error broadcast without touching any file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null
                || fileName == null || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Store a new file loader instance in a member field so we can cancel
            // it if this service is asked to stop.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null) {

                try {

                    // The save runs synchronously on the calling worker thread. SAVED is set and
                    // broadcast only if it returns without an IOException.
                    fileLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The in-memory field is updated before the value is persisted. broadcastError and the
     * NOT_LOADED broadcast read the field, so setStatus must come before them.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        // Send the broadcast using the support-lib compatible broadcast manager
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the service
                // moves on to the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the intent so receivers can tell which operation failed.
     * File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the broadcast using the support-lib compatible broadcast manager
        broadcastManager.sendBroadcast(intent);
    }

    // Expose the current playlist. Used by other components in this package.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Like the two checks below, this reads the persisted status rather than an in-memory
        // field, so it reflects the last setStatus call made by any instance.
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

    @Override
    public void onCreate() {
        super.onCreate();

        // Use the support-library compatible broadcast manager for the local broadcasts sent
        // by this class
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If the service is stopped while the loader or builder is still running,
        // tell it to stop as well.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {

            // Cancellation is signalled by setting the loader's state field directly; the builder
            // instead exposes cancel().
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {

            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name is reported as ERROR_LOADING with an error broadcast;
                // loadPlaylist is not called.
                if (fileName == null || "".equals(fileName)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {

                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Report the result, unless a stop request has been received.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (builder != null && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist != null) {

                        // Broadcast the successfully loaded playlist so any other
                        // components listening for it in their onReceive() methods can load it.
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Write the playlist in the member field so other components can
                            // read it.
                            currentPlaylist = playlist;

                            // Put some of its attributes in the intent anyway.
                            bIntent.putExtra(EXTRA_FILENAME, fileName);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Send the broadcast using the support-lib compatible broadcast manager
                            broadcastManager.sendBroadcast(bIntent);
                        }

                    } else { // the file was stale, missing or could not be read

                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status set in loadPlaylist, for example STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, fileName);

                        // Send the broadcast using the support-lib compatible broadcast manager
                        broadcastManager.sendBroadcast(bIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copies the shared static into a local. The null check and the build below then
                // use the same instance even after the static is replaced by the expanded
                // playlist.
                final Playlist currentPlaylist = Audioplayer_1588662359_48fc26a0ce_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    String playlistId = currentPlaylist.id;

                    // All four array resource ids must be supplied. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: fileName "" gives false whatever the extra says. A null fileName
                    // with the extra true gives true, and savePlaylist then sets ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(fileName)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel received before the build starts ends the request here with
                    // CANCELLED_EXPANDING, using the id of the playlist being expanded.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The new playlist keeps the current playlist's id and title.
                            // Description, image URL, author and category are copied below, and
                            // the tracks come from the resources.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                builder.description = currentPlaylist.description;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builder.author = currentPlaylist.author;
                                builder.category = currentPlaylist.category;

                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Report the result, unless a stop request has been received.
                    if (builder != null && builder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // Broadcast the newly expanded playlist
                        if (expandedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Write the playlist in the member field so other components can
                            // read it.
                            Audioplayer_1588662359_48fc26a0ce_PlaylistManager.currentPlaylist = expandedPlaylist;

                            // Put some of its attributes in the intent anyway.
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Send the broadcast using the support-lib compatible broadcast manager
                            broadcastManager.sendBroadcast(bIntent);
                        }

                        // Saving happens after EXPANDED is broadcast and sets its own SAVING then
                        // SAVED or ERROR_SAVING, so the persisted status ends as a save status.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever the static holds at this moment. A null playlist ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    // Set the flag that indicates the service must stop as soon as possible.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If this intent contains a stop request, set the flag and tell the loader or builder to
        // stop also.
        if (intent != null) {

            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. A cancel
            // therefore reaches the running loader or builder at once instead of waiting behind
            // queued work.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf leads to onDestroy, which cancels the loader or builder again if it is
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued. onHandleIntent later receives it and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
