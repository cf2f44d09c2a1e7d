/*
 * Consumes JSON messages from a queue reader inherited from McqProcessor and turns each message of
 * type 1 into a DirectMessage that is handed to the DirectMessageHandler for saving. handleMsq
 * dispatches on the type field. processNewMsg reads sender, receiver, time, app, address and text
 * from the JSON, looks up both users through the UserService and the app id through the
 * PostSourceService, and then builds the message. The three services must be injected through the
 * setters before init runs, because init starts reading.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;

import java.util.Date;

/**
 * @Description 处理mps的mq消息
 */
public class MpsMcqProcessor extends McqProcessor {
    private DirectMessageHandler directMessageHandler;
    private UserService userService;
    private PostSourceService postSourceService;

    /**
     * Refuses to start reading while any of the three services is unset, so no message is
     * processed with a null collaborator.
     */
    public void init() {
        if (directMessageHandler == null || userService == null || postSourceService == null) {
            throw new RuntimeException("MpsMcqProcessor some service has not been set");
        }
        startReading();
    }

    @Override
    protected void handleMsq(String msg) {
        // Any exception from parsing or processing is caught and logged with the raw message text,
        // so a malformed message never propagates to the caller.
        try {
            JsonWrapper json = new JsonWrapper(msg);
            final int type = json.getInt("type");
            switch (type) {
                case 1:
                    processNewMsg(json);
                    break;
                // Messages with any type other than 1 are dropped without a log entry.
                default:
                    break;
            }
        } catch (Exception e) {
            ApiLogger.error(new StringBuilder(128).append("MpsMcqProcessor process error, msg is ").append(msg));
        }
    }

    private void processNewMsg(JsonWrapper json) {
        final long msgId = Long.parseLong(json.get("msgid"));
        if (!UuidHelper.isValidId(msgId)) {
            ApiLogger.error("MsgId is not valid");
        }
        final long senderUid = json.getLong("fromuid");
        final long receiverUid = json.getLong("uid");
        final long ctime = json.getLong("ctime");
        final int appid = json.getInt("appid");
        // Stays "0" when reading the ip field throws, so the address conversion below still gets a
        // value.
        String ip = "0";
        try {
            ip = json.get("ip");
        } catch (Exception e) {
            ApiLogger.warn("MpsProcessor ip is null");
        }
        final String content = json.get("content");
        // 1 is passed as the fallback value for dm_type.
        final int dmType = json.getInt("dm_type", 1);
        final boolean toPublic = json.getBoolean("toPublic");
        final SinaUser sender = DmRpcUtil.getSinaUser(senderUid, userService);
        if (sender == null) {
            ApiLogger.error(new StringBuilder(64).append("Sender is null, uid is ").append(senderUid));
        }
        final SinaUser receiver = DmRpcUtil.getSinaUser(receiverUid, userService);
        if (receiver == null) {
            ApiLogger.error(new StringBuilder(64).append("Receiver is null, uid is ").append(receiverUid));
        }
        DirectMessage dm = new DirectMessage();
        dm.id = msgId;
        dm.mid = json.get("msgid");
        dm.sender = sender;
        dm.recipient = receiver;
        // ctime is in seconds while Date takes milliseconds, so ctime 5 becomes Date(5000).
        dm.created_at = new Date(ctime * 1000);
        dm.ip = IpConvert.ipToInt(ip);
        dm.postSource = postSourceService.getPostSource(appid);
        dm.text = content;
        dm.dmType = dmType;
        // Box types are overridden only for public messages; otherwise the defaults of
        // DirectMessage are kept.
        if (toPublic) {
            // 公共信息的箱标志在这里修改
            dm.content_box_type = DmBoxType.BOTH.value();
            dm.receiver_box_type = DmBoxType.PUB.value();
        }
        directMessageHandler.saveDirectMessage(dm);
    }

    @Override
    protected String getStatMQReadFlag() {
        return "all_mq_read_msg_process";
    }

    @Override
    protected String getStatMQReadStatFlag() {
        return "all_mq_read_stat_msg_process";
    }

    public void setDirectMessageHandler(DirectMessageHandler directMessageHandler) {
        this.directMessageHandler = directMessageHandler;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }
}
