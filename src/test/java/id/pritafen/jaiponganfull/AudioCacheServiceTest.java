/*
 * Exercises AudioCacheService under Robolectric. setUp starts a local HTTP server, records the
 * broadcasts the tests look for, and starts and binds the service. Each test drives the service
 * through direct calls or start intents, runs the helper services it started with
 * Host.runStartedServices, and waits for a matching broadcast before checking files, the service's
 * item state and how many requests the server saw. Cache files are written and read with
 * AudioCacheMap in the app's files directory.
 */
package id.pritafen.jaiponganfull;

import static id.pritafen.jaiponganfull.CacheItem.ItemStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService's jobs (two URIs of one name and a cut-off download among them), started and
 * bound as Android does, its helper services run from the intents it starts, downloads served by a
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcast actions; BC adds the broadcast
     * part.
     */
    private static final String X = "id.pritafen.jaiponganfull.";
    private static final String BC = X + "AudioCache.broadcast.";
    private static final String URI = X + "extra.FROM_URI";
    private static final String PATH = X + "extra.TO_PATH";
    private static final String FILENAME = X + "extra.FILENAME";
    /**
     * Handed to the server; tests count its entries to tell how many downloads reached it.
     * Copy-on-write because the server and the test may touch it from different threads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Given to the server and counted down in cancelDownloadStopsItAndLeavesNoPartialFile and
     * again in tearDown; a latch already at zero ignores further counts.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> got;
    /**
     * START uses 1, and command pre-increments, so each later intent gets a new, higher id.
     */
    private int startId = 1;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        server = FileDownloaderTest.serve(requests, gate);
        // awaitWith scans this list for an intent of a given action and extra.
        got = Host.record(BC + "LOADED", BC + "ERROR", BC + "SAVED", BC + "DOWNLOADING",
                BC + "DOWNLOADED", BC + "ALREADY_IN_CACHE", BC + "DELETED", BC + "STATUS_CHANGE",
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_CANCELLED);
        Intent start = new Intent(Host.app(), AudioCacheService.class)
                .setAction(X + "AudioCache.action.START");
        controller = Robolectric.buildService(AudioCacheService.class, start).create()
                .startCommand(0, startId);
        // Binding hands back the live service, so tests call its methods directly as well as
        // sending intents.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    @After
    public void tearDown() {
        // Counted down before the service and server are torn down, so no test leaves the gate
        // closed for them.
        gate.countDown();
        controller.destroy();
        server.stop(0);
    }

    private String url(String name) {
        // Loopback URL on the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static File cacheFile(String name) {
        // getFileStreamPath names a file in the app's files directory, the same place
        // openFileInput and openFileOutput use.
        return Host.app().getFileStreamPath(name);
    }

    private static File audio(String name) throws IOException {
        // Writes the two bytes 1 and 2 to a new file in the files directory and returns it.
        return Files.write(new File(Host.app().getFilesDir(), name).toPath(), new byte[]{1, 2})
                .toFile();
    }

    private static AudioCacheMap downloaded(String key, File file) {
        // A map with one item under key marked DOWNLOADED and saved at file's path, the state the
        // tests check for after a finished download.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, file.getPath());
        map.setFlag(key, true);
        map.setStatus(key, DOWNLOADED);
        return map;
    }

    private void load(String name, AudioCacheMap map) throws IOException {
        // Written before setCurrentFile so the load the service starts finds the file; the helper
        // then waits for LOADED naming this file.
        map.write(cacheFile(name));
        service.setCurrentFile(name);
        Host.runStartedServices();
        awaitWith(BC + "LOADED", FILENAME, name);
    }

    private void command(Intent intent) {
        // withIntent replaces the intent the controller delivers, so each call sends a new command
        // to the same service instance.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String uri) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(URI, uri);
    }

    private Intent awaitWith(String action, String extra, String value) {
        // A one-element array because the lambda can only capture effectively final locals.
        Intent[] hit = new Intent[1];
        Host.await(() -> {
            for (Intent intent : got) {
                if (action.equals(intent.getAction())
                        && value.equals(intent.getStringExtra(extra))) {
                    hit[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    /**
     * Loads c1.cache holding k1, checks the lookups, sets k1's progress to 7, then switches to a
     * file that does not exist: the switch reports ERROR, drops k1, and writes c1.cache out so its
     * saved copy shows progress 7.
     */
    @Test
    public void currentFileLoadsAnswersAndIsSavedOnSwitch() throws IOException {
        File file = audio("c1.mp3");
        load("c1.cache", downloaded("k1", file));
        assertTrue(service.isCached("k1"));
        assertEquals(file.getPath(), service.getFilePath("k1"));
        assertEquals(DOWNLOADED, service.getCacheItem("k1").status);
        service.setItemProgress("k1", 7);
        service.setCurrentFile("c1-missing.cache");
        Host.runStartedServices();
        Host.awaitBroadcast(got, BC + "ERROR");
        assertFalse(service.containsItem("k1"));
        awaitWith(BC + "SAVED", FILENAME, "c1.cache");
        assertEquals(7, AudioCacheMap.read(cacheFile("c1.cache"), 10).getItem("k1").progress);
    }

    /**
     * After k2 becomes QUEUED, an ONLY_IF_CHANGED save writes it; a second such save with nothing
     * changed starts no service; a save with FILENAME writes a copy under that name with k2's path
     * and saved flag.
     */
    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws IOException {
        File file = audio("c2.mp3");
        load("c2.cache", downloaded("k2", file));
        service.setItemStatus("k2", QUEUED);
        Intent onlyIfChanged = new Intent(X + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "extra.ONLY_IF_CHANGED", true);
        command(onlyIfChanged);
        Host.runStartedServices();
        awaitWith(BC + "SAVED", FILENAME, "c2.cache");
        assertEquals(QUEUED, AudioCacheMap.read(cacheFile("c2.cache"), 10).getStatus("k2"));
        command(onlyIfChanged);
        assertNull(Host.nextStartedService());
        command(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "c2-copy"));
        Host.runStartedServices();
        awaitWith(BC + "SAVED", FILENAME, "c2-copy");
        CacheItem copy = AudioCacheMap.read(cacheFile("c2-copy"), 10).getItem("k2");
        assertEquals(file.getPath(), copy.path);
        assertTrue(copy.saved);
    }

    /**
     * A download with AUTOPLAY puts the service in the foreground with the download notification,
     * stores the server's BODY, marks the item DOWNLOADED, leaves the foreground and sends the
     * given PendingIntent. Asking again answers ALREADY_IN_CACHE with the same path and no second
     * request.
     */
    @Test
    public void downloadShowsTheNotificationStoresTheBytesAndAutoplays() throws IOException {
        load("c3.cache", new AudioCacheMap(10, null));
        String uri = url("c3.mp3");
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        command(download(uri).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", play));
        assertEquals(R.id.audio_download_notification,
                shadowOf(service).getLastForegroundNotificationId());
        Host.runStartedServices();
        awaitWith(BC + "DOWNLOADING", URI, uri);
        String path = awaitWith(BC + "DOWNLOADED", URI, uri).getStringExtra(PATH);
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "test.PLAY".equals(i.getAction())));
        command(download(uri));
        assertEquals(path, awaitWith(BC + "ALREADY_IN_CACHE", URI, uri).getStringExtra(PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, requests.size());
    }

    /**
     * URIs sharing the last segment kacapi.ogg must not share a file; the second path still ends
     * with that name, and each file holds what its own URI served, the whole BODY for the first
     * and its first 1000 bytes for the second.
     */
    @Test
    public void twoUrisWithTheSameNameGetAFileEach() throws IOException {
        load("c9.cache", new AudioCacheMap(10, null));
        String one = url("tracks/kacapi.ogg");
        String two = url("tracks/alt/kacapi.ogg");
        command(download(one));
        Host.runStartedServices();
        String onePath = awaitWith(BC + "DOWNLOADED", URI, one).getStringExtra(PATH);
        command(download(two));
        Host.runStartedServices();
        String twoPath = awaitWith(BC + "DOWNLOADED", URI, two).getStringExtra(PATH);
        assertNotEquals(onePath, twoPath);
        assertTrue(twoPath.endsWith("kacapi.ogg"));
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(new File(onePath).toPath()));
        assertArrayEquals(Arrays.copyOf(FileDownloaderTest.BODY, 1000),
                Files.readAllBytes(new File(twoPath).toPath()));
    }

    /**
     * A cut-off response leaves the item ERROR and no file at its path; a retry writes the whole
     * BODY to that same path, so the server sees exactly two requests.
     */
    @Test
    public void downloadCutOffMidwayLeavesNoFileAndTheRetryGetsItAll() throws IOException {
        load("c10.cache", new AudioCacheMap(10, null));
        String uri = url("cut-c10.mp3");
        command(download(uri));
        Host.runStartedServices();
        Host.await(() -> service.getCacheItem(uri).status == ERROR);
        File file = new File(service.getFilePath(uri));
        assertFalse(file.exists());
        command(download(uri));
        Host.runStartedServices();
        awaitWith(BC + "DOWNLOADED", URI, uri);
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(file.toPath()));
        assertEquals(2, requests.size());
    }

    /**
     * Robolectric reports no active network and the broadcast is delivered, so ConnectivityChecker
     * records disconnected and downloadFile answers false. The finally restores the network and
     * broadcasts again because the checker's flag is static and would otherwise carry into later
     * tests.
     */
    @Test
    public void downloadFileFailsWithoutNetwork() {
        ConnectivityManager manager = (ConnectivityManager) Host.app()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        NetworkInfo on = manager.getActiveNetworkInfo();
        shadow.setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        try {
            assertFalse(service.downloadFile(url("c3-off.mp3"), false, false, null));
        } finally {
            shadow.setActiveNetworkInfo(on);
            Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idle();
        }
        assertTrue(ConnectivityChecker.isConnected());
    }

    /**
     * Once progress is broadcast a partial file exists. cancelDownload starts a further intent,
     * which goes to the same downloader as id 2; then the gate is released and two CANCELLED
     * broadcasts are awaited before checking that the partial file is gone and the item is
     * CANCELLED.
     */
    @Test
    public void cancelDownloadStopsItAndLeavesNoPartialFile() throws IOException {
        load("c4.cache", new AudioCacheMap(10, null));
        String uri = url("slow-c4.mp3");
        assertTrue(service.download(uri));
        ServiceController<? extends Service> downloader = Host.start(Host.nextStartedService());
        Host.awaitBroadcast(got, FileDownloader.ACTION_PROGRESS);
        File partial = new File(service.getFilePath(uri));
        assertTrue(partial.exists());
        service.cancelDownload(uri);
        // withIntent reuses the downloader's controller, so the cancel intent reaches the running
        // instance rather than a new one.
        downloader.withIntent(Host.nextStartedService()).startCommand(0, 2);
        downloader.destroy();
        gate.countDown();
        Host.await(() -> got.stream()
                .filter(i -> FileDownloader.ACTION_CANCELLED.equals(i.getAction())).count() == 2);
        assertFalse(partial.exists());
        assertEquals(CANCELLED, service.getCacheItem(uri).status);
    }

    /**
     * DELETE removes k5's file, reports its path in DELETED, and resets the item to READY and not
     * cached.
     */
    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws IOException {
        File file = audio("c5.mp3");
        load("c5.cache", downloaded("k5", file));
        command(new Intent(X + "AudioCache.action.DELETE").putExtra(URI, "k5"));
        assertEquals(file.getPath(), awaitWith(BC + "DELETED", URI, "k5").getStringExtra(PATH));
        assertFalse(file.exists());
        assertEquals(READY, service.getCacheItem("k5").status);
        assertFalse(service.isCached("k5"));
    }

    /**
     * Merging c6-other.cache adds b6 beside a6 and then deletes that file; a missing file is tried
     * once, and a second attempt at the same missing name starts no service.
     */
    @Test
    public void mergeAndDeleteJoinsTheItemsAndDeletesTheFile() throws IOException {
        load("c6.cache", downloaded("a6", audio("a6.mp3")));
        downloaded("b6", audio("b6.mp3")).write(cacheFile("c6-other.cache"));
        service.mergeAndDelete("c6-other.cache");
        Host.runStartedServices();
        awaitWith(BC + "LOADED", FILENAME, "c6-other.cache");
        assertTrue(service.containsItem("a6"));
        assertTrue(service.isCached("b6"));
        Host.await(() -> !cacheFile("c6-other.cache").exists());
        service.mergeAndDelete("c6-missing.cache");
        Host.runStartedServices();
        service.mergeAndDelete("c6-missing.cache");
        assertNull(Host.nextStartedService());
    }

    /**
     * The download started under c7.cache finishes after the switch to c7-next.cache, and its
     * DOWNLOADED status, saved flag and path end up in c7.cache.
     */
    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        load("c7.cache", new AudioCacheMap(10, null));
        String uri = url("c7.mp3");
        assertTrue(service.download(uri));
        service.setCurrentFile("c7-next.cache");
        Host.runStartedServices();
        String path = awaitWith(BC + "DOWNLOADED", URI, uri).getStringExtra(PATH);
        AudioCacheMap saved = AudioCacheMap.read(cacheFile("c7.cache"), 10);
        assertTrue(saved.isSaved(uri));
        assertEquals(DOWNLOADED, saved.getStatus(uri));
        assertEquals(path, saved.getPath(uri));
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * The registered map built with 1 holds one item: setting k8 to QUEUED adds a second,
     * broadcasts STATUS_CHANGE naming k8, and evicts "old", whose file is deleted. The remaining
     * setters then write straight into k8's CacheItem.
     */
    @Test
    public void itemSettersChangeTheItemAndAnOverflowDeletesTheEldestFile() throws IOException {
        File old = audio("c8.mp3");
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.setPath("old", old.getPath());
        AudioCacheService.registerCache("c8-small", small);
        service.setCurrentFile("c8-small");
        service.setItemStatus("k8", QUEUED);
        assertEquals("k8", awaitWith(BC + "STATUS_CHANGE", X + "extra.STATUS", "QUEUED")
                .getStringExtra(X + "extra.FILE"));
        assertEquals(old.getPath(), awaitWith(BC + "DELETED", URI, "old").getStringExtra(PATH));
        assertFalse(old.exists());
        service.setItemState("k8", 1234, DOWNLOADING);
        service.setItemFlag("k8", true);
        service.setItemProgress("k8", 55);
        CacheItem item = service.getCacheItem("k8");
        assertEquals(DOWNLOADING, item.status);
        assertEquals(1234, item.size);
        assertTrue(item.saved);
        assertEquals(55, item.progress);
    }
}
