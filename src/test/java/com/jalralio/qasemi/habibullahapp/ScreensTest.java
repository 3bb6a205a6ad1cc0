/*
 * Launches every launcher screen of the app through StartScreens.launch and checks four behaviours
 * on each: playlist loading and saving across two launches, playing a tapped track, the long-press
 * info dialog, and the grid column count. Each test gets a fresh ContentServer whose URLs back the
 * AudioItems, and the server is closed afterwards. Screen fields whose names differ per class are
 * read by reflection through FIELDS, keyed by the screen's simple class name. Services the screens
 * start are run through the shared Host.
 */
package com.jalralio.qasemi.habibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The four player screens, each run from its launch. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Each screen's error-message field and its "dialog 2 holds current info" flag. */
    private static final Map<String, String[]> FIELDS = Map.of(
            "Audioplayer_1588661256_84325f9dd1", new String[] {"statusMessage", "infoRequested"},
            "Audioplayer_1588661711_f7d85ab9f6", new String[] {"trackErrorMessage", "trackInfoShown"},
            "Audioplayer_1588662012_0a42954dc0", new String[] {"lastErrorMessage", "detailsUpdated"},
            "Audioplayer_1588662359_48fc26a0ce", new String[] {"errorMessage", "infoDialogShown"});

    /**
     * Used to inspect started services through its shadow and to resolve string resources for
     * toast checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Host serves every launch in a test and runs the services each screen starts, both inside
     * StartScreens.launch and for the play intent.
     */
    private final Host host = new Host();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps URLs and server state from leaking between tests; tearDown
        // closes it.
        server = new ContentServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Index 0 names the error-message field and index 1 the info flag. A screen class missing from
     * FIELDS makes the lookup throw NullPointerException. The field is read without setAccessible,
     * so it must be visible from this package.
     */
    private static Object field(AudioplayerScreen screen, int which) throws Exception {
        Field field = screen.getClass().getDeclaredField(FIELDS.get(screen.getClass().getSimpleName())[which]);
        return field.get(screen);
    }

    /**
     * The preferences file name is actionPrefix minus its last character, so a prefix of "abc."
     * reads file "abc". The result is null when no STATUS key is stored.
     */
    private static String storedStatus(AudioplayerScreen screen) {
        String prefs = screen.actionPrefix().substring(0, screen.actionPrefix().length() - 1);
        return screen.getSharedPreferences(prefs, 0).getString("STATUS", null);
    }

    /** Shows the given tracks in the screen's list. */
    private static void show(AudioplayerScreen screen, AudioItem... items) {
        // The playlist id is the screen's simple class name, the title is "t" and the four other
        // strings are empty.
        screen.adapter.setPlaylist(new Playlist(screen.getClass().getSimpleName(), "t", "", "", "", "",
                Arrays.asList(items)));
        // Idling the main looper lets posted adapter updates bind the item views before tests read
        // list children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text that the latest dialog shows. */
    private static String message() {
        // Throws if there is no latest dialog or it has no android.R.id.message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstLaunchExpandsAndSavesSecondLaunchLoads() throws Exception {
        // The first launch must show the three titles, store STATUS as SAVED and write the
        // playlist file into the app's files directory.
        for (Intent launcher : StartScreens.launcherIntents()) {
            AudioplayerScreen screen = StartScreens.launch(launcher, host);
            assertEquals(Arrays.asList("Track one", "Track two", "Live"), StartScreens.titles(screen));
            assertEquals("SAVED", storedStatus(screen));
            assertTrue(screen.getFileStreamPath(screen.playlistFilename()).exists());

            // Clearing the current playlist means the second launch is expected to report FRESH
            // while still showing the same three titles.
            screen.setCurrentPlaylist(null);
            AudioplayerScreen again = StartScreens.launch(launcher, host);
            assertEquals("FRESH", storedStatus(again));
            assertEquals(Arrays.asList("Track one", "Track two", "Live"), StartScreens.titles(again));
        }
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        String location = server.url("/audio/song.mp3");
        // The shadow media player only prepares data sources it knows; this registers a 1000 ms
        // track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(1000, 0));
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the second item's URL cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (Intent launcher : StartScreens.launcherIntents()) {
            AudioplayerScreen screen = StartScreens.launch(launcher, host);
            show(screen, new AudioItem(location, "Song", "", "audio"),
                    new AudioItem("http://127.0.0.1:" + closedPort + "/gone.mp3", "Gone", "", "audio"));
            screen.list.getChildAt(0).performClick();
            // The tap is expected to start a service asynchronously; this waits until one is
            // queued, then consumes it.
            Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent play = shadowOf(app).getNextStartedService();
            assertEquals(location, play.getStringExtra(AudioService.EXTRA_LOCATION));
            // host.run starts the queued intent and returns the service instance, whose private
            // player is checked to be playing.
            AudioService service = (AudioService) host.run(play);
            Field player = AudioService.class.getDeclaredField("player");
            player.setAccessible(true);
            assertTrue(((android.media.MediaPlayer) player.get(service)).isPlaying());

            screen.list.getChildAt(1).performClick();
            // The reflection call throws checked exceptions, which the condition cannot, so they
            // are rethrown as AssertionError.
            Host.waitFor(() -> {
                try {
                    return field(screen, 0) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // The first intent was consumed above, so any queued service here would have come from
            // the unreachable track.
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    @Test
    public void aLongPressShowsTheTracksInfo() throws Exception {
        String tagged = server.url("/audio/tagged.mp3");
        // The tagged URL yields artist and album metadata; the broken URL makes the shadow
        // retriever throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some album");
        String broken = server.url("/audio/broken.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("broken"));
        for (Intent launcher : StartScreens.launcherIntents()) {
            AudioplayerScreen screen = StartScreens.launch(launcher, host);
            show(screen, new AudioItem(tagged, "Tagged", "Tagged track", "audio"),
                    new AudioItem(server.url("/live"), "Live", "Live stream", "stream"),
                    new AudioItem(broken, "Broken", "Broken track", "audio"));

            screen.list.getChildAt(0).performLongClick();
            // The long press first shows a ProgressDialog, then swaps in the info dialog once
            // metadata arrives.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(true, field(screen, 1));
            List<String> lines = Arrays.asList(message().split("\n"));
            assertEquals(Arrays.asList("Tagged", "Some artist", "Some album"), lines.subList(0, 3));

            screen.list.getChildAt(1).performLongClick();
            // The flag is already false straight after the second long press, before the stream's
            // dialog appears.
            assertEquals(false, field(screen, 1));
            Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            // The -1 limit keeps empty fields; a stream shows its title, four empty lines, then
            // its description or its URL.
            lines = Arrays.asList(message().split("\n", -1));
            assertEquals(Arrays.asList("Live", "", "", "", ""), lines.subList(0, 5));
            assertTrue(lines.get(5).equals("Live stream") || lines.get(5).equals(server.url("/live")));

            // Resetting toasts and dismissing the dialog ensures the toast and isShowing checks
            // below reflect only the broken track.
            ShadowToast.reset();
            screen.infoDialog.dismiss();
            screen.list.getChildAt(2).performLongClick();
            Host.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(false, field(screen, 1));
            assertFalse(screen.infoDialog.isShowing());
        }
    }

    @Test
    public void theColumnCountFollowsTheListsWidth() throws Exception {
        Intent launcher = StartScreens.launcherIntents().get(0);
        // Default qualifiers give two columns; at w800dp the list is 800 pixels wide and gets
        // four.
        assertEquals(2, ((ColumnGridLayoutManager) StartScreens.launch(launcher, host).list.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        AudioplayerScreen wide = StartScreens.launch(launcher, host);
        assertEquals(800, wide.list.getWidth());
        assertEquals(4, ((ColumnGridLayoutManager) wide.list.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the list must keep four columns and still lay out its
        // children.
        ViewGroup parent = (ViewGroup) wide.list.getParent();
        parent.removeView(wide.list);
        parent.addView(wide.list);
        assertEquals(4, ((ColumnGridLayoutManager) wide.list.getLayoutManager()).getSpanCount());
        assertNotNull(wide.list.getChildAt(0));
    }
}
