/*
 * Integration tests of the v4 DM endpoints against a started TestWebApp. Setup seeds users,
 * tokens, follows, a blacklist row and an unread count, and clears C's old copies. It then sends
 * three base DMs to B and waits until they show in B's inbox and pub box. Each test reads over
 * HTTP with token-<uid> and suffixes its texts with RUN, so only this run's messages match. Where
 * delivery is asynchronous, the tests poll.
 */
package cn.galvevio.dm.api.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/**
 * DM API v4, jobs 1-11: send, invite, conversation, inbox, home timeline, user list, contacts, close contacts,
 * recent messages, destroy all, is_capable. Users 2110-2118: A 2110 and B 2111 follow each other (A calls B
 * "bee"); B is verified (type 1); C 2112 is a stranger to B (its DMs go to B's pub box); B follows D 2113,
 * F 2115, G 2116 and H 2118; B has blacklisted E 2114.
 */
public class DirectMessageV4Test {

    private static final String P = "/2/direct_messages/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One value per JVM, appended to every sent text so matches ignore DMs left by earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime());
    /**
     * Id of A's base DM; it is the boundary for since_id and max_id paging in the inbox test.
     */
    private static long baseA;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jt = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        jt.update("INSERT IGNORE INTO users (uid, screen_name, level, verified_type) VALUES (2110,'v4_a',2,-1),(2111,'v4_b',2,1),"
                + "(2112,'v4_c',2,-1),(2113,'v4_d',2,-1),(2114,'v4_e',2,-1),(2115,'v4_f',2,-1),(2116,'v4_g',2,-1),(2118,'v4_h',2,-1)");
        for (int uid = 2110; uid <= 2118; uid++) {
            jt.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
        jt.update("INSERT IGNORE INTO follows (uid, touid, remark, ctime) VALUES (2110,2111,'bee',1700000000000),(2111,2110,'',1700000000000),"
                + "(2111,2113,'',1700000000000),(2111,2115,'',1700000000000),(2111,2116,'',1700000000000),(2111,2118,'',1700000000000)");
        jt.update("INSERT IGNORE INTO blacklist (uid, touid, ctime) VALUES (2111, 2114, 1700000000000)");
        // REPLACE resets B's msgbox unread count to 7 on each run; the user list test expects the
        // pub box entry to show exactly 7.
        jt.update("REPLACE INTO remind_unread (uid, name, count) VALUES (2111, 'msgbox', 7)");
        // C's own copies from an earlier run would count as DM history and let C into B's inbox
        TestWebApp.post(P + "destroy_all.json", "access_token=token-2112");
        // Waits until C's conversation with B is empty before C sends again.
        awaitIn(2112, "conversation.json?uid=2111", "\"direct_messages\":[]");
        // A sends first; the inbox test expects D's later DM to fall past baseA under since_id.
        baseA = send(2110, 2111, "base-a");
        send(2113, 2111, "base-d");
        send(2112, 2111, "base-c");
        // The two waits make sure D's DM reached B's inbox and C's DM reached B's pub box
        // (msg_type=2) before any test runs.
        awaitIn(2111, "inbox.json?", "base-d " + RUN);
        awaitIn(2111, "home_timeline.json?msg_type=2&", "base-c " + RUN);
    }

    /** Sends text + RUN from one user to another through admin/new.json; answers the new DM id. */
    private static long send(int from, int to, String text) throws Exception {
        // In form encoding "+" is a space, so the text "base-a" arrives as "base-a <RUN>", the
        // form the checks search for.
        String answer = TestWebApp.post(P + "admin/new.json", "cname=t&cip=127.0.0.1&uid=" + to + "&text=" + text + "+" + RUN,
                "Authorization", "OAuth2 token-" + from);
        assertTrue(answer, answer.startsWith("200 "));
        return json(answer).get("id").getLongValue();
    }

    private static String get(int uid, String pathAndQuery) throws Exception {
        // Appends the token with "&" when the path already has a query, otherwise with "?".
        return TestWebApp.get(P + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "access_token=token-" + uid);
    }

