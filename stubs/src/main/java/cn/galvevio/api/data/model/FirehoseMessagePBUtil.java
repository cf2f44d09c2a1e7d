// Stand-in for the platform library's firehose protobuf codec (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

/**
 * Serializes a FirehoseMessage as FirehoseMessageProto.FirehoseMsg (schema in
 * src/main/proto/firehose_message.proto). Unset fields are left out.
 */
public class FirehoseMessagePBUtil {

    public static byte[] toPB(FirehoseMessage msg) {
        FirehoseMessageProto.FirehoseMsg.Builder b = FirehoseMessageProto.FirehoseMsg.newBuilder();
        if (msg.type != null) {
            b.setType(msg.type);
        }
        if (msg.event != null) {
            b.setEvent(msg.event);
        }
        DirectMessage dm = msg.dm;
        if (dm != null) {
            FirehoseMessageProto.FirehoseDm.Builder d = FirehoseMessageProto.FirehoseDm.newBuilder();
            d.setId(dm.id);
            if (dm.mid != null) {
                d.setMid(dm.mid);
            }
            if (dm.sender != null) {
                d.setSenderId(dm.sender.id);
            }
            if (dm.recipient != null) {
                d.setRecipientId(dm.recipient.id);
            }
            if (dm.text != null) {
                d.setText(dm.text);
            }
            if (dm.created_at != null) {
                d.setCreatedAt(dm.created_at.getTime());
            }
            d.setStatusId(dm.status_id);
            d.setDmType(dm.dmType);
            if (dm.att_ids != null) {
                d.addAllAttIds(dm.att_ids);
            }
            if (dm.postSource != null) {
                d.setAppid(dm.postSource.id);
            }
            if (dm.extensions != null) {
                d.setExtensions(dm.extensions);
            }
            if (dm.latitude != null) {
                d.setLatitude(dm.latitude);
            }
            if (dm.longitude != null) {
                d.setLongitude(dm.longitude);
            }
            b.setDm(d);
        }
        return b.build().toByteArray();
    }
}
