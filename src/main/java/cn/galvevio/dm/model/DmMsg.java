/*
 * Holds one queued DM event as public, mutable fields with no logic of its own. Several values
 * that could be numbers or lists (time, pushtime, att_ids, longitude, latitude) are kept as
 * Strings.
 */
package cn.galvevio.dm.model;

/**
 * A DmMsgWrap.DmMsg read back into plain fields, for the JSON that DmMsgProtoBufUtil writes.
 */
public class DmMsg {
    /**
     * Every field starts at Java's default (null, 0 or false) until it is filled, so a missing
     * value cannot be told from a zero.
     */
    public String business_type;
    public String event_type;
    public long id;
    public long mid;
    public String content;
    public long sender_id;
    public String sender_name;
    public long recipient_id;
    public String recipient_name;
    public int media_type;
    public boolean isLargeDM;
    public int appid;
    public String time;
    public String ip;
    public int dm_type;
    public String content_box_type;
    public String sender_box_type;
    public String receiver_box_type;
    public String att_ids;
    public String extensions;
    public String longitude;
    public String latitude;
    public long status_id;
    public long oriImageId;
    public String type;
    public String request_id;
    public long owneruid;
    public String ownername;
    public long otheruid;
    public String othername;
    public long fuid;
    public String pushtime;
}
