/*
 * Sends packets through the Spring-wired ImusConnectionPool and checks what the stub ImServer bean
 * records: addresses, message markup, sort fields and source host. Delivery is asynchronous, so
 * awaitPacketWith polls the server's received list for a packet whose content contains a given
 * text. The nanoTime suffix on each text keeps packets from earlier sends from matching.
 */
package cn.galvevio.dm.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.galvevio.api.stub.ImServer;
import cn.galvevio.dm.test.TestWebApp;

public class ImusConnectionPoolTest {

    private static ImusConnectionPool pool;
    private static ImServer imServer;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        pool = (ImusConnectionPool) TestWebApp.context().getBean("imusConnectionPool");
        imServer = (ImServer) TestWebApp.context().getBean("imServer");
    }

    private static VikaPacketProto.VikaPacket awaitPacketWith(final String text) throws Exception {
        // A one-element array lets the anonymous Check hand the matched packet back out, since it
        // can only capture final locals.
        final VikaPacketProto.VikaPacket[] found = new VikaPacketProto.VikaPacket[1];
        TestWebApp.await(new TestWebApp.Check() {
            public boolean done() {
                List<VikaPacketProto.VikaPacket> packets = imServer.getReceived();
                for (VikaPacketProto.VikaPacket p : packets) {
                    if (p.getContent().contains(text)) {
                        found[0] = p;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void sentPacketArrivesDecodedAtTheImServer() throws Exception {
        String text = "im " + System.nanoTime();
        // The recipient comes first here: 2701 turns up as the recipient and 2700 as the sender. A
        // true return only means the send was accepted, so arrival is still awaited.
        assertTrue(pool.sendFeedData(2701, 2700, text));
        VikaPacketProto.VikaPacket p = awaitPacketWith(text);
        assertEquals("2700@weibo.com", p.getSender());
        assertEquals("2701@weibo.com", p.getRecipient());
        assertEquals("<message to=\"2701@weibo.com\" from=\"2700@weibo.com\"><body>" + text + "</body><subject></subject></message>",
                p.getContent());
        // The expected sort and subsort values are specific to feed data sent through
        // sendFeedData.
        assertEquals(1, p.getSort());
        assertEquals(3, p.getSubSort());
        assertEquals("dm-api", p.getSrcHost());
    }

    @Test
    public void chatContentIsEscapedAndResourcesJoinTheJids() throws Exception {
        String text = "a<b>&\"c\" " + System.nanoTime();
        // Each party comes with a resource, which is appended after a slash to that party's
        // address.
        assertTrue(pool.sendNomalChatData(2702, "web", 2703, "mobile", text));
        // Only the part after the space is searched for, because the part before it arrives
        // escaped and would not match the raw text.
        VikaPacketProto.VikaPacket p = awaitPacketWith(text.substring(text.indexOf(' ')));
        assertEquals("2702@weibo.com/web", p.getSender());
        assertEquals("2703@weibo.com/mobile", p.getRecipient());
        // The characters <, >, & and " in the body come out as their XML entities.
        assertTrue(p.getContent(), p.getContent().contains("<body>a&lt;b&gt;&amp;&quot;c&quot; "));
    }
}
