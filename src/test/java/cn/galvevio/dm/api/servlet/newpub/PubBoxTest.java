/*
 * Checks the pub box for 2241, which receives DMs from 2240 and 2242, two users who have no follow
 * link with it. Each test first calls strangers(), which clears each sender's DM history and waits
 * until is_publishable reports topublic. It then sends, polls pub/messages until the texts appear,
 * and deletes by id, by a form-encoded DELETE body or with destroy_all. After each delete it polls
 * until the texts are gone.
 */
package cn.galvevio.dm.api.servlet.newpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** pub/messages, pub/destroy, pub/destroy_all: DMs from strangers 2240 and 2242 to 2241. */
public class PubBoxTest {

    private static final String D = "/2/direct_messages/";
    private static final String ME = "access_token=token-2241";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        for (int uid = 2240; uid <= 2242; uid++) {
            jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (?, ?, 2)", uid, "pub" + uid);
            jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES (?, ?, 1)", "token-" + uid, uid);
        }
    }

    /**
     * Handles one sender at a time, and each await returns only when the server reports that the
     * next DM from that sender will go public.
     */
    private static void strangers() throws Exception {
        // a DM only goes to the pub box while the pair has no DM history: senders drop theirs first
        for (final int sender : new int[] {2240, 2242}) {
            TestWebApp.post(D + "destroy_all.json", "access_token=token-" + sender);
            TestWebApp.await(new TestWebApp.Check() {
                public boolean done() throws Exception {
                    return TestWebApp.get(D + "is_publishable.json?uid=2241&text=x&access_token=token-" + sender)
                            .contains("\"topublic\":true");
                }
            });
        }
    }

    /**
     * Returns the idstr of the new DM. The reluctant .*? captures the first idstr; if the answer
     * has none, the pattern does not match and the whole answer comes back unchanged.
     */
    private static String send(int sender, String text) throws Exception {
        String sent = TestWebApp.post(D + "admin/new.json", "cname=t&cip=127.0.0.1&uid=2241&text=" + text, "Authorization",
                "OAuth2 token-" + sender);
        return sent.replaceAll("(?s).*?\"idstr\":\"(\\d+)\".*", "$1");
    }

    /**
     * Polls until the presence of text equals present, so the same helper waits for both arrival
     * and removal.
     */
    private static void awaitPub(final String text, final boolean present) throws Exception {
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get(D + "pub/messages.json?" + ME).contains(text) == present;
            }
        });
    }

    @Test
    public void strangersDmsGoToThePubBoxAndAreDeleted() throws Exception {
        strangers();
        String one = "pubA" + System.nanoTime();
        String two = "pubB" + System.nanoTime();
        // Only the first id is kept; the second DM is removed later by destroy_all.
        String id = send(2240, one);
        send(2242, two);
        awaitPub(one, true);
        awaitPub(two, true);
        // A pub-box DM is not shown in the regular inbox.
        assertFalse(TestWebApp.get(D + "inbox.json?" + ME).contains(one));

        String del = TestWebApp.post(D + "pub/destroy.json", "ids=" + id + "&" + ME);
        // pub/destroy answers with a JSON array of the deleted DMs, so the deleted text must
        // appear in it.
        assertTrue(del, del.startsWith("200 [") && del.contains(one));
        awaitPub(one, false);
        // Deleting by id leaves the other sender's DM in place.
        assertTrue(TestWebApp.get(D + "pub/messages.json?" + ME).contains(two));

        assertTrue(TestWebApp.post(D + "pub/destroy_all.json", ME).startsWith("200 {\"result\":true}"));
        awaitPub(two, false);
    }

    @Test
    public void aSenderAndIdsInAFormEncodedDeleteBodyAreDeletedTogether() throws Exception {
        strangers();
        String one = "pubC" + System.nanoTime();
        String two = "pubD" + System.nanoTime();
        String ids = send(2240, one) + "," + send(2242, two);
        awaitPub(one, true);
        awaitPub(two, true);
        // Sends DELETE with uid=2240 in the query and both ids, comma-joined and URL-encoded, in
        // the body. Both DMs, one from each sender, must go.
        assertEquals("200 {\"result\":true}", TestWebApp.call("DELETE", D + "pub/destroy.json?uid=2240&" + ME,
                "ids=" + URLEncoder.encode(ids, "UTF-8")).trim());
        awaitPub(one, false);
        awaitPub(two, false);
    }
}
