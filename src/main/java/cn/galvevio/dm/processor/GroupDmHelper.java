/*
 * Helpers that build group direct messages from request JSON. Each add method checks one kind of
 * payload, fills fields on the DirectMessage it is given and returns that same object, throwing
 * DMException on missing or invalid input. cloneDm makes a fresh base message carrying only
 * envelope fields, so text, attachments and extensions are filled per message. getAttMediaType
 * asks a randomly chosen host from ips for a file's extension, and isImage checks the answer
 * against a fixed set. addDmText, addDmArticles and addDmGeography need shortUrlService to be set
 * first.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.ShortURLService;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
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

public class GroupDmHelper {

    /**
     * One client per helper instance, reused by every getAttMediaType call.
     */
    private ApacheHttpClient httpClient = new ApacheHttpClient(150, 2000, 2000,
            1024 * 1024);
    /**
     * Media type codes passed to addDmAttachments; only IMAGE triggers the check that at least one
     * fid is present.
     */
    public static final int IMAGE = 1;
    public static final int VOICE = 2;
    /**
     * The static block creates this list empty; getAttMediaType needs at least one entry, because
     * Random.nextInt(0) throws.
     */
    public static final List<String> ips;
    public static final Set<String> imageExtensionSet;
    /**
     * addDmGeography replaces the literal words longitude and latitude in this template with the
     * request values.
     */
    private static final String positionUrl = "https://maps.google.com/maps?q=longitude,latitude";

    //根据fid判断文件类型
    public String getAttMediaType(Long attId, long senderUid) {
        // Picks one host at random per call and sends a GET with the fid as a query parameter and
        // the sender uid, local IP and app key as headers. It returns the reply's extension field,
        // or null when the reply is not JSON.
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        int index = r.nextInt(ips.size());
        String ip = ips.get(index);
        String uri = "/2/mss/meta_query.json?";
        sb.append("http://").append(ip).append(uri).append("fid=")
                .append(attId);
        Map<String, String> headers = new HashMap<String, String>();
        String localIp = IpConvert.getLocalIp();
        headers.put("cuid", String.valueOf(senderUid));
        headers.put("cip", localIp);
        headers.put("appkey", "APP_KEY_PLACEHOLDER");
        String ret = httpClient.get(sb.toString(), headers, "utf-8");
        JsonWrapper jw = null;
        try {
            jw = new JsonWrapper(ret);
        } catch (Exception e) {
            ApiLogger.error("mss api do not return json");
            return null;
        }
        return jw.get("extension");
    }

    //判断是否图片格式
    public boolean isImage(String mediaType) {
        // Null and empty return false; otherwise the match is exact and case-sensitive, so "JPG"
        // is not treated as an image.
        if (StringUtils.isEmpty(mediaType)) {
            return false;
        }
        return imageExtensionSet.contains(mediaType);
    }

    //clone DM消息
    public DirectMessage cloneDm(DirectMessage dm) {
        // Copies only envelope fields; id, text, att_ids, extensions and coordinates start unset.
        // Object fields such as sender, recipient and created_at are shared references, so
        // changing the Date through one message changes it in the other.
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

    ////增加DM文本
    public DirectMessage addDmText(DirectMessage baseDM, JsonWrapper json,
                                   AuthUser user) {
        // Blank text fails as a missing parameter, and text with a CommonUtil.msgLength over 600
        // is rejected. Accepted text is stored only after short-url conversion.
        String text = json.get("text");
        if (StringUtils.isBlank(text)) {
            ApiLogger.error("empty text！Json:" + json);
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR,
                    " text in data ");
        }
        if (CommonUtil.msgLength(text) > 600) {
            ApiLogger.error("text large than 300！Json:" + json);
            throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
        }
        baseDM.text = shortUrlService.checkAndConvertToShortUrl(user, text);
        return baseDM;
    }

    ///增加DM articles文本
    public DirectMessage addDmArticles(DirectMessage baseDM, JsonWrapper json,
                                       AuthUser user) {
        // Accepts at most 8 articles, each needing non-empty display_name, summary and url.
        // summary may have a msgLength of at most 600 and name at most 120. A missing key makes
        // get return null, so getTextValue throws and is reported as a parameter error.
        JsonNode jn = json.getRawJsonNode("articles");
        String text = "";
        if (jn != null) {
            if (jn.size() > 8) {
                throw new DMException(ExcepFactor.E_PARAM_ERROR);
            }
            int i = 1;
            Iterator<JsonNode> it = jn.getElements();
            while (it.hasNext()) {
                JsonNode jsonnode = it.next();
                String name = "";
                String summary = "";
                String url = "";
                try {
                    name = jsonnode.get("display_name").getTextValue();
                    summary = jsonnode.get("summary").getTextValue();
                    url = jsonnode.get("url").getTextValue();
                } catch (Exception e) {
                    throw new DMException(ExcepFactor.E_PARAM_ERROR);
                }
                if (StringUtils.isEmpty(name) || StringUtils.isEmpty(summary)
                        || StringUtils.isEmpty(url)) {
                    ApiLogger.error("param miss！ name, summary or url");
                    throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR,
                            " name,summary or url ");
                }
                if (CommonUtil.msgLength(summary) > 600) {
                    ApiLogger.error("text large than 300！Json:" + json);
                    throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
                }
                if (CommonUtil.msgLength(name) > 120) {
                    ApiLogger.error("articles name large than 60！Json:" + json);
                    throw new DMException(ExcepFactor.E_PARAM_ERROR);
                }
                // The converted url is written back into the article node, and json.toString is
                // taken only after the loop.
                url = shortUrlService.checkAndConvertToShortUrl(user, url);
                // Only the first article forms the DM text; later articles are validated and their
                // urls converted, but they add nothing to the text.
                if (i == 1) {
                    text = "【" + name + "】" + summary + url;
                    int length = CommonUtil.msgLength(text);
                    // When 【name】summary url is over 600, the summary is cut char by char,
                    // counting 2 for chars above 255 and 1 otherwise, within 600 minus the length
                    // of 【name】 plus url. With a budget of 5, "ab中文" counts a=1, b=2, 中=4, and 文
                    // would reach 6, so "ab中" is kept.
                    if (length > 600) {
                        String temp = "";
                        int count = 0;

                        for (int j = 0; j < summary.length(); j++) {
                            if (count + (summary.charAt(j) > 255 ? 2 : 1) <= 600
                                    - CommonUtil.msgLength("【" + name + "】"
                                    + url)) {
                                char v = summary.charAt(j);
                                if (v > 255) {
                                    count += 2;
                                } else {
                                    count++;
                                }
                                temp += v;
                            } else {
                                break;
                            }
                        }
                        text = "【" + name + "】" + temp + url;
                    }
                }
                i++;
                ((ObjectNode) jsonnode).put("url", url);
            }
            baseDM.text = text;
            baseDM.extensions = json.toString();
            return baseDM;
        } else {
            ApiLogger.error("miss articles in data! Json:" + json);
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR,
                    " articles in data ");
        }
    }

    ///增加DM Attachments提价
    public DirectMessage addDmAttachments(DirectMessage baseDM,
                                          JsonWrapper json, int mediaType, boolean isImage) {
        // Fids come from DmApiUtil.processFids. An empty list is rejected only for IMAGE, so a
        // VOICE message may carry no attachments. The fixed caption depends on isImage, not on
        // mediaType.
        String fids = json.get("fid");
        List<Long> fidlist = DmApiUtil.processFids(fids);
        if (mediaType == GroupDmHelper.IMAGE && fidlist.isEmpty()) {
            ApiLogger.error("medis type is 1, but fidlist is emply! json:"+ json);
            throw new DMException(ExcepFactor.E_PARAM_ERROR);
        }
        if (isImage) {
            baseDM.text = "分享图片";
        } else {
            baseDM.text = "分享语音";
        }
        baseDM.att_ids = fidlist;
        return baseDM;
    }

    //增加地理位置
    public DirectMessage addDmGeography(DirectMessage baseDM, JsonWrapper json, AuthUser user) {
        // Both coordinates must be non-empty. The text is a fixed prefix plus the filled template,
        // passed through short-url conversion, and the raw coordinate strings are stored as well.
        String longitude = json.get("longitude");
        String latitude = json.get("latitude");
        if (!StringUtils.isEmpty(longitude) && !StringUtils.isEmpty(latitude)) {
            String temp = GroupDmHelper.positionUrl.replace("longitude", longitude).replace("latitude", latitude);
            StringBuilder text = new StringBuilder("我在这里:");
            text.append(temp);
            baseDM.text = this.shortUrlService.checkAndConvertToShortUrl(user, text.toString());
            baseDM.longitude = longitude;
            baseDM.latitude = latitude;
            return baseDM;
        } else {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, "longitude or latitude");

        }
    }

    private ShortURLService shortUrlService;

    public void setShortUrlService(ShortURLService shortUrlService) {
        this.shortUrlService = shortUrlService;
    }

    static {
        // Runs once at class load; it holds lower-case extensions that isImage matches exactly.
        imageExtensionSet = new HashSet<String>();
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

        ips = new ArrayList<String>();
    }
}
