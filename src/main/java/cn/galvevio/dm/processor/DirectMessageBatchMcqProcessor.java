/*
 * Consumes direct-message queue records in batches and routes each one by its "type" field:
 * content-only saves, saves followed by a webim write and a mobile push, and saves whose push text
 * is gathered in a PushTextLocalCount and sent later as one notice-center message. init must run
 * after all setters: it checks the dependencies, refuses forbidden read keys, records the local IP
 * and then starts reading. Both save paths build a DirectMessage from the record's "info" node,
 * resolve users and post source, call directMessageHandler.saveDirectMessage and record timing in
 * StatLog. Recovery mode turns off a set of McqManager switches, such as webim write and scribe
 * logging.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.ApiService;
import cn.galvevio.dm.service.DMVerifyService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.DmPushToMobileService;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.dm.util.ProcessorUtil;
import cn.galvevio.dm.util.SwitchController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

/**
 * Per-record work happens in handleBatchMsg, and the single-message hook handleMsq is left empty.
 * The PushTextLocalCount passed in carries receiver uids and push text from one call to the next
 * until it is flushed.
 */
public class DirectMessageBatchMcqProcessor extends BatchMcqProcessor {

    /**
     * 默认禁止处理的队列key。
     */
    public DirectMessageBatchMcqProcessor() {
        // Default forbidden key. A later setLimitReadKey call replaces the whole set, so this
        // entry is lost unless the new set includes it.
        limitReadKey.add("xd_openapi_gz");
    }

    public void init() {
        // Precondition for init: every dependency named here must already be injected, otherwise
        // nothing is read and a RuntimeException is thrown.
        if (directMessageDao == null || apiService == null
                || directMessageHandler == null || postSourceService == null || userService == null
                || webimMcqWriter == null || messageParser == null
                || verifyService == null || noticeCenterMcqWriter==null
                || directMessageService == null
                || dmPushToMobileService == null){
            throw new RuntimeException("DirectMessageMcqProcessor some service not be set");
        }
        /** 禁止处理 limitReadKey 中的队列。 */
        if (this.limitReadKey.contains(this.getReadKey())) {
            throw new RuntimeException("DirectMessageMcqProcessor limit process. Oh, my god! Are you sure want to process this queue, key="+this.getReadKey());
        }
        // serverIp is the first field of every scribe log line. Until init runs it stays an empty
        // string.
        serverIp = IpConvert.getLocalIp();
        startReading();
    }

