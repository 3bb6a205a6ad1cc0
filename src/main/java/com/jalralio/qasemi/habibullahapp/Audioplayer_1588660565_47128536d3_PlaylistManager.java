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
 * An {@link IntentService} subclass for managing the loading, expanding and saving of
 * {@link Playlist}s. The file in which the playlist is stored or is to be stored is
 * specified by the full path name in the <i>FILENAME</i> extra of the {@link Intent}
 * supplied to the service when it is started. The extra may be specified either in the
 * <i>ACTION_LOAD</i> or <i>ACTION_EXPAND</i> or <i>ACTION_SAVE</i> intents.
 * <p>
 * If the file is found, then a timestamp on the file is used to determine if the loaded
 * list is too old. If so, no attempt is made to use it and <i>getStatus</i> returns
 * PlaylistStatus.STALE.
 * <p>
 * <i>onHandleIntent</i> does not load, expand or save the playlist itself. Rather, it
 * uses the <i>PlaylistFile</i> and <i>PlaylistBuilder</i> classes to do those jobs, and
 * it broadcasts the appropriate results after these jobs end. If saving the playlist
 * after expanding, <i>onHandleIntent</i> uses the <i>savePlaylist</i> method.
 */
public class Audioplayer_1588660565_47128536d3_PlaylistManager extends IntentService
{
    // The current playlist, set once loading or expanding succeeds.
    private static Playlist currentPlaylist = null;

    // Maximum playlist age of one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;


    // Used to save and load the playlist status
    private static final String STATUS = "STATUS";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager";

    /**
     * An identifier for an intent that loads a playlist.
     */
    private static final String ACTION_LOAD =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.action.LOAD";

    /**
     * An identifier for an intent that expands the current playlist.
     *
     * <p>
     * The following extras are read:
     * <ul>
     *    <li><i>FILES_RES_ID</i> - The string array resource with the tracks.</li>
     *    <li><i>TITLES_RES_ID</i> - The string array resource with the track titles.</li>
     *    <li><i>DESCRIPTIONS_RES_ID</i> - The string array resource with the track
     * descriptions.</li>
     *    <li><i>TRACK_TYPES_RES_ID</i> - The string array resource with the track types.</li>
     *    <li><i>FILENAME</i> - The file name, including the path, to save the resulting
     * playlist.</li>
     *    <li><i>SAVE_AFTER_EXPANDING</i> - If true, save the playlist after expanding it.
     * An empty file name turns saving off.</li>
     * </ul></p>
     */
    private static final String ACTION_EXPAND =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.action.EXPAND";

    /**
     * An identifier for an intent that saves the current playlist to the file named in
     * the <i>FILENAME</i> extra.
     */
    private static final String ACTION_SAVE =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.action.SAVE";

    /**
     * An identifier for an intent that cancels a running operation.<p>
     *
     * No extras are needed.</p>
     */
    private static final String ACTION_CANCEL =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.action.CANCEL";

    /**
     * An identifier used to extract the id of the playlist.
     */
    public static final String PLAYLIST_ID =
        "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An identifier used to extract the status of the playlist.
     */
    public static final String STATUS_EXTRA =
        "com.example.audioapp.PlaylistManager.extra.STATUS";

    /**
     * An intent identifier to extract the filename of the playlist input or output.
     */
    public static final String FILENAME =
        "com.example.audioapp.PlaylistManager.extra.FILENAME";

    /**
     * An identifier used to extract the id of the string array resource with the tracks.
     */
    private static final String FILES_RES_ID =
        "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";


    /**
     * An identifier used to extract the id of the string array resource with the track
     * titles.
     */
    private static final String TITLES_RES_ID =
        "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";


    /**
     * An identifier used to extract the id of the descriptions of the tracks.
     */
    private static final String DESCRIPTIONS_RES_ID =
        "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An identifier used to extract the id of the types of the tracks.
     */
    private static final String TRACK_TYPES_RES_ID =
        "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An identifier used to extract the flag that tells whether a playlist must be saved
     * after expanding it.
     */
    private static final String SAVE_AFTER_EXPANDING =
        "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent identifier for the maximum age, in milliseconds, of a playlist to load.
     */
    private static final String MAX_AGE_MILLISECS =
        "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An intent identifier indicating that the playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An intent identifier indicating that the playlist has been loaded successfully.
     */
    public static final String ACTION_PLAYLIST_LOADED =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An intent identifier indicating that the playlist could not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent identifier indicating that the playlist has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent identifier indicating that there's been an error.
     */
    public static final String ACTION_ERROR =
        "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.broadcast.ERROR";

    // Local broadcaster used to report the results.
    private LocalBroadcastManager broadcaster;

    // The status of the current operation.
    private volatile PlaylistStatus status;

    // Set when a cancel request arrives.
    private volatile boolean cancelled;

