/*
 * Reads forwarding events from a queue and republishes them, reshaped by MCQMessageParser, through
 * searchRedoWriter. handleMsq dispatches on the type field. New and deleted messages are loaded
 * from contentStorage by id, and a deletion also asks DirectMessageService whether the other user
 * still has the message. A delete-with event resolves both users through UserService. Each handled
 * event builds a tab-separated line for LogUtil.scribeSearch, and handling over 100 ms is logged.
 * Collaborators come through setters, and init must run after them.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.storage.impl.ContentStorage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.LogUtil;

import java.util.Date;

public class WeiboSearchMcqProcessor extends McqProcessor {

    private ContentStorage contentStorage;
    private MCQMessageParser messageParser;
    private DirectMessageService directMessageService;
    private UserService userService;
    private McqBaseWriter searchRedoWriter;

    /**
     * Fails fast only when searchRedoWriter is missing, since no other collaborator is checked,
     * then starts reading.
     */
    public void init() {
        if (searchRedoWriter == null) {
            throw new RuntimeException("WeiboSearchMcqProcessor some service not be set");
        }
        startReading();
    }

    @Override
    protected String getStatMQReadFlag() {
        return "all_mq_read_MSG_PROCESS";
    }

    @Override
    protected String getStatMQReadStatFlag() {
        return "all_mq_read_stat_MSG_PROCESS";
    }

    @Override
    protected void startExtWork() {

    }

    protected void handleMsq(String msg) {
        try {
            ApiLogger.info("[dmmq search " + getReadKey() + "]:" + msg);
            long start = System.currentTimeMillis();
            JsonWrapper jsonMsg = new JsonWrapper(msg);
            String type = jsonMsg.get("type");
            // One log line per message with tab-separated fields, e.g. "pushtime:...", then
            // "type:...", then "id:...".
            StringBuilder log = new StringBuilder();
            if (McqProcessType.FORWARD_NEW.value().equals(type)) {
                long msgid = jsonMsg.getLong("id");
                // The queue message carries only the id, so the full message is loaded from
                // contentStorage before conversion.
                DirectMessage dm = contentStorage.get(msgid);
                String newMsg = messageParser.toForwardNew(dm);
                searchRedoWriter.writeMsg(newMsg);
                log.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
                log.append("type:").append(McqProcessType.FORWARD_NEW.value()).append("\t");
                log.append("id:").append(dm.id).append("\t");
                log.append("fromuid:").append(dm.sender.id).append("\t");
                log.append("touid:").append(dm.recipient.id).append("\t");
            } else if (McqProcessType.FORWARD_DEL.value().equals(type)) {
                long owneruid = jsonMsg.getLong("owneruid");
                long otheruid = jsonMsg.getLong("otheruid");
                long msgid = jsonMsg.getLong("id");
                DirectMessage dm = contentStorage.get(msgid);
                // Whether otheruid still holds the message is passed to the parser along with both
                // uids.
                boolean isOtherExist = directMessageService.isDmExist(dm.id, otheruid);
                String delMsg = messageParser.toForwardDel(dm, owneruid, otheruid, isOtherExist);
                searchRedoWriter.writeMsg(delMsg);
                log.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
                log.append("type:").append(McqProcessType.FORWARD_DEL.value()).append("\t");
                log.append("id:").append(dm.id).append("\t");
                log.append("owneruid:").append(owneruid).append("\t");
                log.append("otheruid:").append(otheruid).append("\t");
            } else if (McqProcessType.FORWARD_DEL_WITH.value().equals(type)) {
                // This event carries no message id: it is described by the two users, time and ip,
                // and the parser receives the whole original JSON.
                long owneruid = jsonMsg.getLong("owneruid");
                long otheruid = jsonMsg.getLong("otheruid");
                String time = jsonMsg.get("time");
                String ip = jsonMsg.get("ip");
                SinaUser ownerUser = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
                SinaUser otherUser = DmRpcUtil.getBareSinaUser(otheruid, true, userService);
                String delWithMsg = messageParser.toForwardDelWith(jsonMsg, ownerUser, otherUser, time);
                searchRedoWriter.writeMsg(delWithMsg);
                log.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
                log.append("type:").append(McqProcessType.FORWARD_DEL_WITH.value()).append("\t");
                log.append("owneruid:").append(owneruid).append("\t");
                log.append("otheruid:").append(otheruid).append("\t");
                log.append("ip:").append(ip).append("\t");
                log.append("time:").append(time).append("\t");
            } else {
                ApiLogger.warn(new StringBuilder(256).append("WeiboSearchMcqProcessor process unknow type! msg:").
                        append(msg));
            }
            // For an unknown type the buffer stays empty, and an empty line is still passed to
            // scribeSearch.
            LogUtil.scribeSearch(log.toString());
            long end = System.currentTimeMillis();
            if (end - start > 100) {
                ApiLogger.warn(new StringBuilder(50).append("process search mcq slow, type=").
                        append(type).
                        append(",cost=").
                        append(end-start));
            }
        } catch (Exception e) {
            // Any failure, such as a failed lookup or bad JSON, is logged with the raw message and
            // swallowed, so reading continues with the next message.
            ApiLogger.warn(new StringBuilder(256).append("WeiboSearchMcqProcessor process error! msg:").
                    append(msg), e);
        }
    }


    @Override
    protected boolean getMcqSwitch() {
        // Reading runs only while both the search flag and the global read flag are on.
        return McqManager.READ_SEARCH_MCQ.get() && McqManager.IS_ALL_READ.get();
    }

    public void setContentStorage(ContentStorage contentStorage) {
        this.contentStorage = contentStorage;
    }

    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    public void setSearchRedoWriter(McqBaseWriter searchRedoWriter) {
        this.searchRedoWriter = searchRedoWriter;
    }

    public void setDirectMessageService(DirectMessageService directMessageService) {
        this.directMessageService = directMessageService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