    @Override
    public void handleBatchMsg(String dmMsg,PushTextLocalCount count) {
        try {
            ApiLogger.info("[dm_batch_recv] updateDb="+ McqManager.isUpdateDB()+", [dmmq "+getReadKey() + "]:" + dmMsg);
            long start = System.currentTimeMillis();
            // 无消息时推送已累计的推送文本
            if(dmMsg == null){
                processAddPushText(count );
                // Clearing after the flush makes the next batch start with no uids or text left
                // over from this one.
                count.clear();
                return;
            }
            JsonWrapper msg = new JsonWrapper(dmMsg);
            String type = msg.get("type");
            JsonWrapper info = msg.getNode("info");
            // Routing: DM_ONLY_CONTENT stores content only using the top-level apiId, "97" saves
            // and pushes at once, and PUSH_PUSH_TEXT saves now but batches the push. Any other
            // type is only logged.
            if (McqProcessType.DM_ONLY_CONTENT.value().equals(type)){
                processAddDmContentOnly(dmMsg, info , msg.get("apiId"));
            }else if("97".equals(type)){
                //add direct
                processAddDmRelationAndContactAndPush(dmMsg, info, true);
            }else if(McqProcessType.PUSH_PUSH_TEXT.value().equals(type)){
                // replaceFirst treats the PUSH_PUSH_TEXT value as a regex and rewrites its first
                // match anywhere in the raw string. The rewritten text is what later goes to
                // webim.
                dmMsg = dmMsg.replaceFirst(McqProcessType.PUSH_PUSH_TEXT.value(), McqProcessType.SAVE_DM_97.value());
                DirectMessage dm = processAddDmRelationAndContact(dmMsg, info);
                // A null result means the receiver or sender did not resolve, so the record is
                // dropped and nothing is added to the count.
                if (dm == null) {
                    return;
                }
                /** 长私信拆分批次，截断超长部分 */
                if (dm.isLargeDm) {
                    // Truncation happens before rebuild so that the string written to webim
                    // carries the shortened text.
                    dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                }
                dmMsg = ProcessorUtil.rebuild(dmMsg, dm);
                addToWebim(dm,dmMsg);
                String pushText = info.get("push_text");
                String receiverUid = info.get("uid");
                if (StringUtils.isNotBlank(pushText)) {
                    //本地统计统一推送
                    count.add(Util.convertLong(receiverUid));
                    count.setPush(true, pushText ,dm);
                    if (count.needToPush(pushText.getBytes().length)) {
                        processAddPushText(count);
                        count.clear();
                    }
                }
            }else{
                ApiLogger.warn(new StringBuilder(256)
                        .append("DirectMessageBatchMcqProcessor process unknown type! msg:")
                        .append(dmMsg));
            }
            long end = System.currentTimeMillis();
            //超过100ms打印执行的时间
            if (end - start > 100) {
                ApiLogger.warn(new StringBuilder(50)
                        .append("process mcq slow, type=").append(type)
                        .append(",cost=").append(end - start));
            }
        } catch (Exception e) {
            // Every exception is caught here and does not reach the caller. The raw message is
            // logged and also written to the redo log with the prefix "redo_mq_rec:" so it can be
            // replayed; a null message sizes the builder at 16.
            ApiLogger.error(new StringBuilder(256)
                    .append("DirectMessageBatchMcqProcessor process error! msg:")
                    .append(dmMsg), e);
            ApiLogger.logRedo(new StringBuilder(dmMsg == null ? 16 : dmMsg.length()+16)
                    .append("redo_mq_rec:")
                    .append(dmMsg),e);
        }
    }

    @Override
    protected void handleMsq(String msg) {
        //do nothing.
    }

