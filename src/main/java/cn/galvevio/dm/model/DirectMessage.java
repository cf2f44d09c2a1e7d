package cn.galvevio.dm.model;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.DmMediaType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 私信. A mutable bean: callers read and write the fields directly.
 */
public class DirectMessage {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public long id;
    // 消息ID (numeric text)
    public String mid;
    public SinaUser sender;
    public SinaUser recipient;
    /** sender / recipient uid as stored, for rows whose users are not loaded */
    public long sender_id_db;
    public long recipient_id_db;
    public String text;
    public Date created_at;
    public PostSource postSource;
    public int ip;
    /** client IP as text, passed to the content check */
    public String rip;

    public int dmType;
    public int media_type = DmMediaType.TEXT.value();
    public int sysType;
    public boolean isLargeDm = false;
    /** DmBoxType values: where the content, the sender's and the receiver's copies go */
    public String content_box_type = DmBoxType.DM.value();
    public String sender_box_type = DmBoxType.DM.value();
    public String receiver_box_type = DmBoxType.DM.value();

    /** 附件ID列表; null or empty means none */
    public List<Long> att_ids;
    /** 消息扩展 JSON text */
    public String extensions;
    public String latitude;
    public String longitude;
    public long status_id;
    public long oriImageId;
    public String annotationOfJson;
    public Set<CardInfo> cardInfos;

    /** set by the reader: true when the reading user is the sender */
    public boolean isSend;
    public boolean matchKeyword;
    public boolean fromAutoReply;
    public boolean saveKwOk;
    public boolean isPublic;
    public boolean isReceiverOpenFanService;
    public int batch_count;
    public int specialSource;
    public String spr;

    public int state;
    public int apiState;
    public boolean is_read;

    /**
     * The sender's uid, from the loaded user or else the stored id.
     */
    public long getSendId() {
        return sender != null ? sender.id : sender_id_db;
    }

    /**
     * The fields kept in the props column of the message table (everything but id, users, text,
     * time, app and ip; the mid and the keyword match among them), as JSON. setProps reads it back.
     */
    public String getProps() {
        return propsJson().flip().toString();
    }

    /**
     * Fills the fields written by getProps from that JSON; absent keys keep their values.
     */
    public void setProps(String props) {
        if (StringUtils.isBlank(props)) {
            return;
        }
        try {
            JsonNode node = MAPPER.readTree(props);
            media_type = node.path("media_type").getIntValue();
            dmType = node.path("dm_type").getIntValue();
            sysType = node.path("sys_type").getIntValue();
            isLargeDm = node.path("isLargeDm").getBooleanValue();
            content_box_type = text(node, "content_box_type", content_box_type);
            sender_box_type = text(node, "sender_box_type", sender_box_type);
            receiver_box_type = text(node, "receiver_box_type", receiver_box_type);
            JsonNode ids = node.path("att_ids");
            if (ids.isArray() && ids.size() > 0) {
                att_ids = new ArrayList<Long>(ids.size());
                for (JsonNode n : ids) {
                    att_ids.add(n.getLongValue());
                }
            }
            extensions = text(node, "extensions", extensions);
            latitude = text(node, "latitude", latitude);
            longitude = text(node, "longitude", longitude);
            status_id = node.path("status_id").getLongValue();
            oriImageId = node.path("oriImageId").getLongValue();
            mid = text(node, "mid", mid);
            matchKeyword = node.path("matchKeyword").getBooleanValue();
        } catch (Exception e) {
            ApiLogger.warn("DirectMessage setProps error, id=" + id + ", props=" + props, e);
        }
    }

    private static String text(JsonNode node, String name, String defaultValue) {
        JsonNode n = node.get(name);
        return (n == null || n.isNull()) ? defaultValue : n.getTextValue();
    }

    private JsonBuilder propsJson() {
        JsonBuilder jb = new JsonBuilder();
        jb.append("media_type", media_type);
        jb.append("dm_type", dmType);
        jb.append("sys_type", sysType);
        jb.append("isLargeDm", isLargeDm);
        jb.append("content_box_type", content_box_type);
        jb.append("sender_box_type", sender_box_type);
        jb.append("receiver_box_type", receiver_box_type);
        if (att_ids != null && !att_ids.isEmpty()) {
            jb.appendLongList("att_ids", att_ids);
        }
        if (extensions != null) {
            jb.append("extensions", extensions);
        }
        if (latitude != null && longitude != null) {
            jb.append("latitude", latitude);
            jb.append("longitude", longitude);
        }
        jb.append("status_id", status_id);
        jb.append("oriImageId", oriImageId);
        if (mid != null) {
            jb.append("mid", mid);
        }
        jb.append("matchKeyword", matchKeyword);
        return jb;
    }

    /**
     * The stored form of the message as one JSON object (for logs): the message columns plus the
     * props fields.
     */
    public String toDBJson() {
        JsonBuilder jb = new JsonBuilder();
        jb.append("id", id);
        jb.append("mid", mid);
        jb.append("sender_id", getSendId());
        jb.append("recipient_id", recipient != null ? recipient.id : recipient_id_db);
        jb.append("text", text);
        jb.append("created_at", created_at != null ? created_at.getTime() : 0L);
        jb.append("appid", postSource != null ? postSource.id : 0);
        jb.append("ip", ip);
        jb.append("props", propsJson().flip());
        return jb.flip().toString();
    }

