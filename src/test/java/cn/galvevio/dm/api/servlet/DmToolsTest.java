/*
 * Integration tests of four DM tool endpoints through TestWebApp: plugin_user, queryid, the
 * receiver setting and plugin/show. Setup seeds 2210 and 2211 as mutual followers with tokens, and
 * 2210 is the caller throughout.
 */
package cn.galvevio.dm.api.servlet;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** plugin_user, queryid, receiver setting and plugin/show (users 2210, 2211; plugin 1004). */
public class DmToolsTest {

    private static final String D = "/2/direct_messages/";
    /**
     * Query parameter that signs each request in as 2210.
     */
    private static final String ME = "access_token=token-2210";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (int uid = 2210; uid <= 2211; uid++) {
            jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (?, ?, 2)", uid, "tools" + uid);
            jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
        jdbc.update("INSERT IGNORE INTO follows (uid, touid, ctime) VALUES (2210, 2211, 1700000000000), (2211, 2210, 1700000000000)");
    }

    @Test
    public void pluginUserAnswersEachUidAndNeedsUids() throws Exception {
        // Each uid maps to whether it is a plugin: 1004 is true, while an ordinary user and the
        // non-number "abc" are false. Without uids the call fails with 10016.
        String ans = TestWebApp.get(D + "plugin_user.json?uids=1004,2210,abc&" + ME);
        assertTrue(ans, ans.startsWith("200 ") && ans.contains("\"1004\":true") && ans.contains("\"2210\":false")
                && ans.contains("\"abc\":false"));
        String miss = TestWebApp.get(D + "plugin_user.json?" + ME);
        assertTrue(miss, miss.startsWith("400 ") && miss.contains("\"error_code\":10016"));
    }

    @Test
    public void queryIdMapsDmIdToMidAndBack() throws Exception {
        String sent = TestWebApp.post(D + "admin/new.json", "cname=t&cip=127.0.0.1&uid=2211&text=qid" + System.nanoTime(),
                "Authorization", "OAuth2 token-2210");
        // Pulls the idstr digits out of the send answer; (?s) lets .* cross line breaks.
        final String id = sent.replaceAll("(?s).*?\"idstr\":\"(\\d+)\".*", "$1");
        // One-slot array so the anonymous Check can hand the mid back to the test.
        final String[] mid = new String[1];
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                // type=1 looks up the mid for a DM id; an empty mid value keeps the poll going.
                mid[0] = TestWebApp.get(D + "queryid.json?type=1&ids=" + id + "&" + ME).replaceAll("(?s).*\"mid\":\"(\\w*)\".*", "$1");
                return mid[0].length() > 0;
            }
        });
        String back = TestWebApp.get(D + "queryid.json?type=2&isBase62=1&ids=" + mid[0] + "&" + ME);
        // type=2 with isBase62=1 maps the mid back, and the answer must be exactly the original
        // id.
        assertTrue(back, back.trim().equals("200 {\"id\":\"" + id + "\"}"));
        // An ids list holding only a comma has no id and is refused with 10017.
        String noId = TestWebApp.get(D + "queryid.json?type=1&ids=,&" + ME);
        assertTrue(noId, noId.startsWith("400 ") && noId.contains("\"error_code\":10017"));
    }

    @Test
    public void receiverSettingAddQueryRemove() throws Exception {
        // The calls must run in this order: add sets the flag, query reports true, remove clears
        // it, then query reports false.
        assertTrue(TestWebApp.get(D + "add_receiver_setting.json?" + ME).trim().equals("200 {\"result\":true}"));
        assertTrue(TestWebApp.get(D + "query_receiver_setting.json?" + ME).trim().equals("200 {\"result\":true}"));
        assertTrue(TestWebApp.get(D + "remove_receiver_setting.json?" + ME).trim().equals("200 {\"result\":true}"));
        assertTrue(TestWebApp.get(D + "query_receiver_setting.json?" + ME).trim().equals("200 {\"result\":false}"));
    }

    @Test
    public void pluginShowTellsWhetherTheCallerBlockedThePlugin() throws Exception {
        // The block is undone right after the read and before any assert, so a failing assert
        // leaves no block on 1004 for the open check.
        TestWebApp.post(D + "block/create_batch.json", "uids=1004&" + ME);
        String blocked = TestWebApp.get(D + "plugin/show.json?id=1004&" + ME);
        TestWebApp.post(D + "block/destroy_batch.json", "uids=1004&" + ME);
        assertTrue(blocked, blocked.startsWith("200 ") && blocked.contains("\"name\":\"msg_plugin\"")
                && blocked.contains("\"forbidden\":true"));
        String open = TestWebApp.get(D + "plugin/show.json?id=1004&" + ME);
        assertTrue(open, open.contains("\"forbidden\":false"));
        // A plain user id is not a plugin and gets 20203.
        String notPlugin = TestWebApp.get(D + "plugin/show.json?id=2211&" + ME);
        assertTrue(notPlugin, notPlugin.startsWith("400 ") && notPlugin.contains("\"error_code\":20203"));
    }
}