    /**
     * Builds a content-only record: the recipient id is fixed at 0, id comes from apiId while mid
     * is the raw msgid string. Returns null when the sender cannot be resolved, otherwise the
     * handler's saved result.
     */
    protected DirectMessage processAddDmContentOnly(String dmMsg, JsonWrapper info,String apiId){
        DirectMessage msg = new DirectMessage();
        long t1 = System.currentTimeMillis();
        long t2 = 0,t7 = 0;
        msg.mid = info.get("msgid");

        String senderDbId = info.get("fromuid");
        // Trimming keeps stray spaces in the uid text from breaking the numeric conversion.
        senderDbId = senderDbId == null ? senderDbId : senderDbId.trim();     //erase text part spaces
        msg.sender = DmRpcUtil.getBareSinaUser(Util.convertLong(senderDbId),true,userService);
        if (msg.sender == null){
            ApiLogger.info(new StringBuilder(64)
                    .append("sender not exist, so ignore the dm: sendid="+info.get("fromuid")+",id=").append(msg.id));
            return null;
        }
        msg.recipient = new SinaUser();
        msg.recipient.id = 0;
        msg.text = DmTextUtil.dmReplaceSinaLink( info.get("content"));
        // ctime is in seconds and Date needs milliseconds. For example, ctime=1700 gives new
        // Date(1700000).
        msg.created_at = new Date(info.getLong("ctime") * 1000);
        msg.status_id = Util.convertLong(info.get("status_id"));
        JsonNode jsonNode = info.getJsonNode("att_ids");
        // Each element of the att_ids array is read as a long, in order. A missing array leaves
        // att_ids untouched.
        if (jsonNode != null){
            Iterator<JsonNode> it = jsonNode.getElements();
            List<Long> att_ids = new ArrayList<Long>();
            while(it.hasNext()){
                att_ids.add(it.next().getLongValue());
            }
            msg.att_ids = att_ids;
        }
        msg.id = Util.convertLong(apiId);
        try{
            // An ip that is missing or cannot be parsed is stored as 0 instead of failing the
            // record.
            msg.ip = IpConvert.ipToInt(info.get("ip"));
        }catch (Exception e) {
            msg.ip = 0;
        }
        // An appid that is absent or "0" gets the default post source. A non-numeric appid such as
        // "abc" throws NumberFormatException, which is logged and also falls back to the default.
        // Other exceptions from getPostSource propagate to the caller.
        if (info.get("appid") != null
                && !info.get("appid").equals("0")) {
            try {
                int appid = Integer.parseInt(info.get("appid"));
                long start = System.currentTimeMillis();
                msg.postSource = postSourceService
                        .getPostSource(appid);
                long end = System.currentTimeMillis();
                if (end - start > 50) {
                    ApiLogger.warn(new StringBuilder(50).append(
                            "get postsource too slow").append(
                            ",cost=").append(end - start));
                }
            } catch (NumberFormatException e) {
                ApiLogger.error(
                        "DirectMessageMcqProcessor addDm getAppid error: mid="
                                + msg.mid + ",id=" + msg.id, e);
                msg.postSource = PostSource.defaultPostSource;
            }
        } else {
            msg.postSource = PostSource.defaultPostSource;
        }
        // Coordinates are copied only as a pair; if either is missing, both stay unset.
        if (info.get("latitude") != null&&
                info.get("longitude") != null) {
            msg.latitude = info.get("latitude");
            msg.longitude = info.get("longitude");
        }
        msg.dmType = info.getInt("dm_type");
        msg.media_type = info.getInt("media_type");

        /**内容盒子类型*/
        String content_box_type = info.get("content_box_type");
        // Box types are overwritten only when present, so absent fields keep whatever
        // DirectMessage initialises them to.
        if(content_box_type != null){
            msg.content_box_type = content_box_type;
        }
        /**发送者，接收者 收件盒类型*/
        String sender_box_type = info.get("sender_box_type");
        if(sender_box_type != null){
            msg.sender_box_type = sender_box_type;
        }
        String receiver_box_type = info.get("receiver_box_type");
        if(receiver_box_type != null){
            msg.receiver_box_type = receiver_box_type;
        }
        /** 是否是长私信拆分批次 */
        msg.isLargeDm =info.getBoolean("isLargeDm");

        /** 扩展字段 */
        JsonNode ext = info.getJsonNode("ext_text");
        // ext_text is stored as its JSON text form, not parsed further.
        if(ext != null){
            msg.extensions = ext.toString();
        }

        // t2 marks the end of parsing, so "parse" in the log below excludes the save, while "all"
        // includes it.
        t2 = System.currentTimeMillis();
        DirectMessage dm = directMessageHandler.saveDirectMessage(msg);
        t7 = System.currentTimeMillis();
        long allTime = t7 - t1;
        // Logged only when the whole record takes more than twice OP_DB_TIMEOUT.
        if (allTime  > Constants.OP_DB_TIMEOUT * 2) {
            ApiLogger.logForTest(new StringBuilder(128).
                    append(
                            "DirectMessageBatchMcqProcessor process addDM, ")
                    .append("parse=").append(t2 - t1)
                    .append(",  all=")
                    .append((allTime )));
        }
        StatLog.incProcessTime(
                "msg_dm",1, allTime);
        return dm;
    }
    /**
     * @param dmMsg
     * @param info
     * @param pushToOtherService true:新私信的推送和webim写入
     */
    protected DirectMessage processAddDmRelationAndContactAndPush(
            String dmMsg, JsonWrapper info, boolean pushToOtherService) throws Exception {
        // When pushToOtherService is false, truncation and rebuild still run but neither webim nor
        // mobile push happens; the saved dm is returned either way.
        DirectMessage dm = processAddDmRelationAndContact(dmMsg, info);
        if (dm == null) {
            return null;
        }
        /** 长私信拆分批次，截断超长部分 */
        if (dm.isLargeDm) {
            dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
        }
        dmMsg = ProcessorUtil.rebuild(dmMsg, dm);
        if(pushToOtherService){
            addToWebim(dm,dmMsg);
            // The second argument is passed as null on this path.
            dmPushToMobileService.pushNewDmToMobile(dm,null);
        }
        return dm;
    }
    protected DirectMessage processAddDmRelationAndContact(String dmMsg,
                                                         JsonWrapper info) {
        // Builds a full DM record. content_box_type is forced to NONE, unlike the content-only
        // path; id is the numeric msgid and mid is its string form. The receiver is resolved
        // before the sender, and either lookup failing returns null before anything is saved.
        DirectMessage msg = new DirectMessage();
        long t1 = System.currentTimeMillis();
        /**内容盒子类型*/
        msg.content_box_type = DmBoxType.NONE.value();
        msg.id = info.getLong("msgid");
        msg.mid = String.valueOf(msg.id);
        msg.text = DmTextUtil.dmReplaceSinaLink(info.get("content"));
        msg.created_at = new Date(info.getLong("ctime") * 1000);

        String receiverUid = info.get("uid");
        // Trimming keeps stray spaces in the uid text from breaking the numeric conversion.
        receiverUid = receiverUid == null ? receiverUid : receiverUid.trim();  //erase text part spaces
        msg.recipient = DmRpcUtil.getBareSinaUser(Util.convertLong(receiverUid),true,userService);
        if (msg.recipient == null) {
            ApiLogger.info(new StringBuilder(64).append(
                    "receiver not exist, so ignore the dm: receiverUid="
                            + receiverUid + ",id=").append(msg.id));
            return null;
        }
        String senderUid = info.get("fromuid");
        senderUid = senderUid == null ? senderUid : senderUid.trim();  //erase text part spaces
        msg.sender = DmRpcUtil.getBareSinaUser(Util.convertLong(senderUid),true,userService);
        if (msg.sender == null) {
            ApiLogger.info(new StringBuilder(64).append(
                    "sender not exist, so ignore the dm: senderUid="
                            + senderUid + ",id=").append(msg.id));
            return null;
        }
        JsonNode jsonNode = info.getJsonNode("att_ids");
        if (jsonNode != null) {
            Iterator<JsonNode> it = jsonNode.getElements();
            List<Long> att_ids = new ArrayList<Long>();
            while (it.hasNext()) {
                att_ids.add(it.next().getLongValue());
            }
            msg.att_ids = att_ids;
        }

        String mbmid = info.get("mbmid");
        // A non-empty mbmid wins over status_id: it is resolved through apiService. A result of 0
        // or less only logs a warning and leaves status_id at its default rather than falling back
        // to the status_id field.
        if (mbmid != null && mbmid.length() > 0){
            long status_id = apiService.queryIdByMid(mbmid, 1);
            if (status_id <= 0){
                ApiLogger.warn("DirectMessageMcqProcessor processAddDirectMessage fail to queryId, id= " + msg.id);
            }else{
                msg.status_id = status_id;
            }
        } else {
            msg.status_id = Util.convertLong(info.get("status_id"));
        }

        try {
            msg.ip = IpConvert.ipToInt(info.get("ip"));
        } catch (Exception e1) {
            msg.ip = 0;
        }
        if (info.get("appid") != null &&
                !info.get("appid").equals("0")) {
            try {
                int appid = Integer.parseInt(info.get("appid"));
                long start = System.currentTimeMillis();
                msg.postSource = postSourceService.getPostSource(appid);
                long end = System.currentTimeMillis();
                if (end - start > 50) {
                    ApiLogger.warn(new StringBuilder(50).append(
                            "get postsource too slow").append(
                            ",cost=").append(end - start));
                }
            } catch (NumberFormatException e) {
                ApiLogger.error(
                        "DirectMessageMcqProcessor addDm getAppid error: mid="
                        + msg.mid+",id=" + msg.id, e);
                msg.postSource = PostSource.defaultPostSource;
            }
        } else {
            msg.postSource = PostSource.defaultPostSource;
        }
        if (info.get("latitude") != null&&
                info.get("longitude") != null) {
            msg.latitude = info.get("latitude");
            msg.longitude = info.get("longitude");
        }
        msg.dmType = info.getInt("dm_type");
        String sender_box_type = info.get("sender_box_type");
        if(sender_box_type != null){
            msg.sender_box_type = sender_box_type;
        }
        String receiver_box_type = info.get("receiver_box_type");
        if(receiver_box_type != null){
            msg.receiver_box_type = receiver_box_type;
        }
        msg.isLargeDm = info.getBoolean("isLargeDm");
        long t2 = System.currentTimeMillis();
        DirectMessage dm = directMessageHandler.saveDirectMessage(msg);
        // The scribe log is written after the save and uses the built msg, not the returned dm.
        if (McqManager.PRINT_SCRIBE_LOG.get()) {
            printScribeLog(info, msg);
        }
        long t3 = System.currentTimeMillis();
        long allTime = t3 - t1;
        if (allTime > Constants.OP_DB_TIMEOUT * 2) {
            ApiLogger.logForTest(new StringBuilder(128).append(
                    "DirectMessageBatchMcqProcessor process addDM, ").append(
                    "parse=").append(t2 - t1).append(",  all=").append(
                    (allTime)));
        }
        // Counts one record under "msg_dm" with the total elapsed time.
        StatLog.incProcessTime("msg_dm", 1, allTime);
        return dm;
    }

