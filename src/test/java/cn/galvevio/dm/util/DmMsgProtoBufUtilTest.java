/*
 * Round-trips direct-message events through DmMsgProtoBufUtil's protobuf form. A message built by
 * dm() is encoded by one of the ToPB methods and read back either as a DmMsg (parseFromPB, then
 * pbToNewDmObject) or as JSON from pbToJsonStr, where the tests read event_type and
 * body.base_info. The assertions pin the conversions made on the way: mid from string to long, the
 * ip from an int to dotted text, box types to string codes, the attachment ids to list text, and
 * the creation date to ConvertUtil's formatted time.
 */
package cn.galvevio.dm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import net.sf.json.JSONObject;

import org.junit.Test;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.DmEventType;
import cn.galvevio.dm.model.DmMsg;

public class DmMsgProtoBufUtilTest {

    private static SinaUser user(long uid, String name) {
        SinaUser u = new SinaUser();
        u.id = uid;
        u.screen_name = name;
        return u;
    }

    /**
     * Every field the encoder carries gets a distinct value, so a swapped or dropped field fails
     * the round trip. The text holds angle brackets and an ampersand to show they come back
     * unchanged.
     */
    private static DirectMessage dm() {
        DirectMessage dm = new DirectMessage();
        dm.id = 2700001L;
        dm.mid = "4100000000002700";
        dm.sender = user(2700, "pb_sender");
        dm.recipient = user(2701, "pb_recipient");
        dm.text = "pb <text> & more";
        dm.created_at = new Date(1700000000000L);
        dm.postSource = new PostSource(5553, "app", "");
        dm.ip = IpConvert.ipToInt("10.1.2.3");
        dm.dmType = 2;
        dm.receiver_box_type = DmBoxType.PUB.value();
        dm.att_ids = Arrays.asList(11L, 12L);
        dm.extensions = "{\"k\":1}";
        dm.latitude = "39.9";
        dm.longitude = "116.4";
        dm.status_id = 27000L;
        dm.oriImageId = 27001L;
        return dm;
    }

    @Test
    public void newDmToDmMsgAndBackKeepsItsFields() {
        DirectMessage dm = dm();
        byte[] pb = DmMsgProtoBufUtil.newDmToPB(dm, null, DmEventType.new_dm_interface, "add");
        DmMsg m = DmMsgProtoBufUtil.pbToNewDmObject(DmMsgProtoBufUtil.parseFromPB(pb));
        assertEquals("dm", m.business_type);
        assertEquals("new_dm_interface", m.event_type);
        assertEquals(dm.id, m.id);
        assertEquals(Long.parseLong(dm.mid), m.mid);
        assertEquals(2700L, m.sender_id);
        assertEquals("pb_sender", m.sender_name);
        assertEquals(2701L, m.recipient_id);
        assertEquals("pb_recipient", m.recipient_name);
        assertEquals(dm.text, m.content);
        assertEquals(5553, m.appid);
        assertEquals(ConvertUtil.formateDateTime(dm.created_at), m.time);
        assertEquals("10.1.2.3", m.ip);
        assertEquals(2, m.dm_type);
        // The sender box type was never set on dm, yet it comes back as "0", while PUB's value
        // comes back as the text "1".
        assertEquals("0", m.sender_box_type);
        assertEquals("1", m.receiver_box_type);
        // The attachment ids come back as the text of the list, "[11, 12]", not as numbers.
        assertEquals("[11, 12]", m.att_ids);
        assertEquals(dm.extensions, m.extensions);
        assertEquals("39.9", m.latitude);
        assertEquals("116.4", m.longitude);
        assertEquals(27000L, m.status_id);
        assertEquals(27001L, m.oriImageId);
        assertEquals("add", m.type);
        // request_id is made during encoding, so only its "dm_single" prefix is fixed; the full id
        // is shown if the check fails.
        assertTrue(m.request_id, m.request_id.startsWith("dm_single"));

        // In the JSON form, event_type sits at the top level and the message fields sit under
        // body.base_info, where the text is named content.
        JSONObject json = JSONObject.fromObject(DmMsgProtoBufUtil.pbToJsonStr(pb));
        assertEquals("new_dm_interface", json.getString("event_type"));
        JSONObject base = json.getJSONObject("body").getJSONObject("base_info");
        assertEquals(dm.text, base.getString("content"));
        assertEquals(2701L, base.getLong("recipient_id"));
    }

    @Test
    public void deleteEventsNameTheOwnerAndTheOtherParty() {
        // single message deleted by its recipient: the other party is the sender
        JSONObject owner = JSONObject.fromObject("{\"owneruid\":2701}");
        // The owner JSON names only owneruid, and the encoder takes the rest from the message.
        // Owner 2701 is the recipient, so the other party is the sender, 2700.
        JSONObject one = JSONObject.fromObject(DmMsgProtoBufUtil.pbToJsonStr(
                DmMsgProtoBufUtil.deleteDantiaoDmToPB(dm(), owner, DmEventType.delete_dm_dantiao)));
        JSONObject base = one.getJSONObject("body").getJSONObject("base_info");
        assertEquals(2701L, base.getLong("owneruid"));
        assertEquals("pb_recipient", base.getString("ownername"));
        assertEquals(2700L, base.getLong("otheruid"));
        assertEquals("pb_sender", base.getString("othername"));

        // a public-box conversation without ctime or ip: fromuid is the other party, "null" texts
        JSONObject conv = JSONObject.fromObject(DmMsgProtoBufUtil.pbToJsonStr(DmMsgProtoBufUtil.deleteDmConversationToPB(null,
                JSONObject.fromObject("{\"owneruid\":2701,\"fromuid\":2702}"), DmEventType.delete_pubdm_conversation)));
        base = conv.getJSONObject("body").getJSONObject("base_info");
        assertEquals(2702L, base.getLong("otheruid"));
        assertEquals("1", base.getString("receiver_box_type"));
        assertEquals("null", base.getString("time"));
        assertEquals("null", base.getString("ip"));

        // Delete-all is encoded without a message; only the owner uid from the JSON is checked.
        JSONObject all = JSONObject.fromObject(DmMsgProtoBufUtil.pbToJsonStr(
                DmMsgProtoBufUtil.deleteAllToPB(null, owner, DmEventType.delete_dm_all)));
        assertEquals("delete_dm_all", all.getString("event_type"));
        assertEquals(2701L, all.getJSONObject("body").getJSONObject("base_info").getLong("owneruid"));

        // an event of another kind gives no JSON
        assertNull(DmMsgProtoBufUtil.pbToJsonStr(DmMsgProtoBufUtil.newDmToPB(dm(), null, DmEventType.other, "add")));
    }
}
