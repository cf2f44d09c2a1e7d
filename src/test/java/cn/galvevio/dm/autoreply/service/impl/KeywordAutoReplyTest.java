package cn.galvevio.dm.autoreply.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/**
 * Keyword auto-reply as a user meets it: user 2510 has the fan service on and one keyword rule (rows in
 * sql/autoreply.sql's tables); others write to 2510 over HTTP and the DM consumer answers. Users 2510-2519.
 */
public class KeywordAutoReplyTest {

    private static final long V_USER = 2510;
    private static final String KEYWORD = "kw" + System.nanoTime();
    private static final String REPLY = "thanks for writing " + System.nanoTime();

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (long uid = V_USER; uid < V_USER + 3; uid++) {
            jdbc.update("INSERT IGNORE INTO platform.users (uid, screen_name) VALUES (?, ?)", uid, "k" + uid);
            jdbc.update("INSERT IGNORE INTO platform.access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
            // 2510 follows its writers, so their messages are DMs, not pub-box messages
            jdbc.update("INSERT IGNORE INTO platform.follows (uid, touid, ctime) VALUES (?, ?, 1700000000000)", V_USER, uid);
        }
        jdbc.update("INSERT IGNORE INTO dm_autoreply.autoreply_user (uid, fans_service, reply_switch) VALUES (?, 1, 1)", V_USER);
        jdbc.update("INSERT INTO dm_autoreply.autoreply_rule (uid, reply_type, keyword) VALUES (?, 2, ?)", V_USER, KEYWORD);
        long rid = jdbc.queryForObject("SELECT rid FROM dm_autoreply.autoreply_rule WHERE keyword = ?", Long.class, KEYWORD);
        jdbc.update("INSERT INTO dm_autoreply.autoreply_content (rid, type, text) VALUES (?, 1, ?)", rid, REPLY);
    }

    private static String send(long from, String text) throws Exception {
        String sent = TestWebApp.post("/2/direct_messages/admin/new.json", "cname=t&cip=127.0.0.1&uid=" + V_USER + "&text="
                + text.replace(' ', '+'), "Authorization", "OAuth2 token-" + from);
        assertTrue(sent, sent.startsWith("200 "));
        return sent;
    }

    private static String inbox(long uid) throws Exception {
        return TestWebApp.get("/2/direct_messages/inbox.json?access_token=token-" + uid);
    }

    @Test
    public void matchingDmGetsTheReplyAndIsListedAsKeywordMessage() throws Exception {
        final String text = "hello " + KEYWORD + " there";
        send(V_USER + 1, text);
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return inbox(V_USER + 1).contains(REPLY);
            }
        });
        String keywordMessages = TestWebApp.get("/2/direct_messages/keywords_messages.json?access_token=token-" + V_USER);
        assertTrue(keywordMessages, keywordMessages.startsWith("200 ") && keywordMessages.contains(text));
        assertFalse("kept out of the common inbox", inbox(V_USER).contains(text));
    }

    @Test
    public void otherDmGetsNoReply() throws Exception {
        final String text = "just saying hi " + System.nanoTime();
        send(V_USER + 2, text);
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return inbox(V_USER).contains(text);
            }
        });
        assertFalse(inbox(V_USER + 2).contains(REPLY));
        assertFalse(TestWebApp.get("/2/direct_messages/keywords_messages.json?access_token=token-" + V_USER).contains(text));
    }
}
