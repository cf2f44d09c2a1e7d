/*
 * Checks the cached id list that InStorage keeps for each owner. Each test writes the cache entry
 * itself under the key buildKey gives, drives update, and reads the result back through InStorage
 * and straight from the cache. The shared web app is started once, and both beans come from its
 * Spring context. Both tests use the same owner id, so each one overwrites the entry first rather
 * than build on the other's state.
 */
package cn.galvevio.dm.storage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.galvevio.dm.storage.impl.BaseStorage.UpdateType;
import cn.galvevio.dm.test.TestWebApp;

import com.weibo.api.commons.memcache.CacheAble;

public class DMCacheStorageTest {

    private static final long OWNER = 2810L;

    private static InStorage inStorage;
    private static CacheAble<Object> cache;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        TestWebApp.start();
        inStorage = (InStorage) TestWebApp.context().getBean("inStorage");
        cache = (CacheAble<Object>) TestWebApp.context().getBean("cacheStorage");
    }

    /** update answers true only when its compare-and-set on the cached list went through. */
    @Test
    public void updatesOfACachedListGoThroughCas() {
        // Writing the entry directly gives update a list to work on. The ids are in descending
        // order, and the expected results keep that order.
        cache.set(inStorage.buildKey(OWNER), new long[] {30, 20, 10});
        assertTrue(inStorage.update(25, UpdateType.add, OWNER));
        // A second add of 25 still answers true, yet the list read back below holds 25 only once.
        assertTrue(inStorage.update(25, UpdateType.add, OWNER));
        // Deleting 20 from {30, 25, 20, 10} leaves {30, 25, 10}.
        assertTrue(inStorage.update(20, UpdateType.delete, OWNER));
        assertEquals(Arrays.asList(30L, 25L, 10L), inStorage.get(OWNER));
        // getCas reads the stored array itself. This shows that update wrote its change back to
        // the cache, not just to what get answers.
        assertTrue(Arrays.equals(new long[] {30, 25, 10}, (long[]) cache.getCas(inStorage.buildKey(OWNER)).getValue()));
    }

    /** A full list keeps its size: a new id pushes the smallest out, an id below them all is not added. */
    @Test
    public void fullListDropsItsOldestId() {
        // The array holds getSizeLimit ids counting down from 1000 (1000, 999, ...), so the last
        // element is the smallest.
        long[] full = new long[inStorage.getSizeLimit()];
        for (int i = 0; i < full.length; i++) {
            full[i] = 1000 - i;
        }
        cache.set(inStorage.buildKey(OWNER), full);
        // 5000 is above every id, so it goes to the front and the smallest id, full[full.length -
        // 1], drops off the end.
        assertTrue(inStorage.update(5000, UpdateType.add, OWNER));
        // 1 is below every remaining id. update still answers true, but the size and last element
        // checked below show it was not stored.
        assertTrue(inStorage.update(1, UpdateType.add, OWNER));
        long[] now = (long[]) cache.get(inStorage.buildKey(OWNER));
        assertEquals(full.length, now.length);
        assertEquals(5000L, now[0]);
        // After one push at the front, the last element is the one that was second to last in the
        // seeded list.
        assertEquals(full[full.length - 2], now[now.length - 1]);
    }
}
