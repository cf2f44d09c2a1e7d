/*
 * Exercises the DM block endpoints over HTTP for user 2220 against the running test web app. Class
 * setup seeds users 2220-2222 and their tokens with INSERT IGNORE, so a rerun leaves existing rows
 * alone. Before each test, destroy_all empties 2220's block list so one test's blocks never leak
 * into the next. The first test walks through blocking, checking, listing, the effect on sending,
 * a partial unblock and a full unblock. The second shows that a batch naming an unknown uid blocks
 * no one.
 */
package cn.galvevio.dm.api.servlet.block;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** block/create_batch, check, list, destroy_batch, destroy_all (owner 2220; others 2221, 2222). */
public class BlockTest {

    private static final String D = "/2/direct_messages/block/";
    /**
     * Appended to every query string or form body so that each call acts as 2220.
     */
    private static final String ME = "access_token=token-2220";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        // Seeds exactly the three uids, each with the token "token-" + uid that ME and the OAuth2
        // headers rely on.
        for (int uid = 2220; uid <= 2222; uid++) {
            jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (?, ?, 2)", uid, "block" + uid);
            jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
    }

    /**
     * The answer is ignored, because clearing an already empty list is also fine.
     */
    @Before
    public void unblockAll() throws Exception {
        TestWebApp.post(D + "destroy_all.json", ME);
    }

    @Test
    public void blockCheckListUnblock() throws Exception {
        assertTrue(TestWebApp.post(D + "create_batch.json", "uids=2221,2222&" + ME).trim().equals("200 {\"result\":true}"));
        // Mixes a blocked uid, an unseeded uid (2299) and a non-numeric one; the expected answer
        // reports the last two as not blocked instead of failing the request.
        String check = TestWebApp.get(D + "check.json?uids=2221,2299,x&" + ME);
        assertTrue(check, check.contains("\"2221\":{\"blocked\":true") && check.contains("\"2299\":{\"blocked\":false")
                && check.contains("\"x\":{\"blocked\":false"));
        String list = TestWebApp.get(D + "list.json?" + ME);
        // A total_number of 2 shows the list holds only this test's blocks, which depends on the
        // reset in unblockAll.
        assertTrue(list, list.contains("\"id\":2221") && list.contains("\"id\":2222") && list.trim().endsWith("\"total_number\":2}"));
        // a blocked user can no longer DM the owner
        String send = TestWebApp.post("/2/direct_messages/admin/new.json", "cname=t&cip=127.0.0.1&uid=2220&text=hi",
                "Authorization", "OAuth2 token-2221");
        // The expected error code shows that a block also stops sending from 2221, which is
        // authenticated by header rather than by access_token.
        assertTrue(send, send.contains("\"error_code\":20103"));

        assertTrue(TestWebApp.post(D + "destroy_batch.json", "uids=2221&" + ME).trim().equals("200 {\"result\":true}"));
        check = TestWebApp.get(D + "check.json?uids=2221,2222&" + ME);
        // Unblocking only 2221 leaves 2222 blocked.
        assertTrue(check, check.contains("\"2221\":{\"blocked\":false") && check.contains("\"2222\":{\"blocked\":true"));
        assertTrue(TestWebApp.post(D + "destroy_all.json", ME).trim().equals("200 {\"result\":true}"));
        assertTrue(TestWebApp.get(D + "list.json?" + ME).trim().equals("200 {\"users\":[],\"total_number\":0}"));
    }

    @Test
    public void blockingAnUnknownUserBlocksNobody() throws Exception {
        // 2298 is never seeded, so the whole batch is refused.
        String ans = TestWebApp.post(D + "create_batch.json", "uids=2222,2298&" + ME);
        assertTrue(ans, ans.startsWith("400 ") && ans.contains("error_code"));
        String check = TestWebApp.get(D + "check.json?uids=2222&" + ME);
        // 2222 is valid but stays unblocked, so a refused batch applies none of its uids.
        assertTrue(check, check.contains("\"2222\":{\"blocked\":false"));
    }
}
