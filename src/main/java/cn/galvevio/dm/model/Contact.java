/*
 * Holds one conversation entry for the app, either a one-to-one peer or a group chat, together
 * with a snapshot of its latest message in the inner MessageLite. convertFromDirectMessage and
 * convertFromGroupChat each create a fresh instance and copy fields from their sources. Fields a
 * path does not touch keep their defaults, such as the empty profile strings on group chats.
 * toJsonObj then reads those fields and nests a user object and a message object beside
 * unread_count, adding group-only keys when type is GROUP_CHAT.
 */
package cn.galvevio.dm.model;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.dm.constant.DmMediaType;
import cn.galvevio.dm.constant.DmSysType;
import cn.galvevio.dm.constant.DmType;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.groupchat.bean.ActiveGroupDetail;
import cn.galvevio.groupchat.bean.GroupMember;
import cn.galvevio.groupchat.bean.GroupMessage;

import com.weibo.nc.common.define.DiscussionGroupPushSwitchState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 说明：发送给App的联系内容消息
 */
public class Contact {
    
    /**
     * For a peer this is the other user's id; for a group chat it is the group id.
     */
    public long uid;
    
    /**
     * Decimal string form of uid, set alongside it by both factories.
     */
    public String uidStr;
    
    /**
     * Set by each factory only when its source is present; toJsonObj calls type.get() without a
     * check, so type must be non-null before serializing.
     */
    public ContactType type;  //联系对象类型
    
    /** 用于普通用户 */
    
    public String name = "";
    
    /**
     * Profile fields start as empty strings, so a group contact, which never assigns them,
     * serializes them as "" rather than null.
     */
    public String remark = "";
    
    public String profile_url = "";
    
    public String profile_image_url = "";
    
    public String avatar_large = "";
    
    public boolean follow_me = false;  // 对方是否关注当前用户
    
    public boolean following = false; // 当前用户是否关注对方
    
    public boolean verified = false;  // 用户是否为认证
    
    public int verified_type;
    
    public int level;
    
    public boolean is_blocked = false;
    
    /**
     * Comes from the caller's argument for a peer and from the group's own unread count for a
     * group chat; it is emitted at the top level of the JSON, not inside user.
     */
    public int unread_count;
    
    /** 用于组聊 */
    public long creatorUid;
    
    public int memberCount;
    
    /**
     * Interleaved pairs, uid then join time: members A (joined 10) and B (joined 20) give [A, 10,
     * B, 20], so the length is twice the member list size.
     */
    public long[] membersAndJoinTime;

    public int maxMemberCount;

    /**
     * Filled from the group timestamp and emitted as lastChangeTime.
     */
    public long lastMemberChangeTime;
    
    public boolean addSession; 

    // 组聊提醒设置,没有设置是NULL
    public DiscussionGroupPushSwitchState pushSwitchState;
    
    // 联系对象最后一条消息内容
    public MessageLite lastMsg = new MessageLite();
    
	/**
	 * Inner non-static class, so each snapshot belongs to its Contact; both factories write into
	 * the instance created with the contact instead of replacing it.
	 */
	public class MessageLite {
        public long id;
        public String idstr;
        // 消息ID
        public String mid;
        /**
         * For group chats this is derived from the group message type rather than copied.
         */
        public int msgType; // 消息体类型
        /**
         * Only the group path sets this; direct-message contacts keep 0.
         */
        public int subType;
        // 消息发送者用户ID
        public long sender_id;
        public String sender_screen_name;
        // 消息接受者用户ID
        public long recipient_id;
        public String recipient_screen_name;
        public Date created_at;
        public String text; // 消息内容
        public List<Long> att_ids = null; // 附件ID列表
        public PostSource source;
        // 媒体类型，默认文本
        public int media_type = DmMediaType.TEXT.value(); //文本类型
        // 是否大私信
        public boolean isLargeDm = false;
        // 是否匹配关键词
        public boolean matchKeyword = false;
        //是否发送到公共大私信
        public boolean topublic = false;
        //IP地址
        public int ip;
        /**
         * Neither factory assigns this, so it serializes as 0 unless a caller sets it.
         */
        public long status_id;

        /**
         * Group-chat snapshots keep this UNKNOW default; only the direct-message path copies a
         * value.
         */
        public int sysType = DmSysType.UNKNOW.value();

        public String latitude;
        public String longitude;
        public long oriImageId;

