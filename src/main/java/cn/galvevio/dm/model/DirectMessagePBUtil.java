/*
 * Converts a DirectMessage to and from the protobuf bytes of DmModelProto.DirectMessagePB. toPB
 * copies each field into a builder and skips object fields that are null, because protobuf setters
 * reject null. parseFromPB reverses the copy and reads optional fields only when their has...()
 * check says they were written. Fields that were never written keep whatever a new DirectMessage
 * holds. A round trip keeps user ids, screen names and the post source id, but not full user or
 * source objects.
 */
package cn.galvevio.dm.model;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Date;

/**
 * Binary form of a DirectMessage (DmModelProto.DirectMessagePB), used inside GroupDm. Users come
 * back as bare users (id and screen name); the post source as its id only.
 */
public class DirectMessagePBUtil {

    public static byte[] toPB(DirectMessage dm) {
        DmModelProto.DirectMessagePB.Builder b = DmModelProto.DirectMessagePB.newBuilder();
        b.setId(dm.id);
        if (dm.mid != null) {
            b.setMid(dm.mid);
        }
        // The sender id comes from getSendId() rather than from dm.sender, so the id is written
        // even when dm.sender is null.
        b.setSenderId(dm.getSendId());
        if (dm.sender != null && dm.sender.screen_name != null) {
            b.setSenderName(dm.sender.screen_name);
        }
        // When dm.recipient is null, the stored recipient_id_db is written instead. A message
        // loaded without user objects still keeps its recipient.
        b.setRecipientId(dm.recipient != null ? dm.recipient.id : dm.recipient_id_db);
        if (dm.recipient != null && dm.recipient.screen_name != null) {
            b.setRecipientName(dm.recipient.screen_name);
        }
        if (dm.text != null) {
            b.setText(dm.text);
        }
        if (dm.created_at != null) {
            b.setCreatedAt(dm.created_at.getTime());
        }
        if (dm.postSource != null) {
            b.setAppid(dm.postSource.id);
        }
        // These fields are written without a null check, unlike the object fields above. Zero
        // values are written as they are.
        b.setIp(dm.ip);
        b.setDmType(dm.dmType);
        b.setMediaType(dm.media_type);
        b.setSysType(dm.sysType);
        b.setIsLargeDm(dm.isLargeDm);
        if (dm.content_box_type != null) {
            b.setContentBoxType(dm.content_box_type);
        }
        if (dm.sender_box_type != null) {
            b.setSenderBoxType(dm.sender_box_type);
        }
        if (dm.receiver_box_type != null) {
            b.setReceiverBoxType(dm.receiver_box_type);
        }
        if (dm.att_ids != null) {
            b.addAllAttIds(dm.att_ids);
        }
        if (dm.extensions != null) {
            b.setExtensions(dm.extensions);
        }
        if (dm.latitude != null) {
            b.setLatitude(dm.latitude);
        }
        if (dm.longitude != null) {
            b.setLongitude(dm.longitude);
        }
        b.setStatusId(dm.status_id);
        b.setOriImageId(dm.oriImageId);
        // The message is built and serialized in one step. The caller owns the returned array.
        return b.build().toByteArray();
    }

    /**
     * Null when the bytes do not parse.
     */
    public static DirectMessage parseFromPB(byte[] data) {
        DmModelProto.DirectMessagePB pb;
        try {
            pb = DmModelProto.DirectMessagePB.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            ApiLogger.warn("DirectMessagePBUtil parseFromPB error: " + e.getMessage());
            // Callers must handle null: a corrupt or truncated blob gives no partial message, only
            // a warning in the log.
            return null;
        }
        DirectMessage dm = new DirectMessage();
        dm.id = pb.getId();
        if (pb.hasMid()) {
            dm.mid = pb.getMid();
        }
        // Both user objects are rebuilt with only an id and, if present, a screen name. The
        // *_id_db fields are set to the same ids so both forms agree.
        dm.sender = new SinaUser(pb.getSenderId());
        if (pb.hasSenderName()) {
            dm.sender.screen_name = pb.getSenderName();
        }
        dm.sender_id_db = pb.getSenderId();
        dm.recipient = new SinaUser(pb.getRecipientId());
        if (pb.hasRecipientName()) {
            dm.recipient.screen_name = pb.getRecipientName();
        }
        dm.recipient_id_db = pb.getRecipientId();
        if (pb.hasText()) {
            dm.text = pb.getText();
        }
        if (pb.hasCreatedAt()) {
            dm.created_at = new Date(pb.getCreatedAt());
        }
        // The shared default instance is reused when the id matches it. Any other id gets a new
        // PostSource with empty strings for its other two arguments, so only the id survives. If
        // appid was never written, getAppid returns the field's protobuf default.
        dm.postSource = pb.getAppid() == PostSource.defaultPostSource.id
                ? PostSource.defaultPostSource : new PostSource(pb.getAppid(), "", "");
        dm.ip = pb.getIp();
        dm.dmType = pb.getDmType();
        if (pb.hasMediaType()) {
            dm.media_type = pb.getMediaType();
        }
        dm.sysType = pb.getSysType();
        dm.isLargeDm = pb.getIsLargeDm();
        if (pb.hasContentBoxType()) {
            dm.content_box_type = pb.getContentBoxType();
        }
        if (pb.hasSenderBoxType()) {
            dm.sender_box_type = pb.getSenderBoxType();
        }
        if (pb.hasReceiverBoxType()) {
            dm.receiver_box_type = pb.getReceiverBoxType();
        }
        // An empty list leaves att_ids null, so empty and absent lists read back the same. The
        // list is copied into an ArrayList because protobuf's own list cannot be modified.
        if (pb.getAttIdsCount() > 0) {
            dm.att_ids = new ArrayList<Long>(pb.getAttIdsList());
        }
        if (pb.hasExtensions()) {
            dm.extensions = pb.getExtensions();
        }
        if (pb.hasLatitude()) {
            dm.latitude = pb.getLatitude();
        }
        if (pb.hasLongitude()) {
            dm.longitude = pb.getLongitude();
        }
        dm.status_id = pb.getStatusId();
        dm.oriImageId = pb.getOriImageId();
        return dm;
    }
}
