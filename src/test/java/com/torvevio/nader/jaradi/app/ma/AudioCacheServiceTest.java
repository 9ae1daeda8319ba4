/*
 * Checks AudioCacheService through the CacheManager its binder hands back, and AudioCacheMap
 * directly. Items appear only once set, and each status change reaches the listener and then a
 * STATUS_CHANGE broadcast, in order. After destroy the bound object answers as an empty cache, and
 * the listener hears only real status changes.
 */
package com.torvevio.nader.jaradi.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends CacheServiceTestBase
{
    @Test
    public void boundServiceAnswersAsCacheManagerUntilDestroyed()
    {
        CacheManager cache = startCacheService();
        List<String> heard = new ArrayList<>();
        cache.setListener(recorder(heard));

        // Reads of an unknown key give empty-item values and do not add the key.
        assertFalse(cache.containsItem(A));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(A));
        assertEquals("", cache.getFilePath(A));

        cache.setStatus(A, CacheItem.Status.QUEUED);
        cache.setFilePath(A, cache.generatePath(A));
        cache.setProgressStatus(B, 40, CacheItem.Status.DOWNLOADING);
        cache.setFilePath(B, "/music/b.ogg");

        assertTrue(cache.containsItem(A));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(A));
        // The generated name is the hex of A's hashCode, a dash and the last segment a.mp3, inside
        // the cache folder.
        String name = Integer.toHexString(A.hashCode()) + "-a.mp3";
        assertEquals(cache.getCacheDirPath() + "/" + name, cache.getFilePath(A));
        assertEquals(name, cache.getFileName(A));
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(B).status);
        assertEquals(40, cache.getItem(B).progress);
        // getFileName takes the last element of whatever path was set, here one outside the cache
        // folder.
        assertEquals("b.ogg", cache.getFileName(B));
        // setProgressStatus on B changes progress, then status, so one change is heard; the
        // setFilePath calls are not status changes.
        assertEquals(Arrays.asList(A + " QUEUED", B + " DOWNLOADING"), heard);

        Intent change = await("STATUS_CHANGE");
        assertEquals(A, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        change = await("STATUS_CHANGE");
        assertEquals(B, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));

        send(new Intent(this.application, AudioCacheService.class));
        this.controller.destroy();
        // The reference taken from the binder still answers after destroy, but as an empty cache
        // with an empty folder path.
        assertFalse(cache.containsItem(A));
        assertFalse(cache.isDownloaded(A));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(B));
        assertEquals("", cache.getFilePath(B));
        assertEquals("", cache.getCacheDirPath());
    }

    @Test
    public void listenerHearsOnlyRealStatusChanges()
    {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener(recorder(heard));

        // Progress and completeness are not heard; READY set twice, the second time through
        // setProgressStatus, is heard once, while that call still overwrites progress 10 with 20.
        map.setProgress(A, 10);
        map.setComplete(A, true);
        map.setStatus(A, CacheItem.Status.READY);
        map.setProgressStatus(A, 20, CacheItem.Status.READY);
        map.setStatus(A, CacheItem.Status.ERROR);

        assertEquals(Arrays.asList(A + " READY", A + " ERROR"), heard);
        assertTrue(map.isDownloaded(A));
        assertEquals(20, map.getItem(A).progress);
    }
}
