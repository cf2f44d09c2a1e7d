/*
 * Drives keyword auto-reply end to end: DMs are sent over HTTP and an asynchronous consumer
 * answers them. Setup seeds users 2510-2516, follows from 2510 to 2511 and 2512, autoreply_user
 * rows for 2510 and 2515, and the rules with their contents. Helpers send DMs and return ids,
 * parse a user's answer for a path, pull out DM ids, poll until an id is listed, and read the
 * keyword total. The tests check a matching reply and where the DM is listed, a non-matching DM,
 * strangers' keyword DMs versus the pub box, the article reply's short URL, and an owner whose
 * replies are off.
 */
package cn.galvevio.dm.autoreply.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/**
 * Keyword auto-reply as a user meets it: user 2510 has the fan service on, a text rule and an article rule (rows in
 * sql/autoreply.sql's tables); 2515 has the fan service on with its replies switched off. Others write over HTTP and
 * the DM consumer answers: 2511 and 2512 are followed by 2510, 2513, 2514 and 2516 are strangers. Users 2510-2519.
 */
public class KeywordAutoReplyTest {

    private static final String D = "/2/direct_messages/";
    /**
     * Other users are offsets from this one: +1 and +2 are followed by it, while +3, +4 and +6 are
     * strangers.
     */
    private static final long V_USER = 2510;
    private static final long QUIET = 2515;
    /**
     * Rule rows use plain INSERT, so they pile up across runs on the same database; unique
     * keywords and texts keep older rules and replies from matching.
     */
    private static final String KEYWORD = "kw" + System.nanoTime();
    private static final String ARTICLE_KEYWORD = "art" + System.nanoTime();
    private static final String REPLY = "thanks for writing " + System.nanoTime();
    private static final String ARTICLE = "read this " + System.nanoTime();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (long uid = V_USER; uid <= V_USER + 6; uid++) {
            jdbc.update("INSERT IGNORE INTO platform.users (uid, screen_name) VALUES (?, ?)", uid, "k" + uid);
            jdbc.update("INSERT IGNORE INTO platform.access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
        // 2510 follows 2511 and 2512, so their messages are DMs, not pub-box messages
        jdbc.update("INSERT IGNORE INTO platform.follows (uid, touid, ctime) VALUES (?, ?, 1700000000000), (?, ?, 1700000000000)",
                V_USER, V_USER + 1, V_USER, V_USER + 2);
        // Both owners have fans_service 1, and only reply_switch separates them: 1 for 2510, 0 for
        // QUIET.
        jdbc.update("INSERT IGNORE INTO dm_autoreply.autoreply_user (uid, fans_service, reply_switch) VALUES (?, 1, 1), (?, 1, 0)", V_USER, QUIET);
        rule(V_USER, KEYWORD, 1, REPLY, null);
        rule(V_USER, ARTICLE_KEYWORD, 2, ARTICLE, "{\"display_name\":\"Prices\",\"summary\":\"our prices\",\"url\":\"http://example.com/prices\"}");
        // QUIET gets the same keyword, so its DM still matches but must not be answered.
        rule(QUIET, KEYWORD, 1, REPLY, null);
    }

    /**
     * Inserts the rule with reply_type 2, reads back its rid as the largest one for this uid and
     * keyword, then stores the content of the given type under that rid.
     */
    private static void rule(long uid, String keyword, int type, String text, String data) {
        jdbc.update("INSERT INTO dm_autoreply.autoreply_rule (uid, reply_type, keyword) VALUES (?, 2, ?)", uid, keyword);
        long rid = jdbc.queryForObject("SELECT max(rid) FROM dm_autoreply.autoreply_rule WHERE uid = ? AND keyword = ?", Long.class, uid, keyword);
        jdbc.update("INSERT INTO dm_autoreply.autoreply_content (rid, type, text, data) VALUES (?, ?, ?, ?)", rid, type, text, data);
    }

    /** Sends text from one user to another; answers the new DM id. */
    private static long send(long from, long to, String text) throws Exception {
        // Spaces become "+" for the form body; no other characters are encoded.
        String sent = TestWebApp.post(D + "admin/new.json", "cname=t&cip=127.0.0.1&uid=" + to + "&text=" + text.replace(' ', '+'),
                "Authorization", "OAuth2 token-" + from);
        assertTrue(sent, sent.startsWith("200 "));
        return json(sent).get("id").getLongValue();
    }

    private static JsonNode json(String answer) throws Exception {
        // Drops the status prefix up to the first space and parses the rest as JSON.
        return MAPPER.readTree(answer.substring(answer.indexOf(' ') + 1));
    }

    private static JsonNode read(long uid, String path) throws Exception {
        // Adds the token with "&" when the path already has a query, otherwise with "?".
        return json(TestWebApp.get(D + path + (path.contains("?") ? "&" : "?") + "access_token=token-" + uid));
    }

    /** The ids of the DMs listed in answer's direct_messages. */
    private static List<Long> ids(JsonNode answer) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonNode dm : answer.get("direct_messages")) {
            ids.add(dm.get("id").getLongValue());
        }
        return ids;
    }

    private static void awaitListed(final long uid, final String path, final long id) throws Exception {
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return ids(read(uid, path)).contains(id);
            }
        });
    }

    private static int keywordTotal(long uid) throws Exception {
        return read(uid, "keywords_messages.json").get("total_number").getIntValue();
    }

    @Test
    public void matchingDmGetsTheReplyAndIsListedAsKeywordMessage() throws Exception {
        // A before/after count keeps the test independent of keyword DMs left by other tests or
        // runs.
        int before = keywordTotal(V_USER);
        long id = send(V_USER + 1, V_USER, "hello " + KEYWORD + " there");
        // The reply shows up in sender 2511's inbox once the consumer has answered.
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get(D + "inbox.json?access_token=token-" + (V_USER + 1)).contains(REPLY);
            }
        });
        // count=200 widens the page so the new id is found even among many older keyword DMs.
        awaitListed(V_USER, "keywords_messages.json?count=200", id);
        JsonNode keywordMessages = read(V_USER, "keywords_messages.json?count=1");
        JsonNode dm = keywordMessages.get("direct_messages").get(0);
        // With count=1 the first entry must be this DM, flagged as matchKeyword.
        assertTrue(dm.toString(), dm.get("id").getLongValue() == id && dm.get("matchKeyword").getBooleanValue());
        // The total grows by exactly one, provided no other keyword DM to 2510 arrives in the
        // meantime.
        assertEquals(before + 1, keywordMessages.get("total_number").getIntValue());
        assertFalse("kept out of the common inbox", ids(read(V_USER, "inbox.json?count=200")).contains(id));
    }

    @Test
    public void otherDmGetsNoReply() throws Exception {
        final String text = "just saying hi " + System.nanoTime();
        long id = send(V_USER + 2, V_USER, text);
        // Waiting until the DM is in 2510's inbox comes before checking that 2512 got no reply.
        awaitListed(V_USER, "inbox.json", id);
        assertFalse(TestWebApp.get(D + "inbox.json?access_token=token-" + (V_USER + 2)).contains(REPLY));
        assertFalse(ids(read(V_USER, "keywords_messages.json?count=200")).contains(id));
    }

    @Test
    public void strangersKeywordDmsStayApartFromThePubBox() throws Exception {
        // only a first DM goes to the pub box: 2513 drops its history with 2510 first
        TestWebApp.post(D + "destroy_all.json", "access_token=token-" + (V_USER + 3));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get(D + "is_publishable.json?uid=" + V_USER + "&text=x&access_token=token-" + (V_USER + 3))
                        .contains("\"topublic\":true");
            }
        });
        // The plain DM comes from 2513, whose history was just cleared, so it goes to the pub box;
        // the keyword DM comes from 2514.
        long plain = send(V_USER + 3, V_USER, "plain " + System.nanoTime());
        long keyword = send(V_USER + 4, V_USER, "about " + KEYWORD);
        awaitListed(V_USER, "pub/messages.json?count=200", plain);
        awaitListed(V_USER, "keywords_messages.json?count=200", keyword);
        // Each DM is in only one of the two lists.
        assertFalse(ids(read(V_USER, "pub/messages.json?count=200")).contains(keyword));
        assertFalse(ids(read(V_USER, "keywords_messages.json?count=200")).contains(plain));

        // the fan-service views merge the two boxes: each DM once
        List<Long> inbox = ids(read(V_USER, "fans_service/inbox.json?count=200"));
        // Exactly one occurrence of each DM shows that merging the two lists does not duplicate
        // either.
        assertEquals(inbox.toString(), 1, Collections.frequency(inbox, plain));
        assertEquals(inbox.toString(), 1, Collections.frequency(inbox, keyword));
        List<Long> conversation = ids(read(V_USER, "fans_service/conversation.json?uid=" + (V_USER + 4)));
        assertEquals(conversation.toString(), 1, Collections.frequency(conversation, keyword));

        // The keyword total is read before clearing the pub box, so the check below shows the
        // clearing left it unchanged.
        int total = keywordTotal(V_USER);
        assertTrue(TestWebApp.post(D + "pub/destroy_all.json", "access_token=token-" + V_USER).contains("\"result\":true"));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                // Polls until the pub box is empty, since deletion is asynchronous.
                return read(V_USER, "pub/messages.json").get("direct_messages").size() == 0;
            }
        });
        assertTrue(ids(read(V_USER, "keywords_messages.json?count=200")).contains(keyword));
        assertEquals(total, keywordTotal(V_USER));
    }

    @Test
    public void articleRuleRepliesWithTheShortUrl() throws Exception {
        // 2512 is a follower, so the DM is not a pub-box message; the article rule's text arrives
        // in its inbox.
        send(V_USER + 2, V_USER, "what about " + ARTICLE_KEYWORD);
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get(D + "inbox.json?access_token=token-" + (V_USER + 2)).contains(ARTICLE);
            }
        });
        // The newest DM in 2512's inbox is the article reply, with media_type 2 and a page_info
        // url on the local short-URL service at port shorturl.port.
        JsonNode reply = read(V_USER + 2, "inbox.json?count=1").get("direct_messages").get(0);
        assertEquals(reply.toString(), 2, reply.get("media_type").getIntValue());
        assertTrue(reply.toString(), reply.get("page_info").get("url").getTextValue()
                .startsWith("http://127.0.0.1:" + System.getProperty("shorturl.port") + "/"));
    }

    @Test
    public void withRepliesOffNoReplyIsSentNorKeptInTheHistory() throws Exception {
        // 2516 writes to QUIET; the DM must still be listed as a keyword message.
        long id = send(V_USER + 6, QUIET, "tell me " + KEYWORD);
        awaitListed(QUIET, "keywords_messages.json", id);
        assertFalse(TestWebApp.get(D + "inbox.json?access_token=token-" + (V_USER + 6)).contains(REPLY));
        // Counts history rows for QUIET and 2516 that are marked as replies and have a dm_id above
        // the sent one; zero means no reply was stored after the DM.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT count(*) FROM dm_autoreply.autoreply_history "
                + "WHERE owner_uid = ? AND other_uid = ? AND is_reply = 1 AND dm_id > ?", Integer.class, QUIET, V_USER + 6, id));
    }
}
