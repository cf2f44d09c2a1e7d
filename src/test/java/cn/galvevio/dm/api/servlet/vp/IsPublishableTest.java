/*
 * Checks is_publishable.json, which tells 2250 whether a DM to a given uid would go to the pub
 * box. 2251 is a stranger, 2253 a mutual follower, and 2252 a stranger who turns on a receiver
 * setting for part of the test. Strangers give topublic true, the friend gives false, and 2252
 * gives false while the setting is on. Banned text and a missing uid give 400.
 */
package cn.galvevio.dm.api.servlet.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** is_publishable.json from 2250 to a stranger (2251), a stranger with a receiver setting (2252), a friend (2253). */
public class IsPublishableTest {

    private static final String D = "/2/direct_messages/";
    private static final String ME = "access_token=token-2250";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (int uid = 2250; uid <= 2253; uid++) {
            jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (?, ?, 2)", uid, "vp" + uid);
            jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
        jdbc.update("INSERT IGNORE INTO follows (uid, touid, ctime) VALUES (2250, 2253, 1700000000000), (2253, 2250, 1700000000000)");
    }

    /**
     * Always asks with the text hello; trim lets assertEquals compare the exact answer.
     */
    private static String ask(int to) throws Exception {
        return TestWebApp.get(D + "is_publishable.json?uid=" + to + "&text=hello&" + ME).trim();
    }

    @Test
    public void strangersDmGoesPublicUnlessReceiverSettingOrFriend() throws Exception {
        assertEquals("200 {\"result\":true,\"topublic\":true}", ask(2251));
        assertEquals("200 {\"result\":true,\"topublic\":false}", ask(2253));
        // 2252 turns the setting on for itself through a GET.
        TestWebApp.get(D + "add_receiver_setting.json?access_token=token-2252");
        try {
            assertEquals("200 {\"result\":true,\"topublic\":false}", ask(2252));
        } finally {
            // Runs even when the assertion fails, so the setting is never left on for later calls.
            TestWebApp.get(D + "remove_receiver_setting.json?access_token=token-2252");
        }
        // With the setting removed, 2252 is treated as a plain stranger again.
        assertEquals("200 {\"result\":true,\"topublic\":true}", ask(2252));
        // The content check refuses banned text even for a friend, whose DM would not go public.
        String banned = TestWebApp.get(D + "is_publishable.json?uid=2253&text=" + TestWebApp.BANNED_WORD + "&" + ME);
        assertTrue(banned, banned.startsWith("400 ") && banned.contains("\"error_code\":20018"));
        // With no uid, the call is refused with 10016.
        String miss = TestWebApp.get(D + "is_publishable.json?text=hello&" + ME);
        assertTrue(miss, miss.startsWith("400 ") && miss.contains("\"error_code\":10016"));
    }
}