    // Loads and saves the playlist files.
    private volatile Playlist.PlaylistFile loader;

    // Expands the current playlist.
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Instantiates the service, using the class name as the worker name.
     */
    public Audioplayer_1588660565_47128536d3_PlaylistManager()
    {
        // IntentService runs onHandleIntent for one intent at a time on a single worker thread, so
        // load, expand and save never overlap within one instance.
        super(Audioplayer_1588660565_47128536d3_PlaylistManager.class.getSimpleName());
        // This sets only the in-memory value. Nothing is written to the shared preferences until
        // setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    /*
     * Construct the intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588660565_47128536d3_PlaylistManager.class);
        result.putExtra(FILENAME, fileName);
        // A zero age turns the staleness check off, so playlists loaded through this intent are
        // never rejected as STALE. The one-day default applies only when the extra is absent.
        result.putExtra(MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /*
     * Loads the playlist from the given file. A positive maximum age rejects
     * playlists older than that.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        // Create the loader object
        if (null == (loader = new Playlist.PlaylistFile())) return null;

        // Stays null on every failure path, including cancel, stale and exceptions, and
        // onHandleIntent reports that as not loaded.
        Playlist result = null;
        try
        {
            // Taken before loading, so the time the load itself takes does not count toward the
            // age.
            long startTimeMillisecs = System.currentTimeMillis();
            loader.load(this, fileName);

            // Give up if the loading was cancelled or failed
            long createTimeMillisecs = loader.timestamp;
            // A failed load ends as ERROR_LOADING; a cancelled one is reported by onHandleIntent.
            if (loader.isCancelled() || loader.isFailed())
            {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // Playlist too old?
            long ageMillisecs = startTimeMillisecs - createTimeMillisecs;
            // A negative age means the file timestamp is later than the start time, which also
            // counts as stale. Example: with a max age of 86400000 and a file written 90000000 ms
            // before the start, the age exceeds the limit and the playlist is rejected.
            if (maxAgeMillisecs > 0 &&
                    (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            // Read the loaded playlist.
            result = loader.readPlaylist(this);
            // The playlist becomes current only later, in broadcastPlaylistLoaded, and only if the
            // load was not cancelled.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException catch, since FileNotFoundException is a
            // subclass and Java rejects a catch that can never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /*
     * Loads the status of a playlist which we had saved with the SharedPreferences
     * in this class. If no such info is found, then we return PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returned when nothing has been stored yet under STATUS.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Use '0' for the mode flags.
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS))
        {
            // Stored values are enum constant names, so renaming a PlaylistStatus constant makes
            // valueOf throw IllegalArgumentException for a value stored under the old name.
            result = PlaylistStatus.valueOf(sharedPref.getString(STATUS, result.name()));
        }
        return result;
    }

    /**
     * Gets the prefix of the identifiers used by this service.
     * @return the prefix that the identifiers of this service start off with.
     */
    public static String getPrefix()
    {
        // Matches the start of the action and broadcast identifiers. The extra keys use a shorter
        // prefix and do not start with it.
        return
                "com.example.audioapp.Audioplayer_1588660565_47128536d3.PlaylistManager.";
    }

    /*
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the playlist outlives any one service instance and is shared by every caller
        // in the process.
        currentPlaylist = playlist;
    }

    /*
     * Saves the new playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Prepare to handle error
        if (playlist == null || filename == null || "".equals(filename))
        {
            // A missing playlist or file name is reported like a failed save. With a null file
            // name the error broadcast carries no FILENAME extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Create the saver object
        if (null == (loader = new Playlist.PlaylistFile(playlist))) return;
        try
        {
            // The loader field now holds the saver, so onDestroy sees this save and leaves it
            // running while status is SAVING.
            loader.save(this, filename);
            // Set only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * Sets the current status and stores it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // Every status change is persisted at once, so the static getStatus, isExpanding and
        // related checks see it from other components.
        status = newStatus;
        saveStatus(STATUS, status);
    }

    /*
     * Reports that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Attach the file name of the playlist
        intent.putExtra(FILENAME, filename);

        // Broadcast the intent
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Saves the status of a playlist to the SharedPreferences in
     * this class.
     */
    private void saveStatus(String identifier, PlaylistStatus value)
    {
        // Use '0' for the mode flags.
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(identifier, value.name());
                // commit writes synchronously. setStatus is only reached from onHandleIntent,
                // which runs on the worker thread.
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts an error condition.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Reads status at send time, so callers must set the failure status before calling this.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Attach the status and, if known, the file name and playlist id
        intent.putExtra(STATUS_EXTRA, status.name());
        // Null values are left out, so receivers must check for the extra rather than expect a
        // null.
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);

        // Broadcast the intent
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Allows other threads to get a copy of the right playlist object.
     */
    static Playlist getCurrentPlaylist()
    {
        // Returns the shared instance itself. The load and expand broadcasts replace it.
        return currentPlaylist;
    }

    /*
     * Returns true if we're currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status rather than the in-memory field, so it works without a running
        // service instance.
        PlaylistStatus playlistStatus = getStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /*
     * Returns true if we're concurrently loading or expanding the playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);

        //  Are we loading or expanding the playlist?
        if (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /*
     * Returns true if we're concurrently saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);

        //  Are we saving or expanding the playlist?
        if (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /*
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since onCreate runs before onStartCommand. Every
        // broadcast helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Cancel a running file operation, unless a save is in progress.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

        // Stop a running playlist expansion.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        // A running load or expansion is cancelled above, but a save is left to finish writing its
        // file.
        super.onDestroy();
    }

    /*
     *  @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Initialize the playlist
                setStatus(PlaylistStatus.LOADING);
                // Without a MAX_AGE_MILLISECS extra the age limit is one day. createLoadIntent
                // always sends 0, which disables it.
                String filename = intent.getStringExtra(FILENAME);

                // Stop loading if the filename is null or empty
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the old playlist of a non-null filename.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // But if the loading was cancelled...
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // Cancellation overrides the result. A loaded playlist is then not made
                        // current and is reported as CANCELLED_LOADING, even though AudioService
                        // was already given it inside loadPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    // Broadcast the result, success or failure.
                    else if (playlist != null)
                        broadcastPlaylistLoaded(playlist, filename);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Stored first, so isExpanding and the other checks report EXPANDING for the whole
                // operation.
                setStatus(PlaylistStatus.EXPANDING);

                // Use the current playlist to expand the list. There is nothing to
                // expand without a current playlist.
                Playlist old = currentPlaylist;
                // Read once, so the whole expansion works from this snapshot even if
                // currentPlaylist is replaced meanwhile.
                if (old == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = old.id;
                    // Missing resource extras default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException in expandPlaylist.
                    int fileResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // An empty file name turns saving off. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist, unless cancelled. Set playlist if successful.
                    Playlist playlist;
                    // Checked only before expanding. A cancel that arrives during expansion is
                    // caught through expander.isCancelled() below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        playlist = null;
                        return;
                    }
                    else
                        playlist = expandPlaylist(old,
                                fileResId, titlesResId, descriptionsResId, typesResId);

                    // Broadcast the result, success or failure.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // Report success and broadcast the playlist to any waiting threads.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion.
                        // currentPlaylist switches to the new one inside
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(old);
                        broadcastPlaylistExpanded(playlist);

                        // If requested, save the playlist after expanding it.
                        if (saveAfter)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. With no current playlist it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    /*
     * @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives. onHandleIntent would queue the cancel behind the operation it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel the current operation.
                cancelled = true;
                // The fields are volatile, so the worker thread sees these writes.
                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Expands the current playlist by adding new items from the given string array
     * resources. Returns a newly-created playlist.
     */
    private Playlist expandPlaylist(Playlist old,
                                    int fileResId, int titlesResId, int descriptionsResId,
                                    int typesResId)
    {
        Playlist result = null;
        Resources resources = getResources();
        if (resources != null)
        {
            // Stored in the field before the work starts, so a cancel from onStartCommand or
            // onDestroy can reach it.
            expander = new Playlist.PlaylistBuilder(old.id, old.title);
            if (expander != null)
            {
                // Each call throws Resources.NotFoundException for an id that is not a string
                // array resource.
                String[] files = resources.getStringArray(fileResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(typesResId);

                // Carry the settings of the old playlist over to the builder.
                Playlist.PlaylistBuilder builder = expander;
                // Assigned by reference, so the builder starts out sharing these objects with the
                // old playlist.
                builder.description = old.description;
                builder.imageUrl = old.imageUrl;
                builder.author = old.author;
                builder.category = old.category;

                result = builder.addTracks(files, titles, descriptions, types).build();
            }
        }
        return result;
    }

    /*
     * Broadcasts the fact that the playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Make it the current playlist and attach its file name and id
        currentPlaylist = playlist;
        // currentPlaylist is already replaced above, so a receiver calling getCurrentPlaylist gets
        // this playlist.
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);

        // Broadcast the intent
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Broadcasts the fact that the playlist was not loaded successfully.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        // Reached when loadPlaylist returned null. Status then holds NOT_FOUND, STALE or
        // ERROR_LOADING.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Attach the status and the file name.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME, filename);

        // Broadcast the intent
        broadcaster.sendBroadcast(intent);
    }


    /*
     * Broadcasts the fact that the playlist has been expanded into a new playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Make it the current playlist and attach its id
        currentPlaylist = playlist;
        // As with loading, currentPlaylist is replaced before the broadcast goes out.
        intent.putExtra(PLAYLIST_ID, playlist.id);

        // Broadcast the intent
        broadcaster.sendBroadcast(intent);
    }
}
