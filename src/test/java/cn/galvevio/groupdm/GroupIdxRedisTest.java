/*
 * Exercises GroupIdxRedis, which keeps for each uid a list of group message index entries holding
 * a sender id and a dmid. It goes through the bean named idxRedis in the running app. Each test
 * deletes its uid first so leftovers from an earlier run cannot change the counts. Push, range,
 * trim, expiry and exists are checked in one ordered sequence.
 */
package cn.galvevio.groupdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.galvevio.dm.test.TestWebApp;

public class GroupIdxRedisTest {

    private static final long UID = 2825L;
    private static final long EMPTY_UID = 2826L;

    private static GroupIdxRedis redis;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        redis = (GroupIdxRedis) TestWebApp.context().getBean("idxRedis");
    }

    private static GroupDmIdx idx(long sender, long dmid) {
        GroupDmIdx idx = new GroupDmIdx();
        idx.senderId = sender;
        idx.dmid = dmid;
        return idx;
    }

    @Test
    public void keepsTrimsAndExpiresTheIndex() throws Exception {
        redis.del(UID);
        // rpush keeps the given order, so index 1 is the (2828, 20) entry and index 2 has dmid 10.
        redis.rpush(UID, Arrays.asList(idx(2827, 30), idx(2828, 20), idx(2827, 10)));
        List<GroupDmIdx> all = redis.lrange(UID, 0, -1);
        assertEquals(3, all.size());
        assertEquals(2828L, all.get(1).senderId);
        assertEquals(20L, all.get(1).dmid);
        // lranges takes a list of uids and answers one list per uid, in the same order.
        assertEquals(10L, redis.lranges(Arrays.asList(UID), 0, -1).get(0).get(2).dmid);

        // Keeping indexes 0 to 1 drops the third entry and leaves two.
        redis.ltrim(UID, 0, 1);
        assertEquals(2, redis.lrange(UID, 0, -1).size());

        // expireAt takes seconds since the epoch, hence the division. The key expires about a
        // second from now, and the 2.1 s sleep gives room past a second boundary before exists
        // must turn false.
        redis.expireAt(UID, System.currentTimeMillis() / 1000 + 1);
        assertTrue(redis.exists(UID));
        Thread.sleep(2100);
        assertFalse(redis.exists(UID));
    }

    /** An empty index is still kept (so the reader knows it was loaded) but lists nothing. */
    @Test
    public void emptyIndexExistsWithoutEntries() {
        redis.del(EMPTY_UID);
        // Pushing an empty list still creates the key, as the exists check that follows shows.
        redis.lpush(EMPTY_UID, new ArrayList<GroupDmIdx>());
        assertTrue(redis.exists(EMPTY_UID));
        assertTrue(redis.lrange(EMPTY_UID, 0, -1).isEmpty());
        redis.del(EMPTY_UID);
        assertFalse(redis.exists(EMPTY_UID));
    }
}
