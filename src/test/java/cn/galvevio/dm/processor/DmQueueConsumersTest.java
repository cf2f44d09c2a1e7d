/*
 * Drives the DM queues end to end inside the test web app. Messages go in either through the
 * DirectMessageWriter bean or through raw McqBaseWriter instances that use a consumer's read key.
 * The tests then read the services or the HTTP API until the consumers have stored, removed or
 * moved the messages. Consumption is asynchronous, so every check after a write runs inside
 * TestWebApp.await instead of asserting at once. start() seeds users 2500-2529 with screen names
 * and tokens named token-uid, which the HTTP reads need. Each test uses its own uids, so their
 * boxes do not overlap.
 */
package cn.galvevio.dm.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.api.servlet.DirectMessageInitServlet;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.test.TestWebApp;

/**
 * The DM queues as the program joins them: DirectMessageMcqWriter writes, the consumers of dm-processors.xml read
 * and store through DirectMessageHandler. Users 2500-2599.
 */
public class DmQueueConsumersTest {

    private static DirectMessageWriter writer;
    private static DirectMessageService dms;
    /**
     * The directMessageNewService bean serves the pub box. It is used here to plant a message
     * there directly.
     */
    private static DirectMessageService pubDms;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        writer = (DirectMessageWriter) TestWebApp.context().getBean("directMessageWriter");
        dms = (DirectMessageService) TestWebApp.context().getBean("directMessageService");
        pubDms = (DirectMessageService) TestWebApp.context().getBean("directMessageNewService");
        jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (long uid = 2500; uid < 2530; uid++) {
            // INSERT IGNORE lets reruns pass over users and tokens already present from earlier
            // runs.
            jdbc.update("INSERT IGNORE INTO platform.users (uid, screen_name) VALUES (?, ?)", uid, "q" + uid);
            jdbc.update("INSERT IGNORE INTO platform.access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
    }

    /**
     * Only the parties and the text are set. The tests take the id from the DM that the writer
     * returns.
     */
    private static DirectMessage dm(long from, long to, String text) {
        DirectMessage dm = new DirectMessage();
        dm.sender = new SinaUser(from);
        dm.recipient = new SinaUser(to);
        dm.text = text;
        return dm;
    }

    /**
     * The nanoTime suffix makes each stored text unique, so a match can only come from this run.
     */
    private static String unique(String what) {
        return what + System.nanoTime();
    }

    /** The text stored under id in the DM content tables, or null. */
    private static String storedText(long id) {
        // This reads the DM content store by id. A missing message gives null, so the polling
        // checks can compare text without a null check.
        DirectMessage dm = dms.getDm(id);
        return dm == null ? null : dm.text;
    }

    private static boolean inInbox(long uid, long id) {
        // The arguments are uid, since_id 0, max_id 0, page 1, count 50, and true for the inbox;
        // the sender checks pass false. Only the 50 newest ids are scanned.
        return dms.getDMIds(uid, 0, 0, 1, 50, true).contains(id);
    }

    /** A writer of key, as the producing applications write the queue. */
    private static McqBaseWriter queue(String key) {
        // A fresh writer to the local queue, with the port taken from the mcq.port system
        // property. Its write key is a consumer's read key, so whatever it writes reaches that
        // consumer.
        McqBaseWriter writer = new McqBaseWriter();
        writer.setHost("127.0.0.1");
        writer.setPort(Integer.getInteger("mcq.port"));
        writer.setWriteKey(key);
        return writer;
    }

    private static long newId() {
        return ((cn.galvevio.api.commons.util.UuidFactory) TestWebApp.context().getBean("uuidFactory")).nextId();
    }

    /** The DM id and recipient listed first in uid's inbox or pub box, read over HTTP. */
    private static long[] firstListed(long uid, String box) throws Exception {
        // The first four characters of the answer are dropped before parsing, so the JSON must
        // begin at index 4. path() yields missing nodes whose getLongValue is 0, so an empty box
        // reads as {0, 0}.
        String answer = TestWebApp.get("/2/direct_messages/" + box + "?count=1&access_token=token-" + uid);
        org.codehaus.jackson.JsonNode dm = new org.codehaus.jackson.map.ObjectMapper().readTree(answer.substring(4))
                .get("direct_messages").path(0);
        return new long[] {dm.path("id").getLongValue(), dm.path("recipient_id").getLongValue()};
    }

    private static void awaitFirst(final long uid, final String box, final long id) throws Exception {
        // Polls over HTTP until id is the first entry in the box, which also waits out the
        // consumer's delay.
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return firstListed(uid, box)[0] == id;
            }
        });
    }

    @Test
    public void inviteToSeveralUidsIsEachOnesAndAReplaceSwapsIt() throws Exception {
        // Makes 2521 a follower of the inviter 2520 while 2522 stays unrelated. The invite then
        // lands in 2521's inbox but in 2522's pub box.
        jdbc.update("INSERT IGNORE INTO platform.follows (uid, touid, ctime) VALUES (2521, 2520, 1700000000000)");
        McqBaseWriter invites = queue(TestWebApp.context().getBean("inviteNoticeProcessor", InviteNoticeProcessor.class).getReadKey());
        long old = newId();
        long replaced = newId();
        // A shared JSON prefix for both messages. Each writeMsg appends its own type, ids and text
        // and closes the object.
        String invite = "{\"source_type\":0,\"invite_type\":\"party\",\"fromuid\":2520,\"touids\":[2521,2522],\"appid\":1,\"ip\":\"127.0.0.1\",";
        invites.writeMsg(invite + "\"type\":\"402\",\"invite_id\":" + old + ",\"text\":\"" + unique("party ") + "\"}");
        awaitFirst(2521, "inbox.json", old);
        awaitFirst(2522, "pub/messages.json", old);
        assertEquals("the follower is its recipient", 2521, firstListed(2521, "inbox.json")[1]);
        assertEquals("the stranger is its recipient", 2522, firstListed(2522, "pub/messages.json")[1]);

        // This message names invite_old_id as well as a new invite_id. After it is consumed, both
        // recipients list the replacement first.
        invites.writeMsg(invite + "\"type\":\"403\",\"invite_old_id\":" + old + ",\"invite_id\":" + replaced + ",\"text\":\"moved\"}");
        awaitFirst(2521, "inbox.json", replaced);
        awaitFirst(2522, "pub/messages.json", replaced);
        // Matching on "id":old followed by a comma keeps the check to the id field, so the old id
        // must be absent from 2521's 200 newest.
        assertFalse(TestWebApp.get("/2/direct_messages/inbox.json?count=200&access_token=token-2521").contains("\"id\":" + old + ","));
    }

    @Test
    public void mpsMessagesLandInTheInboxOrThePubBoxWithTheirIds() throws Exception {
        // Only 2524 follows 2523. Still, the toPublic flag in each message decides the box: false
        // lands in the inbox, and true sends 2525's copy to the pub box.
        jdbc.update("INSERT IGNORE INTO platform.follows (uid, touid, ctime) VALUES (2524, 2523, 1700000000000)");
        McqBaseWriter mps = queue(((McqProcessor) TestWebApp.context().getBean("mpsMcqProcessor")).getReadKey());
        long toInbox = newId();
        long toPub = newId();
        // ctime is sent in seconds, since the milliseconds are divided by 1000, and msgid is sent
        // as a string.
        String message = "{\"type\":1,\"fromuid\":2523,\"ctime\":" + System.currentTimeMillis() / 1000 + ",\"appid\":1,\"ip\":\"127.0.0.1\",";
        mps.writeMsg(message + "\"msgid\":\"" + toInbox + "\",\"uid\":2524,\"content\":\"" + unique("mps ") + "\",\"toPublic\":false}");
        mps.writeMsg(message + "\"msgid\":\"" + toPub + "\",\"uid\":2525,\"content\":\"" + unique("mps pub ") + "\",\"toPublic\":true}");
        awaitFirst(2524, "inbox.json", toInbox);
        awaitFirst(2525, "pub/messages.json", toPub);
        // The DM is found under the msgid given on the queue, and its mid is that same value as
        // text.
        assertEquals(String.valueOf(toInbox), dms.getDm(toInbox).mid);
    }

    @Test
    public void writtenDmIsStoredAndAWrittenDeleteRemovesIt() throws Exception {
        final String text = unique("queued ");
        // The writer only queues the DM, so the returned id is polled for until the consumer has
        // stored it in 2502's inbox.
        final DirectMessage sent = writer.addDirectMessage(dm(2501, 2502, text), 2501, "127.0.0.1");
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                return inInbox(2502, sent.id);
            }
        });
        assertEquals(text, storedText(sent.id));
        assertTrue(dms.getDMIds(2501, 0, 0, 1, 50, false).contains(sent.id));

        // The delete is itself queued. Once it is consumed, the recipient's inbox drops the id
        // while the sender's outbox still lists it.
        writer.deleteDirectMessage(dms.getDm(sent.id), true, "127.0.0.1");
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                return !inInbox(2502, sent.id);
            }
        });
        assertTrue("the sender keeps it", dms.getDMIds(2501, 0, 0, 1, 50, false).contains(sent.id));
    }

    @Test
    public void batchQueueSavesContentOnly() throws Exception {
        final String text = unique("content only ");
        DirectMessage content = dm(2503, 2504, text);
        // NONE for both boxes and BOTH for content asks for the message text to be stored without
        // any inbox or outbox entry.
        content.receiver_box_type = DmBoxType.NONE.value();
        content.sender_box_type = DmBoxType.NONE.value();
        content.content_box_type = DmBoxType.BOTH.value();
        // The cast ties this test to the directMessageWriter bean being a DirectMessageMcqWriter.
        final DirectMessage sent = ((DirectMessageMcqWriter) writer).addDirectMessageContent(content, 2503, "127.0.0.1");
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                // Waiting for the text first means the consumer has handled the message, so the
                // absence checks below cannot pass merely because it is still queued.
                return text.equals(storedText(sent.id));
            }
        });
        assertFalse(inInbox(2504, sent.id));
        assertFalse(dms.getDMIds(2503, 0, 0, 1, 50, false).contains(sent.id));
    }

    /** The gate the init servlet opens: with it closed a written DM stays queued, its init() lets it through. */
    @Test
    public void nothingIsReadBeforeTheInitServletRan() throws Exception {
        // The static systemInitSuccess flag is set through reflection. The finally block restores
        // true, so later tests in the same JVM keep consuming.
        Field gate = McqProcessor.class.getDeclaredField("systemInitSuccess");
        gate.setAccessible(true);
        gate.set(null, false);
        try {
            final DirectMessage sent = writer.addDirectMessage(dm(2505, 2506, unique("gated ")), 2505, "127.0.0.1");
            // The one-second sleep only shows the DM was not consumed within that window while the
            // gate was closed.
            Thread.sleep(1000);
            assertFalse(inInbox(2506, sent.id));
            // Running the servlet's init() reopens the gate, after which the queued DM has to come
            // through.
            new DirectMessageInitServlet().init();
            TestWebApp.await(new TestWebApp.Check() {
                public boolean done() {
                    return inInbox(2506, sent.id);
                }
            });
        } finally {
            gate.set(null, true);
        }
    }

    @Test
    public void firstDmOfAConversationRelocatesItsPubMessages() throws Exception {
        DirectMessage pub = dm(2508, 2507, unique("pub "));
        // This message skips the writer, so id, mid, time and source must be set here before
        // saving it straight into the pub box.
        pub.id = ((cn.galvevio.api.commons.util.UuidFactory) TestWebApp.context().getBean("uuidFactory")).nextId();
        pub.mid = String.valueOf(pub.id);
        pub.created_at = new java.util.Date();
        pub.postSource = cn.galvevio.api.PostSource.defaultPostSource;
        pub.content_box_type = DmBoxType.PUB.value();
        pub.receiver_box_type = DmBoxType.PUB.value();
        pub.sender_box_type = DmBoxType.PUB.value();
        pubDms.saveDirectMessage(pub);
        final long pubId = pub.id;
        final String pubText = pub.text;
        // Checks that the DM content tables do not hold the pub message before the first DM of the
        // conversation is sent.
        assertNotEquals("not in the DM tables before", pubText, storedText(pubId));

        // The DM goes the opposite way, from 2507 to 2508. After it is consumed, the earlier pub
        // message from 2508 must appear in the DM tables under its old id.
        writer.addDirectMessage(dm(2507, 2508, unique("first ")), 2507, "127.0.0.1");
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                return pubText.equals(storedText(pubId));
            }
        });
    }
}
