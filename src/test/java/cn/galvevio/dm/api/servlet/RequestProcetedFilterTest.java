/*
 * Tests the per-URI request limit through WebThreadManager. The test inflates one URI's in-flight
 * count and checks that its requests get 503 while another URI still answers. It then counts how
 * many busy-level checks stay fatal before the URI recovers.
 */
package cn.galvevio.dm.api.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;

public class RequestProcetedFilterTest {

    private static final String BUSY = "/2/direct_messages/user_list.json";
    private static final String OTHER = "/2/direct_messages/inbox.json";

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate db = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        db.update("insert ignore into users (uid, screen_name) values (2710, 'busy2710')");
        db.update("insert ignore into access_tokens (token, uid, app_id) values ('token-2710', 2710, 1)");
    }

    private static int status(String path) throws Exception {
        String answer = TestWebApp.get(path + "?access_token=token-2710");
        // The first three characters of an answer are its HTTP status.
        return Integer.parseInt(answer.substring(0, 3));
    }

    @Test
    public void uriPastItsLimitIsRefusedWhileOthersAnswerUntilItRecovers() throws Exception {
        assertEquals(200, status(BUSY));
        // 350 requests of one URI in flight: past the limit of 300 at a multiple of 50
        for (int i = 0; i < 350; i++) {
            WebThreadManager.addResource(BUSY);
        }
        try {
            assertEquals(503, status(BUSY));
            // The v1 .xml path is refused too, so it counts under the same URI as BUSY.
            assertEquals(503, status("/direct_messages/user_list.xml"));
            assertEquals(200, status(OTHER));
        } finally {
            // The counts are removed in finally, so a failed assert leaves no inflated count for
            // the other test.
            for (int i = 0; i < 350; i++) {
                WebThreadManager.removeResource(BUSY);
            }
        }
        // dropped for a countdown of 350 / 2 = 175 checks (the .xml request took one), then resumed
        int refused = 0;
        // The loop ends only because each call advances the countdown; it counts the calls that
        // still see BUSY_FATAL.
        while (WebThreadManager.getBusyLevel(BUSY) == WebThreadManager.BUSY_FATAL) {
            refused++;
        }
        assertEquals(174, refused);
        assertEquals(200, status(BUSY));
    }

    @Test
    public void finishedRequestsLeaveNoCount() throws Exception {
        assertEquals(200, status(OTHER));
        // After the request finishes, dump(true) leaves inbox out, while dump(false) still lists
        // it with count 0.
        assertFalse(WebThreadManager.dump(true), WebThreadManager.dump(true).contains("/direct_messages/inbox:"));
        assertTrue(WebThreadManager.dump(false).contains("/direct_messages/inbox: 0"));
    }
}
