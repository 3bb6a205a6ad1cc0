/*
 * Checks two rules of Audioplayer_1588661256_84325f9dd1_PlaylistManager by running its intents
 * through Host. The first is how a loaded file's saved time decides between FRESH and STALE. The
 * second is that saving after an expand needs a non-null filename. Only the loaded and not-loaded
 * broadcasts are recorded, in order, so their indexes follow the order of the loads.
 */
package com.jalralio.qasemi.habibullahapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules that the playlist jobs rest on, through one of the services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final String PREFIX = Audioplayer_1588661256_84325f9dd1_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private PlaylistStatus status() {
        return Audioplayer_1588661256_84325f9dd1_PlaylistManager.readStatus(app);
    }

    private Intent request(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1588661256_84325f9dd1_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Saves a playlist, then dates the file's saved time by the given offset from now. */
    private void saveDated(String filename, long offset) throws Exception {
        // Saves an empty playlist, then rewrites the timestamp field of the saved JSON; e.g. an
        // offset of -2 * DAY dates the file two days back.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("dated", "Dated").build()).save(app, filename);
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() + offset);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theAgeCheck() throws Exception {
        // Two days old with no MAX_AGE_MILLISECS extra is STALE, so the default limit is under two
        // days.
        saveDated("old.playlist", -2 * DAY);
        host.run(request("LOAD", "old.playlist"));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file dated an hour ahead (DAY / 24) is also STALE, even under a one-day limit.
        saveDated("future.playlist", DAY / 24);
        host.run(request("LOAD", "future.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(PlaylistStatus.STALE, status());

        // The intent from createLoadIntent loads the same two-day-old file as FRESH; its broadcast
        // is the third one recorded.
        host.run(Audioplayer_1588661256_84325f9dd1_PlaylistManager.createLoadIntent(app, "old.playlist"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(2).getAction());
    }

    @Test
    public void saveAfterExpandingNeedsAFilename() {
        // An empty filename still leaves the status EXPANDED, while null ends in ERROR_SAVING.
        for (String filename : new String[] {"", null}) {
            // Reset on each pass so that both runs expand the same fresh playlist.
            Audioplayer_1588661256_84325f9dd1_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "P").build());
            host.run(request("EXPAND", filename)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.builtin_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.builtin_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.builtin_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.builtin_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(filename == null ? PlaylistStatus.ERROR_SAVING : PlaylistStatus.EXPANDED, status());
        }
    }
}
