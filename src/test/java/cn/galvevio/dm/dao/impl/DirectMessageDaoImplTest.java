/*
 * Exercises the DM data access layer inside the test web app's Spring context. One test saves a
 * single message and reads it back through every DAO lookup. It then counts rows directly in the
 * shard tables that the hash strategy names. The other test runs uids 2800 to 2999 through two
 * sharding strategies. It checks that each derived db.table name exists in information_schema and
 * that exactly four distinct names turn up. start() fills all three static fields once, before any
 * test runs, and both tests and count() depend on them.
 */
package cn.galvevio.dm.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.dao.ShareStrategy;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.test.TestWebApp;

public class DirectMessageDaoImplTest {

    /**
     * Fixed uids for this class. The list lookups below read only the first entry, so they pass
     * only while the message just saved sorts first for these uids.
     */
    private static final long SENDER = 2800L;
    private static final long RECIPIENT = 2801L;

    private static DirectMessageDao dao;
    private static TableHashShareStrategy strategy;
    private static JdbcTemplate jt;

    /**
     * TestWebApp.start() must run before any context() lookup. The strategy is cast to the
     * concrete TableHashShareStrategy because count() and the shard test call its getDBName and
     * getTableSuffix.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        dao = (DirectMessageDao) TestWebApp.context().getBean("directMessageDao");
        strategy = (TableHashShareStrategy) TestWebApp.context().getBean("dmShareStrategy");
        jt = (JdbcTemplate) TestWebApp.context().getBean("dmJdbcTemplate");
    }

    @Test
    public void savedDmReadsBackByIdInboxOutboxAndConversation() {
        DirectMessage dm = new DirectMessage();
        // The id comes from the context's uuidFactory and mid is its decimal string, so
        // getUUIDByMid at the end can map the one back to the other.
        dm.id = ((UuidFactory) TestWebApp.context().getBean("uuidFactory")).nextId();
        dm.mid = String.valueOf(dm.id);
        dm.sender = new SinaUser(SENDER);
        dm.recipient = new SinaUser(RECIPIENT);
        // The nanoTime suffix tells this run's text apart from rows that earlier runs left behind.
        dm.text = "dao " + System.nanoTime();
        dm.created_at = new Date();
        dm.postSource = PostSource.defaultPostSource;
        dm.status_id = 77L;
        dao.saveDirectMessage(dm);

        // The recipient is compared through recipient_id_db, the field read back from storage,
        // while the sender goes through getSendId().
        DirectMessage read = dao.getDM(dm.id);
        assertEquals(dm.text, read.text);
        assertEquals(SENDER, read.getSendId());
        assertEquals(RECIPIENT, read.recipient_id_db);
        assertEquals(77L, read.status_id);
        // Each list lookup asks for offset 0 and count 1. It therefore checks that this message
        // comes first in the inbox, the outbox and both directions of the conversation.
        assertEquals(dm.id, (long) dao.getDMIn(RECIPIENT, 0, 1).get(0));
        assertEquals(dm.id, (long) dao.getDMOut(SENDER, 0, 1).get(0));
        assertEquals(dm.id, (long) dao.getDMWith(SENDER, RECIPIENT, 0, 1).get(0));
        assertEquals(dm.id, (long) dao.getDMWith(RECIPIENT, SENDER, 0, 1).get(0));
        // getContact returns arrays whose element 1 is a message id. The recipient's first contact
        // entry must point at this DM.
        assertEquals(dm.id, dao.getContact(RECIPIENT, 0, 1).get(0)[1]);

        // each side's rows sit in the table its uid hashes to, the content in the one its id hashes to
        assertEquals(1, count("relation", RECIPIENT, "owneruid=? and type=0 and msgid=?", RECIPIENT, dm.id));
        // The sender's row has type=1 where the recipient's has type=0. Each is counted in the
        // table its own uid hashes to, so picking the wrong shard for either side gives 0 instead
        // of 1.
        assertEquals(1, count("relation", SENDER, "owneruid=? and type=1 and msgid=?", SENDER, dm.id));
        // Content rows are sharded by message id, not by uid, so the id itself is passed as the
        // shard key.
        assertEquals(1, count("message", dm.id, "msgid=?", dm.id));
        assertEquals(dm.id, dao.getUUIDByMid(Long.parseLong(dm.mid)));
    }

    /** The hash strategies spread uids over every shard table of sql/dm.sql, and only over those. */
    @Test
    public void shardNamesCoverEveryTableOfTheSchemaOnce() {
        Set<String> shards = new HashSet<String>();
        // 200 consecutive uids give the strategy enough spread. Any derived name the schema lacks
        // fails the assertion, with that name as the message.
        for (long uid = 2800; uid < 3000; uid++) {
            String table = strategy.getDBName(uid) + ".relation_" + strategy.getTableSuffix(uid);
            shards.add(table);
            assertTrue(table, jt.queryForInt("select count(*) from information_schema.tables where concat(table_schema,'.',table_name)=?", table) == 1);
        }
        // Four distinct names means this uid range spreads over exactly four database and table
        // pairs.
        assertEquals(4, shards.size());

        // the contact lists number databases and tables from 0
        ShareStrategy contacts = (ShareStrategy) TestWebApp.context().getBean("contactListShareStrategy");
        // The set is reused, so it must be cleared before the contact list strategy's names are
        // collected.
        shards.clear();
        for (long uid = 2800; uid < 3000; uid++) {
            String table = contacts.getDBName(uid) + ".contact_list_" + contacts.getTableSuffix(uid);
            shards.add(table);
            assertTrue(table, jt.queryForInt("select count(*) from information_schema.tables where concat(table_schema,'.',table_name)=?", table) == 1);
        }
        assertEquals(4, shards.size());
    }

    /**
     * Builds database.prefix_suffix from the strategy for shardId and counts the rows matching
     * where. type "relation" picks relation_ and any other value falls to message_. shardId is the
     * owner uid for relation rows and the message id for content rows.
     */
    private static int count(String type, long shardId, String where, Object... args) {
        String table = strategy.getDBName(shardId) + "." + ("relation".equals(type) ? "relation_" : "message_") + strategy.getTableSuffix(shardId);
        return jt.queryForInt("select count(*) from " + table + " where " + where, args);
    }
}
