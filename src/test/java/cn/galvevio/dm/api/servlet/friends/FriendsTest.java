/*
 * Checks that a DM partner is listed by friends.json and drops out after friends/destroy. 2235 and
 * 2236 follow each other. 2235 sends a DM, waits until 2236 is listed, deletes 2236, waits until
 * 2236 is gone, and then calls destroy with no ids.
 */
package cn.galvevio.dm.api.servlet.friends;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** friends.json and friends/destroy.json (2235 DMs 2236). */
public class FriendsTest {

    private static final String D = "/2/direct_messages/";
    private static final String ME = "access_token=token-2235";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (int uid = 2235; uid <= 2236; uid++) {
            jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (?, ?, 2)", uid, "friend" + uid);
            jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
        jdbc.update("INSERT IGNORE INTO follows (uid, touid, ctime) VALUES (2235, 2236, 1700000000000), (2236, 2235, 1700000000000)");
    }

    @Test
    public void dmPartnerIsAFriendUntilDeleted() throws Exception {
        // The answer is not checked; the following await is what shows the DM arrived.
        TestWebApp.post(D + "admin/new.json", "cname=t&cip=127.0.0.1&uid=2236&text=fr" + System.nanoTime(), "Authorization",
                "OAuth2 token-2235");
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get(D + "friends.json?" + ME).contains("\"id\":2236");
            }
        });
        // a delete counts only against DMs of an earlier second (times compare in the DM id space)
        Thread.sleep(1100);
        // The ids parameter names the partner uid, and success is an exact result true.
        assertTrue(TestWebApp.post(D + "friends/destroy.json", "ids=2236&" + ME).trim().equals("200 {\"result\":true}"));
        // Removal is also asynchronous, so the test polls until 2236 is no longer listed.
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return !TestWebApp.get(D + "friends.json?" + ME).contains("\"id\":2236");
            }
        });
        // With no ids parameter the call is refused with 400 and 10016.
        String miss = TestWebApp.post(D + "friends/destroy.json", ME);
        assertTrue(miss, miss.startsWith("400 ") && miss.contains("\"error_code\":10016"));
    }
}
