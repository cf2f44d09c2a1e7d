/*
 * Drives the message center over HTTP against the running app. Setup adds the two users and the
 * reader's access token to the platform database with insert ignore, so reruns keep the existing
 * rows. One test writes an invite into the queue that InviteNoticeProcessor reads and polls the
 * list until the consumer has handled it. The other sets a plugin property and checks it through
 * the list call and the remind_privacy table.
 */
package cn.galvevio.msg_center.api.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.processor.InviteNoticeProcessor;
import cn.galvevio.dm.test.TestWebApp;

/**
 * The message center (/2/msg_center/*): invites from the invite queue in the message list, plugin properties.
 * Users 2410 (reader, token-2410) and 2411 (inviter).
 */
public class MsgCenterTest {

    /**
     * Sent with every request so the servlet acts as user 2410.
     */
    private static final String[] AUTH = {"Authorization", "OAuth2 token-2410"};
    private static JdbcTemplate platform;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        platform = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        platform.update("insert ignore into users (uid, screen_name) values (2410,'b4_reader'),(2411,'b4_inviter')");
        platform.update("insert ignore into access_tokens (token, uid, app_id) values ('token-2410', 2410, 1)");
    }

    @Test
    public void anInviteFromTheQueueIsListedAndAnUnknownTypeGivesNothing() throws Exception {
        // nanoTime makes the text unique for each run, so the poll cannot match an invite left by
        // an earlier run.
        final String text = "b4 invite " + System.nanoTime();
        McqBaseWriter inviteQueue = new McqBaseWriter(); // what the inviting applications write
        inviteQueue.setHost("127.0.0.1");
        inviteQueue.setPort(Integer.getInteger("mcq.port"));
        // Writing under the processor's own read key puts the message where that processor
        // consumes it. The port is the one TestWebApp set as a system property.
        inviteQueue.setWriteKey(TestWebApp.context().getBean("inviteNoticeProcessor", InviteNoticeProcessor.class).getReadKey());
        inviteQueue.writeMsg("{\"type\":\"402\",\"source_type\":1,\"invite_type\":\"attention\",\"fromuid\":2411,\"touids\":[2410],\"text\":\"" + text + "\"}");
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                String list = TestWebApp.get("/2/msg_center/list.json?type=attention", AUTH);
                // The poll checks both that the inviter's name was filled in for from_uid 2411 and
                // that this run's text is present.
                return list.contains("{\"from_uid\":2411,\"from_uname\":\"b4_inviter\",") && list.contains(text);
            }
        });
        // An unknown type answers an empty object with status 200, not an error.
        assertEquals("200 {}", TestWebApp.get("/2/msg_center/list.json?type=nosuch", AUTH).trim());
    }

    @Test
    public void pluginPropertiesAreSetReadBackAndPushedToTheRemindService() throws Exception {
        // The value comes from nanoTime so that it tends to differ between runs.
        int remindType = (int) (System.nanoTime() % 3);
        String set = TestWebApp.post("/2/msg_center/plugin_props/set.json", "plugin_name=pubmsgbox&remind_type=" + remindType, AUTH);
        assertEquals("200 {\"pubmsgbox\":{\"remind_type\":" + remindType + "}}", set.trim());
        String list = TestWebApp.get("/2/msg_center/plugin_props/list.json?plugin_name=pubmsgbox", AUTH);
        assertEquals("200 {\"pubmsgbox\":{\"remind_type\":" + remindType + "}}", list.trim());
        // The setting is also stored in the reader's remind_privacy row in the platform database.
        assertEquals(remindType, platform.queryForInt("select value from remind_privacy where uid=2410"));

        String unknown = TestWebApp.post("/2/msg_center/plugin_props/set.json", "plugin_name=nosuch&remind_type=1", AUTH);
        // An unknown plugin name gets status 400 with error code 20202; the whole response serves
        // as the failure message.
        assertTrue(unknown, unknown.startsWith("400 ") && unknown.contains("\"error_code\":20202"));
    }
}
