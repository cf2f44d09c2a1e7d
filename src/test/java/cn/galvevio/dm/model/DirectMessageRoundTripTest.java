/*
 * Checks that a fully populated DirectMessage survives two encodings: Java serialization of a
 * GroupDm that wraps it, and the v4 JSON built by toJsonV4. The shared dm() builder sets every
 * field the assertions later compare, so a new field to check must be set there first. Each test
 * builds its own instance, so the second test's changes to box type and latitude never reach the
 * first.
 */
package cn.galvevio.dm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.groupdm.GroupDm;

public class DirectMessageRoundTripTest {

    /**
     * Fixed values are used because nothing is stored. The text mixes angle brackets with
     * non-ASCII characters so that both round trips have to keep markup characters and multibyte
     * text intact.
     */
    private static DirectMessage dm() {
        DirectMessage dm = new DirectMessage();
        dm.id = 4100000000000001L;
        dm.mid = "4100000000000002";
        dm.sender = new SinaUser(2860L);
        dm.sender.screen_name = "rt_sender";
        dm.recipient = new SinaUser(2861L);
        dm.recipient.screen_name = "rt_recipient";
        dm.text = "round <trip> \u4f60\u597d";
        dm.created_at = new Date(1700000000000L);
        dm.postSource = new PostSource(5, "app", "");
        dm.ip = 2130706433;
        // The PUB receiver box is what the JSON test later reads back as topublic true.
        dm.receiver_box_type = DmBoxType.PUB.value();
        // Two attachment ids let the JSON test read index 1 and expect 12.
        dm.att_ids = Arrays.asList(11L, 12L);
        // Both coordinates are set so that geo carries a two-element coordinates array.
        dm.latitude = "39.9";
        dm.longitude = "116.3";
        dm.status_id = 99L;
        return dm;
    }

    /** A group DM travels as Java serialization with the DM inside in protobuf form. */
    @Test
    public void groupDmKeepsTheMessageThroughSerialization() throws Exception {
        GroupDm gd = new GroupDm();
        gd.dm = dm();
        gd.recvUids = new long[] {2861L, 2862L};
        gd.ignoreIdxUids = new long[0];
        gd.pushText = "push";
        // The object is written to an in-memory buffer and read back through a fresh
        // ObjectInputStream, so back is a separately deserialized graph. close() flushes the
        // object stream before toByteArray is taken.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(gd);
        out.close();
        GroupDm back = (GroupDm) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The fields are compared one by one against gd.dm, including the nested sender
        // screen_name, because the DM inside travels in its own encoding rather than plain field
        // serialization.
        DirectMessage d = back.dm;
        assertEquals(gd.dm.id, d.id);
        assertEquals(gd.dm.mid, d.mid);
        assertEquals(2860L, d.getSendId());
        assertEquals("rt_sender", d.sender.screen_name);
        assertEquals(2861L, d.recipient.id);
        assertEquals(gd.dm.text, d.text);
        assertEquals(gd.dm.created_at, d.created_at);
        assertEquals(5, d.postSource.id);
        assertEquals(gd.dm.ip, d.ip);
        assertEquals(DmBoxType.PUB.value(), d.receiver_box_type);
        assertEquals(gd.dm.att_ids, d.att_ids);
        assertEquals("116.3", d.longitude);
        assertEquals(99L, d.status_id);
        // recvUids and pushText belong to GroupDm itself and must survive alongside the embedded
        // message.
        assertEquals(2862L, back.recvUids[1]);
        assertEquals("push", back.pushText);
    }

    /** The fields the servlets' v4 answers pass on to clients. */
    @Test
    public void v4JsonCarriesIdsTextUsersAndBox() throws Exception {
        DirectMessage dm = dm();
        // toJsonV4(false) is parsed with the Jackson 1.x tree API, so a missing key makes get()
        // return null and the assertion throws rather than failing cleanly.
        JsonNode json = new ObjectMapper().readTree(dm.toJsonV4(false));
        assertEquals(dm.id, json.get("id").getLongValue());
        // idstr is the id as a decimal string, next to the numeric id.
        assertEquals(String.valueOf(dm.id), json.get("idstr").getTextValue());
        assertEquals(dm.text, json.get("text").getTextValue());
        assertTrue(json.get("created_at").getTextValue().contains("2023"));
        assertEquals(2860L, json.get("sender_id").getLongValue());
        assertEquals(2861L, json.get("recipient_id").getLongValue());
        assertEquals("rt_sender", json.get("sender_screen_name").getTextValue());
        // The sender appears both as flat sender_id or sender_screen_name fields and as a nested
        // sender object.
        assertEquals(2860L, json.get("sender").get("id").getLongValue());
        assertEquals("rt_recipient", json.get("recipient").get("screen_name").getTextValue());
        assertEquals(12L, json.get("att_ids").get(1).getLongValue());
        assertTrue(json.get("topublic").getBooleanValue());
        assertEquals(2, json.get("geo").get("coordinates").size());

        // Switching the receiver box to DM turns topublic false. Clearing latitude alone is enough
        // to make geo a JSON null rather than an absent key.
        dm.receiver_box_type = DmBoxType.DM.value();
        dm.latitude = null;
        json = new ObjectMapper().readTree(dm.toJsonV4(false));
        assertFalse(json.get("topublic").getBooleanValue());
        assertTrue(json.get("geo").isNull());
    }
}
