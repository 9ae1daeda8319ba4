/*
 * Checks the save and load round trip driven through AudioCacheService: SAVE_CACHE and LOAD_CACHE
 * start AudioCacheSaver and AudioCacheLoader, which the test runs by hand with their start
 * intents, and their outcomes come back as AudioCache broadcasts. Loaded items are then served
 * with the listener and STATUS_CHANGE broadcasts still working. A destroy after a load saves the
 * cache back, failures leave the map as it was, and a load sent during a save starts only after
 * SAVED.
 */
package com.torvevio.nader.jaradi.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheSaveLoadTest extends CacheServiceTestBase
{
    /**
     * The name that both receipts report when SAVE_CACHE has no FILENAME and when LOAD_CACHE has
     * an empty one.
     */
    static final String DEFAULT_NAME = "com.torvevio.nader.jaradi.app.ma_cache.dat";

    @Test
    public void savedCacheLoadsIntoAFreshServiceAndIsSavedBackOnDestroy()
    {
        startCacheService();
        this.service.setFilePath(A, "/music/a.mp3");
        this.service.setComplete(A, true);
        this.service.setStatus(A, CacheItem.Status.DOWNLOADED);
        this.service.setStatus(B, CacheItem.Status.QUEUED);
        send(action("SAVE_CACHE"));
        runStarted(AudioCacheSaver.class);
        assertEquals(DEFAULT_NAME, await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.application.getFileStreamPath(DEFAULT_NAME).exists());
        this.controller.destroy();
        // Destroying a service that never loaded a cache starts no save.
        assertNull(shadowOf(this.application).getNextStartedService());

        startCacheService();
        List<String> heard = new ArrayList<>();
        this.service.setListener(recorder(heard));
        send("LOAD_CACHE", "FILENAME", "");
        runStarted(AudioCacheLoader.class);
        assertEquals(DEFAULT_NAME, await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getStatus(A));
        assertEquals("/music/a.mp3", this.service.getFilePath(A));
        assertTrue(this.service.isDownloaded(A));
        assertEquals(CacheItem.Status.QUEUED, this.service.getStatus(B));
        assertEquals("", this.service.getFilePath(B));
        // Drops whatever is still queued, so the next await sees only broadcasts sent after this
        // point.
        this.received.clear();

        this.service.setStatus(B, CacheItem.Status.DOWNLOADING);
        // The listener set before the load still hears changes to the loaded items.
        assertEquals(Arrays.asList(B + " DOWNLOADING"), heard);
        assertEquals(B, await("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));

        this.controller.destroy();
        // The destroy after a load starts AudioCacheSaver under the default name without the test
        // sending SAVE_CACHE.
        Intent saveBack = shadowOf(this.application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saveBack.getComponent().getClassName());
        assertEquals(DEFAULT_NAME, saveBack.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void failedSaveOrLoadLeavesTheMap()
    {
        startCacheService();
        this.service.setStatus(A, CacheItem.Status.QUEUED);

        // missing.dat was never written, so the loader fails; the folder in the save's name makes
        // the saver fail too.
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        runStarted(AudioCacheLoader.class);
        await("ERROR");
        send("SAVE_CACHE", "FILENAME", "no/such/folder.dat");
        runStarted(AudioCacheSaver.class);
        await("ERROR");
        assertEquals(CacheItem.Status.QUEUED, this.service.getStatus(A));
    }

    @Test
    public void loadDuringSaveWaitsForTheSave()
    {
        startCacheService();
        send("SAVE_CACHE", "FILENAME", "cache.dat");
        send("LOAD_CACHE", "FILENAME", "cache.dat");
        // The saver is taken before it runs, as its result could otherwise start the loader early.
        Intent save = shadowOf(this.application).getNextStartedService();
        // Only the saver was started; the load is held back while the save is pending.
        assertNull(shadowOf(this.application).getNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);

        await("SAVED");
        // Once SAVED has been delivered, the service has started the loader that was waiting.
        runStarted(AudioCacheLoader.class);
        assertEquals("cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }
}
