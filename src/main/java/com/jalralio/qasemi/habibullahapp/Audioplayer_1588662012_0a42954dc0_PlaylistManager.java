/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each job records its progress through setStatus, which
 * sets a volatile field and also writes the status to SharedPreferences, so the static readStatus
 * helpers can query it from any ContextWrapper. Results go out as local broadcasts carrying the
 * status name, filename or playlist id. A loaded or expanded playlist is kept in the static
 * loadedPlaylist, which is the input for later EXPAND and SAVE requests. Cancellation arrives on
 * the main thread through onStartCommand, and the worker sees it through the volatile fields.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588662012_0a42954dc0_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it, and it is copied into every
     * error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current file loader, replaced by each load or save; the worker thread and the main-thread
     * cancel and destroy paths all use it, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder for the running EXPAND job, or null before the first one; calling cancel() on it is
     * how an expansion in progress is stopped.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared, so every LOAD or EXPAND that this instance handles
     * afterwards reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; broadcasts sent through it are delivered only within this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1588662012_0a42954dc0_PlaylistManager() {
        super("Audioplayer_1588662012_0a42954dc0_PlaylistManager");
    }

    /**
     * Shared leading part of the ACTION_ strings below; the EXTRA_ keys use a different prefix and
     * do not start with it.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent is queued for
        // onHandleIntent, so a CANCEL can reach a job still running on the worker thread; if it
        // were handled in onHandleIntent it would only be seen after that job finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The LOAD path checks loader.isCancelled() after loading; the cancelled flag
                    // covers the case where no loader exists yet.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress when the service
        // is destroyed is left alone; pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; getLoadIntent sends 0, which
                // accepts any age.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError omits
                // the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Checked after the load returns. If a cancel arrived during loading, no
                    // loaded broadcast is sent and loadedPlaylist is not updated, although
                    // loadPlaylist may already have set FRESH and called
                    // AudioService.onPlaylistLoaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist leaves the status as STALE, NOT_FOUND or ERROR_LOADING.
                        // The broadcast carries it so receivers can tell which.
                        if (playlist == null) {
							Intent notLoaded = new Intent();
							notLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                        notLoaded.putExtra(EXTRA_STATUS, status.name());
	                        notLoaded.putExtra(EXTRA_FILENAME, filename);
	                        broadcaster.sendBroadcast(notLoaded);
						} else {
                            // broadcastPlaylistLoaded also stores the playlist as loadedPlaylist,
                            // making it the input of later EXPAND and SAVE requests.
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last successful LOAD or EXPAND, or setLoadedPlaylist, left
                // in the static field; if there is none, the job ends in ERROR_EXPANDING with no
                // playlist id.
                Playlist expandablePlaylist = loadedPlaylist;
                Playlist playlist = null;
                if (expandablePlaylist != null) {
                    // Each id is passed to getStringArray below, so each must name a string array
                    // resource; 0 is used when an extra is missing.
                    final int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename that is not empty;
                    // a null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveFile = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        expanderCancelled(expandablePlaylist);
                        return;
                    }
                    else {
                        if (expandablePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder is created with the old playlist's id and title and
                                // copies its description, category, author and image URL; only the
                                // tracks come from the resource arrays.
                                expander = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.title);
                                if (expander != null) {
                                    final String[] filenames = resources.getStringArray(filenamesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.description = expandablePlaylist.description;
                                    expander.category = expandablePlaylist.category;
                                    expander.author = expandablePlaylist.author;
                                    expander.imageUrl = expandablePlaylist.imageUrl;
                                    playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                            // null if there were no resources
                        }
                        // null if the playlist to be expanded was lost
                    }
                    // A cancel that arrived while tracks were being added drops the built
                    // playlist. The status becomes CANCELLED_EXPANDING, and neither loadedPlaylist
                    // nor AudioService is updated.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            expanderCancelled(expandablePlaylist);
                            return;
                        }
                    }
                    if (playlist != null) {
                        playlistExpanded(playlist, expandablePlaylist, saveFile, filename);
                    }
                    else {
                        expanderError(expandablePlaylist);
                    }
                }
                else {
                    expanderError(null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static loadedPlaylist, not anything carried in the intent; if no
                // playlist is loaded, the result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        // Every path that does not reach the successful return falls through to the ERROR_SAVING
        // broadcast below: a null playlist, a null or empty filename, or an IOException from save.
        if (p == null || filename == null || "".equals(filename)) {}
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader; because status is SAVING at this point, onDestroy does
            // not cancel it.
            loader = new Playlist.PlaylistFile(p);
            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Cancelled and failed expansions send the same error broadcast and differ only in the status
     * name; the playlist id is added when there was a playlist to expand.
     */
    private void expanderCancelled(Playlist currentPlaylist) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, (currentPlaylist != null ? currentPlaylist.id : null));
    }

    private void expanderError(Playlist currentPlaylist) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, (currentPlaylist != null ? currentPlaylist.id : null));
    }

    /**
     * AudioService is given the old playlist, and the broadcast then makes the expanded playlist
     * the new loadedPlaylist. A requested save comes last, and its status, SAVED or ERROR_SAVING,
     * overwrites EXPANDED.
     */
    private void playlistExpanded(Playlist expandedPlaylist, Playlist oldPlaylist, boolean saveFile, String filename) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(oldPlaylist);
        broadcastPlaylistExpanded(expandedPlaylist);
        if (saveFile) {
            savePlaylist(expandedPlaylist, filename);
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. Otherwise it returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader
     * was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                    // which is fresh under the one-day default. A timestamp later than now gives a
                    // negative age, which counts as stale unless the max age is zero or less.
                    long age_millis = now - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxPlaylistAge <= 0 || (age_millis >= 0 && age_millis <= maxPlaylistAge)) {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * 86,400,000 ms, the default maximum playlist age for LOAD.
     */
    private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    // Action Strings
    public static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.action.CANCEL";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager.broadcast.ERROR";

    // Extra Strings (Secondary Keys)
    public static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Other Strings (Tertiary Keys)
    public static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is shared through getLoadedPlaylist and
     * setLoadedPlaylist; in this class it is written only through setLoadedPlaylist, which the
     * loaded and expanded broadcasts call.
     */
    private static Playlist loadedPlaylist;

    private static final String LOAD_EXPAND_STATUS_KEY = "STATUS";
    /**
     * Name of the SharedPreferences file that holds the status under LOAD_EXPAND_STATUS_KEY.
     */
    private static final String LOAD_EXPAND_STATUS_SHARED_PREF = "com.example.audioplayer.Audioplayer_1588662012_0a42954dc0.PlaylistManager";

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Builds a LOAD request with a max age of 0, so the stored playlist is used however old it is.
     */
    static Intent getLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1588662012_0a42954dc0_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1588662012_0a42954dc0_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588662012_0a42954dc0_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1588662012_0a42954dc0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Errors always carry the status name; filename and playlist id are added only when they are
     * not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Stores the playlist before sending, so a receiver that calls getLoadedPlaylist already gets
     * it; p must not be null because its id is read.
     */
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(p);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(p);
        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Every status change is written to SharedPreferences as well as to the field, so readStatus
     * sees it from outside the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(LOAD_EXPAND_STATUS_KEY, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(LOAD_EXPAND_STATUS_SHARED_PREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, newStatus.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // saved before the job continues.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written, and otherwise the enum constant named by
     * the stored string. The stored value remains after the service stops, so this reports the
     * last status written, such as SAVED or an error status.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(LOAD_EXPAND_STATUS_SHARED_PREF, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(LOAD_EXPAND_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(LOAD_EXPAND_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
}
