/*
 * Tests address-book upload and matching over HTTP, plus the writer that stores matched contacts
 * afterwards. Setup seeds users, phone numbers and one follow in the platform database, then
 * clears uids 2400 to 2499 from the four contact tables so counts start at zero. Each test uploads
 * as its own caller uids, so one test's upload counter and stored contacts never touch another's.
 * Requests carry the caller's uid, ip, app id and app key as headers built by as().
 */
package cn.galvevio.user.contact.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.dm.test.TestWebApp;
import cn.galvevio.user.contact.service.impl.UserContactProcessor;

/**
 * Address-book matching (/2/user_contact/*) and its background writer. Users 2401-2409; numbers of 2402 (bound
 * mobile, found by the multiuid look-up) and 2403 (login name, found by the bamisso look-up) in platform.user_phones.
 */
public class UserContactTest {

    private static final String BOUND = "13924000402";
    private static final String LOGIN = "13924000403";
    /**
     * No user_phones row holds this number, so it never matches.
     */
    private static final String UNKNOWN = "13924000499";
    private static JdbcTemplate dm;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate platform = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        platform.update("insert ignore into users (uid, screen_name) values (2401,'b4_owner'),(2402,'b4_bound'),(2403,'b4_login')");
        platform.update("insert ignore into user_phones (phone, kind, uid) values (?,'bound',2402),(?,'login',2403)", BOUND, LOGIN);
        // 2402 follows 2401, which the upload answer reports as follow_me for that match only.
        platform.update("insert ignore into follows (uid, touid, ctime) values (2402, 2401, 1700000000000)");
        dm = (JdbcTemplate) TestWebApp.context().getBean("dmJdbcTemplate");
        for (String table : contactTables()) {
            dm.update("delete from " + table + " where uid between 2400 and 2499");
        }
    }

    /**
     * The contacts are spread over two schemas of two tables each. Setup and storedContacts go
     * over all four, so the checks do not depend on which table a uid lands in.
     */
    private static String[] contactTables() {
        return new String[] {"user_contact_list_0.contact_list_0", "user_contact_list_0.contact_list_1",
                "user_contact_list_1.contact_list_0", "user_contact_list_1.contact_list_1"};
    }

    /**
     * Headers are given as name, value pairs, the form TestWebApp.call reads.
     */
    private static String[] as(long uid, String appkey) {
        return new String[] {"cuid", String.valueOf(uid), "cip", "10.0.0.1", "appid", "1", "appkey", appkey};
    }

    private static int storedContacts(long uid, long weiboUid) {
        int n = 0;
        for (String table : contactTables()) {
            n += dm.queryForInt("select count(*) from " + table + " where uid=? and weibo_uid=?", uid, weiboUid);
        }
        return n;
    }

    @Test
    public void uploadedNumbersOfKnownUsersComeBackInTheListInfoAndAuthorization() throws Exception {
        String[] h = as(2401, "1000000001");
        // LOGIN is sent with a leading 86 and is still matched to 2403; UNKNOWN finds no user.
        String up = TestWebApp.post("/2/user_contact/upload.json", "numbers=" + BOUND + ",86" + LOGIN + "," + UNKNOWN, h);
        assertTrue(up, up.startsWith("200 [") && up.contains("\"b4_bound\"") && up.contains("\"b4_login\""));
        for (org.codehaus.jackson.JsonNode match : new org.codehaus.jackson.map.ObjectMapper().readTree(up.substring(4))) {
            org.codehaus.jackson.JsonNode user = match.get("user");
            // follow_me must be true for 2402 and false for 2403, which has no follow row.
            assertEquals(user.toString(), user.get("id").getLongValue() == 2402, user.get("follow_me").getBooleanValue());
        }

        String list = TestWebApp.get("/2/user_contact/user_list.json?count=10", h);
        // totalNumber counts the matched users, 2. The info call below counts all 3 uploaded
        // numbers as count and the 2 matches as user_count.
        assertTrue(list, list.startsWith("200 ") && list.contains("\"b4_bound\"") && list.contains("\"b4_login\"")
                && list.contains("\"totalNumber\":2"));
        String info = TestWebApp.get("/2/user_contact/info.json", h);
        assertTrue(info, info.contains("\"count\":3") && info.contains("\"user_count\":2"));

        // Setting 0 and then 1, reading each back, shows both states are stored; the test ends
        // authorized.
        for (String state : new String[] {"0", "1"}) {
            assertEquals("200 {\"result\":true}", TestWebApp.post("/2/user_contact/authorize.json", "contact=" + state, h).trim());
            assertEquals("200 {\"state\":" + state + "}", TestWebApp.get("/2/user_contact/get_authorize.json", h).trim());
        }
    }

    @Test
    public void uploadLimitsRefuseTooManyNumbersUnknownAppsAndTheFifthCallOfAUser() throws Exception {
        // UNKNOWN plus 2000 more numbers makes 2001 in all, which exceeds the limit and gets
        // 20113.
        StringBuilder many = new StringBuilder(UNKNOWN);
        for (int i = 0; i < 2000; i++) {
            many.append(",1392400").append(1000 + i);
        }
        assertTrue(TestWebApp.post("/2/user_contact/upload.json", "numbers=" + many, as(2404, "1000000001")).contains("\"error_code\":20113"));
        // An app key the service does not accept gets 10024.
        assertTrue(TestWebApp.post("/2/user_contact/upload.json", "numbers=" + BOUND, as(2404, "other-app")).contains("\"error_code\":10024"));

        // the counters are first cleared 10 s after start: stay clear of that moment
        long clear = TestWebApp.context().getStartupDate() + 10500;
        // The sleep returns at once if the app started more than 10.5 s ago; otherwise it waits so
        // the calls below fall after the first clearing.
        Thread.sleep(Math.max(0, clear - System.currentTimeMillis()));
        // Four uploads from 2404 are accepted, and the next one is refused with 10023.
        for (int i = 0; i < 4; i++) {
            assertTrue(TestWebApp.post("/2/user_contact/upload.json", "numbers=" + BOUND, as(2404, "1000000001")).startsWith("200 "));
        }
        assertTrue(TestWebApp.post("/2/user_contact/upload.json", "numbers=" + BOUND, as(2404, "1000000001")).contains("\"error_code\":10023"));
    }

    @Test
    public void noMatchGivesAnEmptyListAndALoneLoginNumberIsLookedUp() throws Exception {
        String[] h = as(2405, "1000000001");
        // No match answers an empty JSON array, not an error.
        assertEquals("200 []", TestWebApp.post("/2/user_contact/upload.json", "numbers=" + UNKNOWN, h).trim());
        // Reading twice shows a repeated read of an empty result answers the same empty list.
        for (int i = 0; i < 2; i++) {
            String list = TestWebApp.get("/2/user_contact/user_list.json", h);
            assertTrue(list, list.startsWith("200 ") && list.contains("\"user_list\":[]"));
        }
        // A login number uploaded on its own, by another uid, is still matched to b4_login.
        String up = TestWebApp.post("/2/user_contact/upload.json", "numbers=" + LOGIN, as(2408, "1000000001"));
        assertTrue(up, up.contains("\"b4_login\""));
    }

    @Test
    public void contactsAreWrittenInTheBackgroundAndSpilledBatchesAreReplayedFromTheFile() throws Exception {
        // The upload answers before the contact is stored, so await polls until the writer has put
        // one row for 2406 and 2402.
        TestWebApp.post("/2/user_contact/upload.json", "numbers=" + BOUND, as(2406, "1000000001"));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                return storedContacts(2406, 2402) == 1;
            }
        });

        // threshold is static and shared with the running app, so it is restored in finally even
        // if the upload fails.
        int threshold = UserContactProcessor.threshold;
        UserContactProcessor.threshold = 1000; // no room left in the queue: every batch goes to the spill file
        try {
            TestWebApp.post("/2/user_contact/upload.json", "numbers=" + BOUND, as(2407, "1000000001"));
        } finally {
            UserContactProcessor.threshold = threshold;
        }
        // The spill file lies in the temporary directory TestWebApp named, and its name ends in
        // today's date in yyyyMMdd form.
        File spill = new File(System.getProperty("contact.spill.dir"), "user_contact." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        assertTrue(new String(Files.readAllBytes(spill.toPath()), "UTF-8").contains("{\"uid\":2407,"));
        // The row for 2407 still turns up, so batches sent to the spill file are read back and
        // written later.
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                return storedContacts(2407, 2402) == 1;
            }
        });
    }
}
