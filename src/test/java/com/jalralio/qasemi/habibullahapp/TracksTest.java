/*
 * Drives TrackFetcher and AudioService directly against ContentServer URLs. Track fetches report
 * through one recorder that stores the final location on success or the error code as a string, so
 * every outcome compares as a string. Info fetches take three callbacks: one for metadata, one for
 * items without info, and one for failures. The service tests call onStartCommand directly and
 * read its private player by reflection, and the playlist hooks are exercised through
 * AudioService's static members.
 */
package com.jalralio.qasemi.habibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** TrackFetcher and AudioService as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private ContentServer server;
    /**
     * Shared by all calls in a test, so cancel in fetchesATrack acts on the same fetcher that
     * started the hanging request.
     */
    private final TrackFetcher fetcher = new TrackFetcher();
    /**
     * Filled by the recorder and by the info-test callbacks; callers clear it before each fetch
     * they check.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ContentServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Success records track.location, which is the resolved URL after redirects rather than the
     * requested one.
     */
    private final TrackFetcher.TrackCallback recorder = new TrackFetcher.TrackCallback() {
        @Override
        public void onTrackLoaded(LoadedTrack track) {
            results.add(track.location);
        }

        @Override
        public void onError(String error, int code) {
            results.add(String.valueOf(code));
        }
    };

    /**
     * Only the first result is returned; the wait ends as soon as any callback fires.
     */
    private String fetch(String location) {
        results.clear();
        fetcher.fetchTrack(new AudioItem(location, "t", "d", "audio"), recorder);
        Host.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void fetchesATrack() throws Exception {
        // Observed codes: -3 for a non-audio page or missing file, -1 for a refused connection or
        // a bare path, -2 after cancel.
        assertEquals(server.url("/audio/song.mp3"), fetch(server.url("/redirect/song.mp3")));
        assertEquals("-3", fetch(server.url("/page.html")));
        assertEquals("-3", fetch(server.url("/missing.mp3")));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("-1", fetch("http://127.0.0.1:" + closedPort + "/song.mp3"));
        assertEquals("-1", fetch("/no/such/file.mp3"));

        results.clear();
        fetcher.fetchTrack(new AudioItem(server.url("/hang"), "t", "d", "audio"), recorder);
        // The pause lets the request to /hang start before cancel, so the cancel path, not a
        // completed load, produces the result.
        Thread.sleep(200);
        fetcher.cancel();
        Host.waitFor(() -> !results.isEmpty());
        assertEquals("-2", results.get(0));
    }

    @Test
    public void fetchesATracksInfo() {
        String location = server.url("/audio/tagged.mp3");
        DataSource source = DataSource.toDataSource(location);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        List<Object> infos = new ArrayList<>();
        // The metadata callback gets a TrackInfo holding all four tags; for an untagged file the
        // same callback gets null.
        fetcher.fetchInfo(new AudioItem(location, "t", "d", "audio"), infos::add, null, null);
        Host.waitFor(() -> !infos.isEmpty());
        TrackInfo info = (TrackInfo) infos.get(0);
        assertEquals("Artist Album Genre 2020", info.artist + " " + info.album + " " + info.genre + " " + info.year);

        infos.clear();
        fetcher.fetchInfo(new AudioItem(server.url("/audio/untagged.mp3"), "t", "d", "audio"), infos::add, null, null);
        Host.waitFor(() -> !infos.isEmpty());
        assertNull(infos.get(0));

        // A stream item goes to the no-info callback and the broken file to the failure callback;
        // the unused callbacks are passed as null. Both run asynchronously, so only membership is
        // checked, not order.
        fetcher.fetchInfo(new AudioItem(server.url("/live"), "t", "d", "stream"), null, () -> results.add("no info"), null);
        String broken = server.url("/audio/broken.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("broken"));
        fetcher.fetchInfo(new AudioItem(broken, "t", "d", "audio"), null, null, () -> results.add("failure"));
        Host.waitFor(() -> results.size() == 2);
        assertTrue(results.contains("no info") && results.contains("failure"));
    }

    private static MediaPlayer player(AudioService service) throws Exception {
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    @Test
    public void audioServicePlaysTheLocationItIsStartedWith() throws Exception {
        for (String location : new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Only create runs; onStartCommand is called by hand with start ids 1 and 2, and Host.idle
        // lets the pending playback work finish.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.onStartCommand(new Intent().putExtra(AudioService.EXTRA_LOCATION, "http://127.0.0.1/a.mp3"), 0, 1);
        Host.idle(service);
        MediaPlayer first = player(service);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/a.mp3"), shadowOf(first).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        service.onStartCommand(new Intent().putExtra(AudioService.EXTRA_LOCATION, "http://127.0.0.1/b.mp3"), 0, 2);
        Host.idle(service);
        // A second start ends the first player and plays the new location on a fresh player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/b.mp3"), shadowOf(player(service)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(service)).getState());

        controller.destroy();
        // Destroying the service releases the player and sets the field to null.
        assertNull(player(service));
    }

    @Test
    public void theExpandedHookForgetsTheOldPlaylistItHolds() {
        Playlist old = new Playlist.PlaylistBuilder("old", "Old").build();
        // onPlaylistLoaded stores the playlist statically; onPlaylistExpanded clears it only when
        // passed that same playlist, and a different one leaves it in place.
        AudioService.onPlaylistLoaded(old);
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("other", "Other").build());
        assertEquals(old, AudioService.playlist);
        AudioService.onPlaylistExpanded(old);
        assertNull(AudioService.playlist);
    }
}
