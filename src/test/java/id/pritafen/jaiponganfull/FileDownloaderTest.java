/*
 * Checks a download service, run through Host as Android would run it, against a small HTTP server
 * on a free loopback port. The service fetches bytes into a file or a folder and announces each
 * stage by local broadcast. Each test records the downloader's broadcasts before it runs any
 * intent, so none are missed. Because Host.run returns only once the service has stopped itself,
 * each test can then read the broadcast extras, the written bytes and the server's request log.
 */
package id.pritafen.jaiponganfull;

import static id.pritafen.jaiponganfull.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader on its own, downloading from a server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * (2 << 20) + 1000 is 2,097,152 + 1000 = 2,098,152 bytes, just past 2 MiB, so a download has
     * to report progress past the 2 MiB mark before it ends.
     */
    static final byte[] BODY = new byte[(2 << 20) + 1000];

    static {
        // The fixed seed gives the same bytes on every run, so a failing comparison can be
        // reproduced.
        new Random(1).nextBytes(BODY);
    }

    /**
     * The server's handler threads add to this list while the test thread reads it, which is why
     * it is a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Filled by the receiver Host.record registers, as the main looper delivers each broadcast.
     */
    private List<Intent> got;

    /**
     * Serves BODY as audio/mpeg; "*.html" as text/html, "/missing*" as 404, and "/slow*" as
     * 4 MiB of which the part past 2 MiB waits for the gate. "/cut*" breaks off its first answer
     * midway; paths holding "/alt/" get other bytes.
     */
    static HttpServer serve(List<String> requests, CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back from getAddress; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean slow = path.startsWith("/slow");
            // A slow answer is (4 << 20) + 4096 = 4,198,400 zero bytes; an "/alt/" answer is the
            // first 1000 bytes of BODY.
            byte[] body = slow ? new byte[(4 << 20) + 4096]
                    : path.contains("/alt/") ? Arrays.copyOf(BODY, 1000) : BODY;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Only the newest request for a path cuts off, and the check also needs this path to
            // be the last one logged. A repeated "/cut" request therefore gets cut off too unless
            // another path was requested after it.
            if (path.startsWith("/cut") && requests.indexOf(path) == requests.size() - 1) {
                // Length 0 means a chunked answer. After 1 MiB the handler throws, so the client
                // never gets the end of the answer.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, 1 << 20);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a slow path the split falls at 2 MiB + 8192 = 2,105,344 bytes, which leaves
                // 2,093,056 bytes waiting on the gate.
                int split = slow ? (2 << 20) + 8192 : body.length;
                out.write(body, 0, split);
                out.flush();
                // If the gate stays shut for 10 seconds, the rest is never written, so the client
                // gets fewer bytes than the declared length.
                if (slow && gate.await(10, TimeUnit.SECONDS)) {
                    out.write(body, split, body.length - split);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, since the handler can't rethrow
                // InterruptedException.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        // A latch counting zero opens at once, so "/slow" answers never stall in these tests.
        server = serve(requests, new CountDownLatch(0));
        got = Host.record(ACTION_DOWNLOADING, ACTION_PROGRESS, ACTION_DOWNLOADED, ACTION_ERROR,
                ACTION_CANCELLED);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String name, File to) {
        return new Intent(Host.app(), FileDownloader.class).putExtra(EXTRA_FROM_URI, url(name))
                .putExtra(EXTRA_TO_PATH, to.getPath());
    }

    @Test
    public void downloadsIntoAFileReportingProgress() throws IOException {
        File target = new File(Host.app().getFilesDir(), "f1.bin");
        // Host.run returns only after the service stops itself. awaitBroadcast still idles the
        // main looper so that posted broadcasts reach the receiver.
        Host.run(download("f1.mp3", target));
        assertEquals(target.getPath(),
                Host.awaitBroadcast(got, ACTION_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
        // This is the first progress broadcast, so its byte count shows the service reported
        // nothing before 2 MiB of the 2,098,152 had arrived.
        Intent progress = Host.awaitBroadcast(got, ACTION_PROGRESS);
        assertEquals(BODY.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertTrue(progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 2 << 20);
        assertEquals(target.getPath(),
                Host.awaitBroadcast(got, ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadsIntoAFolderByTheUrlsNameAndKeepsAnExistingFile() throws IOException {
        File song = new File(Host.app().getFilesDir(), "song.mp3");
        // When the target is a folder, the file is named after the URL's last segment, here
        // song.mp3.
        Host.run(download("song.mp3", Host.app().getFilesDir()));
        assertEquals(song.getPath(),
                Host.awaitBroadcast(got, ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(song.toPath()));
        got.clear();
        // With overwrite off and the file already there, the service still reports it downloaded.
        // The request count of 1 shows this second run fetched nothing.
        Host.run(download("song.mp3", song).putExtra(EXTRA_OVERWRITE, false));
        assertEquals(song.getPath(),
                Host.awaitBroadcast(got, ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(1, requests.size());
    }

    @Test
    public void refusedAnswersAndAMissingUriAreErrors() {
        File target = new File(Host.app().getFilesDir(), "f1-error.bin");
        // putStringArrayListExtra takes an ArrayList, so the immutable List.of is copied into one.
        ArrayList<String> html = new ArrayList<>(List.of("text/html"));
        Host.run(download("page.html", target).putStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES, html));
        Host.run(download("missing.mp3", target));
        // This intent has no source URI, which should give the invalid-parameters message.
        Host.run(new Intent(Host.app(), FileDownloader.class)
                .putExtra(EXTRA_TO_PATH, target.getPath()));
        // Each run finishes before the next one starts, so the errors keep the order of the three
        // intents.
        List<Intent> errors = got.stream()
                .filter(i -> ACTION_ERROR.equals(i.getAction())).toList();
        assertEquals(3, errors.size());
        assertEquals(url("page.html"), errors.get(0).getStringExtra(EXTRA_FROM_URI));
        assertEquals(url("missing.mp3"), errors.get(1).getStringExtra(EXTRA_FROM_URI));
        assertEquals(Host.app().getString(R.string.error_invalid_parameters),
                errors.get(2).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertNull(Host.find(got, ACTION_DOWNLOADED));
        // None of the three failures leaves a file at the target.
        assertFalse(target.exists());
    }

    @Test
    public void aCancelWithNoExtrasCancelsAndStops() {
        // A cancel with no extras still broadcasts a cancellation, and that broadcast carries no
        // source URI.
        Host.run(new Intent(ACTION_CANCEL, null, Host.app(), FileDownloader.class));
        assertNull(Host.awaitBroadcast(got, ACTION_CANCELLED).getStringExtra(EXTRA_FROM_URI));
    }
}
