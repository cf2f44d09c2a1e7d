package cn.galvevio.dm.api.servlet;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.galvevio.dm.test.TestWebApp;

public class SendAndReadTest {

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
    }

    @Test
    public void sentDmReachesTheRecipientsInbox() throws Exception {
        final String text = "hello " + System.nanoTime();
        String sent = TestWebApp.post("/2/direct_messages/admin/new.json", "cname=t&cip=127.0.0.1&uid=1002&text=" + text.replace(' ', '+'),
                "Authorization", "OAuth2 token-1001");
        assertTrue(sent, sent.startsWith("200 ") && sent.contains(text));
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() throws Exception {
                return TestWebApp.get("/2/direct_messages/inbox.json?access_token=token-1002").contains(text);
            }
        });
    }
}
