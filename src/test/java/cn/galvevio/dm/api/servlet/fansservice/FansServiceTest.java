/*
 * Checks that a DM from 2230 to 2231 reaches 2231's fan-service inbox and its conversation view.
 * Setup seeds both users, their tokens and a mutual follow. The test sends, polls until the inbox
 * shows the text, then checks the inbox's count fields and the conversation with 2230.
 */
package cn.galvevio.dm.api.servlet.fansservice;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** fans_service/inbox and fans_service/conversation (2230 writes to the account 2231). */
public class FansServiceTest {

    private static final String D = "/2/direct_messages/fans_service/";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (int uid = 2230; uid <= 2231; uid++) {
            jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (?, ?, 2)", uid, "fans" + uid);
            jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
        // INSERT IGNORE lets reruns skip the follow rows that already exist.
        jdbc.update("INSERT IGNORE INTO follows (uid, touid, ctime) VALUES (2230, 2231, 1700000000000), (2231, 2230, 1700000000000)");
    }

    @Test
    public void receivedDmShowsInFanServiceInboxAndConversation() throws Exception {
        // The nanoTime suffix makes the text unique per run, so contains checks cannot match an
        // older message.
        final String text = "fans" + System.nanoTime();
        TestWebApp.post("/2/direct_messages/admin/new.json", "cname=t&cip=127.0.0.1&uid=2231&text=" + text,
                "Authorization", "OAuth2 token-2230");
        // Delivery is asynchronous, so the test polls until the inbox holds the text.
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get(D + "inbox.json?access_token=token-2231").contains(text);
            }
        });
        String inbox = TestWebApp.get(D + "inbox.json?count=1&access_token=token-2231");
        // The regex needs a positive total_number followed by total_matchkeyword_number as the
        // last field; (?s) lets .* cross line breaks.
        assertTrue(inbox, inbox.trim().matches("(?s)200 .*\"total_number\":[1-9]\\d*,\"total_matchkeyword_number\":\\d+}"));
        String conv = TestWebApp.get(D + "conversation.json?uid=2230&access_token=token-2231");
        assertTrue(conv, conv.startsWith("200 {\"direct_messages\":[") && conv.contains(text));
    }
}
