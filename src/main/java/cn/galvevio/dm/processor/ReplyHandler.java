/*
 * Builds the content of outgoing direct messages from reply data. Each add* method takes a base
 * DirectMessage, validates the supplied text or JSON, shortens links through the injected
 * ShortURLService, fills text, extensions, media type or attachment ids, and returns that same
 * object. The addAutoReply* and addReplyAttachments methods report bad input by logging and
 * returning null, while the addDm* methods throw DMException instead. addReplyAttachments sorts
 * file ids by asking a randomly chosen host in ips for each file's extension, then matching it
 * against imageExtensionSet.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.autoreply.modules.Content;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.ShortURLService;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class ReplyHandler{

    private ApacheHttpClient httpClient = new ApacheHttpClient(150, 2000, 2000, 1048576);
    /**
     * Template whose literal words longitude and latitude are replaced by the coordinate values in
     * addDmGeography.
     */
    private final static String positionUrl = "https://maps.google.com/maps?q=longitude,latitude";
    private ShortURLService shortUrlService;

    /**
     * Hosts for the file meta query. Nothing in this class adds to it, and getAttMediaType picks
     * one at random on each call, so the list must hold at least one host before attachments are
     * checked.
     */
    public final static List<String> ips = new ArrayList<String>();
    /**
     * Extensions isImage treats as images. HashSet lookup is exact and case-sensitive, so "JPG"
     * does not match "jpg".
     */
    public final static Set<String> imageExtensionSet = new HashSet<String>();

    /**
     * Values for addReplyAttachments' attType; any other value keeps no attachments at all.
     */
    public final static int IMAGE = 1;
    public final static int VOICE = 2;
    static {
        imageExtensionSet.add("jpg");
        imageExtensionSet.add("tiff");
        imageExtensionSet.add("bmp");
        imageExtensionSet.add("gif");
        imageExtensionSet.add("exif");
        imageExtensionSet.add("psd");
        imageExtensionSet.add("png");
        imageExtensionSet.add("jpeg");
        imageExtensionSet.add("pcx");
        imageExtensionSet.add("tga");
        imageExtensionSet.add("fpx");
        imageExtensionSet.add("svg");
        imageExtensionSet.add("cdr");
        imageExtensionSet.add("pcd");
        imageExtensionSet.add("dxf");
        imageExtensionSet.add("ufo");
        imageExtensionSet.add("eps");
        imageExtensionSet.add("hdri");
        imageExtensionSet.add("ai");
        imageExtensionSet.add("png");
        imageExtensionSet.add("raw");

    }

    /**
     * 增加回复消息文字
     * @param baseDm 回复消息
     * @param content 回复内容
     * @param authUser AuthUser
     * @return DirectMessage
     */
    public DirectMessage addAutoReplyText(DirectMessage baseDm,
                                          Content content, AuthUser authUser) {
        String text = content.getText();

        // Blank text, or text whose msgLength exceeds 600, aborts with null, so the caller gets no
        // reply message.
        if (StringUtils.isBlank(text)) {
            ApiLogger.warn("text is empty, senderuid:" + baseDm.sender.id + ", reply msgid:" + baseDm.id);
            return null;
        }

        if (CommonUtil.msgLength(text) > 600) {
            ApiLogger.warn("text is too long, senderuid:" + baseDm.sender.id + ", reply msgid:" + baseDm.id);
            return null;
        }

        // Links are shortened first and the result then goes through dmReplaceSinaLink before it
        // replaces the base message's text.
        text = shortUrlService.checkAndConvertToShortUrl(authUser, text);
        text = DmTextUtil.dmReplaceSinaLink(text);
        baseDm.text = text;
        return baseDm;
    }

    /**
     * 增加软回复文章
     * @param baseDm 回复消息
     * @param content 回复内容
     * @param authUser AuthUser
     * @return DirectMessage
     */
    public DirectMessage addAutoReplyArticles(DirectMessage baseDm,
                                                 Content content,
                                                 AuthUser authUser) {
        // Missing text becomes an empty string so the link conversion below always receives a
        // string.
        String text = StringUtils.isEmpty(content.getText()) ? "" : content.getText();

        JsonWrapper jw = null;
        String name = "";
        String summary = "";
        String url = "";

        try {
            // content.getData() must be JSON carrying display_name, summary and url; unparsable
            // data returns null.
            jw = new JsonWrapper(content.getData());
        }catch(Exception e1) {
            ApiLogger.error("article data is not json:" + content.getData());
            return null;
        }

        // A lookup that throws and a field that comes back empty both end in null.
        try {
            name = jw.get("display_name");
            summary = jw.get("summary");
            url = jw.get("url");
        }catch(Exception e) {
            ApiLogger.error("addArticles error, miss params, dmid:" + baseDm.id, e);
            return null;
        }

        if (StringUtils.isEmpty(name)  || StringUtils.isEmpty(summary) || StringUtils.isEmpty(url)) {
            ApiLogger.error("addArticles error, miss params" + baseDm.id);
            return null;
        }

        // Limits as counted by CommonUtil.msgLength: summary up to 600, display_name up to 120.
        if (CommonUtil.msgLength(summary) > 600) {
            ApiLogger.warn("summary is too long, senderuid:" + baseDm.sender.id + ", reply msgid:" + baseDm.id);
            return null;
        }

        if(CommonUtil.msgLength(name) > 120) {
            ApiLogger.warn("display_name is too long, senderuid:" + baseDm.sender.id + ", reply msgid:" + baseDm.id);
            return null;
        }

        text = shortUrlService.checkAndConvertToShortUrl(authUser, text);
        // Both the free text and the article url are shortened, and the short url is written back
        // into the parsed JSON so the stored extensions carry it.
        url = shortUrlService.checkAndConvertToShortUrl(authUser, url);

        // The cast needs the data root to be a JSON object; any other root throws
        // ClassCastException, which nothing here catches.
        JsonNode jn = jw.getRootNode();
        ((ObjectNode)jn).put("url", url);
        baseDm.extensions = jw.toString();
        baseDm.text = DmTextUtil.dmReplaceSinaLink(text);
        // media_type 2 goes with the article extensions set above.
        baseDm.media_type = 2;
        return baseDm;
    }

    /**
     * 增加软回复附件
     * @param baseDm 回复消息
     * @param content 回复内容
     * @param authUser AuthUser
     * @param attType ReplyHandler.IMAGE or ReplyHandler.VOICE
     * @return DirectMessage
     */
    public DirectMessage addReplyAttachments(DirectMessage baseDm, Content content, AuthUser authUser, int attType) {
        String text = StringUtils.isEmpty(content.getText()) ? "" : content.getText();

        JsonWrapper jw = null;
        try {
            jw = new JsonWrapper(content.getData());
        }catch(Exception e1) {
            ApiLogger.error("article data is not json:" + content.getData());
            return null;
        }

        // fid holds comma-separated ids, e.g. "11,12" gives two; more than ten ids returns null.
        String idStr = jw.get("fid");
        String[] idsStr = idStr.split(",");
        if (idsStr == null || idsStr.length == 0 || idsStr.length > 10) {
            ApiLogger.error("reply attachment error, no fids. dmid is " + baseDm.id);
            return null;
        }

        try {
            List<Long> attIds = new ArrayList<Long>();
            // Each id costs one remote meta query, and a non-numeric id throws into the catch
            // below, turning the whole reply into null. An id whose extension can't be read gets
            // null from getAttMediaType, which isImage treats as not an image, so under VOICE it
            // is kept. Example: attType IMAGE with extensions "png" and "mp3" keeps only the first
            // id, and ids of the wrong kind are dropped silently, so the list can end up empty.
            for (String id : idsStr) {
                Long fid = Long.valueOf(id);
                String mediaType = getAttMediaType(fid, baseDm.sender.id);
                if (attType == IMAGE && isImage(mediaType)) {
                    attIds.add(fid);
                } else if (attType == VOICE && !isImage(mediaType)) {
                    attIds.add(fid);
                }
            }

            text = shortUrlService.checkAndConvertToShortUrl(authUser, text);
            text = DmTextUtil.dmReplaceSinaLink(text);
            baseDm.text = text;
            baseDm.att_ids = attIds;
            return baseDm;
        }catch(Exception e) {
            ApiLogger.error("getAttachment error." + e);
            return null;
        }


    }

    /**
     * Queries one random host from ips for the file's metadata, sending the sender uid, local IP
     * and app key as headers. It returns the reply's extension field, or null when the reply is
     * not JSON. An empty ips list makes nextInt(0) throw IllegalArgumentException.
     */
    public String getAttMediaType(Long attId, long senderUid) {
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        int index = r.nextInt(ips.size());
        String ip = ips.get(index);
        String uri = "/2/mss/meta_query.json?";
        sb.append("http://").append(ip).append(uri).append("fid=").append(attId);

        Map<String, String> headers = new HashMap<String, String>();
        String localIp = IpConvert.getLocalIp();
        headers.put("cuid", String.valueOf(senderUid));
        headers.put("cip", localIp);
        headers.put("appkey", "YOUR_APP_KEY");

        String ret = httpClient.get(sb.toString(), headers, "utf-8");
        JsonWrapper jw = null;
        try {
            jw = new JsonWrapper(ret);
        }catch (Exception e) {
            ApiLogger.error("mss api do not return json");
            return null;
        }
        return jw.get("extension");
    }

    /**
     * Null or empty counts as not an image; otherwise the extension must appear in
     * imageExtensionSet.
     */
    public boolean isImage(String mediaType) {
        if (StringUtils.isEmpty(mediaType)) {
            return  false;
        }else {
            return imageExtensionSet.contains(mediaType);
        }
    }

    /**
     * Copies the parties, db ids, box types, creation time, post source and IP into a new message,
     * leaving id, text, extensions, media type and attachments unset for an add* method to fill.
     * Sender and recipient are the same objects as in dm, not copies.
     */
    public DirectMessage cloneDm(DirectMessage dm) {
        DirectMessage cloneMsg = new DirectMessage();

        cloneMsg.sender = dm.sender;
        cloneMsg.recipient = dm.recipient;
        cloneMsg.sender_id_db = dm.sender_id_db;
        cloneMsg.recipient_id_db = dm.recipient_id_db;
        cloneMsg.receiver_box_type = dm.receiver_box_type;
        cloneMsg.sender_box_type = dm.sender_box_type;
        cloneMsg.created_at = dm.created_at;
        cloneMsg.postSource = dm.postSource;
        cloneMsg.ip = dm.ip;
        return cloneMsg;
    }

    /**
     * Rejects bad input by throwing: blank text raises a missing-param DMException, and msgLength
     * over 600 raises the text-length one. Links are shortened, but dmReplaceSinaLink is not
     * applied on this path.
     */
    public DirectMessage addDmText(DirectMessage baseDM, JsonWrapper json, AuthUser user) {
        String text = json.get("text");
        if (StringUtils.isBlank(text)) {
            ApiLogger.error("empty text！Json:" + json);
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, " text in data ");
        }
        if (CommonUtil.msgLength(text) > 600) {
            ApiLogger.error("text large than 300！Json:" + json);
            throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
        }

        baseDM.text = shortUrlService.checkAndConvertToShortUrl(user, text);
        return baseDM;
    }

    /**
     * Requires an articles array of at most 8 elements, each with display_name, summary and url.
     * Every article's url is shortened and written back into the JSON, which becomes extensions.
     * Only the first article produces the message text, in the form 【name】summary followed by the
     * url.
     */
    public DirectMessage addDmArticles(DirectMessage baseDM, JsonWrapper json, AuthUser user) {
        JsonNode jn = json.getRawJsonNode("articles");
        String text = "";

        if (jn != null) {
            if(jn.size() > 8) {
                throw new DMException(ExcepFactor.E_PARAM_ERROR);
            }else {
                int i = 1;
                for(Iterator<JsonNode> it = jn.getElements();it.hasNext();) {
                    JsonNode json2 = it.next();
                    String name = "";
                    String  summary = "";
                    String  url = "";
                    try {
                        // For a missing field, JsonNode.get returns null, so getTextValue throws,
                        // and that is reported as a param error.
                        name = json2.get("display_name").getTextValue();
                        summary = json2.get("summary").getTextValue();
                        url = json2.get("url").getTextValue();
                    }catch (Exception e){
                        throw new DMException(ExcepFactor.E_PARAM_ERROR);
                    }

                    if (StringUtils.isEmpty(name) || StringUtils.isEmpty(summary) || StringUtils.isEmpty(url)) {
                        ApiLogger.error("param miss！ name, summary or url");
                        throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, " name,summary or url ");
                    }

                    if (CommonUtil.msgLength(summary) > 600) {
                        ApiLogger.error("text large than 300！Json:" + json);
                        throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
                    }

                    if(CommonUtil.msgLength(name) > 120) {
                        ApiLogger.error("articles name large than 60！Json:" + json);
                        throw new DMException(ExcepFactor.E_PARAM_ERROR);
                    }

                    url = shortUrlService.checkAndConvertToShortUrl(user, url);
                    // Only the first article (i == 1) sets text; later ones only get their url
                    // shortened.
                    if (i == 1)  {
                        text = "【" + name + "】" + summary + url;
                        int length = CommonUtil.msgLength(text);
                        // Example: if 【name】 plus url measures 40, the summary's budget is 560. A
                        // summary of 300 characters, each above 255, then keeps its first 280.
                        if (length > 600) {
                            String temp  = "";
                            int count = 0;
                            // Truncates only summary, so name and url survive. Characters above
                            // 255 count as 2 and others as 1. A character is appended only if it
                            // still fits within the budget.
                            for(int j = 0;j < summary.length();j++)
                            {
                                char v = summary.charAt(j);
                                int w = v > 255 ? 2 : 1;
                                if(count + w <= 600 - CommonUtil.msgLength("【" + name + "】" + url)){
                                    count = count + w;
                                    temp  += v;
                                }else{
                                    break;
                                }
                            }

                            text = "【" + name + "】" + temp + url;
                        }
                    }

                    i++;
                    ((ObjectNode)json2).put("url", url);
                }
            }
        } else {
            ApiLogger.error("miss articles in data! Json:" + json);
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, " articles in data ");
        }

        // An empty articles array passes every check and leaves text as the empty string.
        baseDM.text = text;
        baseDM.extensions = json.toString();
        return baseDM;
    }

    /**
     * Sets the ids parsed by DmApiUtil.processFids and a fixed caption chosen by isImage. Only
     * mediaType 1 demands a non-empty id list, and unlike addReplyAttachments, no remote check of
     * the ids is made here.
     */
    public DirectMessage addDmAttachments(DirectMessage baseDM,
                            JsonWrapper json, int mediaType, boolean isImage) {
        String fids = json.get("fid");
        List<Long> fidlist = DmApiUtil.processFids(fids);

        if (mediaType == 1 && fidlist.isEmpty()) {
            ApiLogger.error("medis type is 1, but fidlist is emply! json:" + json);
            throw  new DMException(ExcepFactor.E_PARAM_ERROR);
        }

        if (isImage) {
            baseDM.text = "分享图片";
        }else {
            baseDM.text = "分享语音";
        }

        baseDM.att_ids = fidlist;
        return baseDM;
    }

    /**
     * Example: longitude "116.4" and latitude "39.9" turn the template into a query for
     * 116.4,39.9. The fixed caption is prefixed, and the whole text goes through link shortening.
     * The raw strings are also stored on the message, with no check that they are numeric.
     */
    public DirectMessage addDmGeography(DirectMessage baseDM,
                                        JsonWrapper json, AuthUser user) {
        String longitude = json.get("longitude");
        String latitude = json.get("latitude");

        if(StringUtils.isEmpty(longitude) || StringUtils.isEmpty(latitude)) {
            throw  new DMException(ExcepFactor.E_PARAM_MISS_ERROR, "longitude or latitude");
        }

        String temp = positionUrl.replace("longitude", longitude)
                                .replace("latitude", latitude);
        StringBuilder text  = new StringBuilder("我在这里:");

        text.append(temp);
        baseDM.text = shortUrlService.checkAndConvertToShortUrl(user, text.toString());
        baseDM.longitude = longitude;
        baseDM.latitude = latitude;
        return baseDM;
    }

    /**
     * Must be set before use, because each method that shortens links calls it without a null
     * check.
     */
    public void setShortUrlService(ShortURLService shortUrlService) {
        this.shortUrlService = shortUrlService;
    }

}