    /**
     * Sends one notice-center message for the whole batch: the last dm stored in the count, every
     * uid gathered and the push text. Clearing the count is left to the caller.
     */
    public void processAddPushText(PushTextLocalCount count ) {
        long start = System.currentTimeMillis();
        List<Long> uids = count.getUids();
        String pushMsg = messageParser.toSpNewPushJson(count.dm, uids,count.pushText);
        noticeCenterMcqWriter.writeMsg(pushMsg);
        if(SwitchController.ADD_MOBILE_LOG.get()){
            ApiLogger.info("PushText Message:" + pushMsg);
        }
        long end = System.currentTimeMillis();
        if (end - start > 100) {
            ApiLogger.warn("pushMobilePushText too slow,t="
                    + (end - start));
        }
    }
    public void addToWebim(DirectMessage dm, String msg){
        // Writes only when the WEBIM_WRITE switch is on, a writer is set and the receiver box type
        // is DM. A write failure is logged with the dm's DB JSON and is not rethrown.
        if(McqManager.WEBIM_WRITE.get() && webimMcqWriter != null && DmBoxType.DM.value().equals(dm.receiver_box_type)){
            try {
                long start = System.currentTimeMillis();
                webimMcqWriter.writeMsg(msg);
                long end = System.currentTimeMillis();
                if (end - start > 100) {
                    ApiLogger.warn("addToWebim too slow,t="
                            + (end - start));
                }
            } catch (Exception e) {
                ApiLogger.error(
                        new StringBuilder(256)
                        .append("WebimWriter addDirectMessage error, msg=")
                        .append(dm.toDBJson()), e);
            }
        }
    }
    /**
     * Writes one tab-separated line: serverIp, client ip or 0, sender id, action code, appid or
     * "-", the fixed "1\t1\t-", recipient id, then comma-separated key=>value extras. For example,
     * sender 5, recipient 9, no appid and no attachments gives
     * "<serverIp>\t0\t5\t14000007\t-\t1\t1\t-\t9\tmsg_type=>PriMsg,msgid=>…,dmType=>…".
     */
    public void printScribeLog(JsonWrapper info, DirectMessage msg) {
        StringBuilder log = new StringBuilder();
        try {
            log.append(serverIp);
            String ip = info.get("ip");
            if (StringUtils.isBlank(ip)) {
                log.append("\t0");
            } else {
                log.append("\t" + ip);
            }
            // actions:send target:priletter
            String actionCode = "14000007";
            log.append("\t" + msg.sender.id + "\t" + actionCode);
            String appid = info.get("appid");
            if (appid != null) {
                log.append("\t" + appid);
            } else {
                log.append("\t-");
            }
            // objtype:1 object:1
            log.append("\t1\t1\t-\t" + msg.recipient.id);
            // extra
            log.append("\t");
            // A PUB receiver box is tagged LevMsg; every other box type, including null, is tagged
            // PriMsg.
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
            JsonNode jsonNode = info.getJsonNode("att_ids");
            // With attachments, the line (still ending in "file=>1,") and the file ids go to
            // localQueueProcessor instead of being written here. The HashSet drops duplicate ids.
            if (jsonNode != null) {
                log.append("file=>1,");
                Iterator<JsonNode> it = jsonNode.getElements();
                Set<Long> fids = new HashSet<Long>();
                while (it.hasNext()) {
                    fids.add(it.next().getLongValue());
                }
                localQueueProcessor.addTask(log.toString(), fids, msg.sender.id);
            } else {
                int len = log.length();
                // Every extras entry appended above ends with a comma, so the last one is always
                // stripped before the line is written.
                if (',' == log.charAt(len - 1)) {
                    log.setLength(len - 1);
                }
                LogUtil.scribeMcq(log.toString());
            }
        } catch (Exception e) {
            // Logging failures are swallowed so they never affect the already-saved message.
            ApiLogger.error("printScribeLog error", e);
        }
    }

