/*
 * Builds JSON strings for the direct-message queues using one shared Jackson ObjectMapper. Add
 * messages start from addMessage (type, apiId as dm.id in string form, mqid) and nest an info node
 * built by dmInfo. Some builders then overwrite info keys. Delete, forward, search and credit
 * messages are flat objects. The Wesync operation messages go through operaNode, which drops zero
 * ids and null mids and stamps the current time in seconds. The class keeps no state besides the
 * mapper, so one instance can serve many threads.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.IpConvert;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Builds the JSON messages put on the queues. Add messages are {type, apiId, info:{...}}: the
 * consumers take the stored id from apiId and the mid from info.msgid; deletes carry their fields
 * at the top level. The writers hand in texts already escaped for JSON (Util.toEscChar); those are
 * turned back into plain text before they are written, so every message holds the sender's text.
 */
public class MCQMessageParser {

    /**
     * Used for trees, parsing and writing, and never reconfigured after creation, which is what
     * lets all threads share it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String toReadMqUpdateDMJson(DirectMessage dm, long id, int type) {
        return toReadMqUpdateDMJson(dm, id, type, null);
    }

    /**
     * @param id
     *            id of this queue message (kept as mqid); the stored id is dm.id
     */
    public String toReadMqUpdateDMJson(DirectMessage dm, long id, int type, String annotations) {
        // This builder and toReadDMOnlyContentJson pass true to dmInfo so the escaped text is
        // unescaped. The other add builders pass false and write dm.text unchanged.
        ObjectNode msg = addMessage(String.valueOf(type), dm, id);
        if (annotations != null)
            msg.put("annotations", annotations);
        msg.put("info", dmInfo(dm, true));
        return toString(msg);
    }

    /**
     * The type is written exactly as given, whereas the overloads above turn an int type into a
     * string.
     */
    public String toReadDMOnlyContentJson(DirectMessage dm, long id, String type) {
        ObjectNode msg = addMessage(type, dm, id);
        msg.put("info", dmInfo(dm, true));
        return toString(msg);
    }

    /**
     * No separate queue id is passed here, so mqid equals dm.id.
     */
    public String addOrPushNewDMJson(DirectMessage dm, String type) {
        ObjectNode msg = addMessage(type, dm, dm.id);
        msg.put("info", dmInfo(dm, false));
        return toString(msg);
    }

    /**
     * Relation of one receiver to a stored content: info.msgid is the content id, info.uid the
     * receiver.
     */
    public String toReadDmRelationAndContactJson(DirectMessage dm, Long receiverUid, String receiverBoxType,
            String senderBoxType, String type) {
        ObjectNode msg = addMessage(type, dm, dm.id);
        ObjectNode info = dmInfo(dm, false);
        // Overwrites the msgid that dmInfo wrote. For example, with mid "123" and id 456,
        // info.msgid ends as the number 456, not the string "123".
        info.put("msgid", dm.id);
        // Replaces the uid dmInfo took from dm.recipient. A null receiver gives 0.
        info.put("uid", receiverUid == null ? 0L : receiverUid.longValue());
        // Jackson writes a null String as JSON null, so a null box type here replaces any value
        // dmInfo copied from dm.
        info.put("receiver_box_type", receiverBoxType);
        info.put("sender_box_type", senderBoxType);
        // Always NONE, whatever dm.content_box_type holds.
        info.put("content_box_type", DmBoxType.NONE.value());
        msg.put("info", info);
        return toString(msg);
    }

    /**
     * One content for many receivers (comma list in info.uids), read by CommerceGroupDmMcqProcessor.
     */
    public String toPublicCommerceDmJson(DirectMessage dm, String receiverIds, DmBoxType receiverBoxType, String jdbcKey,
            String logicDbName, String pushText) {
        ObjectNode msg = addMessage(McqProcessType.SAVE_COMMERCE_GROUP.value(), dm, dm.id);
        ObjectNode info = dmInfo(dm, false);
        info.put("msgid", dm.id);
        // info now carries both uid (from dm.recipient, set by dmInfo) and this comma list uids.
        info.put("uids", receiverIds);
        info.put("jdbc_key", jdbcKey);
        info.put("logic_db_name", logicDbName);
        // A null receiver box type falls back to DM.
        info.put("receiver_box_type", receiverBoxType == null ? DmBoxType.DM.value() : receiverBoxType.value());
        if (pushText != null)
            info.put("push_text", pushText);
        msg.put("info", info);
        return toString(msg);
    }

