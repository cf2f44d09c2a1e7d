/*
 * Exercises the v3 /direct_messages endpoints, which have no /2 prefix and take an OAuth2
 * Authorization header; the .json or .xml ending picks the answer format. Setup seeds 2320 and
 * 2321 as mutual followers, plus 2322, who has no follow. send() posts from 2320 to 2321 and polls
 * 2320's sent box before returning the id, so each test starts from a stored DM. awaitSent polls
 * the sent box for a text's presence or absence. The tests cover reading in each box and in XML,
 * the content check, sending in XML by screen name, deleting by body or path id with its refusals,
 * and batch deletion.
 */
package cn.galvevio.dm.api.servlet.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

/** API v3 jobs: /direct_messages/..., answered in JSON or XML by the request's ending. */
public class V3DirectMessageTest {

    /**
     * Header name and value are passed to TestWebApp as trailing arguments; AUTH acts as 2320,
     * AUTH_OTHER as 2321.
     */
    private static final String[] AUTH = {"Authorization", "OAuth2 token-2320"};
    private static final String[] AUTH_OTHER = {"Authorization", "OAuth2 token-2321"};

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate jdbc = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        jdbc.update("INSERT IGNORE INTO users (uid, screen_name, level) VALUES (2320, 'v3_2320', 2), (2321, 'v3_2321', 2), (2322, 'v3_2322', 2)");
        jdbc.update("INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES ('token-2320', 2320, 1), ('token-2321', 2321, 1), ('token-2322', 2322, 1)");
        jdbc.update("INSERT IGNORE INTO follows (uid, touid, remark, ctime) VALUES (2320, 2321, '', 1700000000000), (2321, 2320, '', 1700000000000)");
    }

    /** Sends text from 2320 to 2321 through new.json and waits until 2320's sent box holds it; answers its id. */
    private static String send(String text) throws Exception {
        String sent = TestWebApp.post("/direct_messages/new.json", "user_id=2321&text=" + text, AUTH);
        // The answer must echo the text and name 2321 as recipient.
        assertTrue(sent, sent.startsWith("200 {\"id\":") && sent.contains("\"text\":\"" + text + "\"") && sent.contains("\"recipient_id\":2321"));
        awaitSent(text, true);
        // Extracts the digits of the leading id field from the JSON answer.
        return sent.replaceFirst("(?s)^200 \\{\"id\":(\\d+),.*", "$1");
    }

    private static void awaitSent(final String text, final boolean present) throws Exception {
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get("/direct_messages/sent.json", AUTH).contains(text) == present;
            }
        });
    }

    @Test
    public void sentDmIsReadInEveryBoxInJsonAndXml() throws Exception {
        String text = "v3" + System.nanoTime();
        send(text);
        String inbox = TestWebApp.get("/direct_messages/inbox.json", AUTH_OTHER);
        // 2321's inbox shows the DM together with the sender's screen_name.
        assertTrue(inbox, inbox.startsWith("200 [{") && inbox.contains(text) && inbox.contains("\"screen_name\":\"v3_2320\""));
        assertTrue(TestWebApp.get("/direct_messages/conversation.json?user_id=2320", AUTH_OTHER).contains(text));
        String users = TestWebApp.get("/direct_messages/user_list.json", AUTH_OTHER);
        // Expects 2320 as the first entry of 2321's user list, carrying the latest text.
        assertTrue(users, users.startsWith("200 {\"user_list\":[{\"user\":{\"id\":2320,") && users.contains(text));

        // The conversation partner can be named by screen_name instead of user_id.
        String xml = TestWebApp.get("/direct_messages/conversation.xml?screen_name=v3_2320", AUTH_OTHER);
        assertTrue(xml, xml.startsWith("200 <direct_messages><direct_message><id>") && xml.contains("<text>" + text + "</text>"));
        String xmlError = TestWebApp.get("/direct_messages/conversation.xml", AUTH_OTHER);
        // Without user_id or screen_name, the .xml ending also shapes the error: a 400 XML
        // document carrying 10016.
        assertTrue(xmlError, xmlError.startsWith("400 <?xml") && xmlError.contains("<error_code>10016</error_code>"));
    }

    @Test
    public void sendHoldingABannedWordIsRefusedByTheContentCheck() throws Exception {
        // The "+" encodes a space in the form body.
        String refused = TestWebApp.post("/direct_messages/new.json", "user_id=2321&text=say+" + TestWebApp.BANNED_WORD, AUTH);
        assertTrue(refused, refused.startsWith("400 ") && refused.contains("\"error_code\":20018"));
    }

    @Test
    public void sendInXmlByScreenName() throws Exception {
        String text = "v3x" + System.nanoTime();
        String sent = TestWebApp.post("/direct_messages/new.xml", "screen_name=v3_2321&text=" + text, AUTH);
        assertTrue(sent, sent.startsWith("200 <direct_message><id>") && sent.contains("<text>" + text + "</text>")
                && sent.contains("<recipient_id>2321</recipient_id>"));
    }

    @Test
    public void destroyTakesTheIdFromTheBodyOrThePath() throws Exception {
        String inBody = "v3body" + System.nanoTime();
        String inPath = "v3path" + System.nanoTime();
        String bodyId = send(inBody);
        String pathId = send(inPath);

        // 2322 is neither the sender nor the recipient, so the delete is refused with 20105 and
        // the DM stays for the next step.
        String refused = TestWebApp.call("DELETE", "/direct_messages/destroy.json", "id=" + bodyId, "Authorization", "OAuth2 token-2322");
        assertTrue(refused, refused.startsWith("400 ") && refused.contains("\"error_code\":20105"));

        // The id goes in the DELETE form body, and the answer echoes the deleted DM.
        String byBody = TestWebApp.call("DELETE", "/direct_messages/destroy.json", "id=" + bodyId, AUTH);
        assertTrue(byBody, byBody.startsWith("200 {\"id\":" + bodyId + ",") && byBody.contains(inBody));
        // The id goes in the path segment, with no body.
        String byPath = TestWebApp.call("DELETE", "/direct_messages/destroy/" + pathId + ".json", null, AUTH);
        assertTrue(byPath, byPath.startsWith("200 {\"id\":" + pathId + ",") && byPath.contains(inPath));
        awaitSent(inBody, false);
        awaitSent(inPath, false);

        String notDigit = TestWebApp.call("DELETE", "/direct_messages/destroy/abc.json", null, AUTH);
        assertTrue(notDigit, notDigit.startsWith("400 "));
        // "400 " is four characters, so substring(4) leaves only the JSON error, which must carry
        // 20110 and echo the request path.
        JsonNode error = new ObjectMapper().readTree(notDigit.substring(4));
        assertEquals(20110, error.get("error_code").getIntValue());
        assertEquals("/direct_messages/destroy/abc.json", error.get("request").getTextValue());
    }

    @Test
    public void destroyBatchDeletesEveryId() throws Exception {
        String first = "v3b1" + System.nanoTime();
        String second = "v3b2" + System.nanoTime();
        String ids = send(first) + "," + send(second);
        // The ids are comma-joined in a POST body, and the answer is an array holding both deleted
        // DMs.
        String deleted = TestWebApp.post("/direct_messages/destroy_batch.json", "ids=" + ids, AUTH);
        assertTrue(deleted, deleted.startsWith("200 [{") && deleted.contains(first) && deleted.contains(second));
        awaitSent(first, false);
        awaitSent(second, false);
    }
}
