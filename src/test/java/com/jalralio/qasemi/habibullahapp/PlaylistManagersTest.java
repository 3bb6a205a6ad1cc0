/*
 * Runs one suite against each listed playlist service class. The classes are found by reflection
 * because their prefix getters, status readers and current-playlist accessors differ in name. Each
 * parameter row gives the class name, its prefix getter, its extra-key prefix, its status reader
 * and the suffix of its get and set accessors. Requests are built as explicit intents and run
 * through Host. Results are checked through the stored status, the current playlist and the local
 * broadcasts, kept in order.
 */
package com.jalralio.qasemi.habibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The jobs of the five playlist services, each run from its intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix used to find each class by name.
     */
    private static final String APP = "com.jalralio.qasemi.habibullahapp.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row lists the class name, prefix getter, extra prefix, status reader and accessor
        // suffix; the first entry also names the test run.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1588660565_47128536d3_PlaylistManager", "getPrefix", "com.example.audioapp.PlaylistManager.extra.", "getStatus", "CurrentPlaylist"},
                {"Audioplayer_1588661256_84325f9dd1_PlaylistManager", "getActionPrefix", APP + "PlaylistManager.extra.", "readStatus", "CurrentPlaylist"},
                {"Audioplayer_1588661711_f7d85ab9f6_PlaylistManager", "getKeyPrefix", APP + "PlaylistManager.extra.", "readStatus", "CurrentPlaylist"},
                {"Audioplayer_1588662012_0a42954dc0_PlaylistManager", "getActionPrefix", "com.example.audioplayer.PlaylistManager.extra.", "readStatus", "LoadedPlaylist"},
                {"Audioplayer_1588662359_48fc26a0ce_PlaylistManager", "getPackagePrefix", APP + "PlaylistManager.extra.", "readStatus", "CurrentPlaylist"},
        });
    }

    private final Class<?> manager;
    private final String prefix;
    private final String extra;
    private final String statusReader;
    private final String playlistName;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(String name, String prefixGetter, String extra, String statusReader,
                                String playlistName) throws Exception {
        this.manager = Class.forName(APP + name);
        // The getter is static and is invoked with a null target; its result heads every action
        // and broadcast name.
        this.prefix = (String) manager.getMethod(prefixGetter).invoke(null);
        this.extra = extra;
        this.statusReader = statusReader;
        this.playlistName = playlistName;
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // e.g. prefix + "broadcast.PLAYLIST_SAVED"; every matching broadcast intent is kept
            // whole so its extras can be read.
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the current playlist before each test, because it is held behind static accessors
        // and outlives a single test.
        setCurrent(null);
    }

    private Intent request(String action, String filename) {
        // Explicit intent: the action is built from the class's prefix, the component is the class
        // itself, and the filename goes under extra + "FILENAME".
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(extra + "FILENAME", filename);
    }

    private Playlist current() throws Exception {
        // e.g. the suffix CurrentPlaylist calls the static getCurrentPlaylist.
        return (Playlist) manager.getDeclaredMethod("get" + playlistName).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("set" + playlistName, Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        // Status readers take a ContextWrapper, and the Application is passed as one.
        return (PlaylistStatus) manager.getDeclaredMethod(statusReader, ContextWrapper.class).invoke(null, app);
    }

    private boolean reader(String name) throws Exception {
        return (Boolean) manager.getDeclaredMethod(name, ContextWrapper.class).invoke(null, app);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Builds a playlist of n tracks and passes the same URL array for all four track arrays; for
     * two tracks these are t0.wav and t1.wav.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8765/t" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder(id, "Title " + id).addTracks(files, files, files, files).build();
    }

    private Intent expand(String filename) {
        // EXPAND names the four resource arrays of the built-in tracks and asks for a save to
        // filename when it is done.
        return request("EXPAND", filename)
                .putExtra(extra + "FILES_RES_ID", R.array.builtin_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.builtin_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.builtin_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.builtin_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistFile(playlist("saved", 2)).save(app, "saved.playlist");
        // host.run delivers the intent and idles the worker, so the job has finished when the
        // asserts run.
        host.run(request("LOAD", "saved.playlist"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("saved.playlist", last().getStringExtra(extra + "FILENAME"));
        assertEquals("saved", last().getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(2, current().tracks.size());
        assertEquals("http://localhost:8765/t1.wav", current().tracks.get(1).location);

        // A missing file yields NOT_FOUND, sent as PLAYLIST_NOT_LOADED with the status name under
        // extra + "STATUS".
        host.run(request("LOAD", "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(extra + "STATUS"));

        // A file that does not hold a playlist gives ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), "junk.playlist").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        host.run(request("LOAD", "junk.playlist"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", last().getStringExtra(extra + "STATUS"));

        // An empty filename also ends in ERROR_LOADING, but it is broadcast as ERROR and not as
        // PLAYLIST_NOT_LOADED.
        host.run(request("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(prefix + "broadcast.ERROR", last().getAction());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        // With no current playlist, which listen cleared, expanding ends in ERROR_EXPANDING.
        host.run(expand("expanded.playlist"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        setCurrent(new Playlist.PlaylistBuilder("builtin", "Built in").build());
        // Expanding and then saving sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so the expand
        // broadcast is second to last.
        host.run(expand("expanded.playlist"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("Built in", current().title);
        // Index 2 is the third built-in track, a stream titled Live; the playlist keeps its own
        // title.
        assertEquals("Live", current().tracks.get(2).title);
        assertEquals("stream", current().tracks.get(2).type);

        setCurrent(null);
        // Reloading the saved file gives three tracks, which shows the expanded playlist was
        // written to disk.
        host.run(request("LOAD", "expanded.playlist"));
        assertEquals(3, current().tracks.size());
        assertEquals("http://localhost:8765/track1.wav", current().tracks.get(0).location);
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        host.run(request("SAVE", "current.playlist"));
        // Saving with no current playlist ends in ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        setCurrent(playlist("current", 1));
        host.run(request("SAVE", "current.playlist"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reads the file back apart from the service to check the saved id.
        file.load(app, "current.playlist");
        assertEquals("current", file.readPlaylist(app).id);
    }

    @Test
    public void aCancelWinsOverTheLoad() throws Exception {
        new Playlist.PlaylistFile(playlist("saved", 1)).save(app, "saved.playlist");
        // SAVE with an empty filename creates the service. A task that waits on the latch is then
        // queued on its worker looper, so LOAD queues behind it and CANCEL is delivered before
        // LOAD is handled; countDown releases the queue.
        android.app.Service service = host.deliver(request("SAVE", ""));
        Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        final CountDownLatch release = new CountDownLatch(1);
        new Handler((Looper) looper.get(service)).post(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        host.deliver(request("LOAD", "saved.playlist"));
        host.deliver(new Intent(prefix + "action.CANCEL", null, app, manager));
        release.countDown();
        Host.idle(service);
        // The cancelled load reports CANCELLED_LOADING and leaves no current playlist.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(extra + "STATUS"));
        assertNull(current());
    }

    @Test
    public void statusReadersGiveBackTheStoredStatus() throws Exception {
        new Playlist.PlaylistFile(playlist("saved", 1)).save(app, "saved.playlist");
        host.run(request("LOAD", "saved.playlist"));
        assertFalse(reader("isExpanding") || reader("isLoadingOrExpanding") || reader("isSavingOrExpanding"));
        // Drops the prefix's last character to get the name of the preferences file that holds
        // STATUS.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // commit writes at once, so the next read sees the new value.
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, status());
        // EXPANDING counts as expanding, as loading-or-expanding and as saving-or-expanding.
        assertTrue(reader("isExpanding") && reader("isLoadingOrExpanding") && reader("isSavingOrExpanding"));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        // LOADING counts only as loading-or-expanding.
        assertTrue(reader("isLoadingOrExpanding") && !reader("isSavingOrExpanding") && !reader("isExpanding"));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        // SAVING counts as saving-or-expanding but not as loading-or-expanding.
        assertTrue(reader("isSavingOrExpanding") && !reader("isLoadingOrExpanding"));
    }
}