    /**
     * The webim notice of a content sent to many receivers at once.
     */
    public String createAddToWebimMsg(DirectMessage dm, String receiverUids, String receiverBoxType, String senderBoxType) {
        // As in the commerce message, info keeps the single uid from dmInfo next to the uids list.
        ObjectNode msg = addMessage(McqProcessType.SAVE_DM_97.value(), dm, dm.id);
        ObjectNode info = dmInfo(dm, false);
        info.put("uids", receiverUids);
        info.put("receiver_box_type", receiverBoxType);
        info.put("sender_box_type", senderBoxType);
        msg.put("info", info);
        return toString(msg);
    }

    /**
     * This message has no info node. Null uid lists become empty arrays, and ctime is in seconds.
     */
    public String toReadDMBatchNoteJson(DirectMessage dm, List<Long> dmBoxUids, List<Long> pubBoxUids) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("id", dm.id);
        msg.put("fromuid", uid(dm.sender));
        msg.put("ctime", ctime(dm));
        msg.put("dm_uids", longs(dmBoxUids));
        msg.put("pub_uids", longs(pubBoxUids));
        return toString(msg);
    }

    public String toReadMqDeleteDMJson(DirectMessage dm, boolean inbox, String type) {
        // For an inbox delete the owner is the recipient; otherwise it is the sender. For example,
        // sender 10 and recipient 20 with inbox=true give owneruid 20 and otheruid 10.
        long owneruid = inbox ? uid(dm.recipient) : uid(dm.sender);
        long otheruid = inbox ? uid(dm.sender) : uid(dm.recipient);
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", type);
        msg.put("id", dm.id);
        // The string mid is parsed to a long after trimming, so " 42 " gives 42. A null or
        // non-numeric mid gives 0.
        msg.put("msgid", toLong(dm.mid));
        msg.put("owneruid", owneruid);
        msg.put("otheruid", otheruid);
        // This is the time of the delete, not the message's creation time.
        msg.put("ctime", System.currentTimeMillis() / 1000);
        return toString(msg);
    }

    /**
     * dms must not be null, and neither may any of its elements. Only the ids are sent.
     */
    public String toMqBatchDeleteDMJson(List<DirectMessage> dms, long owneruid, String type) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", type);
        msg.put("owneruid", owneruid);
        ArrayNode ids = msg.putArray("ids");
        for (DirectMessage dm : dms)
            ids.add(dm.id);
        return toString(msg);
    }

    public String toBatchDeleteDMFriendsJson(long owneruid, long[] otheruids, String appKey) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", McqProcessType.DEL_DM_FRIENDS.value());
        msg.put("owneruid", owneruid);
        ArrayNode others = msg.putArray("otheruids");
        // A null array gives an empty otheruids array, and appkey is left out when null.
        if (otheruids != null)
            for (long uid : otheruids)
                others.add(uid);
        if (appKey != null)
            msg.put("appkey", appKey);
        return toString(msg);
    }

    /**
     * One mobile push of a text to many receivers.
     */
    public String toSpNewPushJson(DirectMessage dm, List<Long> uids, String pushText) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", McqProcessType.PUSH_PUSH_TEXT.value());
        msg.put("id", dm.id);
        msg.put("fromuid", uid(dm.sender));
        msg.put("uids", longs(uids));
        // A null pushText is written as JSON null.
        msg.put("push_text", pushText);
        msg.put("ctime", ctime(dm));
        return toString(msg);
    }

    /**
     * Uses a literal type string instead of a McqProcessType value.
     */
    public String toContactChange(long owneruid, long otheruid, boolean add) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", "contact_change");
        msg.put("owneruid", owneruid);
        msg.put("otheruid", otheruid);
        msg.put("add", add);
        return toString(msg);
    }

    /**
     * Same type as toBatchDeleteDMFriendsJson, but with a single otheruid number instead of the
     * otheruids array.
     */
    public String toForwardDelFriend(long owneruid, long otheruid) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", McqProcessType.DEL_DM_FRIENDS.value());
        msg.put("owneruid", owneruid);
        msg.put("otheruid", otheruid);
        return toString(msg);
    }

    /** Search queue: a new message; WeiboSearchMcqProcessor reloads it by id. */
    public String toForwardNew(DirectMessage dm) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", McqProcessType.FORWARD_NEW.value());
        msg.put("id", dm.id);
        msg.put("fromuid", uid(dm.sender));
        msg.put("touid", uid(dm.recipient));
        // The text goes in without unescaping. time is a formatted string, not seconds, and a
        // missing created_at uses the current time.
        msg.put("content", dm.text);
        msg.put("time", CommonUtil.formateDateTime(dm.created_at == null ? new Date() : dm.created_at));
        return toString(msg);
    }

    public String toForwardDel(DirectMessage dm, long owneruid, long otheruid, boolean isOtherExist) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", McqProcessType.FORWARD_DEL.value());
        msg.put("id", dm.id);
        msg.put("owneruid", owneruid);
        msg.put("otheruid", otheruid);
        msg.put("other_exist", isOtherExist);
        return toString(msg);
    }

    public String toForwardDelWith(JsonWrapper json, SinaUser owner, SinaUser other, String time) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", McqProcessType.FORWARD_DEL_WITH.value());
        // A null owner or other falls back to the matching field of the incoming json. ip is
        // copied only when that json has one.
        msg.put("owneruid", owner != null ? owner.id : json.getLong("owneruid"));
        msg.put("otheruid", other != null ? other.id : json.getLong("otheruid"));
        msg.put("time", time);
        String ip = json.get("ip");
        if (ip != null)
            msg.put("ip", ip);
        return toString(msg);
    }

    /** Credit queue: the deleting user's counterpart and when. */
    public String deleteActionToCredit(long otheruid, Date time) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", "dm_delete");
        msg.put("uid", otheruid);
        // time must not be null. Milliseconds become whole seconds, for example 1500000000123
        // gives 1500000000.
        msg.put("time", time.getTime() / 1000);
        return toString(msg);
    }

    public String toNewDMOperaMsgForWesync(DirectMessage dm, long recipientUid, long senderUid, String annotations) {
        ObjectNode msg = addMessage(McqProcessType.PUSH_DM_NEW.value(), dm, dm.id);
        // owneruid holds the recipient and otheruid the sender, alongside the usual info node.
        msg.put("owneruid", recipientUid);
        msg.put("otheruid", senderUid);
        if (annotations != null)
            msg.put("annotations", annotations);
        msg.put("info", dmInfo(dm, false));
        return toString(msg);
    }

    public String toNewDMOperaMsgForNoticeCenter(DirectMessage dm, List<String> excludeDevIds) {
        ObjectNode msg = addMessage(McqProcessType.PUSH_DM_NEW.value(), dm, dm.id);
        // exclude_dev_ids is always present; it is an empty array when the list is null.
        ArrayNode devs = msg.putArray("exclude_dev_ids");
        if (excludeDevIds != null)
            for (String dev : excludeDevIds)
                devs.add(dev);
        msg.put("info", dmInfo(dm, false));
        return toString(msg);
    }

    public String toDelDMOperaMsgForWesync(long owneruid, long otheruid, long id, String mid) {
        // Zero and null arguments are dropped by operaNode. For example, the "all" variants below
        // send only type, owneruid and ctime.
        return opera(McqProcessType.FORWARD_DEL, owneruid, otheruid, id, mid);
    }

    public String toDelDMWithOperaMsgForWesync(long owneruid, long otheruid) {
        return opera(McqProcessType.FORWARD_DEL_WITH, owneruid, otheruid, 0, null);
    }

    public String toDelDMAllOperaMsgForWesync(long owneruid) {
        return opera(McqProcessType.FORWARD_DEL_ALL, owneruid, 0, 0, null);
    }

    public String toDelPubDMOperaMsgForWesync(long owneruid, long otheruid, long id, String mid) {
        return opera(McqProcessType.FORWARD_DEL_PUB, owneruid, otheruid, id, mid);
    }

    public String toDelPubDMWithOperaMsgForWesync(long owneruid, long otheruid) {
        return opera(McqProcessType.FORWARD_DEL_PUB_WIHT, owneruid, otheruid, 0, null);
    }

    public String toDelPubDMAllOperaMsgForWesync(long owneruid) {
        return opera(McqProcessType.FORWARD_DEL_PUB_ALL, owneruid, 0, 0, null);
    }

    public String toReadDMOperaMsgForWesync(long owneruid, long otheruid) {
        // All three unread builders share one type. Only box and whether otheruid is present tell
        // them apart.
        ObjectNode msg = operaNode(McqProcessType.INFORM_OF_UNREAD, owneruid, otheruid, 0, null);
        msg.put("box", DmBoxType.DM.value());
        return toString(msg);
    }

    public String toReadAllDMOperaMsgForWesync(long owneruid) {
        ObjectNode msg = operaNode(McqProcessType.INFORM_OF_UNREAD, owneruid, 0, 0, null);
        msg.put("box", DmBoxType.DM.value());
        return toString(msg);
    }

    public String toReadPubDMOperaMsgForWesync(long owneruid) {
        ObjectNode msg = operaNode(McqProcessType.INFORM_OF_UNREAD, owneruid, 0, 0, null);
        msg.put("box", DmBoxType.PUB.value());
        return toString(msg);
    }

    private String opera(McqProcessType type, long owneruid, long otheruid, long id, String mid) {
        return toString(operaNode(type, owneruid, otheruid, id, mid));
    }

    /**
     * Because 0 means "absent", a real otheruid or id of 0 can never be sent. ctime is the current
     * time in seconds.
     */
    private ObjectNode operaNode(McqProcessType type, long owneruid, long otheruid, long id, String mid) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", type.value());
        msg.put("owneruid", owneruid);
        if (otheruid != 0)
            msg.put("otheruid", otheruid);
        if (id != 0)
            msg.put("id", id);
        if (mid != null)
            msg.put("mid", mid);
        msg.put("ctime", System.currentTimeMillis() / 1000);
        return msg;
    }

    private ObjectNode addMessage(String type, DirectMessage dm, long mqid) {
        ObjectNode msg = MAPPER.createObjectNode();
        msg.put("type", type);
        // apiId is a string, while mqid stays a number. Consumers read the stored id from apiId.
        msg.put("apiId", String.valueOf(dm.id));
        msg.put("mqid", mqid);
        return msg;
    }

    /**
     * The info node every add consumer reads (DirectMessageMcqProcessor.buildDm and the batch and
     * commerce consumers).
     */
    private ObjectNode dmInfo(DirectMessage dm, boolean escapedText) {
        ObjectNode info = MAPPER.createObjectNode();
        // The string mid is preferred. Without one, the numeric id in string form is used, so
        // msgid from this method is always a string.
        info.put("msgid", dm.mid != null ? dm.mid : String.valueOf(dm.id));
        info.put("uid", uid(dm.recipient));
        info.put("fromuid", uid(dm.sender));
        info.put("content", escapedText ? unescape(dm.text) : dm.text);
        info.put("ctime", ctime(dm));
        // status_id is written only when positive, and att_ids only when the list is non-empty.
        // Null entries are written as 0.
        if (dm.status_id > 0)
            info.put("status_id", dm.status_id);
        if (dm.att_ids != null && !dm.att_ids.isEmpty())
            info.put("att_ids", longs(dm.att_ids));
        // The stored int ip is turned into its address form. A message without a post source gets
        // appid 0.
        info.put("ip", IpConvert.intToIp(dm.ip));
        info.put("appid", dm.postSource == null ? 0 : dm.postSource.id);
        // Coordinates are sent only as a pair; one without the other drops both.
        if (dm.latitude != null && dm.longitude != null) {
            info.put("latitude", dm.latitude);
            info.put("longitude", dm.longitude);
        }
        if (dm.extensions != null) {
            // The extensions are embedded as a parsed JSON tree under ext_text. If they are not
            // valid JSON, the key is left out, a warning is logged and the message is still built.
            try {
                info.put("ext_text", MAPPER.readTree(dm.extensions));
            } catch (Exception e) {
                ApiLogger.warn("MCQMessageParser extensions not json, id=" + dm.id);
            }
        }
        info.put("dm_type", dm.dmType);
        info.put("media_type", dm.media_type);
        info.put("isLargeDm", dm.isLargeDm);
        if (dm.content_box_type != null)
            info.put("content_box_type", dm.content_box_type);
        if (dm.receiver_box_type != null)
            info.put("receiver_box_type", dm.receiver_box_type);
        if (dm.sender_box_type != null)
            info.put("sender_box_type", dm.sender_box_type);
        if (dm.spr != null)
            info.put("spr", dm.spr);
        // special_source and the type fields are always written, even when they hold default
        // values.
        info.put("special_source", dm.specialSource);
        if (dm.oriImageId != 0)
            info.put("oriImageId", dm.oriImageId);
        return info;
    }

    /** Text escaped for JSON back to plain text; anything else is kept as it is. */
    private static String unescape(String text) {
        // Text without a backslash has nothing to undo. Otherwise the text is wrapped in quotes
        // and parsed as a JSON string, so a\"b becomes a"b. Text the parser rejects, such as text
        // with a bare quote, is returned unchanged.
        if (text == null || text.indexOf('\\') < 0)
            return text;
        try {
            return MAPPER.readValue("\"" + text + "\"", String.class);
        } catch (Exception e) {
            return text;
        }
    }

    private static ArrayNode longs(List<Long> values) {
        ArrayNode arr = MAPPER.createArrayNode();
        if (values != null)
            for (Long v : values)
                arr.add(v == null ? 0L : v.longValue());
        return arr;
    }

    private static long uid(SinaUser user) {
        return user == null ? 0L : user.id;
    }

    private static long ctime(DirectMessage dm) {
        // Integer division truncates to whole seconds. A missing created_at uses the current time.
        return (dm.created_at == null ? System.currentTimeMillis() : dm.created_at.getTime()) / 1000;
    }

    private static long toLong(String s) {
        try {
            return s == null ? 0L : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String toString(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (Exception e) {
            // A write failure becomes an unchecked exception, so the builders declare no checked
            // exceptions.
            throw new RuntimeException("MCQMessageParser fail to write json", e);
        }
    }
}