        public Set<CardInfo> cardInfos;
        //文章类消息的页面信息
        public JsonBuilder pageInfo;

        //消息扩展json字段
        public JsonBuilder extText;

    }

    /**
     * Builds a peer contact. Either source may be null, in which case its part is skipped and the
     * matching fields keep their defaults; unread_count and is_blocked are copied in every case.
     */
    public static Contact convertFromDirectMessage(SinaUser otherUser, DirectMessage dm, int unread_count, boolean is_blocked) {
        Contact contact = new Contact();
        if (otherUser != null) {
            contact.uid = otherUser.id;
            contact.uidStr = Long.toString(otherUser.id);
            contact.type = ContactType.ORDINARY_USER;
            contact.name = otherUser.screen_name;
            contact.remark = otherUser.remark;
            contact.profile_url = otherUser.getProfileUrl();
            contact.profile_image_url = otherUser.getProfileImgUrl();
            contact.avatar_large = otherUser.getAvatarLarge();
            contact.follow_me = otherUser.follow_me;
            contact.following = otherUser.following;
            contact.verified = otherUser.isVerified();
            contact.verified_type = otherUser.getVerifiedType();
            contact.level = otherUser.level;
        }
        contact.unread_count = unread_count;
        contact.is_blocked = is_blocked;

        if (dm != null) {
            contact.lastMsg.id = dm.id;
            contact.lastMsg.idstr = Long.toString(dm.id);
            contact.lastMsg.mid = dm.mid;
            contact.lastMsg.msgType = dm.dmType;

            if (dm.sender != null) {
                contact.lastMsg.sender_id = dm.sender.id;
                contact.lastMsg.sender_screen_name = dm.sender.screen_name;
            }
            if (dm.recipient != null) {
                contact.lastMsg.recipient_id = dm.recipient.id;
                contact.lastMsg.recipient_screen_name = dm.recipient.screen_name;
            }
            contact.lastMsg.created_at = dm.created_at;
            contact.lastMsg.text = dm.text;
            contact.lastMsg.att_ids = dm.att_ids;
            contact.lastMsg.source = dm.postSource;
            contact.lastMsg.media_type = dm.media_type;
            contact.lastMsg.isLargeDm = dm.isLargeDm;
            // Extensions are used only when non-empty: article messages parse them into page info,
            // and every other media type keeps them as raw JSON in extText, so at most one of the
            // two is set.
            if (StringUtils.isNotEmpty(dm.extensions)) {
                if (dm.media_type == DmMediaType.ARTICLE.value()) {
                    contact.lastMsg.pageInfo = dm.parsePageInfo(dm.extensions);
                } else {
                    contact.lastMsg.extText = new JsonBuilder(dm.extensions, true);
                }
            }
            contact.lastMsg.matchKeyword = dm.matchKeyword;
            // Only the exact string "1" marks the message as sent to the public box; any other
            // value gives false.
            if (dm.receiver_box_type.equals("1")) {
                contact.lastMsg.topublic = true;
            } else {
            	contact.lastMsg.topublic = false;
            }
            contact.lastMsg.ip = dm.ip;
            contact.lastMsg.sysType = dm.sysType;
            contact.lastMsg.latitude = dm.latitude;
            contact.lastMsg.longitude = dm.longitude;
            contact.lastMsg.oriImageId = dm.oriImageId;
            contact.lastMsg.cardInfos = dm.cardInfos;
        }

        return contact;
    }