    private static void awaitIn(final int uid, final String pathAndQuery, final String text) throws Exception {
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return get(uid, pathAndQuery).contains(text);
            }
        });
    }

    private static JsonNode json(String answer) throws Exception {
        // Parses the body after the first space, skipping the status code prefix.
        return MAPPER.readTree(answer.substring(answer.indexOf(' ') + 1));
    }

    @Test
    public void sendByScreenNameReachesTheRecipient() throws Exception {
        // screen_name takes the place of uid, and the answer must name 2111 as recipient.
        String answer = TestWebApp.post(P + "admin/new.json", "cname=t&cip=127.0.0.1&screen_name=v4_b&text=by+name+" + RUN,
                "Authorization", "OAuth2 token-2110");
        assertTrue(answer, answer.startsWith("200 ") && json(answer).get("recipient_id").getLongValue() == 2111);
        awaitIn(2111, "conversation.json?uid=2110", "by name " + RUN);
    }

    @Test
    public void sendIsRefusedByBlacklistSelfOrMissingParameter() throws Exception {
        // Five refusals in turn: E is on B's blacklist (20102); sending to oneself (10008); no
        // cname (10016, naming it); GET instead of POST (405, 10021); and no token (401, 21301).
        String blacklisted = TestWebApp.post(P + "admin/new.json", "cname=t&cip=127.0.0.1&uid=2111&text=hi", "Authorization", "OAuth2 token-2114");
        assertTrue(blacklisted, blacklisted.startsWith("400 ") && blacklisted.contains("\"error_code\":20102"));
        String self = TestWebApp.post(P + "admin/new.json", "cname=t&cip=127.0.0.1&uid=2110&text=hi", "Authorization", "OAuth2 token-2110");
        assertTrue(self, self.startsWith("400 ") && self.contains("\"error_code\":10008"));
        String noCname = TestWebApp.post(P + "admin/new.json", "cip=127.0.0.1&uid=2111&text=hi", "Authorization", "OAuth2 token-2110");
        assertTrue(noCname, noCname.startsWith("400 ") && noCname.contains("\"error_code\":10016") && noCname.contains("cname"));
        String byGet = get(2110, "admin/new.json?cname=t&cip=127.0.0.1&uid=2111&text=hi");
        assertTrue(byGet, byGet.startsWith("405 ") && byGet.contains("\"error_code\":10021"));
        String noToken = TestWebApp.post(P + "admin/new.json", "cname=t&cip=127.0.0.1&uid=2111&text=hi");
        assertTrue(noToken, noToken.startsWith("401 ") && noToken.contains("\"error_code\":21301"));
    }

    @Test
    public void inviteCarriesItsCard() throws Exception {
        String data = URLEncoder.encode("{\"text\":\"invite " + RUN + "\",\"invite_url\":\"http://game.example/i\",\"logo_url\":\"l\",\"title\":\"chess\"}", "UTF-8");
        // The data is encoded twice for the invite send but once for the card send below. The
        // invite answer must carry dm_type 2 and the invite_url inside ext_text, while the card
        // type is refused with 10008.
        String answer = TestWebApp.post(P + "message/send.json", "uid=2111&type=invite&data=" + URLEncoder.encode(data, "UTF-8"),
                "Authorization", "OAuth2 token-2110");
        JsonNode dm = json(answer);
        assertTrue(answer, answer.startsWith("200 ") && dm.get("dm_type").getIntValue() == 2
                && "http://game.example/i".equals(dm.get("ext_text").get("invite_url").getTextValue()));
        awaitIn(2111, "conversation.json?uid=2110", "\"app_name\":\"chess\"");
        String other = TestWebApp.post(P + "message/send.json", "uid=2111&type=card&data=" + data, "Authorization", "OAuth2 token-2110");
        assertTrue(other, other.startsWith("400 ") && other.contains("\"error_code\":10008"));
    }

    @Test
    public void readingTheConversationResetsItsUnreadCount() throws Exception {
        // H's DM makes B's unread count with H positive. Reading the conversation must bring it to
        // 0, and a conversation without uid is refused with 10016.
        send(2118, 2111, "unread");
        awaitIn(2111, "recent_messages.json?uids=2118", "unread " + RUN);
        assertTrue(json(get(2111, "recent_messages.json?uids=2118")).get("2118").get("unread_count").getIntValue() > 0);
        String conversation = get(2111, "conversation.json?uid=2118");
        assertTrue(conversation, conversation.startsWith("200 ") && conversation.contains("unread " + RUN));
        assertTrue(json(get(2111, "recent_messages.json?uids=2118")).get("2118").get("unread_count").getIntValue() == 0);
        String noUid = get(2111, "conversation.json");
        assertTrue(noUid, noUid.startsWith("400 ") && noUid.contains("\"error_code\":10016"));
    }

    @Test
    public void inboxHoldsFollowedSendersAfterSinceId() throws Exception {
        // since_id=baseA keeps only inbox DMs newer than A's, and C's DM never shows because it
        // sits in the pub box. max_id=baseA with count=1 answers A's DM itself, whose mid is its
        // id as text.
        String inbox = get(2111, "inbox.json?since_id=" + baseA);
        assertTrue(inbox, inbox.contains("base-d " + RUN) && !inbox.contains("base-a " + RUN) && !inbox.contains("base-c " + RUN));
        assertTrue(inbox, get(2111, "inbox.json?count=200").contains("base-a " + RUN));
        JsonNode last = json(get(2111, "inbox.json?max_id=" + baseA + "&count=1")).get("direct_messages").get(0);
        assertTrue(last.toString(), last.get("id").getLongValue() == baseA && last.get("mid").asText().equals(String.valueOf(baseA)));
    }

    @Test
    public void homeTimelineMixesInboxAndPubBoxForVerifiedUsers() throws Exception {
        // B is verified, so home_timeline mixes both boxes: msg_type 1 keeps inbox DMs and
        // msg_type 2 keeps pub box DMs. A is not verified and gets 20106.
        String mix = get(2111, "home_timeline.json?count=200");
        assertTrue(mix, mix.contains("base-c " + RUN) && mix.contains("base-d " + RUN));
        String dmOnly = get(2111, "home_timeline.json?msg_type=1&count=200");
        assertTrue(dmOnly, dmOnly.contains("base-d " + RUN) && !dmOnly.contains("base-c " + RUN));
        String pubOnly = get(2111, "home_timeline.json?msg_type=2&count=200");
        assertTrue(pubOnly, pubOnly.contains("base-c " + RUN) && !pubOnly.contains("base-d " + RUN));
        String unverified = get(2110, "home_timeline.json");
        assertTrue(unverified, unverified.startsWith("400 ") && unverified.contains("\"error_code\":20106"));
    }

    @Test
    public void userListShowsLastDmRelationRemarkAndThePubBoxEntry() throws Exception {
        JsonNode list = json(get(2111, "user_list.json")).get("user_list");
        boolean sawA = false;
        boolean sawPub = false;
        // The entry for A must show the mutual follow. The entry with id "0000000001" stands for
        // the pub box and carries the seeded unread count 7 and C's base DM as its last message.
        for (JsonNode entry : list) {
            JsonNode user = entry.get("user");
            if (user.get("id").asText().equals("2110")) {
                sawA = user.get("following").getBooleanValue() && user.get("follow_me").getBooleanValue();
            } else if (user.get("id").asText().equals("0000000001")) {
                sawPub = entry.get("unread_count").getLongValue() == 7
                        && entry.get("direct_message").get("text").getTextValue().equals("base-c " + RUN);
            }
        }
        assertTrue(list.toString(), sawA && sawPub);
        // A named B "bee", so A's list shows that remark.
        assertTrue(get(2110, "user_list.json").contains("\"remark\":\"bee\""));
    }

    @Test
    public void contactsListTheLastMessageWithEachUser() throws Exception {
        // D's first contact is B, with D's base DM as the last message.
        JsonNode contact = json(get(2113, "contacts.json")).get("contacts").get(0);
        assertTrue(contact.toString(), contact.get("user").get("id").getLongValue() == 2111
                && contact.get("message").get("text").getTextValue().equals("base-d " + RUN));
    }

    @Test
    public void closeContactsKeepMutualFriendsAndUsersWithDmHistory() throws Exception {
        // G's DM makes G a close contact of B even though B only follows G. After G destroys all
        // its DMs, G must drop out, while A, a mutual friend, and D, who sent B a DM, stay.
        send(2116, 2111, "gone");
        awaitIn(2111, "contacts.json", "gone " + RUN);
        assertTrue(get(2111, "close_contacts.json?count=500").contains("\"id\":2116,"));
        assertTrue(TestWebApp.post(P + "destroy_all.json", "access_token=token-2116").contains("\"result\":true"));
        awaitIn(2116, "conversation.json?uid=2111", "\"direct_messages\":[]");
        String close = get(2111, "close_contacts.json?count=500");
        assertTrue(close, close.contains("\"id\":2110,") && close.contains("\"id\":2113,") && !close.contains("\"id\":2116,"));
    }

    @Test
    public void recentMessagesMatchEachUserWithTheirOwnLastDm() throws Exception {
        // Each listed uid maps to its own last DM with B. "abc" is not a number and maps to an
        // empty object instead of failing the call.
        JsonNode recent = json(get(2111, "recent_messages.json?uids=2113,2110,abc"));
        assertTrue(recent.toString(), recent.get("2113").get("direct_message").get("sender_id").getLongValue() == 2113
                && recent.get("2110").get("direct_message").get("sender_id").getLongValue() == 2110
                && recent.get("abc").size() == 0);
    }

    @Test
    public void destroyAllEmptiesOnlyMyBoxes() throws Exception {
        send(2115, 2111, "destroy");
        awaitIn(2111, "conversation.json?uid=2115", "destroy " + RUN);
        // destroy_all accepts DELETE and empties only 2115's side, so B still sees the DM; a GET
        // is refused with 405.
        assertTrue(TestWebApp.call("DELETE", P + "destroy_all.json", null, "Authorization", "OAuth2 token-2115").contains("\"result\":true"));
        awaitIn(2115, "conversation.json?uid=2111", "\"direct_messages\":[]");
        assertTrue(get(2111, "conversation.json?uid=2115").contains("destroy " + RUN));
        String byGet = get(2115, "destroy_all.json");
        assertTrue(byGet, byGet.startsWith("405 "));
    }

    @Test
    public void isCapableFollowsTheReceiversBlacklist() throws Exception {
        // Only E, whom B blacklisted, gets false. Calling without uid gives 10016, and uid 2199,
        // which has no user row, does not answer 200.
        assertTrue(get(2110, "is_capable.json?uid=2111").contains("\"result\":true"));
        assertTrue(get(2114, "is_capable.json?uid=2111").contains("\"result\":false"));
        String noUid = get(2110, "is_capable.json");
        assertTrue(noUid, noUid.startsWith("400 ") && noUid.contains("\"error_code\":10016"));
        assertFalse(get(2110, "is_capable.json?uid=2199").startsWith("200 "));
    }
}
