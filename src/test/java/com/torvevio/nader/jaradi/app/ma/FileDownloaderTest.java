/*
 * Runs real downloads against a local HTTP server started for each test on a free loopback port.
 * FileDownloader is driven through AudioCacheService's DOWNLOAD intents or startDownload, and each
 * started downloader is run by hand. The tests cover files kept apart under their generated paths
 * and a cached file reported instead of downloaded unless OVERWRITE is set. They also cover
 * failures that end in ERROR and leave no file, and a stop during a held-open response that ends
 * as CANCELLED with the file removed.
 */
package com.torvevio.nader.jaradi.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class FileDownloaderTest extends CacheServiceTestBase
{
    private HttpServer server;
    /**
     * Response bodies by request path, filled by each test, and any path without one gets 404; the
     * map is concurrent because server threads read it while the test thread writes.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Holds back the rest of a /slow response until the test or the teardown counts down, so a
     * download can be caught mid-stream.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);

    @Before
    public void serve() throws IOException
    {
        // Port 0 makes the system pick a free port, which url() reads back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            String body = this.bodies.get(path);
            if (body == null)
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Paths ending in .html are served as text/html with a charset, which the service
            // refuses, as failedDownloadsLeaveNoFile expects; every other path is served as
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked body, so the slow path can send its first part and
            // pause.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body.getBytes());
                if (path.startsWith("/slow"))
                {
                    out.flush();
                    // The flushed first part lets the client accept the response and broadcast
                    // DOWNLOADING while the response stays open.
                    this.slowRest.await();
                    out.write(" and the rest".getBytes());
                }
            }
            catch (InterruptedException e)
            {
                // The handler may only throw IOException, so an interrupted wait is wrapped.
                throw new IOException(e);
            }
        });
        this.server.start();
        startCacheService();
    }

    @After
    public void stop()
    {
        // Releases any slow handler still waiting before the server stops.
        this.slowRest.countDown();
        this.server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private void download(String uri, boolean overwrite, boolean autoplay)
    {
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", overwrite)
                .putExtra(EXTRA + "AUTOPLAY", autoplay));
    }

    private String read(String uri) throws IOException
    {
        return new String(Files.readAllBytes(new File(this.service.getFilePath(uri)).toPath()));
    }

    @Test
    public void downloadsFilesIntoTheCache() throws IOException
    {
        this.bodies.put("/a.mp3", "first song");
        this.bodies.put("/b/a.mp3", "second song");
        String a = url("/a.mp3");
        // Both URIs end in a.mp3, but the hash of the whole URI in each generated name keeps their
        // files apart.
        String b = url("/b/a.mp3");

        // The downloader's target is the cache's generated path, as the DOWNLOADING broadcast's
        // TO_PATH shows.
        download(a, false, true);
        runStarted(FileDownloader.class);
        Intent downloading = await("DOWNLOADING");
        assertEquals(a, downloading.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(this.service.generatePath(a), downloading.getStringExtra(EXTRA + "TO_PATH"));
        Intent downloaded = await("DOWNLOADED");
        assertEquals(a, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // startDownload takes the same URI, overwrite and autoplay arguments as a DOWNLOAD intent,
        // and returns true here as a download is started.
        assertTrue(this.service.startDownload(b, false, false));
        runStarted(FileDownloader.class);
        downloaded = await("DOWNLOADED");
        assertEquals(b, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", true));

        assertEquals("first song", read(a));
        assertEquals("second song", read(b));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getStatus(a));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getStatus(b));
        assertTrue(this.service.isDownloaded(a));
        assertTrue(this.service.isDownloaded(b));
    }

    @Test
    public void cachedFileIsReportedUnlessOverwritten() throws IOException
    {
        this.bodies.put("/a.mp3", "old");
        String a = url("/a.mp3");
        download(a, false, false);
        runStarted(FileDownloader.class);
        await("DOWNLOADED");

        this.bodies.put("/a.mp3", "new");
        download(a, false, true);
        // With the file already cached and no OVERWRITE, no downloader starts: the service answers
        // ALREADY_IN_CACHE itself, marks the item READY and keeps the old content.
        assertNull(shadowOf(this.application).getNextStartedService());
        Intent cached = await("ALREADY_IN_CACHE");
        assertEquals(a, cached.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(this.service.getFilePath(a), cached.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(cached.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheItem.Status.READY, this.service.getStatus(a));
        assertEquals("old", read(a));

        download(a, true, false);
        runStarted(FileDownloader.class);
        await("DOWNLOADED");
        assertEquals("new", read(a));
    }

    @Test
    public void failedDownloadsLeaveNoFile()
    {
        this.bodies.put("/page.html", "<html></html>");
        // Three failures: a 404, a content type the service refuses, and a URL that is not HTTP,
        // each paired with text its error message must contain.
        String[] uris = { url("/missing.mp3"), url("/page.html"), "ftp://127.0.0.1:1/a.mp3" };
        String[] messages = { "404", "text/html", "ftp" };
        for (int i = 0; i < uris.length; i++)
        {
            download(uris[i], false, false);
            runStarted(FileDownloader.class);
            Intent error = await("ERROR");
            assertEquals(uris[i], error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(messages[i]));
            assertEquals(CacheItem.Status.ERROR, this.service.getStatus(uris[i]));
            assertFalse(new File(this.service.getFilePath(uris[i])).exists());
        }

        // An empty URI starts no downloader at all.
        download("", false, false);
        assertNull(shadowOf(this.application).getNextStartedService());
    }

    @Test
    public void stoppedDownloadIsCancelledAndRemoved()
    {
        this.bodies.put("/slow.mp3", "the start");
        String slow = url("/slow.mp3");
        download(slow, false, false);
        File file = new File(this.service.getFilePath(slow));
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        await("DOWNLOADING");

        // Destroying the downloader sets its stop flag; releasing the rest of the body then lets
        // the blocked read return, so the loop sees the flag.
        downloader.destroy();
        this.slowRest.countDown();
        // STATUS_CHANGE broadcasts are awaited one at a time, up to 1000, until the item turns
        // CANCELLED.
        for (int i = 0; i < 1000 && this.service.getStatus(slow) != CacheItem.Status.CANCELLED; i++)
            await("STATUS_CHANGE");
        assertEquals(CacheItem.Status.CANCELLED, this.service.getStatus(slow));
        assertFalse(file.exists());
    }
}
