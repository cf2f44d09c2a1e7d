/*
 * Consumes web IM queue messages and stores those of type "3" as direct messages. handleMsq parses
 * each message, passes its info object to storeToDmMcq, warns when handling takes over 100 ms, and
 * logs and swallows any exception. storeToDmMcq builds a DirectMessage from the info fields and
 * resolves both users and the post source through the injected services. It then hands the
 * message, with the raw IP string, to DirectMessageWriter.writeWeiboImDm. Reading happens only
 * while both flags checked in getMcqSwitch are on.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.mcq.McqUtil;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.DmRpcUtil;

import com.weibo.api.motan.protocol.mcq.McqProcessorHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Weibo IM此时的作用仅限于转存消息一种功能
 */
public class WeiboImMcqProcessor extends McqProcessorHandler {

    /**
     * App id used when the message's resource is absent from resources or maps to a non-positive
     * id.
     */
    public static final int WEIBO_IM_APPID = 82;

    private PostSourceService postSourceService;
    private UserService userService;
    private DirectMessageWriter directMessageWriter;

    @Override
    public void initMcqWriter() {
        McqUtil.setSystemInitSuccess();
    }

    @Override
    protected void startExtWork() {
    }

    @Override
    protected void handleMsq(String msg) {
        try {
            ApiLogger.info("WeiboImMcqProcessor[dmmq]:" + msg);
            long start = System.currentTimeMillis();
            JsonWrapper jsonMsg = new JsonWrapper(msg);
            String type = jsonMsg.get("type");
            JsonWrapper info = jsonMsg.getNode("info");

            // Only type "3" is handled; any other type is logged and dropped.
            if("3".equals(type)) {
                storeToDmMcq(info);
            } else {
                ApiLogger.warn(new StringBuilder(256).append("WeiboImMsgProcessor process unknow type! msg:").
                        append(msg));
            }
            long end = System.currentTimeMillis();
            if (end - start > 100) {
                ApiLogger.warn(new StringBuilder(50).append("process webim mcq slow, type=").
                        append(type).
                        append(",cost=").
                        append(end-start));
            }
        } catch (Exception e) {
            ApiLogger.warn(new StringBuilder(256).append("WeiboImProcessor process error! msg:").
                    append(msg), e);
        }
    }

    private void storeToDmMcq(JsonWrapper info) {
        DirectMessage dm = new DirectMessage();
        long id = info.getLong("apiId");
        dm.id = id;
        dm.mid = info.get("msgid");
        // ctime is in seconds and is multiplied by 1000 for Date, so 1500 becomes 1500000 ms.
        dm.created_at = new Date(info.getLong("ctime") * 1000);
        // A fromuid of 0 drops the message before any user lookup.
        if (info.getLong("fromuid") == 0) {
            return;
        }
        dm.sender = DmRpcUtil.getBareSinaUser(info.getLong("fromuid"), true, userService);
        dm.recipient = DmRpcUtil.getBareSinaUser(info.getLong("uid"), true, userService);

        // An unresolved user, or a message sent to oneself, is dropped without writing.
        if (dm.sender == null || dm.recipient == null || dm.sender.id==dm.recipient.id) {
            return;
        }

        boolean topublic = info.getBoolean("topublic");
        if(topublic){//公开发送的消息，对于接收者，类型均为公开，对于发送者，均为私信
            dm.content_box_type = DmBoxType.BOTH.value();
            dm.receiver_box_type = DmBoxType.PUB.value();
            dm.sender_box_type = DmBoxType.DM.value();
        }

        // status_id is converted only when present; otherwise it keeps its default.
        if (info.get("status_id") != null) {
            dm.status_id = Util.convertLong(info.get("status_id"));
        }
        // att_ids is read as a JSON array of numbers, each taken with getLongValue.
        JsonNode jsonNode = info.getJsonNode("att_ids");
        if (jsonNode != null) {
            Iterator<JsonNode> it = jsonNode.getElements();
            List<Long> att_ids = new ArrayList<Long>();
            while(it.hasNext()) {
                att_ids.add(it.next().getLongValue());
            }
            dm.att_ids = att_ids;
        }
        // ip starts as "0". If reading it throws, it stays "0"; if only the conversion throws, it
        // holds the raw string and dm.ip is left unset. Either way the message is still stored.
        String ip = "0";
        try {
            ip = info.get("ip");
            dm.ip = IpConvert.ipToInt(info.get("ip"));
        } catch (Exception e) {
            ApiLogger.warn("WebImProcessor ip is null");
        }
        dm.text = info.get("content");

        //处理来源
        Integer appid = resources.get(info.get("resource"));
        // resources maps a resource name to an app id; an unmapped name gives null and falls back
        // to 82.
        if (appid == null || appid <= 0) {
            appid = WEIBO_IM_APPID;
        }
        //处理来源end
        long start = System.currentTimeMillis();
        // The post-source lookup is timed separately and warns above 100 ms.
        dm.postSource = postSourceService.getPostSource(appid);
        long end = System.currentTimeMillis();
        if (end - start > 100) {
            ApiLogger.warn(new StringBuilder(50).append("get postsource too slow").
                    append(",cost=").
                    append(end-start));
        }
        dm.media_type = info.getInt("media_type");
        directMessageWriter.writeWeiboImDm(dm,ip);
    }

    @Override
    protected boolean getMcqSwitch() {
        return McqManager.READ_WEBIM_MCQ.get() && McqManager.IS_ALL_READ.get();
    }

    public DirectMessageWriter getDirectMessageWriter() {
        return directMessageWriter;
    }

    public void setDirectMessageWriter(DirectMessageWriter directMessageWriter) {
        this.directMessageWriter = directMessageWriter;
    }

    public PostSourceService getPostSourceService() {
        return postSourceService;
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }

    public void setResources(Map<String, Integer> resources) {
        this.resources = resources;
    }

    /**
     * Filled through setResources. It starts empty, so until then every message falls back to
     * WEIBO_IM_APPID.
     */
    private Map<String,Integer> resources = new HashMap<String, Integer>();

    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