    /**
     * Builds a group contact. A null group returns a bare instance with type unset. The message
     * snapshot is filled only when the group has a last message, while member and settings fields
     * are filled regardless.
     */
    public static Contact convertFromGroupChat(SinaUser sender, ActiveGroupDetail groupChat, PostSource source, DiscussionGroupPushSwitchState pushSwitchState,
                                               Set<CardInfo> card) {
        Contact contact = new Contact();
        if(null == groupChat){
        	return contact;
        }
        contact.uid = groupChat.getGid();
        contact.uidStr = Long.toString(groupChat.getGid());
        contact.name = groupChat.getName();
        contact.type = ContactType.GROUP_CHAT;
        contact.unread_count = groupChat.getUnread();

        GroupMessage groupMessage = groupChat.getLastMsg();
        if (null != groupMessage) {
            contact.lastMsg.id = groupMessage.getId();
            contact.lastMsg.idstr = Long.toString(groupMessage.getId());
            // Group messages carry no separate mid, so the numeric id is reused as its string
            // form.
            contact.lastMsg.mid = Long.toString(groupMessage.getId());
            // 321: 普通组聊消息，其余为组聊事件
            if (groupMessage.getType() == 321) {
            	contact.lastMsg.msgType = DmType.GROUP_CHAT_MSG.value();
            } else {
            	contact.lastMsg.msgType = DmType.GROUP_CHAT_EVENT.value();
            }
            contact.lastMsg.subType = groupMessage.getSubtype();
            if(null != sender){
	            contact.lastMsg.sender_id = sender.id;
	            contact.lastMsg.sender_screen_name = sender.screen_name;
            }
            // A group message is addressed to the group itself, so the recipient mirrors the
            // contact's own id and name.
            contact.lastMsg.recipient_id = contact.uid;
            contact.lastMsg.recipient_screen_name = contact.name;
            // The Date constructor treats getTime() as epoch milliseconds.
            contact.lastMsg.created_at = new Date(groupMessage.getTime());
            contact.lastMsg.text = groupMessage.getContent();
            if (null != groupMessage.getFids() && !groupMessage.getFids().isEmpty()) {
                // Strips all square brackets and splits on commas: "[12,34]" becomes "12" and
                // "34". "[]" becomes a single empty piece that the loop skips, leaving att_ids an
                // empty list rather than null.
                String[] fids = groupMessage.getFids().replaceAll("\\[|\\]", "").split(",");
                if (fids.length > 0) {
                    contact.lastMsg.att_ids = new ArrayList<Long>();
                    for (String fid : fids) {
                        if (fid.isEmpty()) {
                            continue;
                        }
                        // Each piece must be bare digits; Long.parseLong throws on anything else,
                        // such as a piece with a leading space, and that exception is not caught
                        // here.
                        contact.lastMsg.att_ids.add(Long.parseLong(fid));
                    }
                }
            }
            contact.lastMsg.source = source;

            // The dotted IP string is packed into an int; if the conversion throws, the error is
            // logged and ip stays 0 so the rest of the conversion continues.
            if(null != groupMessage.getIp() && !groupMessage.getIp().isEmpty()) {
                try {
                    contact.lastMsg.ip = IpConvert.ipToInt(groupMessage.getIp());
                } catch (Exception e) {
                    ApiLogger.error("Contact convertFromGroupChat ipToInt error. IP=" + groupMessage.getIp());
                }
            }
            contact.lastMsg.latitude = groupMessage.getLatitude();
            contact.lastMsg.longitude = groupMessage.getLongitude();
            contact.lastMsg.cardInfos = card;
        }
        
        contact.creatorUid = groupChat.getOwner(); 
        contact.memberCount = groupChat.getMemberCount();
        List<GroupMember> members = groupChat.getMembers();
        contact.membersAndJoinTime = new long[members.size() * 2];
        for (int i=0; i<members.size(); i++) {
            contact.membersAndJoinTime[2 * i] = members.get(i).getUid();
            contact.membersAndJoinTime[2 * i + 1] = members.get(i).getJoinTime();
        }
        contact.maxMemberCount = groupChat.getMaxMember();
        contact.lastMemberChangeTime = groupChat.getGroupTs();
        contact.addSession = groupChat.isAddSession();
        
        // May be null when the group has no reminder setting; toJsonObj then omits remindSetting.
        contact.pushSwitchState = pushSwitchState;
        return contact;
    }
    
