/*
 * Consumes commerce group direct-message queue entries. handleMsq parses each JSON message and
 * acts only on type SAVE_COMMERCE_GROUP. For those it parses the comma-separated receiver uids,
 * builds one DirectMessage from the info node through buildDm and stores it for all receivers
 * through the group DM service. It then fans out to the webim queue, scribe logging, the mobile
 * push queue and a batch note. Collaborators are injected by setters, and init refuses to start
 * reading until postSourceService and userService are set. A static counter shared by all
 * instances makes per-step timings get logged for every 50th saved message.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.CommerceGroupDmService;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.dm.util.SwitchController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public class CommerceGroupDmMcqProcessor extends McqProcessor {
    private PostSourceService postSourceService;
    private UserService userService;

    {
        // Instance initializer that runs before any setter: it zeroes the inherited wait time and
        // caches the local IP, which printScribeLog writes as the first field of every log line.
        waitTimeOnce4HandleSomeMsg = 0;
        serverIp = IpConvert.getLocalIp();
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Throws a RuntimeException when either required service is missing, so reading never starts
     * without them; the writers, parser, group DM service and local queue processor are not
     * checked here.
     */
    @Override
    public void init() {
        if (this.postSourceService == null
                || userService == null) {
            throw new RuntimeException(getClass()
                    .getName() + " some service not be set");
        }
        startReading();
        ApiLogger.info(getClass().getName()
                + "; init info over");
    }

    /**
     * Static, so it is shared by every instance and thread. Each saved group message increments it
     * once, every 50th value triggers a timing log, and inside that branch it is reset to 0 once
     * it has reached 10000.
     */
    public static final AtomicInteger msgCounter = new AtomicInteger();

    private CommerceGroupDmService groupDmService;
    private MCQMessageParser messageParser;
    private GroupMessageWriter groupMessageWriter;
    private McqBaseWriter mobileMcqWriter;
    private McqBaseWriter webimMcqWriter;
    private String serverIp;
    private DmLocalQueueProcessor localQueueProcessor;

    /**
     * Every exception is caught at the bottom of this method, so a bad message never leaves it; it
     * is logged and also passed to logRedo with a redo_mq_rec: prefix followed by the raw message.
     */
    @Override
    public void handleMsq(String dmMsg) {
        try {
            ApiLogger.info("[commerce_group_dm_recv] updateDb=" + McqManager.isUpdateDB() + ", [dmmq " + getReadKey() + "]:" + dmMsg);
            long start = SystemTimer.currentTimeMillis();
            JsonWrapper msg = new JsonWrapper(dmMsg);
            String type = msg.get("type");
            JsonWrapper info = msg.getNode("info");
            // Only SAVE_COMMERCE_GROUP is handled; any other type is logged as unknown and
            // otherwise dropped, though it still goes through the slow-processing check.
            if (McqProcessType.SAVE_COMMERCE_GROUP.value().equals(type)) {
                String receiverUids = info.get("uids");
                // A missing uids field leaves receiverUids null, and split then throws into the
                // outer catch.
                String[] strReceiverIdAry = receiverUids.split(",");//TODO 空字符串的情况
                if (strReceiverIdAry.length > 0) {
                    long[] receiverIdAry = new long[strReceiverIdAry.length];
                    List<Long> commerceReceiptUidList = new ArrayList<Long>();
                    PushTextLocalCount pushMobileCount = new PushTextLocalCount();
                    for (int i = 0; i < receiverIdAry.length; i++) {
                        long receiverId = 0;
                        String strReceiverId = strReceiverIdAry[i];
                        // An unparsable uid is logged and kept as 0 rather than skipped, so the
                        // array, the push counter and the receipt list all keep one entry per
                        // input token; for "12,x,34" they hold 12, 0, 34.
                        try {
                            receiverId = Long.parseLong(strReceiverId);
                        } catch (Exception e) {
                            ApiLogger.error(getClass().getName() + "; Long.parseLong exception, strReceiverId:" + strReceiverId, e);
                        }
                        receiverIdAry[i] = receiverId;
                        pushMobileCount.add(receiverId);
                        commerceReceiptUidList.add(receiverId);
                    }
                    // Both values are passed unchanged to saveGroupDmInBox and are not used for
                    // anything else in this class.
                    String jdbcKey = info.get("jdbc_key");
                    String logicDbName = info.get("logic_db_name");
                    DirectMessage dm = this.buildDm(info);
                    long t1 = SystemTimer.currentTimeMillis();
                    // The store runs before any delivery; if it throws, the outer catch skips
                    // webim, scribe, push and the batch note for this message.
                    saveGroupDm(dm, receiverIdAry, jdbcKey, logicDbName);
                    long t2 = SystemTimer.currentTimeMillis();
                    //第三方的服务
                    try {
                        // The webim message is built once from the raw uid string and both box
                        // types, and its info node is reused for every scribe line. Errors in this
                        // block are caught locally, so push and the batch note below still run.
                        String msg4OtherService = this.messageParser.createAddToWebimMsg(dm, receiverUids, dm.receiver_box_type, dm.sender_box_type);
                        JsonWrapper info4OtherService = new JsonWrapper(msg4OtherService).getNode("info");
                        this.addToWebim(dm, msg4OtherService);
                        if (McqManager.PRINT_SCRIBE_LOG.get()) {
                            // The loop reuses the one dm object. Recipient and receiver_box_type
                            // are overwritten for each receiver, then recipient is cleared and
                            // receiver_box_type is restored for the push and batch note below.
                            String origReceiverBoxType = dm.receiver_box_type;
                            for(int i=0;i<receiverIdAry.length;i++){
                                dm.recipient = new SinaUser(receiverIdAry[i]);
                                dm.receiver_box_type = DmBoxType.DM.value();
                                printScribeLog(info4OtherService, dm);
                            }
                            dm.recipient = null;
                            dm.receiver_box_type = origReceiverBoxType;
                        }
                    } catch (Exception e) {
                        ApiLogger.error(getClass().getName() + "; third part msg push exception; dm.id:" + dm.id + "; receiverIds:" + receiverUids, e);
                    }
                    long t4 = SystemTimer.currentTimeMillis();
                    // set push text & information to pushMobileCount instance
                    String pushText = dm.text;
                    String pushTextFromMsg = info.get("push_text");
                    if (pushTextFromMsg != null) {
                        pushText = pushTextFromMsg;
                    } else {
                        if (pushText.length() > 50) {
                            pushText = pushText.substring(0, 50);
                        }
                    }
                    // The counter already holds every parsed uid; processAddPushText reads those
                    // uids together with the DM and text set here.
                    pushMobileCount.setPush(true,pushText,dm);
                    processAddPushText(pushMobileCount);
                    // The second list is always empty for commerce group messages, and the note
                    // runs only after the push write succeeded.
                    groupMessageWriter.addDmBatchNote(dm, commerceReceiptUidList, Collections.EMPTY_LIST);
                    long t5 = SystemTimer.currentTimeMillis();
                    // In the log line, t1-start covers parsing and buildDm, t2-t1 the store, t4-t2
                    // webim and scribe, and t5-t4 push plus batch note.
                    if (msgCounter.incrementAndGet() % 50 == 0) {
                        ApiLogger.info(Thread.currentThread().getName()
                                + "; strReceiverIdAry.length:"
                                + strReceiverIdAry.length + "; time diff; " + (t1 - start) + "; " + (t2 - t1) + "; " + (t4 - t2) + "; " + (t5 - t4)
                                + "; all:" + (t5 - start));
                        if (msgCounter.get() >= 10000) {
                            msgCounter.set(0);
                        }
                    }
                } else {
                    ApiLogger.warn(new StringBuilder(256).append(getClass().getName() + " handleMsq(); length of receiverIds is 0; msg:").append(dmMsg));
                }
            } else {
                ApiLogger.warn(new StringBuilder(256).append(getClass().getName() + " process unknow type! msg:").append(dmMsg));
            }
            // Any message taking over 1000 ms in total is logged as slow together with its type,
            // including messages of unknown type.
            long end = System.currentTimeMillis();
            int timeout = 1000;
            if (end - start > timeout) {
                ApiLogger.warn(new StringBuilder(100).append(getClass().getName()).append("; ").append("process mcq slow, type=").append(type).append(",cost=").append(end - start));
            }
        } catch (Exception e) {
            ApiLogger.error(new StringBuilder(256).append(getClass().getName() + " process error! msg:").append(dmMsg), e);
            ApiLogger.logRedo(new StringBuilder(dmMsg.length() + 16).append("redo_mq_rec:").append(dmMsg), e);
        }
    }

    /**
     * ctime is read as seconds and multiplied by 1000 for the Date, so ctime 60 becomes 60000 ms
     * after the epoch. Both box types default to NONE, and receiver_box_type is replaced only when
     * the message carries one.
     */
    private DirectMessage buildDm(JsonWrapper info) {
        long t1 = System.currentTimeMillis();
        DirectMessage msg = new DirectMessage();
        msg.content_box_type = DmBoxType.NONE.value();
        msg.id = info.getLong("msgid");
        msg.mid = String.valueOf(msg.id);
        msg.text = DmTextUtil.dmReplaceSinaLink(info.get("content"));
        msg.created_at = new Date(info.getLong("ctime") * 1000);
        String receiver_box_type = info.get("receiver_box_type");
        if (receiver_box_type != null) {
            msg.receiver_box_type = receiver_box_type;
        }
        String senderUid = info.get("fromuid");
        // Up to three attempts to load the sender, with a 500 ms sleep after each null result or
        // exception, so up to about 1.5 s is spent waiting. If all fail, sender stays null and
        // later printScribeLog fails on msg.sender.id and logs an error.
        for (int i = 0; i < 3; i++) {
            try {
                msg.sender = userService.getBareSinaUser(Util.convertLong(senderUid), true);
                if (msg.sender == null) {
                    ApiLogger.error(new StringBuilder().append(getClass().getName()).append("; buildDm(); userService.getBareSinaUser return null;")
                            .append("; senderUid:").append(senderUid).toString());
                    CommonUtil.safeSleep(500);
                } else {
                    break;
                }
            } catch (Exception e) {
                ApiLogger.error("senderUid:" + senderUid + "; " + e.getMessage(), e);
                CommonUtil.safeSleep(500);
            }
        }
        // Attachment ids are copied as longs in array order; when the node is absent, att_ids is
        // left untouched.
        JsonNode jsonNode = info.getJsonNode("att_ids");
        if (jsonNode != null) {
            Iterator<JsonNode> it = jsonNode.getElements();
            List<Long> att_ids = new ArrayList<Long>();
            while (it.hasNext()) {
                att_ids.add(it.next().getLongValue());
            }
            msg.att_ids = att_ids;
        }
        msg.status_id = Util.convertLong(info.get("status_id"));

        // Any exception while converting the ip string stores 0 instead of failing the message.
        try {
            msg.ip = IpConvert.ipToInt(info.get("ip"));
        } catch (Exception e) {
            msg.ip = 0;
        }

        // A null, "0" or non-numeric appid gets the default post source; only a numeric non-zero
        // value is looked up, and lookups over 50 ms are logged. Exceptions from getPostSource
        // other than NumberFormatException propagate to handleMsq.
        if (info.get("appid") != null && !info.get("appid").equals("0")) {
            try {
                int appid = Integer.parseInt(info.get("appid"));
                long start = System.currentTimeMillis();
                msg.postSource = postSourceService.getPostSource(appid);
                long end = System.currentTimeMillis();
                if (end - start > 50) {
                    ApiLogger.warn(new StringBuilder(90).append(getClass().getName())
                            .append(", ").append("get postsource too slow").append(",cost=").append(end - start));
                }
            } catch (NumberFormatException e) {
                ApiLogger.error(getClass().getName() + " addDm getAppid error: mid=" + msg.mid + ",id=" + msg.id, e);
                msg.postSource = PostSource.defaultPostSource;
            }
        } else {
            msg.postSource = PostSource.defaultPostSource;
        }
        // Coordinates are taken only as a pair; if either one is missing, neither is set.
        if (info.get("latitude") != null && info.get("longitude") != null) {
            msg.latitude = info.get("latitude");
            msg.longitude = info.get("longitude");
        }
        msg.dmType = info.getInt("dm_type");
        msg.sender_box_type = DmBoxType.NONE.value();
        msg.isLargeDm = info.getBoolean("isLargeDm");
        long t2 = System.currentTimeMillis();
        long allTime = t2 - t1;
        // parse and all print the same value here. Every call is recorded in StatLog under msg_dm,
        // whatever its duration.
        if (allTime > Constants.OP_DB_TIMEOUT) {
            ApiLogger.info(new StringBuilder(128).append(getClass().getName() + " process buildDm, parse=").append((t2 - t1)).append(",  all=")
                    .append(allTime));
        }
        StatLog.incProcessTime("msg_dm", 1, allTime);
        return msg;
    }

    /**
     * A timing wrapper around the service: exceptions are not caught here, and calls over
     * OP_DB_TIMEOUT are logged.
     */
    private void saveGroupDm(DirectMessage dm, long[] receiverIdAry, String jdbcKey, String logicDbName) {
        long t1 = System.currentTimeMillis();
        groupDmService.saveGroupDmInBox(dm, receiverIdAry, jdbcKey, logicDbName);
        long t2 = System.currentTimeMillis();
        long allTime = t2 - t1;
        if (allTime > Constants.OP_DB_TIMEOUT) {
            ApiLogger.info(new StringBuilder(128).append(getClass().getName() + " process saveGroupDm, parse=").append((t2 - t1)).append(",  all=")
                    .append(allTime));
        }
    }

    /**
     * Writes only when the WEBIM_WRITE switch is on, a writer was injected and the receiver box
     * type is DM. Write errors are logged with the DM's DB JSON and swallowed, so the caller
     * continues.
     */
    public void addToWebim(DirectMessage dm, String msg) {
        if (McqManager.WEBIM_WRITE.get()&& webimMcqWriter != null && DmBoxType.DM.value().equals(dm.receiver_box_type)) {
            try {
                long start = System.currentTimeMillis();
                this.webimMcqWriter.writeMsg(msg);
                long end = System.currentTimeMillis();
                if ((end - start) > 100) {
                    ApiLogger.warn("addToWebim too slow,t=" + (end - start));
                }
            } catch (Exception e) {
                ApiLogger.error(new StringBuilder(256).append("WebimWriter addDirectMessage error, msg=").append(dm.toDBJson()), e);
            }
        }
    }

    public void setGroupMessageWriter(GroupMessageWriter groupMessageWriter){
        this.groupMessageWriter = groupMessageWriter;
    }

    public void setMobileMcqWriter(McqBaseWriter mobileMcqWriter) {
        this.mobileMcqWriter = mobileMcqWriter;
    }

    public void setWebimMcqWriter(McqBaseWriter webimMcqWriter) {
        this.webimMcqWriter = webimMcqWriter;
    }

    public void setLocalQueueProcessor(DmLocalQueueProcessor localQueueProcessor) {
        this.localQueueProcessor = localQueueProcessor;
    }


    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    public void setGroupDmService(CommerceGroupDmService groupDmService) {
        this.groupDmService = groupDmService;
    }

    /**
     * Builds one tab-separated line: server IP, client ip or 0, sender id, a fixed action code,
     * appid or -, three fixed fields, recipient id, then comma-joined key=>value pairs. Any
     * exception, including a null sender or recipient, is logged and the line is dropped.
     */
    public void printScribeLog(JsonWrapper info, DirectMessage msg) {
        StringBuilder log = new StringBuilder();
        try {
            log.append(this.serverIp);
            String ip = info.get("ip");
            if (StringUtils.isBlank(ip)) {
                log.append("\t0");
            } else {
                log.append("\t" + ip);
            }
            String actionCode = "14000007";
            log.append("\t" + msg.sender.id + "\t" + actionCode);
            String appid = info.get("appid");
            if (appid != null) {
                log.append("\t" + appid);
            } else {
                log.append("\t-");
            }
            log.append("\t1\t1\t-\t" + msg.recipient.id);
            log.append("\t");
            // Called from handleMsq, the box type has just been forced to DM, so the line records
            // PriMsg there.
            if (DmBoxType.PUB.value().equals(msg.receiver_box_type)) {
                log.append("msg_type=>").append("LevMsg").append(",");
            } else {
                log.append("msg_type=>").append("PriMsg").append(",");
            }
            log.append("msgid=>").append(msg.id).append(",");
            log.append("dmType=>").append(msg.dmType).append(",");
            String mbmid = info.get("mbmid");
            if (mbmid != null && mbmid.length() > 0) {
                log.append("target=>priletter,");
            }
            // With attachments, the line still ends with file=>1, and goes to the local queue
            // processor together with the distinct fids and the sender id. Without attachments,
            // the trailing comma is removed, so "...dmType=>3," becomes "...dmType=>3", and the
            // line is written to scribe at once.
            JsonNode jsonNode = info.getJsonNode("att_ids");
            if (jsonNode != null) {
                log.append("file=>1,");
                Iterator<JsonNode> it = jsonNode.getElements();
                Set<Long> fids = new HashSet<Long>();
                for (; it.hasNext(); ) {
                    fids.add(it.next().getLongValue());
                }
                localQueueProcessor.addTask(log.toString(), fids, msg.sender.id);
            } else {
                int len = log.length();
                if (',' == log.charAt(len - 1)) {
                    log.setLength(len - 1);
                }
                LogUtil.scribeMcq(log.toString());
            }
        } catch (Exception e) {
            ApiLogger.error("printScribeLog error", e);
        }
    }

    /**
     * Writes one mobile push message covering all uids in the counter. There is no try/catch here,
     * so a failure propagates to handleMsq's outer catch and the batch note is skipped.
     */
    public void processAddPushText(PushTextLocalCount count) {
        long start = System.currentTimeMillis();
        List<Long> uids = count.getUids();
        String pushMsg = this.messageParser.toSpNewPushJson(count.dm, uids, count.pushText);
        this.mobileMcqWriter.writeMsg(pushMsg);
        if (SwitchController.ADD_MOBILE_LOG.get()) {
            ApiLogger.info("PushText Message:" + pushMsg);
        }
        long end = System.currentTimeMillis();
        if ((end - start) > 100) {
            ApiLogger.warn("pushMobilePushText too slow,t=" + (end - start));
        }
    }

    @Override
    public String getStatMQReadFlag() {
        return "all_mq_read_msg_process";
    }

    @Override
    public String getStatMQReadStatFlag() {
        return "all_mq_read_stat_msg_process";
    }

}
