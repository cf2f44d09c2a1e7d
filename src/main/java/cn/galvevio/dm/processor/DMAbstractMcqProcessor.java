/*
 * Delivers app notices and invitations carried as queue messages to one or many recipients. It
 * also replaces or updates invitations. init checks that every injected service is present,
 * records the local IP and only then starts reading. oneToNHandle resolves the users and runs the
 * SASS publish check. It sorts each recipient into the private or public box and saves one batch
 * record. It then saves and pushes a copy per recipient to the firehose, mobile push and scribe
 * log, and private-box copies also go to webim and search. replaceInvite removes the old invite
 * and then reuses oneToNHandle, while updateInvite only rewrites the invite state.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.DmType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DmWhiteListService;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class DMAbstractMcqProcessor extends DirectMessageMcqProcessor {

    /**
     * Read keys listed here make init refuse to start reading the queue.
     */
    private Set<String> limitReadKey = new HashSet<String>();

    @Override
    public void init() {
        // Every service used by the handling paths must be injected before reading starts, so a
        // missing one fails startup instead of failing on the first message.
        if (verifyService == null || apiService == null || postSourceService == null
                || directMessageService == null || noticeCenterMcqWriter == null
                || firehoseMcqWriter == null || webimMcqWriter == null || searchWriter == null
                || messageParser == null || directMessageHandler == null || userService == null
                || dmWhiteListService == null || uuidFactory == null
                || dmPushToMobileService == null) {
            throw new RuntimeException(
                    "DirectMessageAbstractMcqProcessor some service not be set");
        }
        if (limitReadKey.contains(getReadKey())) {
            throw new RuntimeException("DirectMessageMcqProcessor limit process. "
                    + "Oh, my god! Are you sure want to process this queue, key=" + getReadKey());
        }
        // serverIp must be set before startReading, because printScribeLog puts it first on every
        // log line once messages are handled.
        serverIp = IpConvert.getLocalIp();
        startReading();
    }

    /**
     * 删除旧邀请，然后投递新邀请
     * 
     * @param msg
     * @throws Exception
     */
    protected void replaceInvite(JsonWrapper msg) throws Exception {

        // The old invite id is checked as a uuid before deletion, so an invalid id skips removal
        // but the new invite below is still delivered.
        long inviteOldId = msg.getLong("invite_old_id");

        if (UuidHelper.isValidId(inviteOldId)) {
            // An empty or absent touids list returns before delivery, so no new invite is sent in
            // that case.
            long[] touids = msg.getLongArr("touids");
            if (touids == null || touids.length == 0) {
                ApiLogger.warn("replaceInvite, no touids " + msg);
                return;
            }

            for (long touid : touids) {

                // 1.删除public邀请
                DirectMessage maybePub = directMessageHandler.deletePubDirectMessage(inviteOldId, touid);

                // A non-null result means the old invite was in the recipient's public box; only
                // when nothing was deleted there is the private-box copy removed.
                if (maybePub == null) {
                    // 2.删除dm邀请
                    directMessageHandler.deleteDirectMessage(inviteOldId, touid);
                    ApiLogger.info("replace invite in dmbox");
                }
            }
        } else {
            ApiLogger.warn("inviteOldId is not uuid, oldId is " + inviteOldId);
        }

        // 3.投递新邀请
        oneToNHandle(McqProcessType.DM_INVITE.value(), msg);
    }

    /**
     * 处理邀请回复：
     * 
     * @param msg
     * @throws Exception
     */
    protected void updateInvite(JsonWrapper msg) throws Exception {
        // 1.更新邀请(拒绝，同意等)
        DirectMessage dm = new DirectMessage();
        // Only the id, type and invite_state extension are set, so updateInvite changes the state
        // of an existing invite and does not redeliver it.
        dm.id = msg.getLong("invite_id");
        dm.dmType = DmType.INVITE.value();
        JsonBuilder inviteJson = new JsonBuilder();
        inviteJson.append("invite_state", msg.getInt("invite_state"));
        dm.extensions = inviteJson.flip().toString();
        directMessageHandler.updateInvite(dm);
    }

    /**
     * Shows that rewriting app_id to appid in the serialized text makes the value readable under
     * the new key, the same trick oneToNHandle uses before the SASS check.
     */
    public static void main(String[] args) {
        String json = "{\"app_id\":232}";
        try {
            JsonWrapper jw = new JsonWrapper(json);
            String id = jw.get("app_id");
            String temp = jw.toString().replace("app_id", "appid");
            jw = new JsonWrapper(temp);
            String id2 = jw.get("appid");
            System.out.println(temp);

            System.out.println(id);
            System.out.println(id2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by notices and invites: type selects the filtering rules and how the id and
     * extensions are built. Every early return means nothing is saved or pushed for the whole
     * message.
     */
    protected void oneToNHandle(String type, JsonWrapper msg) throws Exception {
        Map<Long, SinaUser> receivers = new HashMap<Long, SinaUser>();
        long[] touids = msg.getLongArr("touids");
        if (touids == null || touids.length == 0) {
            ApiLogger.warn("notice and invite do not have uids, msg:" + msg);
            return;
        } else if (touids.length == 1) { // 只有一个接受者
            // A single recipient is looked up alone; a missing user aborts the message.
            SinaUser receiver = DmRpcUtil.getBareSinaUser(touids[0], userService);
            if (receiver == null) {
                ApiLogger.info("notice and invite receiver does not exist,uid " + touids[0]);
                return;
            }
            receivers.put(touids[0], receiver);
        } else if (touids.length > 1) { // 多个接受者
            // Several recipients are fetched in one batch call; users absent from the returned map
            // are simply not delivered, and an empty or null map aborts.
            receivers = DmRpcUtil.getBareSinaUsers(touids, false, userService);
            if (receivers == null || receivers.size() == 0) {
                ApiLogger.info("notice and invite receiver does not exist,uid " + Arrays.toString(touids));
                return;
            }
        }
        long fromuid = msg.getLong("fromuid");
        // A missing sender aborts delivery to all recipients.
        SinaUser sender = DmRpcUtil.getBareSinaUser(fromuid, userService);
        if (sender == null) {
            ApiLogger.info(new StringBuilder(64).append("notice and invite sender does not exist, uid ").append(fromuid));
            return;
        }

        // 保存邀请/通知
        DirectMessage dm = new DirectMessage();
        // 新浪链接替换
        String text = DmTextUtil.dmReplaceSinaLink(msg.get("text"));
        dm.text = text;

        dm.sender = sender;
        dm.created_at = new Date();
        // The batch record names the real recipient only for one target; with several it uses user
        // 0, and batch_count keeps the total, e.g. 3 touids give batch_count 3.
        if (touids.length == 1) {
            dm.recipient = receivers.get(touids[0]);
        } else {
            dm.recipient = new SinaUser(0);
        }
        dm.batch_count = touids.length;

        String ip = msg.get("ip");
        try {
            // An unparsable or absent ip is stored as 0, so a bad ip never blocks delivery.
            dm.ip = IpConvert.ipToInt(ip);
        } catch (Exception e) {
            dm.ip = 0;
        }

        // sass校验前先把app_id字段替换成appid
        String replaceStr = msg.toString().replace("\"app_id\":", "\"appid\":");
        // Every "app_id": key in the text becomes "appid":, and msg is replaced, so the SASS check
        // and the later scribe log both read appid from this rewritten message.
        msg = new JsonWrapper(replaceStr);
        int appid = msg.getInt("appid");
        Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
        // verifyMiddleParams is filled by the SASS check but not read afterwards; a refusal drops
        // the whole message.
        if (!apiService.canDMBatchPublish(dm, ip, appid, verifyMiddleParams)) {
            ApiLogger.warn("SASS Refuse to send notice,invite dm");
            return;
        }

        // An appid of 0 falls back to the default post source without a lookup.
        if (appid != 0) {
            long t0 = System.currentTimeMillis();
            dm.postSource = postSourceService.getPostSource(appid);
            long t1 = System.currentTimeMillis();
            // Lookups taking more than 50 ms are logged as slow but still used.
            if (t1 - t0 > 50) {
                ApiLogger.warn(new StringBuilder(100)
                        .append("InviteNoticeProcessor get postsource too slow")
                        .append(",cost=").append(t1 - t0));
            }
        } else {
            dm.postSource = PostSource.defaultPostSource;
        }
        /**
         * 一对多消息
         */
        List<SinaUser> dmBoxReceiver = new ArrayList<SinaUser>();
        List<SinaUser> pubBoxReceiver = new ArrayList<SinaUser>();
        for (Map.Entry<Long, SinaUser> receiver : receivers.entrySet()) {
            try {
                // 预防receivers包含空元素
                if (receiver == null) {
                    continue;
                }
                // Notices from whitelisted senders skip the full validation and only honour the
                // recipient's blacklist and blocklist; accepted ones always go to the private box.
                long receiveruid = receiver.getKey();
                // 通知做特殊处理
                if (McqProcessType.DM_APP_NOTICE.value().equals(type) && dmWhiteListService.isInNoticeInviteUidList(fromuid)) {
                    // 黑名单过滤
                    if (verifyService.isInBlackList(receiveruid, fromuid)) {
                        ApiLogger.info(receiveruid + " blacks " + fromuid + ", can't send notice or invite");
                    }
                    // 屏蔽过滤
                    else if (verifyService.isInBlockList(receiveruid, fromuid)) {
                        ApiLogger.info(receiveruid + " blocks " + fromuid + ", can't send notice or invite");
                    } else {
                        dmBoxReceiver.add(receiver.getValue());
                    }
                } else {
                    // 对于邀请游戏做特殊处理
                    if (McqProcessType.DM_INVITE.value().equals(type)
                            && "game".equals(msg.get("invite_type"))) {
                        // A game invite passes this gate if the two users already have a
                        // conversation, or if both have authorized the app; failing both skips
                        // this recipient.
                        boolean hasDm = verifyService.hasDM(fromuid, receiveruid);
                        boolean isAuthorized_receiver = verifyService.isAuthorized(String.valueOf(appid), receiveruid);
                        boolean isAuthorized_sender = verifyService.isAuthorized(String.valueOf(appid), sender.id);
                        boolean isAuthorized = isAuthorized_receiver && isAuthorized_sender;
                        // 两个用户之间没有共聊过并且未授权=》被过滤
                        if (!hasDm && !isAuthorized) {
                            ApiLogger.info(fromuid + " and " + receiveruid + " do not have conversation! "
                                    + "Can't send game invitation, and not authorized this app");
                            continue;
                        }
                    }
                    // valid fills condition with flags: isReceiverPublic routes an allowed message
                    // to the public box, and the blacklist and blocklist flags only explain a
                    // refusal in the log.
                    Map<VerifyMiddleParam, Boolean> condition = new HashMap<VerifyMiddleParam, Boolean>();
                    boolean canSend = verifyService.valid(sender, receiver.getValue(), condition);
                    if (canSend) {
                        if (DmApiUtil.getVerifyMiddleValue(condition, VerifyMiddleParam.isReceiverPublic)) {
                            pubBoxReceiver.add(receiver.getValue());
                        } else {
                            dmBoxReceiver.add(receiver.getValue());
                        }

                    } else {
                        if (DmApiUtil.getVerifyMiddleValue(condition, VerifyMiddleParam.isInBlacklist)) {

                            ApiLogger.info(fromuid + " is in " + receiveruid + "'s blackList");

                        } else if (DmApiUtil.getVerifyMiddleValue(condition, VerifyMiddleParam.isInBlocklist)) {

                            ApiLogger.info(fromuid + " is in " + receiveruid + "'s blocklist");
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while checking one recipient is logged and skips that recipient only,
                // so the rest are still processed.
                ApiLogger.warn("InviteNoticeProcessor verify receiver and sender error ", e);
            }

        }
        // The batch record's box type follows the split, e.g. 2 private and 0 public gives DM, 2
        // and 1 gives BOTH; if nobody is left the message is dropped.
        if (dmBoxReceiver.size() > 0 && pubBoxReceiver.size() == 0) {
            dm.content_box_type = DmBoxType.DM.value();
        } else if (dmBoxReceiver.size() > 0 && pubBoxReceiver.size() > 0) {
            dm.content_box_type = DmBoxType.BOTH.value();
        } else if (dmBoxReceiver.size() == 0 && pubBoxReceiver.size() > 0) {
            dm.content_box_type = DmBoxType.PUB.value();
        } else {
            ApiLogger.warn("No dmBoxReceivers or pubBoxReceivers");
            return;
        }
        if (McqProcessType.DM_APP_NOTICE.value().equals(type)) {
            dm.dmType = DmType.NOTICE.value();
            // Notices get a fresh id from uuidFactory, while invites reuse the caller's invite_id
            // so that replaceInvite and updateInvite can find them later.
            dm.id = uuidFactory.nextId();
            dm.mid = String.valueOf(dm.id);
        } else if (McqProcessType.DM_INVITE.value().equals(type)) {
            dm.dmType = DmType.INVITE.value();
            dm.id = msg.getLong("invite_id");
            // 注意：邀请的id必须是合法的uuid
            if (UuidHelper.isValidId(dm.id)) {
                dm.mid = String.valueOf(dm.id);
            } else {
                ApiLogger.warn("Stop send. Terrible invite id " + dm.id);
                return;
            }
            // 扩展字段
            JsonBuilder inviteJson = new JsonBuilder();
            // Invite details travel in the extensions JSON rather than in fields of DirectMessage.
            inviteJson.append("invite_type", msg.get("invite_type"));
            inviteJson.append("invite_url", msg.get("invite_url"));
            inviteJson.append("invite_state", msg.getInt("invite_state"));
            inviteJson.append("app_logo", msg.get("app_logo"));
            inviteJson.append("app_name", msg.get("app_name"));
            dm.extensions = inviteJson.flip().toString();

        }

        // The batch record is saved first with no sender or receiver box; the per-recipient copies
        // below reuse the same object returned by the save.
        dm.sender_box_type = DmBoxType.NONE.value();
        dm.receiver_box_type = DmBoxType.NONE.value();
        dm = directMessageHandler.saveDirectMessage(dm);

        // 发给dmbox和pubbox的消息的content_box_type都为none
        dm.content_box_type = DmBoxType.NONE.value();
        // The loop reuses and reassigns the same dm for each recipient, so recipient and
        // receiver_box_type must be set before each save.
        for (SinaUser receiver : dmBoxReceiver) {
            dm.receiver_box_type = DmBoxType.DM.value();

            if (receiver == null) {
                ApiLogger.info(new StringBuilder(64)
                        .append("recipient not exist, so ignore the dm: recipientid=").append(receiver));
                continue;
            }
            dm.recipient = receiver;
            dm = directMessageHandler.saveDirectMessage(dm);
            // The pushed JSON is built once per saved copy and fed to both webim and search, which
            // only private-box messages receive.
            String dmNewVersionMsg = messageParser.addOrPushNewDMJson(dm, McqProcessType.PUSH_DM_NEW.value());
            JsonWrapper dmNewJson = new JsonWrapper(dmNewVersionMsg);
            pushAddToFirehose(dm);
            addToWebim(dm, dmNewVersionMsg);
            dmPushToMobileService.pushNewDmToMobile(dm, null);
            addToSearchMcq(dmNewJson, dm, dmNewVersionMsg);
            printScribeLog(msg, dm);
        }
        // Public-box copies go to the firehose, mobile push and scribe log only, without webim or
        // search.
        for (SinaUser receiver : pubBoxReceiver) {
            dm.receiver_box_type = DmBoxType.PUB.value();

            if (receiver == null) {
                ApiLogger.info(new StringBuilder(64)
                        .append("recipient not exist, so ignore the dm: recipientid=").append(receiver));
                continue;
            }
            dm.recipient = receiver;
            dm = directMessageHandler.saveDirectMessage(dm);
            pushAddToFirehose(dm);
            dmPushToMobileService.pushNewDmToMobile(dm, null);
            printScribeLog(msg, dm);
        }

    }

    private String serverIp = ""; // ip addr of current server

    /**
     * Writes one tab-separated line per delivered copy. Missing ip becomes 0 and missing appid
     * becomes -. A failure while logging is swallowed so delivery is not affected.
     */
    private void printScribeLog(JsonWrapper info, DirectMessage msg) {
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
            // This reads appid, which exists only because oneToNHandle passes the rewritten
            // message.
            String appid = info.get("appid");
            if (appid != null) {
                log.append("\t" + appid);
            } else {
                log.append("\t-");
            }
            // The fixed columns between appid and the recipient id are kept as the log format
            // requires.
            log.append("\t1\t1\t-\t" + msg.recipient.id);
            log.append("\t");
            // Public-box copies are tagged LevMsg and all others PriMsg.
            if(DmBoxType.PUB.value().equals(msg.receiver_box_type)){
                log.append("msg_type=>").append("LevMsg").append(",");
            }else{
                log.append("msg_type=>").append("PriMsg").append(",");
            }
            log.append("msgid=>").append(msg.id).append(",");
            log.append("dmType=>").append(msg.dmType).append(",");
            // The key list always ends with a comma, e.g. "msgid=>5,dmType=>2," becomes
            // "msgid=>5,dmType=>2" after trimming.
            int len = log.length();
            if (',' == log.charAt(len - 1)) {
                log.setLength(len - 1);
            }

            LogUtil.scribeMcq(log.toString());
        } catch (Exception e) {
            ApiLogger.error("printScribeLog error");
        }
    }

    /**
     * Set by the setter below, and init refuses to start while it is null.
     */
    protected DmWhiteListService dmWhiteListService;

    @Override
    public void setDmWhiteListService(DmWhiteListService dmWhiteListService) {
        this.dmWhiteListService = dmWhiteListService;
    }

    @Override
    protected String getStatMQReadFlag() {
        // Fixed stat flag names shared by all subclasses of this processor.
        return "all_mq_read_msg_process";
    }

    @Override
    protected String getStatMQReadStatFlag() {
        return "all_mq_read_stat_msg_process";
    }

    @Override
    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

}
