/*
 * Runs FileDownloadService against a JDK HttpServer on a free local port and checks the host
 * callbacks it produces. The server records every path it serves. "/slow…" paths count down
 * slowStarted and then block until release completes, "/file" answers with a 100,000-byte body,
 * "/missing" answers 404, and any other path echoes its own bytes. One test covers success with
 * progress and two kinds of failure; the other fills the concurrent slots with blocked downloads
 * so a queued one can be cancelled before it is ever requested. tearDown completes release before
 * stopping, so no handler thread stays blocked.
 */
package com.melritec.kuende.services;

import static com.melritec.kuende.services.PhotoFetchServiceTest.await;
import static org.junit.Assert.*;

import com.melritec.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {

    /**
     * "0123456789" ten thousand times is 100,000 bytes, enough for a partial progress value to be
     * reported before the end.
     */
    private final byte[] file = "0123456789".repeat(10_000).getBytes();
    /**
     * Reaches zero only when five slow requests are blocked in the handler at once.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(5);
    private final CompletableFuture<Void> release = new CompletableFuture<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a blocked /slow handler does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            served.add(path);
            if (path.startsWith("/slow")) {
                slowStarted.countDown();
                release.join();
            }
            // Only "/file" gets the large body; every other path, the 404 one included, answers
            // with its own path bytes.
            byte[] body = path.equals("/file") ? file : path.getBytes();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.complete(null);
        server.stop(0);
    }

    @Test
    public void downloadsWithProgressIntoTheFileOrFails() throws Exception {
        // Arguments are URL, two numbers, target path and name; the success call echoes the URL,
        // 60, 2 and "file.bin".
        new FileDownloadService().downloadFile(base + "/file", 60, 2, dir + "/f", "file.bin");
        // A 404 status must end in a failure callback.
        new FileDownloadService().downloadFile(base + "/missing", 0, 1, dir + "/m", "m");
        // The target's parent directories do not exist, so writing fails even though the server
        // answers 200.
        new FileDownloadService().downloadFile(base + "/file", 0, 3, dir + "/no/such/dir/f", "n");

        assertEquals("fileDownloadedSuccess[" + base + "/file, 60, 2, file.bin]",
                await("fileDownloadedSuccess", 1).get(0).toString());
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "f").toPath()));
        List<Host.Call> progress = Host.calls("fileDownloadedProgress"); // partial, then all
        // The third argument is the fraction done; the first report must be below 1, the last
        // exactly 1.0 with the 2 echoed before it.
        assertTrue((double) progress.get(0).arg(2) < 1);
        assertEquals("fileDownloadedProgress[" + base + "/file, 2, 1.0]", progress.get(progress.size() - 1).toString());
        // The two failures may arrive in either order, so they are compared as a set.
        assertEquals(Set.of("fileDownloadedFail[" + base + "/missing, 0, 1, m]", "fileDownloadedFail[" + base + "/file, 0, 3, n]"),
                await("fileDownloadedFail", 2).stream().map(Host.Call::toString).collect(Collectors.toSet()));
    }

    @Test
    public void cancelledQueuedDownloadFailsAndIsNeverRequested() throws Exception {
        FileDownloadService service = new FileDownloadService();
        for (int i = 1; i <= 6; i++) { // five per host run, the sixth waits in the queue
            service.downloadFile(base + "/slow" + i, 0, 1, new File(dir, "s" + i).getPath(), "s" + i);
            if (i == 5) {
                // Waits until all five slow requests are blocked at the server before the sixth is
                // submitted, so the sixth is surely still queued when it is cancelled.
                assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
            }
        }

        // A download is cancelled by its URL.
        service.cancelFileDownload(base + "/slow6");
        // Unblocks the five running downloads so they can finish and report success.
        release.complete(null);

        assertEquals(5, await("fileDownloadedSuccess", 5).size());
        // The cancelled download reports a failure carrying its original arguments.
        assertEquals("fileDownloadedFail[" + base + "/slow6, 0, 1, s6]", await("fileDownloadedFail", 1).get(0).toString());
        // The server never saw the cancelled path, so it was dropped before any request went out.
        assertFalse(served.contains("/slow6"));
    }
}
