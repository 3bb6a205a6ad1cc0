/*
 * Exercises AudioCacheService under Robolectric against a local ContentServer. Commands go in
 * either as intents to onStartCommand or through the bound AudioCacheServiceApi. Host runs the
 * service intents the app starts. Outcomes are checked through item status, files on disk and
 * local broadcasts. setUp records the last segment of each cache broadcast action in arrival
 * order, so a test can read the latest one or count them. The last two tests use AudioCacheMap on
 * its own to check least-recently-used eviction and the merge rule.
 */
package com.jalralio.qasemi.habibullahapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of AudioCacheService, started by intent or bound, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix for every action, broadcast and extra name built below.
     */
    private static final String P = "com.jalralio.qasemi.habibullahapp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Action suffixes such as DOWNLOADED, in arrival order; the receiver registered in setUp fills
     * it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer();
        IntentFilter filter = new IntentFilter();
        // Only these six cache broadcasts reach the receiver; other actions are filtered out.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. P + "AudioCache.broadcast.SAVED" becomes
                // SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the port; setUp makes a new server, on a new free port, before each test.
        server.close();
    }

    private AudioCacheService start() {
        // Builds and creates the service without starting it, so work arrives only through
        // onStartCommand, direct calls or the bound API.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheServiceApi bind(AudioCacheService service) {
        // Calls onBind directly, with no ServiceConnection, and unwraps the ServiceBinder to reach
        // the service's API.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private static Intent command(String action, String extra, String value) {
        // e.g. command("DELETE", "FROM_URI", key) gives action P + "AudioCache.action.DELETE" with
        // extra P + "extra.FROM_URI" set to key.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadsATrack() throws Exception {
        AudioCacheService service = start();
        String key = server.url("/audio/song.mp3");
        // The key is the full URL on ContentServer; the transfer runs from service intents that
        // host.runStarted then runs to their end.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", key), 0, 1);
        host.runStarted();
        // The cached file must lie directly in the service's directory and hold exactly the 20000
        // served bytes.
        File file = new File(service.getItemPath(key));
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertArrayEquals(ContentServer.AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached key only idles the service and broadcasts
        // ALREADY_IN_CACHE; it still ends with the foreground stopped.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", key), 0, 2);
        Host.idle(service);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = server.url("/page.html");
        // /page.html answers text/html, so this download must end in ERROR and leave no file
        // behind.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", page), 0, 3);
        host.runStarted();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void anHttpErrorStatusEndsInError() {
        AudioCacheServiceApi api = bind(start());
        // Any unhandled path gets a 404 from ContentServer.
        String key = server.url("/audio-missing.mp3");
        // The call returns true before the transfer runs; the failure shows only after
        // host.runStarted.
        assertTrue(api.downloadFile(key));
        host.runStarted();
        assertEquals(CacheItem.Status.ERROR, api.getItem(key).status);
        assertFalse(api.isCached(key));
        assertFalse(new File(api.getItemPath(key)).exists());
    }

    @Test
    public void cancelsARunningDownload() {
        AudioCacheServiceApi api = bind(start());
        // /slow/ sends 1000 bytes every 200 ms, 20 chunks or about 4 s, which leaves time to
        // cancel mid-transfer.
        String key = server.url("/slow/song.mp3");
        api.downloadFile(key);
        // Delivered without idling, so the test can poll until the item reports DOWNLOADING before
        // it cancels.
        Service downloader = host.deliver(shadowOf(app).getNextStartedService());
        Host.waitFor(() -> api.getItem(key).status == CacheItem.Status.DOWNLOADING);
        api.cancelDownload(key);
        // The cancel arrives as another started service intent and is delivered here; idling the
        // downloader afterwards lets its job end as CANCELLED with no file left.
        host.deliver(shadowOf(app).getNextStartedService());
        Host.idle(downloader);
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(key).status);
        assertFalse(new File(api.getItemPath(key)).exists());
    }

    @Test
    public void deletesACachedTrack() {
        AudioCacheService service = start();
        String key = server.url("/audio/song.mp3");
        service.download(key, false, false, null);
        host.runStarted();
        File file = new File(service.getItemPath(key));
        assertTrue(file.exists());
        service.onStartCommand(command("DELETE", "FROM_URI", key), 0, 1);
        // Polls for the DELETED broadcast instead of running helpers, then checks that the file
        // and the cache entry are gone.
        Host.waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void savesAndLoadsACacheFile() throws Exception {
        AudioCacheService first = start();
        String key = server.url("/audio/song.mp3");
        first.download(key, false, false, null);
        host.runStarted();
        AudioCacheService.registerCacheMap("cache-a", null);
        first.selectFile("cache-a");
        host.runStarted();
        // The SAVE_CACHE intent names its file through the FILENAME extra.
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", "cache-a"), 0, 1);
        host.runStarted();
        assertTrue(broadcasts.contains("SAVED"));

        // A second map with one downloaded item, written straight to the app file cache-b so that
        // it can be merged later.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("http://host/other.mp3", "/music/other.mp3");
        other.setDownloaded("http://host/other.mp3", true);
        other.writeTo(app.getFileStreamPath("cache-b"));

        String path = first.getItemPath(key);
        // The first service is destroyed and cache-a is registered again with no map before a
        // second service selects it; the LOADED broadcast and the unchanged path for key show that
        // its entries came back from the saved file.
        first.onDestroy();
        AudioCacheService.registerCacheMap("cache-a", null);
        AudioCacheService second = start();
        second.selectFile("cache-a");
        host.runStarted();
        assertTrue(broadcasts.contains("LOADED"));
        // LOAD_CACHE without a FILENAME extra loads again and raises the LOADED count to two.
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        host.runStarted();
        assertEquals(2, java.util.Collections.frequency(broadcasts, "LOADED"));
        assertTrue(second.isCached(key));
        assertEquals(path, second.getItemPath(key));

        // mergeAndDelete folds cache-b into the current map and removes the file; the removal is
        // polled with waitFor.
        second.mergeAndDelete("cache-b");
        host.runStarted();
        Host.waitFor(() -> !app.getFileStreamPath("cache-b").exists());
        assertTrue(second.isCached(key));
        assertTrue(second.isCached("http://host/other.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = start();
        // cache-a is selected and the download queued, then cache-b is selected before the
        // download intent runs; the result must land in cache-a's saved file and not in the
        // now-current map.
        service.selectFile("cache-a");
        host.runStarted();
        String key = server.url("/audio/song.mp3");
        service.download(key, false, false, null);
        // Taken off the started queue here so that it runs only after the switch to cache-b.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectFile("cache-b");
        host.run(download);
        host.runStarted();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.containsItem(key));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("cache-a"), 10);
        assertTrue(saved.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(key));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped key with its success flag, e.g. "b true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        for (String key : new String[] {"a", "b"}) {
            File file = File.createTempFile(key + "-track", ".mp3");
            map.setItemPath(key, file.getPath());
            map.setDownloaded(key, true);
        }
        File b = new File(map.getItemPath("b"));
        // Reading a makes b the least recently used, so adding c as a third key must evict b and
        // delete its file.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        // The listener call is awaited, because it may come after setStatus returns.
        Host.waitFor(() -> !deleted.isEmpty());
        assertEquals("b true", deleted.get(0));
        assertFalse(b.exists());
        assertTrue(map.containsItem("a") && map.containsItem("c") && !map.containsItem("b"));
    }

    @Test
    public void mergeFromAddsOnlyTheItemsItLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath("a", "/mine/a.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("a", "/theirs/a.mp3");
        other.setItemPath("b", "/theirs/b.mp3");
        // On a shared key the existing entry wins, so a keeps /mine/a.mp3, while b, which this map
        // lacks, is copied in.
        map.mergeFrom(other);
        assertEquals("/mine/a.mp3", map.getItemPath("a"));
        assertEquals("/theirs/b.mp3", map.getItemPath("b"));
    }
}
