/*
 * Tests the DM services by saving through DirectMessageHandler, the path the queue consumer uses.
 * It then reads boxes, conversations, contacts and counters back through the DM service, the pub
 * box service and the total counter service. Assertions follow each save directly. Each test uses
 * its own uids from 2900-2908, which start() seeds as users. Counter checks compare against values
 * read before the save, because stored data from earlier runs stays in place.
 */
package cn.galvevio.dm.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.DirectMessageHandler;
import cn.galvevio.dm.service.DMTotalCounterService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.test.TestWebApp;

import com.weibo.api.commons.memcache.CacheAble;

/** The DM services as the Spring context wires them, saving as the queue consumer does. */
public class DirectMessageServiceImplTest {

    private static DirectMessageService service;
    private static DirectMessageService pubService;
    private static DMTotalCounterService counters;
    private static DirectMessageHandler handler;
    private static UuidFactory uuids;
    /**
     * This is the shared cache, used to plant a fake inbox list under the key uid plus ".i".
     */
    private static CacheAble<Object> cache;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        TestWebApp.start();
        service = (DirectMessageService) TestWebApp.context().getBean("directMessageService");
        pubService = (DirectMessageService) TestWebApp.context().getBean("directMessageNewService");
        counters = (DMTotalCounterService) TestWebApp.context().getBean("dmTotalCounterService");
        handler = (DirectMessageHandler) TestWebApp.context().getBean("directMessageHandler");
        uuids = (UuidFactory) TestWebApp.context().getBean("uuidFactory");
        cache = (CacheAble<Object>) TestWebApp.context().getBean("cacheStorage");
        JdbcTemplate platform = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (long uid = 2900; uid <= 2908; uid++) {
            platform.update("insert ignore into users (uid, screen_name) values (?, ?)", uid, "b8_u" + uid);
        }
    }

    /**
     * Builds a complete DM with a fresh id and saves it through the handler. A DM receiver box
     * keeps the content box DM, and any other box, here PUB, stores the content as BOTH.
     */
    private static DirectMessage send(long from, long to, String receiverBox) {
        DirectMessage dm = new DirectMessage();
        dm.id = uuids.nextId();
        dm.mid = String.valueOf(dm.id);
        dm.sender = new SinaUser(from);
        dm.recipient = new SinaUser(to);
        dm.text = "svc " + dm.id;
        dm.created_at = new Date();
        dm.postSource = PostSource.defaultPostSource;
        dm.receiver_box_type = receiverBox;
        dm.content_box_type = DmBoxType.DM.value().equals(receiverBox) ? receiverBox : DmBoxType.BOTH.value();
        handler.saveDirectMessage(dm);
        return dm;
    }

    private static DirectMessage send(long from, long to) {
        return send(from, to, DmBoxType.DM.value());
    }

    /**
     * An empty list gives 0, so assertEquals fails with a value instead of throwing an
     * IndexOutOfBoundsException.
     */
    private static long first(List<Long> ids) {
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    @Test
    public void savedDmIsInBothSidesBoxesWithCounts() {
        long a = 2900, b = 2901;
        // These are baselines, since the absolute counts depend on what earlier runs stored.
        int outBefore = counters.getOutCount(a), inBefore = counters.getInCount(b), withBefore = counters.getWithCount(a, b);
        DirectMessage dm = send(a, b);

        // The arguments are uid, since_id, max_id, page, count and inbox flag: false reads a's
        // outbox and true reads b's inbox.
        assertEquals(dm.id, first(service.getDMIds(a, 0, 0, 1, 20, false)));
        assertEquals(dm.id, first(service.getDMIds(b, 0, 0, 1, 20, true)));
        assertEquals(dm.id, first(service.getDMWithIds(a, b, 0, 0, 1, 20)));
        assertEquals(dm.id, first(service.getDMWithIds(b, a, 0, 0, 1, 20)));
        // Contact entries are {other uid, latest DM id}, seen from each side.
        assertTrue(Arrays.equals(new long[] {b, dm.id}, service.getUidAndDmContact(a, 0, 20).get(0)));
        assertTrue(Arrays.equals(new long[] {a, dm.id}, service.getUidAndDmContact(b, 0, 20).get(0)));
        assertEquals(dm.text, service.getDm(dm.id, b).text);

        assertEquals(outBefore + 1, counters.getOutCount(a));
        assertEquals(inBefore + 1, counters.getInCount(b));
        // The conversation count is read from b's side after the save, while the baseline came
        // from a's side, so both sides must share one count.
        assertEquals(withBefore + 1, counters.getWithCount(b, a));
    }

    @Test
    public void pagesBySinceIdMaxIdAndPage() {
        long a = 2902, b = 2903;
        long[] ids = new long[5];
        // The five ids come from the uuidFactory in increasing order, and the lists come newest
        // first. Page 1 of 2 gives ids[4], ids[3] and page 2 gives ids[2], ids[1]. since_id ids[2]
        // leaves out ids[2] itself, while max_id ids[3] keeps ids[3].
        for (int i = 0; i < ids.length; i++) {
            ids[i] = send(a, b).id;
        }
        assertEquals(Arrays.asList(ids[4], ids[3]), service.getDMIds(b, 0, 0, 1, 2, true));
        assertEquals(Arrays.asList(ids[2], ids[1]), service.getDMIds(b, 0, 0, 2, 2, true));
        assertEquals(Arrays.asList(ids[4], ids[3]), service.getDMIds(b, ids[2], 0, 1, 20, true));
        assertEquals(Arrays.asList(ids[3], ids[2]), service.getDMIds(b, 0, ids[3], 1, 2, true));
        // since_id is exclusive and max_id is inclusive: since ids[1] and max ids[3] give ids[3],
        // ids[2].
        assertEquals(Arrays.asList(ids[3], ids[2]), service.getDMIds(a, ids[1], ids[3], 1, 20, false));
        assertEquals(Arrays.asList(ids[2], ids[1]), service.getDMWithIds(a, b, ids[0], ids[2], 1, 20));
        // Page 2 of 3 holds ids[1], ids[0] and then possibly an older message from an earlier run,
        // hence subList.
        assertEquals(Arrays.asList(ids[1], ids[0]), service.getDMWithIds(b, a, 0, 0, 2, 3).subList(0, 2));

        // a full cached inbox that does not reach far enough: the rest comes from the database
        long[] newer = new long[200];
        // This plants 200 fake ids, from ids[4]+1000 down to ids[4]+801, all newer than any real
        // one.
        for (int i = 0; i < newer.length; i++) {
            newer[i] = ids[4] + 1000 - i;
        }
        cache.set(b + ".i", newer);
        try {
            // max_id ids[2] lies below every cached id, so the answer must come from the database.
            // Page 11 of 20 starts at offset 200, just past the cache, where the real ids[4],
            // ids[3] follow.
            assertEquals(Arrays.asList(ids[2], ids[1]), service.getDMIds(b, 0, ids[2], 1, 2, true));
            assertEquals(Arrays.asList(ids[4], ids[3]), service.getDMIds(b, 0, 0, 11, 20, true).subList(0, 2));
        } finally {
            // Removing the fake list keeps it from leaking into other tests or later runs.
            cache.delete(b + ".i");
        }
    }

    @Test
    public void deletesLeaveTheOtherSideIntact() {
        long a = 2904, b = 2905, c = 2906;
        DirectMessage first = send(a, b);
        DirectMessage second = send(b, a);
        DirectMessage toC = send(a, c);

        // one DM: gone for a, the conversation and contact fall back to the one before it; b keeps both
        assertNotNull(service.deleteDirectMessage(second.id, a));
        assertEquals(first.id, first(service.getDMWithIds(a, b, 0, 0, 1, 20)));
        assertEquals(first.id, service.getRecentMessages(a, new long[] {b}).get(b).longValue());
        assertNull(service.getDm(second.id, a));
        assertEquals(second.id, first(service.getDMIds(b, 0, 0, 1, 20, false)));
        assertEquals(second.id, first(service.getDMWithIds(b, a, 0, 0, 1, 20)));

        // the conversation with b: gone for a, c's stays
        assertTrue(service.deleteDirectMessageWith(a, b));
        // After deleting the conversation, its count for a is 0. a's outbox still leads with the
        // DM to c, and b's inbox still holds first.
        assertTrue(service.getDMWithIds(a, b, 0, 0, 1, 20).isEmpty());
        assertEquals(0, counters.getWithCount(a, b));
        assertEquals(toC.id, first(service.getDMIds(a, 0, 0, 1, 20, false)));
        assertEquals(first.id, first(service.getDMIds(b, 0, 0, 1, 20, true)));

        // everything of a: b and c keep theirs
        assertTrue(service.deleteAllDirectMessagesByUid(a));
        // The five-argument getDMIds overload is used here.
        assertTrue(service.getDMIds(a, 0, 0, 1, 20).isEmpty());
        assertTrue(service.getUidAndDmContact(a, 0, 20).isEmpty());
        assertEquals(0, counters.getContactCount(a));
        // After a's full delete, c's inbox and contact and b's conversation with a stay untouched.
        assertEquals(toC.id, first(service.getDMIds(c, 0, 0, 1, 20, true)));
        assertEquals(toC.id, service.getUidAndDmContact(c, 0, 20).get(0)[1]);
        assertEquals(second.id, first(service.getDMWithIds(b, a, 0, 0, 1, 20)));
    }

    @Test
    public void pubReceiverBoxLandsInThePubBoxOnly() {
        long a = 2907, b = 2908;
        // A PUB receiver box puts the DM in b's pub box only, not in b's inbox or conversation.
        // a's outbox still lists it, and a's own pub box does not.
        DirectMessage dm = send(a, b, DmBoxType.PUB.value());

        assertEquals(dm.id, first(pubService.getDMIds(b, 0, 0, 1, 20)));
        assertEquals(dm.text, pubService.getDm(dm.id).text);
        assertFalse(service.getDMIds(b, 0, 0, 1, 20, true).contains(dm.id));
        assertFalse(service.getDMWithIds(b, a, 0, 0, 1, 20).contains(dm.id));
        assertEquals(dm.id, first(service.getDMIds(a, 0, 0, 1, 20, false)));
        assertFalse(pubService.getDMIds(a, 0, 0, 1, 20).contains(dm.id));
    }
}