    /**
     * Page info of an article message: the page_info object of the extensions JSON, or the whole
     * extensions when it has none. Null when the text is not JSON.
     */
    public JsonBuilder parsePageInfo(String extensions) {
        try {
            JsonNode node = MAPPER.readTree(extensions);
            if (node == null || !node.isObject()) {
                return null;
            }
            JsonNode pageInfo = node.get("page_info");
            return new JsonBuilder((pageInfo != null ? pageInfo : node).toString(), true);
        } catch (Exception e) {
            ApiLogger.warn("DirectMessage parsePageInfo error, id=" + id + ", extensions=" + extensions);
            return null;
        }
    }

    /**
     * API v4 rendering. Message keys follow Contact's message object; sender and recipient are the
     * users' v4 objects (isEncode HTML-escapes their text fields).
     */
    public String toJsonV4(boolean isEncode) {
        JsonBuilder jb = new JsonBuilder();
        jb.append("id", id);
        jb.append("idstr", Long.toString(id));
        jb.append("created_at", ApiUtil.formatDate(created_at, ""));
        jb.append("text", text);
        jb.append("sys_type", sysType);
        jb.append("sender_id", getSendId());
        jb.append("recipient_id", recipient != null ? recipient.id : recipient_id_db);
        jb.append("sender_screen_name", sender != null ? sender.screen_name : null);
        jb.append("recipient_screen_name", recipient != null ? recipient.screen_name : null);
        jb.append("mid", mid);
        jb.append("isLargeDm", isLargeDm);
        jb.append("source", (postSource != null ? postSource : PostSource.defaultPostSource).toJsonObj());
        if (att_ids != null && !att_ids.isEmpty()) {
            jb.appendLongList("att_ids", att_ids);
        }
        jb.append("status_id", status_id);
        // Same geo rule as Contact: null when a coordinate is missing, left out when invalid.
        if (latitude != null && longitude != null) {
            if (Util.isLatitude(latitude) && Util.isLongitude(longitude)) {
                jb.append("geo", new JsonBuilder(new StringBuilder(60).append("{\"type\": \"Point\",\"coordinates\": [")
                        .append(latitude).append(", ").append(longitude).append("]}").toString(), true));
            }
        } else {
            jb.append("geo", (String) null);
        }
        jb.append("dm_type", dmType);
        jb.append("media_type", media_type);
        jb.append("ip", ip);
        jb.append("matchKeyword", matchKeyword);
        jb.append("topublic", DmBoxType.PUB.value().equals(receiver_box_type));
        jb.append("oriImageId", oriImageId);
        if (StringUtils.isNotEmpty(extensions)) {
            if (media_type == DmMediaType.ARTICLE.value()) {
                JsonBuilder pageInfo = parsePageInfo(extensions);
                if (pageInfo != null) {
                    jb.append("page_info", pageInfo);
                }
            } else {
                jb.append("ext_text", new JsonBuilder(extensions, true));
            }
        }
        if (cardInfos != null) {
            List<JsonBuilder> cardJsons = new ArrayList<JsonBuilder>(cardInfos.size());
            for (CardInfo cardInfo : cardInfos) {
                cardJsons.add(cardInfo.toJsonObj());
            }
            jb.appendJsonArr("url_objects", cardJsons);
        }
        jb.append("sender", sender != null ? sender.toJsonObjV4(isEncode) : null);
        jb.append("recipient", recipient != null ? recipient.toJsonObjV4(isEncode) : null);
        return jb.flip().toString();
    }

    /**
     * API v3 rendering.
     */
    public String toJson() {
        JsonBuilder jb = new JsonBuilder();
        jb.append("id", id);
        jb.append("idstr", Long.toString(id));
        jb.append("created_at", ApiUtil.formatDate(created_at, ""));
        jb.append("text", text);
        jb.append("sender_id", getSendId());
        jb.append("recipient_id", recipient != null ? recipient.id : recipient_id_db);
        jb.append("sender_screen_name", sender != null ? sender.screen_name : null);
        jb.append("recipient_screen_name", recipient != null ? recipient.screen_name : null);
        jb.append("sender", sender != null ? new JsonBuilder(sender.toJson(), true) : null);
        jb.append("recipient", recipient != null ? new JsonBuilder(recipient.toJson(), true) : null);
        return jb.flip().toString();
    }

    /**
     * API v3 XML rendering of one message, element direct_message.
     */
    public String toXml() {
        return toStaxXml("direct_message");
    }

    /**
     * API v3 XML rendering: one element named elementName with the fields of toJson().
     */
    public String toStaxXml(String elementName) {
        StringBuilder sb = new StringBuilder(1024).append('<').append(elementName).append('>');
        xml(sb, "id", Long.toString(id));
        xml(sb, "created_at", ApiUtil.formatDate(created_at, ""));
        xml(sb, "text", text);
        xml(sb, "sender_id", Long.toString(getSendId()));
        xml(sb, "recipient_id", Long.toString(recipient != null ? recipient.id : recipient_id_db));
        xml(sb, "sender_screen_name", sender != null ? sender.screen_name : null);
        xml(sb, "recipient_screen_name", recipient != null ? recipient.screen_name : null);
        if (sender != null) {
            sb.append(sender.toStaxXml("sender"));
        }
        if (recipient != null) {
            sb.append(recipient.toStaxXml("recipient"));
        }
        return sb.append("</").append(elementName).append('>').toString();
    }

    private static void xml(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>');
        if (value != null) {
            sb.append(StringEscapeUtils.escapeXml(value));
        }
        sb.append("</").append(name).append('>');
    }
}
