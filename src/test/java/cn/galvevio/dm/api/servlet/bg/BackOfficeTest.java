/*
 * Integration tests of the back-office DM endpoints. Every call is signed in as 2310 by the
 * Authorization header, while the uid parameter names the user whose boxes are read or changed.
 * Setup seeds 2310 and 2311 as mutual followers and sends one DM whose text and id the read and
 * id_convert tests share; the destroy test sends its own DM.
 */
package cn.galvevio.dm.api.servlet.bg;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;
import cn.galvevio.dm.util.SwitchController;

/** Back-office jobs: the caller signs in, the user acted for comes from uid. */
public class BackOfficeTest {

    /**
     * Header name and value pair sent on every call.
     */
    private static final String[] AUTH = {"Authorization", "OAuth2 token-2310"};
    private static final String BG = "/2/direct_messages/bg/";

    private static String text;
    /**
     * Text and id of the DM sent in setup, shared by the tests.
     */
    private static String id;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (2310, 'bg_2310', 2), (2311, 'bg_2311', 2)");
        jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES ('token-2310', 2310, 1)");
        jdbc.update("INSERT IGNORE INTO follows (uid, touid, remark, ctime) VALUES (2310, 2311, '', 1700000000000), (2311, 2310, '', 1700000000000)");
        text = "bg" + System.nanoTime();
        id = send(text);
    }

    /** Sends text from 2310 to 2311 through bg/new.json and waits until 2311's inbox holds it; answers its id. */
    private static String send(final String text) throws Exception {
        // otheruid is the recipient, and the answer must echo the text and sender 2310.
        String sent = TestWebApp.post(BG + "new.json", "uid=2310&otheruid=2311&text=" + text, AUTH);
        assertTrue(sent, sent.startsWith("200 ") && sent.contains("\"text\":\"" + text + "\"") && sent.contains("\"sender_id\":2310"));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return get("inbox.json?uid=2311").contains(text);
            }
        });
        // Keeps the digits of the leading "id" field; for an answer starting 200 {"id":55, that
        // gives 55.
        return sent.replaceFirst("(?s)^200 \\{\"id\":(\\d+),.*", "$1");
    }

    private static String get(String path, String... more) throws Exception {
        // Builds one header array with AUTH's pair first, then any extra name/value pairs such as
        // X-Forwarded-For.
        String[] headers = new String[AUTH.length + more.length];
        System.arraycopy(AUTH, 0, headers, 0, AUTH.length);
        System.arraycopy(more, 0, headers, AUTH.length, more.length);
        return TestWebApp.get(BG + path, headers);
    }

    @Test
    public void readsShowTheDmOfTheUserNamedByUid() throws Exception {
        assertTrue(get("outbox.json?uid=2310").contains(text));
        String conversation = get("conversation.json?uid=2311&otheruid=2310");
        assertTrue(conversation, conversation.contains(text) && conversation.contains("\"screen_name\":\"bg_2310\""));
        String users = get("user_list.json?uid=2311");
        assertTrue(users, users.startsWith("200 {\"user_list\":[{\"user\":{\"id\":2310,") && users.contains(text));
        String batch = get("show_batch.json?uid=2311&dmids=" + id);
        assertTrue(batch, batch.startsWith("200 [{\"id\":" + id + ",") && batch.contains(text) && batch.contains("\"mid\":\"" + id + "\""));
        // with_count must be a positive whole number with no leading zero.
        assertTrue(get("with_count.json?uid=2311&otheruid=2310").matches("(?s)200 \\{\"with_count\":[1-9]\\d*\\}\\s*"));
        String noUid = get("inbox.json");
        // Without uid the call is refused with 10016, and the message names uid.
        assertTrue(noUid, noUid.startsWith("400 ") && noUid.contains("\"error_code\":10016") && noUid.contains("(uid)"));
    }

    @Test
    public void destroyRemovesTheDmFromTheBoxOfUidOnly() throws Exception {
        final String gone = "bgdel" + System.nanoTime();
        String gid = send(gone);
        // Deleting with uid=2311 removes the DM from 2311's inbox, while 2310's outbox keeps it.
        String deleted = TestWebApp.post(BG + "destroy.json", "uid=2311&id=" + gid, AUTH);
        assertTrue(deleted, deleted.startsWith("200 {\"id\":" + gid + ",") && deleted.contains(gone));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return !get("inbox.json?uid=2311").contains(gone);
            }
        });
        assertTrue(get("outbox.json?uid=2310").contains(gone));
    }

    @Test
    public void idConvertMapsIdsToMidsAndBack() throws Exception {
        String mids = get("id_convert.json?type=1&ids=" + id);
        // The list comes back as a JSON string inside the body, so its quotes appear escaped as \"
        // and the patterns match the backslashes too.
        assertTrue(mids, mids.startsWith("200 ") && mids.contains("[{\\\"uuid\\\":" + id + ",\\\"mid\\\":"));
        String mid = mids.replaceFirst("(?s).*\\\\\"mid\\\\\":(\\d+).*", "$1");
        String uuids = get("id_convert.json?type=2&ids=" + mid);
        assertTrue(uuids, uuids.contains("[{\\\"mid\\\":" + mid + ",\\\"uuid\\\":" + id + "}]"));
        // type=3 answers 400.
        assertTrue(get("id_convert.json?type=3&ids=" + id).startsWith("400 "));
    }

    @Test
    public void callerOutsideTheWhiteIpListIsRefusedWhenTheSwitchIsOn() throws Exception {
        // The switch is global, so it is reset in finally for the other tests.
        SwitchController.WHITE_IP_SWITCH.set(true);
        try {
            // An X-Forwarded-For address outside the white list is refused with 10022, while the
            // same call without that header passes. Once the switch is off, the forwarded address
            // passes too.
            String refused = get("with_count.json?uid=2311&otheruid=2310", "X-Forwarded-For", "10.20.30.40");
            assertTrue(refused, refused.startsWith("400 ") && refused.contains("\"error_code\":10022"));
            assertTrue(get("with_count.json?uid=2311&otheruid=2310").startsWith("200 {\"with_count\":"));
        } finally {
            SwitchController.WHITE_IP_SWITCH.set(false);
        }
        assertTrue(get("with_count.json?uid=2311&otheruid=2310", "X-Forwarded-For", "10.20.30.40").startsWith("200 "));
    }
}
