/*
 * Integration tests of the commerce-group DM endpoints against a started TestWebApp. Setup seeds
 * users, tokens and follow rows. Senders post through the commerce_group paths with cuid, cip and
 * appid headers, and checks poll the recipients' inboxes rather than reading them once. The last
 * test calls CommerceGroupService directly instead of going through HTTP.
 */
package cn.galvevio.dm.api.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.QuotaCommerceGroup;
import cn.galvevio.dm.service.CommerceGroupDmService;
import cn.galvevio.dm.service.CommerceGroupService;
import cn.galvevio.dm.test.TestWebApp;

public class CommerceGroupDmTest {

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate db = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        // Every uid from 2600 to 2649 gets a user row and the token "token-<uid>" that the inbox
        // reads use; insert ignore keeps reruns from failing on rows that already exist.
        for (int uid = 2600; uid <= 2649; uid++) {
            db.update("insert ignore into users (uid, screen_name) values (?, ?)", uid, "cg" + uid);
            db.update("insert ignore into access_tokens (token, uid, app_id) values (?, ?, 1)", "token-" + uid, uid);
        }
        // 2600 has three followers, 2610 and 2620 one each
        for (int uid : new int[] {2601, 2602, 2603}) {
            db.update("insert ignore into follows (uid, touid, ctime) values (?, 2600, ?)", uid, 1700000000000L + uid);
        }
        db.update("insert ignore into follows (uid, touid, ctime) values (2611, 2610, 1700000000000)");
        db.update("insert ignore into follows (uid, touid, ctime) values (2621, 2620, 1700000000000)");
    }

    /**
     * The sender is passed as the cuid header, not as a token; the answer is the status code and
     * the body as one string.
     */
    private static String send(String path, String form, int sender) throws Exception {
        return TestWebApp.post("/2/direct_messages/commerce_group/" + path, form,
                "cuid", String.valueOf(sender), "cip", "127.0.0.1", "appid", "1");
    }

    private static String inbox(int uid) throws Exception {
        return TestWebApp.get("/2/direct_messages/inbox.json?access_token=token-" + uid);
    }

    /**
     * Polls through TestWebApp.await until the inbox contains the text, so the checks do not
     * depend on when delivery lands.
     */
    private static void awaitInbox(final int uid, final String text) throws Exception {
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return inbox(uid).contains(text);
            }
        });
    }

    private static long id(String answer) {
        assertTrue(answer, answer.startsWith("200 {\"result\":\"true\""));
        // Requires a successful answer, then keeps only the digits after "id":. For the body
        // {"result":"true","id":42} that leaves 42.
        return Long.parseLong(answer.replaceAll(".*\"id\":(\\d+).*", "$1").trim());
    }

    @Test
    public void groupSendReachesEveryFollower() throws Exception {
        // nanoTime makes the text unique to this run, so a match in an inbox cannot come from an
        // earlier run.
        String text = "cg" + System.nanoTime();
        long id = id(send("send_batch.json", "text=" + text, 2600));
        for (int uid = 2601; uid <= 2603; uid++) {
            awaitInbox(uid, text);
            String conversation = TestWebApp.get("/2/direct_messages/conversation.json?uid=2600&access_token=token-" + uid);
            assertTrue(conversation, conversation.contains("\"id\":" + id + ",") && conversation.contains(text));
        }
        // a follower deletes it from its own inbox only
        String deleted = TestWebApp.post("/direct_messages/destroy_batch.json", "ids=" + id, "Authorization", "OAuth2 token-2601");
        // The batch delete answers an array whose first DM has the group id and names 2601 as
        // recipient.
        assertTrue(deleted, deleted.startsWith("200 [{\"id\":" + id + ",") && deleted.contains("\"recipient_id\":2601"));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return !inbox(2601).contains(text);
            }
        });
        assertTrue(inbox(2602).contains(text));
    }

    @Test
    public void aLargeDmIsCutToTheTextLimitBeforeItIsEncoded() throws Exception {
        String prefix = "big" + System.nanoTime();
        StringBuilder text = new StringBuilder(prefix);
        StringBuilder expected = new StringBuilder(prefix);
        for (int i = 0; i < 400; i++) {
            text.append('\u5927');
            // With a prefix of 18 characters, 582 units remain, so 291 of the 400 characters are
            // expected. Each is written as "&#22823;", the decimal character reference of U+5927.
            if (prefix.length() + 2 * (i + 1) <= 600) { // a CJK character counts 2 of the 600
                expected.append("&#22823;");
            }
        }
        long id = id(send("send_batch.json", "text=" + URLEncoder.encode(text.toString(), "UTF-8"), 2600));
        awaitInbox(2601, "\"id\":" + id + ",");
        String inbox = TestWebApp.get("/2/direct_messages/inbox.json?is_encoded=1&access_token=token-2601");
        String shown = null;
        // substring(4) drops the "200 " status prefix before parsing, and the loop picks the DM
        // with the sent id out of the inbox list.
        for (JsonNode dm : new ObjectMapper().readTree(inbox.substring(4)).get("direct_messages")) {
            if (dm.get("id").getLongValue() == id) {
                shown = dm.get("text").getTextValue();
            }
        }
        assertEquals(expected.toString(), shown);
    }

    @Test
    public void newsSendReachesExactlyTheListedUidsThatDontBlockTheSender() throws Exception {
        // 2614 first blocks the sender 2610, so the news send below must skip 2614.
        String blocked = TestWebApp.post("/2/direct_messages/block/create_batch.json", "uids=2610&access_token=token-2614");
        assertTrue(blocked, blocked.contains("\"result\":true"));
        String text = "news" + System.nanoTime();
        String data = URLEncoder.encode("{\"text\":\"" + text + "\"}", "UTF-8");
        // news_send_batch takes explicit uids plus dm_type and JSON data. 2611 follows 2610 but is
        // not listed, so it must not receive the text.
        long id = id(send("news_send_batch.json", "uids=2612,2613,2614&dm_type=text&data=" + data, 2610));
        awaitInbox(2612, text);
        awaitInbox(2613, text);
        assertFalse(inbox(2611).contains(text));
        // the inbox read hides blocked senders too: the group index itself must leave 2614 out
        CommerceGroupDmService index = (CommerceGroupDmService) TestWebApp.context().getBean("commerceGroupDmService");
        assertFalse(index.getInDM(2614).contains(id));
    }

    @Test
    public void sendsWithoutSenderOrContentAreRefused() throws Exception {
        // Without the cuid header there is no sender, and the answer is a 4xx with error 10004. A
        // status_id alone is not content, and that refusal names dm_type.
        String noSender = TestWebApp.post("/2/direct_messages/commerce_group/send_batch.json", "text=x");
        assertTrue(noSender, noSender.startsWith("4") && noSender.contains("\"error_code\":10004"));
        String noContent = send("send_batch.json", "status_id=1", 2600);
        assertTrue(noContent, noContent.startsWith("4") && noContent.contains("dm_type"));
    }

    @Test
    public void recoverySendResendsAStoredDmToTheFollowers() throws Exception {
        String text = "rec" + System.nanoTime();
        // The stored DM first goes to 2629 only, so 2621, a follower of 2620, lacks it until the
        // recovery send.
        long id = id(send("news_send_batch.json", "uids=2629&text=" + text, 2620));
        awaitInbox(2629, text);
        assertFalse(inbox(2621).contains(text));
        // only the sender of the stored DM may resend it
        String other = send("recovery_send_batch.json", "dm_id=" + id + "&text=" + text, 2600);
        assertTrue(other, other.startsWith("400 ") && other.contains("\"error_code\":20107"));
        // A recovery send by the DM's own sender answers the same id as the stored DM and then
        // reaches the followers.
        assertEquals(id, id(send("recovery_send_batch.json", "dm_id=" + id + "&text=" + text, 2620)));
        awaitInbox(2621, text);
    }

    @Test
    public void quotaSendThroughTheServiceReachesTheUids() throws Exception {
        String text = "quota" + System.nanoTime();
        QuotaCommerceGroup qcg = new QuotaCommerceGroup();
        qcg.authuser = new AuthUser();
        qcg.authuser.setUid(2640);
        qcg.authuser.setIp("127.0.0.1");
        qcg.authuser.setAppid(1);
        qcg.uidAry = new long[] {2641};
        qcg.dm_type = "text";
        qcg.data = "{\"text\":\"" + text + "\"}";
        CommerceGroupService service = (CommerceGroupService) TestWebApp.context().getBean("commerceGroupService");
        long id = service.sendBatch2Uids(qcg);
        awaitInbox(2641, "\"id\":" + id + ",");
        // a DM created first is sent later by its id
        qcg.uidAry = new long[] {2642};
        qcg.data = "{\"text\":\"" + text + "b\"}";
        // createDm stores the DM and returns its id. Setting dmId makes sendBatch2Uids send that
        // stored DM to 2642 and answer the same id.
        qcg.dmId = service.createDm(qcg).id;
        assertEquals(qcg.dmId, service.sendBatch2Uids(qcg));
        awaitInbox(2642, text + "b");
    }
}
