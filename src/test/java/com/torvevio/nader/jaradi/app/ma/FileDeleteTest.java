/*
 * Checks deleting cached files through AudioCacheService, by a DELETE intent and by
 * deleteCachedFile. A deleted item becomes READY and not downloaded, a DELETED broadcast names
 * both the URI and the path, and the broadcast still arrives when the service is destroyed before
 * the deletion ends. A file already gone counts as deleted without a broadcast, and an item that
 * is not downloaded is refused. A non-empty folder that File.delete cannot remove gives ERROR and
 * leaves the item downloaded.
 */
package com.torvevio.nader.jaradi.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class FileDeleteTest extends CacheServiceTestBase
{
    @Before
    public void start()
    {
        startCacheService();
    }

    /**
     * Records a downloaded item whose file is at its generated path, made as given.
     */
    private File cached(String uri, boolean folder) throws IOException
    {
        File file = new File(this.service.generatePath(uri));
        // The cache folder on external storage may not exist yet in the test environment.
        file.getParentFile().mkdirs();
        // With folder set, a directory holding one file is made, which File.delete cannot remove
        // because it is not empty.
        assertTrue(folder? file.mkdir() && new File(file, "inside").createNewFile() : file.createNewFile());
        this.service.setFilePath(uri, file.getPath());
        this.service.setComplete(uri, true);
        this.service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    @Test
    public void deletesCachedFiles() throws IOException
    {
        File a = cached(A, false);
        File b = cached(B, false);

        send("DELETE", "FROM_URI", A);
        Intent deleted = await("DELETED");
        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(a.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // The direct call answers at once, and the DELETED broadcast follows when the deletion
        // finishes.
        assertTrue(this.service.deleteCachedFile(B));
        assertEquals(B, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));

        for (String uri : new String[] { A, B })
        {
            assertEquals(CacheItem.Status.READY, this.service.getStatus(uri));
            assertFalse(this.service.isDownloaded(uri));
        }
        assertFalse(a.exists());
        assertFalse(b.exists());

        // A deletion that ends after the service is destroyed is still reported.
        cached(A, false);
        assertTrue(this.service.deleteCachedFile(A));
        this.controller.destroy();
        assertEquals(A, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void fileAlreadyGoneOrNotDownloadedIsNotDeleted() throws IOException
    {
        assertTrue(cached(A, false).delete());
        assertTrue(this.service.deleteCachedFile(A));
        assertEquals(CacheItem.Status.READY, this.service.getStatus(A));
        assertFalse(this.service.isDownloaded(A));

        this.service.setStatus(B, CacheItem.Status.DOWNLOADING);
        assertFalse(this.service.deleteCachedFile(B));

        shadowOf(Looper.getMainLooper()).idle();
        // Only the STATUS_CHANGE broadcasts from cached and setStatus may have arrived, with no
        // DELETED or ERROR.
        for (Intent intent : this.received)
            assertEquals(BROADCAST + "STATUS_CHANGE", intent.getAction());
    }

    @Test
    public void undeletableFileGivesError() throws IOException
    {
        File folder = cached(A, true);
        send("DELETE", "FROM_URI", A);
        Intent error = await("ERROR");
        assertEquals(A, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
        // A failed deletion leaves the item marked downloaded.
        assertTrue(this.service.isDownloaded(A));
    }
}
