/*
 * Checks the group-message index DAO against its database. Class setup clears two owners, then
 * inserts four messages, each into the index of the receivers listed; message 200 reaches both
 * owners. The tests then read the index as inbox pages and as per-sender conversations by page and
 * by cursor, and delete one receiver's entry. All tests share these rows. The delete test removes
 * message 200 only for OTHER_OWNER, so every OWNER read in the other tests stays unchanged.
 */
package cn.galvevio.groupdm.dao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.galvevio.api.SinaUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.test.TestWebApp;

public class GroupDmIdxDaoImplTest {

    private static final long OWNER = 2820L;
    private static final long OTHER_OWNER = 2823L;
    private static final long SENDER = 2821L;
    private static final long SENDER2 = 2822L;

    private static GroupDmIdxDaoImpl dao;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        dao = (GroupDmIdxDaoImpl) TestWebApp.context().getBean("groupDmDao");
        // Clearing both owners first means repeated runs see only the four rows inserted here.
        dao.deleteGroupDirectMessagesByUid(OWNER);
        dao.deleteGroupDirectMessagesByUid(OTHER_OWNER);
        dao.batchInsert(dm(SENDER, 100), new long[] {OWNER});
        dao.batchInsert(dm(SENDER, 200), new long[] {OWNER, OTHER_OWNER});
        dao.batchInsert(dm(SENDER2, 250), new long[] {OWNER});
        // batchInsert answers one flag per receiver; the first is true when the row for OWNER was
        // written.
        assertTrue(dao.batchInsert(dm(SENDER, 300), new long[] {OWNER})[0]);
    }

    private static DirectMessage dm(long sender, long id) {
        DirectMessage dm = new DirectMessage();
        dm.id = id;
        dm.sender = new SinaUser(sender);
        return dm;
    }

    @Test
    public void inboxPagesNewestFirst() throws Exception {
        // Pages start at 0 and hold count entries each. Page 0 holds 300 and 250, page 1 holds 200
        // and 100, newest first.
        List<long[]> page0 = dao.getInboxByPageCount(OWNER, 0, 2);
        List<long[]> page1 = dao.getInboxByPageCount(OWNER, 1, 2);
        // Inbox entries are {dmid, sender}, while getDmInAndUid below answers {sender, dmid}.
        assertArrayEquals(new long[] {300, SENDER}, page0.get(0));
        assertArrayEquals(new long[] {250, SENDER2}, page0.get(1));
        assertArrayEquals(new long[] {200, SENDER}, page1.get(0));
        assertArrayEquals(new long[] {100, SENDER}, page1.get(1));
        assertEquals(2, page1.size());
        assertArrayEquals(new long[] {SENDER, 300}, dao.getDmInAndUid(OWNER).get(0));
    }

    @Test
    public void conversationPagesByPageAndCursor() throws Exception {
        assertEquals(Arrays.asList(300L, 200L, 100L), dao.getConversationByPageCount(OWNER, SENDER, 0, 10));
        // Page 1 with size 2 over [300, 200, 100] skips two entries and leaves 100.
        assertEquals(Arrays.asList(100L), dao.getConversationByPageCount(OWNER, SENDER, 1, 2));
        // Cursor 0 starts at the newest. A cursor of 300, in the next line, answers only ids below
        // 300, so 300 itself is left out.
        assertEquals(Arrays.asList(300L, 200L), dao.getConversationByCursor(OWNER, SENDER, 0, 2));
        assertEquals(Arrays.asList(200L, 100L), dao.getConversationByCursor(OWNER, SENDER, 300, 5));
        // SENDER2 sent only message 250, so that conversation holds just 250.
        assertEquals(Arrays.asList(250L), dao.getConversationAll(OWNER, SENDER2));
    }

    /** Deleting for one receiver leaves the other receiver's entry; a second delete finds nothing. */
    @Test
    public void deleteRemovesOnlyThatReceiversEntry() throws Exception {
        DirectMessage dm = dm(SENDER, 200);
        assertTrue(dao.deleteGroupDirectMessage(dm, OTHER_OWNER));
        // The second delete answers false because the row is already gone.
        assertFalse(dao.deleteGroupDirectMessage(dm, OTHER_OWNER));
        assertTrue(dao.getConversationAll(OTHER_OWNER, SENDER).isEmpty());
        // OWNER still has 200 from SENDER, because the delete named only OTHER_OWNER.
        assertTrue(dao.getConversationAll(OWNER, SENDER).contains(200L));
    }
}
