/*
 * Tests FileDownload.startDownload against a local HttpServer that serves 50000 seeded random
 * bytes and honours a Range header by sending the tail from the given offset with status 206. Each
 * download waits up to ten seconds for the observer's latch, which either completion or an error
 * releases. The tests cover a fresh download, resuming a partial file, keeping a file that is
 * already complete, starting over when the file is longer than what is served, and an HTTP error.
 */
package com.welberex.fightme.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[50000];
    /**
     * Records each request's Range header, or "null" when there is none, so a test can see whether
     * a download resumed; the list is copy-on-write because the server's thread adds while the
     * test thread reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String link;

    private static class Observer implements FileDownload.DownloadObserver {
        /**
         * One count, so whichever of downloadComplete or downloadError comes first releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        long downloaded, total;
        boolean complete;
        String error;

        public void downloadProgress(long downloaded, long total) {
            this.downloaded = downloaded;
            this.total = total;
        }

        public void downloadComplete() {
            complete = true;
            done.countDown();
        }

        public void downloadError(String message) {
            error = message;
            done.countDown();
        }
    }

    @Before
    public void startServer() throws Exception {
        // Seed 1 gives the same bytes in every run.
        new Random(1).nextBytes(data);
        // Port 0 lets the system pick a free port, which is read back when link is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Stripping every non-digit from "bytes=20000-" leaves 20000, the offset; only an
            // open-ended range parses this way.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The length sent is what remains after the offset: for 20000 it is 50000 - 20000 =
            // 30000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            exchange.getResponseBody().write(data, from, data.length - from);
            exchange.close();
        });
        server.start();
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.zip";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Observer download(String link, File dest, File toDelete) throws Exception {
        Observer observer = new Observer();
        FileDownload.startDownload(link, dest, toDelete, observer);
        assertTrue(observer.done.await(10, TimeUnit.SECONDS));
        return observer;
    }

    @Test
    public void freshDownloadCompletes() throws Exception {
        File dest = new File(tmp.getRoot(), "data.zip");
        Observer observer = download(link, dest, tmp.newFolder("unpacked"));

        assertTrue(observer.complete);
        assertEquals(data.length, observer.downloaded);
        assertEquals(data.length, observer.total);
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void partialDownloadIsResumed() throws Exception {
        File dest = tmp.newFile("data.zip");
        // The first 20000 bytes act as an interrupted download; the test expects a request for
        // bytes=20000- and the unpacked folder, with its old.txt, to be deleted.
        Files.write(dest.toPath(), Arrays.copyOf(data, 20000));
        File unpacked = tmp.newFolder("unpacked");
        new File(unpacked, "old.txt").createNewFile();

        Observer observer = download(link, dest, unpacked);

        assertTrue(observer.complete);
        assertEquals("bytes=20000-", ranges.get(ranges.size() - 1));
        assertEquals(data.length, observer.total);
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        assertFalse(unpacked.exists());
    }

    @Test
    public void existingFileIsKeptWhenCompleteAndStartedOverWhenLarger() throws Exception {
        File dest = tmp.newFile("data.zip");
        Files.write(dest.toPath(), data);
        Observer observer = download(link, dest, tmp.newFolder("unpacked"));
        assertTrue(observer.complete);
        // The single recorded range shows one request is still made, yet no bytes are counted as
        // downloaded.
        assertEquals(0, observer.downloaded);
        assertEquals(1, ranges.size());

        // Ten extra bytes make the file longer than the 50000 served, so the test expects a
        // request with no Range header and the file rewritten to exactly the served data.
        Files.write(dest.toPath(), Arrays.copyOf(data, data.length + 10));
        observer = download(link, dest, tmp.newFolder("unpacked2"));
        assertTrue(observer.complete);
        assertEquals("null", ranges.get(ranges.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void httpErrorIsReported() throws Exception {
        // "data.zip" becomes "missing.zip", a path with no context, so HttpServer answers 404 and
        // the observer must get an error instead of completion.
        Observer observer = download(link.replace("data", "missing"), tmp.newFile("data.zip"), tmp.newFolder("unpacked"));
        assertFalse(observer.complete);
        assertNotNull(observer.error);
    }
}