    @Override
    public String getStatMQReadFlag(){
        // Fixed stat keys under which the base class reports queue reads for this processor.
        return "all_mq_read_msg_process";
    }
    @Override
    public String getStatMQReadStatFlag(){
        return "all_mq_read_stat_msg_process";
    }
    private String serverIp = "";
    public void setDirectMessageHandler(DirectMessageHandler directMessageHandler) {
        this.directMessageHandler = directMessageHandler;
    }
    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }
    public void setApiService(ApiService apiService) {
        this.apiService = apiService;
    }
    /**
     * Replaces the whole forbidden set, including the constructor default.
     */
    public void setLimitReadKey(Set<String> limitReadKey) {
        this.limitReadKey = limitReadKey;
    }
    public void setDirectMessageDao(DirectMessageDao directMessageDao) {
        this.directMessageDao = directMessageDao;
    }
    public void setWebimMcqWriter(McqBaseWriter webimMcqWriter) {
        this.webimMcqWriter = webimMcqWriter;
    }
    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }
    public void setVerifyService(DMVerifyService verifyService) {
        this.verifyService = verifyService;
    }
    /**
     * 禁止处理的队列key，init 时遇到其中的key会抛出异常。
     */
    public Set<String> limitReadKey = new HashSet<String>();
    /**
     * 恢复模式：关闭除入库之外的其它服务。
     */
    public void setRecoveryMcqProcess(boolean isRecoverMcqProcess) {
        // false returns at once and does not re-enable anything. true clears switches on
        // McqManager, which are read through the class, so they change for every user of those
        // switches in this JVM.
        if(!isRecoverMcqProcess) return ;
        McqManager.FIREHOSE_PROCESS.set(false);
        McqManager.NOTICE_PROCESS.set(false);
        McqManager.WEBIM_WRITE.set(false);
        McqManager.CREDIT_WRITE.set(false);
        McqManager.DOUBLE_VERIFY.set(false); 
        McqManager.READ_WEBIM_MCQ.set(false);
        McqManager.HANDLER_ENABLE.set(false);
        McqManager.UPDATE_COUNTER.set(false);
        McqManager.PRINT_SCRIBE_LOG.set(false);
    }
    private ApiService apiService;
    private PostSourceService postSourceService;
    private UserService userService;
    private DirectMessageDao directMessageDao;

    private DirectMessageHandler directMessageHandler;
    private McqBaseWriter webimMcqWriter;
    private MCQMessageParser messageParser;
    /**
     * Destination for the flushed push text in processAddPushText.
     */
    private McqBaseWriter noticeCenterMcqWriter;
    protected DMVerifyService verifyService;
    /**
     * Used only by printScribeLog, for records that carry attachments.
     */
    private DmLocalQueueProcessor localQueueProcessor;
    protected DirectMessageService directMessageService;
    protected DmPushToMobileService dmPushToMobileService;
    public void setDirectMessageService(DirectMessageService directMessageService) {
        this.directMessageService = directMessageService;
    }
    public McqBaseWriter getNoticeCenterMcqWriter() {
        return noticeCenterMcqWriter;
    }
    public void setNoticeCenterMcqWriter(McqBaseWriter noticeCenterMcqWriter) {
        this.noticeCenterMcqWriter = noticeCenterMcqWriter;
    }
    public void setLocalQueueProcessor(DmLocalQueueProcessor localQueueProcessor) {
        this.localQueueProcessor = localQueueProcessor;
    }
    public void setUserService(UserService userService) {
        this.userService = userService;
    }
    public DmPushToMobileService getDmPushToMobileService() {
        return dmPushToMobileService;
    }
    public void setDmPushToMobileService(DmPushToMobileService dmPushToMobileService) {
        this.dmPushToMobileService = dmPushToMobileService;
    }
}