    /**
     * Assembles three builders in order: user, then message, then the wrapper holding both plus
     * unread_count. Each inner builder is flipped before it is appended to the wrapper.
     */
    public JsonBuilder toJsonObj(boolean isEncode) {
        JsonBuilder userJB = new JsonBuilder();
        userJB.append("id", uid);
        userJB.append("idstr", uidStr);
        userJB.append("type", type.get());
        userJB.append("name", name);
        userJB.append("remark", remark);
        userJB.append("profile_url", profile_url);
        userJB.append("profile_image_url", profile_image_url);
        userJB.append("avatar_large", avatar_large);
        userJB.append("follow_me", follow_me);
        userJB.append("following", following);
        userJB.append("verified", verified);
        userJB.append("verified_type", verified_type);
        userJB.append("level", level);
        userJB.append("is_blocked", is_blocked);
        // Group-only keys; peer contacts omit them entirely rather than sending zeros.
        if (ContactType.GROUP_CHAT == type) {
            userJB.append("creator", creatorUid);
            userJB.append("member_count",memberCount);
            userJB.appendLongArr("members", membersAndJoinTime);
            userJB.append("lastChangeTime", lastMemberChangeTime);
            userJB.append("max_member_count", maxMemberCount);
            userJB.append("addsession", addSession);
            if (null != pushSwitchState) {
                userJB.append("remindSetting", pushSwitchState.get());
            }
        }
        userJB.flip();
        
        JsonBuilder messageJB = new JsonBuilder();
        messageJB.append("id", lastMsg.id);
        messageJB.append("idstr", lastMsg.idstr);
        messageJB.append("created_at", ApiUtil.formatDate(lastMsg.created_at, ""));
        messageJB.append("text", lastMsg.text);
        messageJB.append("sys_type", lastMsg.sysType);
        messageJB.append("sender_id", lastMsg.sender_id);
        messageJB.append("recipient_id", lastMsg.recipient_id);
        messageJB.append("sender_screen_name", lastMsg.sender_screen_name);
        messageJB.append("recipient_screen_name", lastMsg.recipient_screen_name);
        messageJB.append("mid", lastMsg.mid);
        messageJB.append("isLargeDm", lastMsg.isLargeDm);
        // A missing source falls back to the shared default source, so the key is always present.
        if (lastMsg.source != null) {
            messageJB.append("source", lastMsg.source.toJsonObj());
        } else {
            messageJB.append("source", PostSource.defaultPostSource.toJsonObj());
        } 
        // Ids are joined by hand: 5 and 7 give "[5,7,", and dropping the last character then
        // appending "]" yields "[5,7]". The non-empty check guarantees there is a trailing comma
        // to remove.
        if (lastMsg.att_ids != null && lastMsg.att_ids.size() > 0) {
            StringBuilder attIdsBuf = new StringBuilder(32).append("[");
            for (long fid : lastMsg.att_ids) {
                attIdsBuf.append(fid).append(",");
            }
            String attIds = attIdsBuf.substring(0, attIdsBuf.length() - 1) + "]";
            messageJB.append("att_ids", new JsonBuilder(attIds, true));
        }
        messageJB.append("status_id", lastMsg.status_id);
        // Three outcomes: if either coordinate is null, geo is an explicit null; if both are
        // present and valid, geo is a Point with latitude first; if both are present but fail
        // validation, geo is left out.
        if (null != lastMsg.latitude && null != lastMsg.longitude) {
        	if(Util.isLatitude(lastMsg.latitude) && Util.isLongitude(lastMsg.longitude)) {
        		StringBuilder geoBuf = new StringBuilder(60).append("{\"type\": \"Point\",\"coordinates\": [").
        		append(lastMsg.latitude).append(", ").append(lastMsg.longitude).append("]}");
        		messageJB.append("geo", new JsonBuilder(geoBuf.toString(), true));
        	}
        } else {
        	messageJB.append("geo", (String)null);        	
        }
        messageJB.append("dm_type", lastMsg.msgType);
        messageJB.append("sub_type", lastMsg.subType);
        messageJB.append("media_type", lastMsg.media_type);
        messageJB.append("ip", lastMsg.ip);
        messageJB.append("matchKeyword", lastMsg.matchKeyword);
        messageJB.append("topublic", lastMsg.topublic);
        messageJB.append("oriImageId", lastMsg.oriImageId);
        if (lastMsg.pageInfo != null ) {
            messageJB.append("page_info", lastMsg.pageInfo);
        }
        if (lastMsg.extText != null ) {
            messageJB.append("ext_text", lastMsg.extText);
        }
        // A null cardInfos leaves out url_objects. An empty set still emits the key, passing null
        // as the array. Otherwise each card is serialized in set iteration order.
        if (lastMsg.cardInfos != null) {
            if (lastMsg.cardInfos.isEmpty()) {
                messageJB.appendJsonArr("url_objects", null);
            } else {
                List<JsonBuilder> cardJsons = new ArrayList<JsonBuilder>(lastMsg.cardInfos.size());
                for (CardInfo cardInfo : lastMsg.cardInfos) {
                    cardJsons.add(cardInfo.toJsonObj());
                }
                messageJB.appendJsonArr("url_objects", cardJsons);
            }
        }
        
        messageJB.flip();
        
        JsonBuilder contactJB = new JsonBuilder();
        contactJB.append("user", userJB);
        contactJB.append("message", messageJB);
        contactJB.append("unread_count", unread_count);
        contactJB.flip();
        return contactJB;
    }
}
