/*
 * Consumes JSON queue messages that add or delete direct messages, applies them through
 * directMessageHandler, and then sends the outcome on to other queues and services. handleMsq
 * parses each message and dispatches on its "type" field to one process method. It then rebuilds
 * the raw text with the resulting DirectMessage and hands everything to forward, which writes to
 * the credit queue, the search queue and mobile push. Add paths build a DirectMessage from the
 * "info" node, optionally verify the pair, run keyword auto-reply checks with up to three attempts
 * per remote call, save, and may save and send reply messages. McqManager switches gate most side
 * outputs. init must run after every setter.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.autoreply.modules.AutoReplyHistory;
import cn.galvevio.dm.autoreply.modules.Content;
import cn.galvevio.dm.autoreply.modules.KeywordCheck;
import cn.galvevio.dm.autoreply.service.AutoReplyCheckService;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.ApiService;
import cn.galvevio.dm.service.DMTotalCounterService;
import cn.galvevio.dm.service.DMVerifyService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.DmPushToMobileService;
import cn.galvevio.dm.service.DmWhiteListService;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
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

@SuppressWarnings("deprecation")
public class DirectMessageMcqProcessor extends McqProcessor {
    /**
     * Seeds limitReadKey with one queue key that init will refuse to read. setLimitReadKey
     * replaces the whole set, so calling it drops this default.
     */
    public DirectMessageMcqProcessor() {
	limitReadKey.add("xd_openapi_gz");
    }

    /**
     * Fails fast with a RuntimeException if any collaborator in this list is null. searchWriter,
     * creditWriter and localQueueProcessor are not in the list; the paths that use the two writers
     * test them for null themselves.
     */
    public void init() {
	if (directMessageDao == null || apiService == null || directMessageHandler == null || postSourceService == null || userService == null
	        || firehoseMcqWriter == null || webimMcqWriter == null || messageParser == null || verifyService == null
	        || noticeCenterMcqWriter == null || subGroupWriters == null || replyHandler == null || uuidFactory == null
	        || autoReplyCheckService == null || dmPushToMobileService == null)
	    throw new RuntimeException("DirectMessageMcqProcessor some service not be set");
	// Runs before startReading, so a forbidden read key stops the processor before it reads
	// anything.
	if (limitReadKey.contains(getReadKey()))
	    throw new RuntimeException("DirectMessageMcqProcessor limit process. Oh, my god! Are you sure want to process this queue, key="
	            + getReadKey());
	// Captured once and reused as the ip of every auto-reply and as the first column of each
	// scribe log line.
	serverIp = IpConvert.getLocalIp();
	// Uses appid 5553, the same appid that autoReply puts into the mock AuthUser and into the
	// scribe JSON.
	autoReplySource = postSourceService.getPostSource(5553);
	// Called last, after validation and after serverIp and autoReplySource are set.
	startReading();
    }

    /**
     * Handles one raw message end to end. Every exception is caught, logged as an error and also
     * written through logRedo with the "redo_mq_rec:" prefix. Nothing is rethrown to the reader.
     */
    @Override
    public void handleMsq(String dmMsg) {
	try {
	    // Logged before parsing, so even a message that fails JSON parsing appears in the log with
	    // its read key.
	    ApiLogger.info("[dm_recv] updateDb=" + McqManager.isUpdateDB() + ", [dmmq " + getReadKey() + "]:" + dmMsg);
	    long start = System.currentTimeMillis();
	    JsonWrapper msg = new JsonWrapper(dmMsg);
	    // The type is compared as a string. An unknown type only produces a warning, but it still
	    // passes through rebuild and forward with a null dm.
	    String type = msg.get("type");
	    JsonWrapper info = msg.getNode("info");
	    DirectMessage dm = null;
	    // Types 3 and 97 take the same full add path, with firehose and webim writes. They differ
	    // only in whether the verify service is consulted.
	    if ("3".equals(type)) {
		dm = processAddDirectMessageWithOtherService(dmMsg, info, msg.get("apiId"), true);
	    } else if ("97".equals(type)) {
		dm = processAddDirectMessageWithOtherService(dmMsg, info, msg.get("apiId"), false);
	    } else if ("6".equals(type)) {
		// The deleted message is returned so that forward can build the search and mobile-push
		// messages from it.
		dm = processDeleteDirectMessage(msg);
	    } else if ("9".equals(type)) {
		// Deletes a whole conversation and yields no dm. forward reads owneruid and otheruid
		// straight from msg instead.
		processDeleteDirectMessageWith(msg);
	    } else if ("99".equals(type)) {
		// Adds without verification and pushes to firehose, but skips the webim write that types 3
		// and 97 perform.
		dm = processWebimAddDirectMessage(dmMsg, info, msg.get("apiId"));
	    } else if ("98".equals(type)) {
		// Bare add: no verification, no firehose and no webim. Only forward runs afterwards.
		dm = processAddDirectMessage(info, msg.get("apiId"), false);
	    } else if ("19".equals(type)) {
		directMessageHandler.deleteAllDirectMessagesByUid(msg.getLong("owneruid"));
	    } else if (McqProcessType.BATCH_DELETE_DM_96.value().equals(type)) {
		processDeleteBatchDirectMessage(msg);
	    } else if ("232".equals(type)) {
		dm = processDeletePubMessage(msg);
	    } else if ("264".equals(type)) {
		processDeleteBatchPubMessage(msg);
	    } else if ("280".equals(type)) {
		processDeletePubWithMessage(msg);
	    } else if (McqProcessType.DEL_ALL_PUB_DM.value().equals(type)) {
		directMessageHandler.deletePubDirectMessagesAll(msg.getLong("owneruid"));
	    } else if (McqProcessType.DEL_DM_FRIENDS.value().equals(type)) {
		processDeleteDirectMessageFriends(msg);
	    } else {
		ApiLogger.warn(new StringBuilder(256).append("DirectMessageProcessor process unknow type! msg:").append(dmMsg));
	    }
	    // dm may be null here (unknown type, failed build, rejected verify, or a delete with no
	    // single message). The rebuilt text is only used as log context inside forward.
	    dmMsg = ProcessorUtil.rebuild(dmMsg, dm);
	    forward(msg, dm, dmMsg);
	    // Any message taking more than 200 ms across dispatch and forward is logged as slow,
	    // together with its type.
	    long end = System.currentTimeMillis();
	    if (end - start > 200)
		ApiLogger.warn(new StringBuilder(50).append("process mcq slow, type=").append(type).append(",cost=").append(end - start));
	} catch (Exception e) {
	    ApiLogger.error(new StringBuilder(256).append("DirectMessageProcessor process error! msg:").append(dmMsg), e);
	    ApiLogger.logRedo(new StringBuilder(dmMsg.length() + 16).append("redo_mq_rec:").append(dmMsg), e);
	}
    }

    /**
     * Maps the info node onto a new DirectMessage. It returns null when either the recipient or
     * the sender cannot be resolved to a user, and callers treat null as "ignore this message".
     * Both user lookups run before any other field is read.
     */
    private DirectMessage buildDm(JsonWrapper info, String apiId) {
	DirectMessage msg = new DirectMessage();
	String recipientDbId = info.get("uid");
	// Trims only when the value is present, so a missing uid does not throw at this point.
	recipientDbId = recipientDbId == null ? recipientDbId : recipientDbId.trim();
	msg.recipient = DmRpcUtil.getBareSinaUser(Util.convertLong(recipientDbId), true, userService);
	if (msg.recipient == null) {
	    ApiLogger.info(new StringBuilder(64).append("recipient not exist, so ignore the dm: recipientid=" + info.get("uid") + ",mid=").append(
	            msg.mid));
	    return null;
	}
	String senderDbId = info.get("fromuid");
	senderDbId = senderDbId == null ? senderDbId : senderDbId.trim();
	msg.sender = DmRpcUtil.getBareSinaUser(Util.convertLong(senderDbId), true, userService);
	if (msg.sender == null) {
	    ApiLogger.info(new StringBuilder(64).append("sender not exist, so ignore the dm: senid=" + info.get("fromuid") + ",mid=").append(
	            msg.mid));
	    return null;
	}
	msg.text = DmTextUtil.dmReplaceSinaLink(info.get("content"));
	// ctime is in seconds and Date needs milliseconds. For example, ctime 1500 becomes new
	// Date(1500000).
	msg.created_at = new Date(info.getLong("ctime") * 1000);
	// When mbmid is present, status_id comes from apiService; a result of zero or less only logs a
	// warning and leaves status_id at its default. Without mbmid, status_id is taken straight from
	// info.
	String mbmid = info.get("mbmid");
	if (mbmid != null && mbmid.length() > 0) {
	    long status_id = apiService.queryIdByMid(mbmid, 1);
	    if (status_id <= 0L) {
		ApiLogger.warn("DirectMessageMcqProcessor processAddDirectMessage fail to queryId, id=" + apiId + ", mid=" + msg.mid + ",mbmid="
		        + mbmid);
	    } else {
		msg.status_id = status_id;
	    }
	} else {
	    msg.status_id = Util.convertLong(info.get("status_id"));
	}
	// Copies the att_ids array into a list of longs in its original order. When the node is
	// absent, att_ids is left as the model set it.
	JsonNode jsonNode = info.getJsonNode("att_ids");
	if (jsonNode != null) {
	    Iterator<JsonNode> it = jsonNode.getElements();
	    List<Long> att_ids = new ArrayList<Long>();
	    while (it.hasNext()) {
		att_ids.add(it.next().getLongValue());
	    }
	    msg.att_ids = att_ids;
	}
	msg.id = Util.convertLong(apiId);
	msg.mid = info.get("msgid");
	// An ip that cannot be converted is stored as 0, so the message is still saved.
	try {
	    msg.ip = IpConvert.ipToInt(info.get("ip"));
	} catch (Exception e1) {
	    ApiLogger.error("Info Ip is error:" + info.get("ip"));
	    msg.ip = 0;
	}
	// A missing appid or "0" gives the default post source. A non-numeric appid also falls back to
	// the default after an error log. A lookup taking over 50 ms is logged as slow.
	if (info.get("appid") == null || info.get("appid").equals("0")) {
	    msg.postSource = PostSource.defaultPostSource;
	} else {
	    try {
		int appid = Integer.parseInt(info.get("appid"));
		long start = System.currentTimeMillis();
		msg.postSource = postSourceService.getPostSource(appid);
		long end = System.currentTimeMillis();
		if (end - start > 50) {
		    ApiLogger.warn(new StringBuilder(100).append("get postsource too slow").append(",cost=").append(end - start).append(",dmid=")
		            .append(apiId));
		}
	    } catch (NumberFormatException e) {
		ApiLogger.error("DirectMessageMcqProcessor addDm getAppid error: mid=" + msg.mid + ",id=" + msg.id, e);
		msg.postSource = PostSource.defaultPostSource;
	    }
	}
	// Coordinates are stored only when both are present, never just one of them.
	if (info.get("latitude") != null && info.get("longitude") != null) {
	    msg.latitude = info.get("latitude");
	    msg.longitude = info.get("longitude");
	}
	// ext_text is kept as its JSON string when it is not null. Any failure while reading it leaves
	// extensions null.
	try {
	    JsonWrapper extText = info.getNode("ext_text");
	    if (!extText.isNull())
		msg.extensions = extText.toString();
	} catch (Exception e) {
	    msg.extensions = null;
	}
	// Reads the autoReply flag out of the extensions JSON. Parse errors are ignored and leave
	// fromAutoReply unchanged. A message flagged this way skips the keyword check, the relocation
	// task and autoReply in processAddDirectMessage.
	if (StringUtils.isNotEmpty(msg.extensions)) {
	    JsonWrapper jw = null;
	    try {
		jw = new JsonWrapper(msg.extensions);
		msg.fromAutoReply = jw.getBoolean("autoReply");
	    } catch (Exception e) {
	    }
	}
	msg.dmType = info.getInt("dm_type");
	msg.media_type = info.getInt("media_type");
	msg.isLargeDm = info.getBoolean("isLargeDm");
	// Each box type overwrites the model value only when info supplies it. spr is copied only when
	// non-empty.
	String content_box_type = info.get("content_box_type");
	if (content_box_type != null)
	    msg.content_box_type = content_box_type;
	String receiver_box_type = info.get("receiver_box_type");
	if (receiver_box_type != null)
	    msg.receiver_box_type = receiver_box_type;
	String sender_box_type = info.get("sender_box_type");
	if (sender_box_type != null)
	    msg.sender_box_type = sender_box_type;
	String spr = info.get("spr");
	if (StringUtils.isNotEmpty(spr))
	    msg.spr = spr;
	msg.specialSource = info.getInt("special_source");
	msg.oriImageId = info.getLong("oriImageId");
	return msg;
    }

    /**
     * Fixed list of recipient ids that get different keyword handling in processAddDirectMessage
     * and saveKeywordAndAutoReply. contains scans all 17 entries linearly.
     */
    private static List<Long> whiteList = new ArrayList<Long>();
    static {
	whiteList.clear();
	whiteList.add(1642909335L);
	whiteList.add(1658688240L);
	whiteList.add(1934183965L);
	whiteList.add(2016713117L);
	whiteList.add(2028952963L);
	whiteList.add(2244641023L);
	whiteList.add(2628458335L);
	whiteList.add(2715025067L);
	whiteList.add(3587960280L);
	whiteList.add(3903611912L);
	whiteList.add(1678870364L);
	whiteList.add(1730365875L);
	whiteList.add(1782515283L);
	whiteList.add(1870632073L);
	whiteList.add(1904178193L);
	whiteList.add(3263330414L);
	whiteList.add(3239835472L);
    }

    /**
     * Shared add path: build, optional verification, keyword check, save, relocation task,
     * logging, truncation and auto-reply. It returns null only when buildDm yields null or
     * verification rejects the pair. In every other case it returns the object from
     * saveDirectMessage.
     */
    protected DirectMessage processAddDirectMessage(JsonWrapper info, String apiId, boolean verify) {
	long t1 = SystemTimer.currentTimeMillis();
	DirectMessage msg = buildDm(info, apiId);
	if (msg == null)
	    return null;
	// Verification runs only when the caller asks for it and DOUBLE_VERIFY is on. If valid throws,
	// the error is logged and processing continues as though the check passed.
	if (verify && McqManager.DOUBLE_VERIFY.get()) {
	    try {
		boolean canSend = verifyService.valid(msg.sender, msg.recipient);
		if (!canSend) {
		    ApiLogger.warn("verify fail,sendid=" + msg.sender.id + ",recipientId=" + msg.recipient.id + ",id=" + msg.id);
		    return null;
		}
	    } catch (Exception e) {
		ApiLogger.error("verify error,sendid=" + msg.sender.id + ",recipientId=" + msg.recipient.id + ",id=" + msg.id, e);
	    }
	}
	KeywordCheck check = null;
	// For a recipient not on whiteList, any keyword match hides the message from the receiver (box
	// NONE) and sets matchKeyword. For a recipient on whiteList, a match sets matchKeyword but
	// moves the message to box NONE only when the whole text equals TuiDing, ignoring case. For
	// example, a listed recipient with text "td" gets box NONE, while text "hello" keeps its box.
	if (!msg.fromAutoReply) {
	    check = checkMsgAutoReply(msg, check);
	    if (!whiteList.contains(msg.recipient.id)) {
		if (check != null && check.getIsKeyMatch()) {
		    msg.receiver_box_type = DmBoxType.NONE.value();
		    msg.matchKeyword = true;
		}
	    } else {
		if (check != null && check.getIsKeyMatch()) {
		    if (TuiDing.equalsIgnoreCase(msg.text))
			msg.receiver_box_type = DmBoxType.NONE.value();
		    msg.matchKeyword = true;
		}
	    }
	}
	// Computed for every added message, including auto-replies, with up to three attempts.
	msg.isReceiverOpenFanService = isFanServiceUser(msg.recipient.id);
	if (msg.matchKeyword) {
	    // Only reached when matchKeyword is true, which implies check is non-null. saveKwOk
	    // records whether the history write succeeded.
	    msg.saveKwOk = saveKeywordAndAutoReply(msg, check);
	}
	// Everything after this line uses the returned dm rather than msg.
	DirectMessage dm = directMessageHandler.saveDirectMessage(msg);
	long owneruid = dm.sender.id;
	long otheruid = dm.recipient.id;
	// A relocation task is submitted when getWithCount returns 0 for this sender and recipient and
	// the message is not an auto-reply.
	if (dmTotalCounterService.getWithCount(owneruid, otheruid, 0) == 0 && !dm.fromAutoReply)
	    PubMsgRelocateProcessor.submitTask(owneruid, otheruid);
	if (McqManager.PRINT_SCRIBE_LOG.get()) {
	    printScribeLog(info, dm);
	}
	long t2 = SystemTimer.currentTimeMillis();
	long allTime = t2 - t1;
	// Logs for test only when the total time exceeds twice OP_DB_TIMEOUT. The "parse" and "all"
	// values printed are the same number.
	if (allTime > Constants.OP_DB_TIMEOUT * 2) {
	    ApiLogger.logForTest(new StringBuilder(128).append("DirectMessageMcqProcessor process addDM, parse=").append(t2 - t1)
		    .append(",  all=").append(allTime));
	}
	StatLog.incProcessTime("msg_dm", 1, allTime);
	// Truncation happens after saveDirectMessage, so only later users of dm (autoReply, rebuild
	// and forward) see the text cut to TEXT_MAX_LENGTH.
	if (dm.isLargeDm)
	    dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
	// A null check, such as one left after three failed attempts, makes autoReply return at once.
	if (!dm.fromAutoReply)
	    autoReply(info, dm, check);
	return dm;
    }

    /**
     * Tries autoreplyProcess up to three times and returns the first result. After three
     * exceptions it returns null, which callers treat as no match and no reply.
     */
    private KeywordCheck checkMsgAutoReply(DirectMessage msg, KeywordCheck check) {
	for (int i = 0; i < 3; i++) {
	    try {
		return autoReplyCheckService.autoreplyProcess(msg.recipient.id, msg.sender.id, msg.text, msg.id);
	    } catch (Exception e) {
		ApiLogger.error("[proc] autoReplyCheck.autoreplyProcess error!" + "\tfromuid=" + msg.sender.id + "\ttouid=" + msg.recipient.id
		        + "\tretryTimes=" + i + "\t", e);
	    }
	}
	return null;
    }

    /**
     * Builds an auto-reply history whose dm id list and type list run in parallel. Each reply
     * content adds its dmid with type 1. The incoming message adds its id with type 0, unless the
     * recipient is on whiteList or the text is null or equals TuiDing. For example, two contents
     * and the text "hi" give ids [d1, d2, msg.id] and types [1, 1, 0]. Up to three attempts are
     * made, and only RuntimeException is retried.
     */
    private boolean saveKeywordAndAutoReply(DirectMessage msg, KeywordCheck check) {
	List<Byte> typelist = new ArrayList<Byte>();
	AutoReplyHistory autoReplyHistory = new AutoReplyHistory();
	List<Long> dmlist = new ArrayList<Long>();
	List<Content> replyContents = check.getContents();
	if (replyContents != null && !replyContents.isEmpty()) {
	    for (Content content : replyContents) {
		dmlist.add(content.getDmid());
		typelist.add((byte) 1);
	    }
	}
	if (!whiteList.contains(msg.recipient.id) && msg.text != null && !TuiDing.equalsIgnoreCase(msg.text)) {
	    dmlist.add(msg.id);
	    typelist.add((byte) 0);
	}
	autoReplyHistory.setDmIdList(dmlist);
	autoReplyHistory.setOwnerUid(msg.recipient.id);
	// The recipient of the incoming message owns the history, and the sender is the other party.
	autoReplyHistory.setOtherUid(msg.sender.id);
	for (int i = 0; i < 3; i++) {
	    try {
		return autoReplyCheckService.addAutoReplyHistory(autoReplyHistory, typelist);
	    } catch (RuntimeException e) {
		ApiLogger.error("autoReplyCheck.addAutoReplyHistory error, retryTime=" + i, e);
	    }
	}
	return false;
    }

    /**
     * Up to three attempts. It returns false after repeated RuntimeExceptions, so a failing
     * service reads as "fan service closed".
     */
    private boolean isFanServiceUser(long uid) {
	for (int i = 0; i < 3; i++) {
	    try {
		return autoReplyCheckService.isFansServiceOpen(uid);
	    } catch (RuntimeException e) {
		ApiLogger.error("isFanServiceUser error, retryTime=" + i, e);
	    }
	}
	return false;
    }

    /**
     * 自动回复
     * 
     * @param sourceDm
     *            用户来信
     */
    private void autoReply(JsonWrapper info, DirectMessage sourceDm, KeywordCheck check) {
	// Nothing is sent when keyword checking failed or the check reports auto-reply as closed.
	if ((sourceDm == null) || (check == null) || (!check.getIsOpen())) {
	    return;
	}
	// The black-list lookup takes the original sender first and the recipient second.
	if (verifyService.isInBlackList(sourceDm.sender.id, sourceDm.recipient.id)) {
	    ApiLogger.warn("sender " + sourceDm.recipient.id + " is in receiver " + sourceDm.sender.id + " black list, can't autoreply");
	    return;
	}
	// Builds a template reply with the roles swapped. created_at is one millisecond after the
	// source message so the reply sorts after it. The receiver box is DM, so the reply passes the
	// box test in addToWebim.
	List<Content> replyContents = check.getContents();
	if (replyContents != null && !replyContents.isEmpty()) {
	    DirectMessage replyMessage = new DirectMessage();
	    replyMessage.sender = sourceDm.recipient;
	    replyMessage.sender_id_db = sourceDm.recipient.id;
	    replyMessage.recipient = sourceDm.sender;
	    replyMessage.recipient_id_db = sourceDm.sender.id;
	    replyMessage.created_at = new Date(sourceDm.created_at.getTime() + 1);
	    replyMessage.postSource = autoReplySource;
	    replyMessage.ip = IpConvert.ipToInt(serverIp);
	    replyMessage.sender_box_type = DmBoxType.NONE.value();
	    replyMessage.receiver_box_type = DmBoxType.DM.value();
	    // The mock user is the replying account, with the server ip and appid 5553, so content
	    // handlers act on its behalf.
	    AuthUser mockAuthUser = new AuthUser(replyMessage.sender_id_db, serverIp, 5553);
	    // Each content gets its own clone of the template. Type 1 adds text, 2 adds articles, and
	    // 3 and 4 add attachments in modes 1 and 2.
	    for (Content content : replyContents) {
		int type = content.getType();
		DirectMessage cloneDm = replyHandler.cloneDm(replyMessage);
		switch (type) {
		case 1:
		    cloneDm = replyHandler.addAutoReplyText(cloneDm, content, mockAuthUser);
		    break;
		case 2:
		    cloneDm = replyHandler.addAutoReplyArticles(cloneDm, content, mockAuthUser);
		    break;
		case 3:
		    cloneDm = replyHandler.addReplyAttachments(cloneDm, content, mockAuthUser, 1);
		    break;
		case 4:
		    cloneDm = replyHandler.addReplyAttachments(cloneDm, content, mockAuthUser, 2);
		    break;
		default:
		    break;
		}
		// When a handler returns null, the save, log, webim and push steps are skipped for that
		// content. The id and mid both come from the content's dmid, the same id recorded in the
		// history by saveKeywordAndAutoReply.
		if (cloneDm != null) {
		    cloneDm.id = content.getDmid();
		    cloneDm.mid = String.valueOf(content.getDmid());
		    cloneDm.fromAutoReply = true;
		    directMessageHandler.saveDirectMessage(cloneDm);
		    // printScribeLog reads ip, appid and att_ids from an info node, so a minimal one is
		    // built here with those keys.
		    JsonBuilder jb = new JsonBuilder();
		    jb.append("ip", serverIp);
		    jb.append("appid", 5553);
		    if (cloneDm.att_ids != null && cloneDm.att_ids.size() != 0)
			jb.appendLongArr("att_ids", CollectionUtil.listToArr(cloneDm.att_ids));
		    if (McqManager.PRINT_SCRIBE_LOG.get()) {
			try {
			    printScribeLog(new JsonWrapper(jb.flip().toString()), cloneDm);
			} catch (Exception e) {
			    ApiLogger.warn("autoreply scribe log error");
			}
		    }
		    // Builds a type 97 queue message. addToWebim uses it as is, and pushMsgToMobile, after
		    // parsing it, sends a new-dm push because it treats 97 as an add type.
		    String mcqMsg = messageParser.toReadMqUpdateDMJson(cloneDm, cloneDm.id, 97);
		    addToWebim(cloneDm, mcqMsg);
		    try {
			JsonWrapper jsonMsg = new JsonWrapper(mcqMsg);
			pushMsgToMobile(jsonMsg, cloneDm, null);
		    } catch (Exception e) {
			ApiLogger.warn("AtuoReply msg push to mobile fail. mcqMsg=" + mcqMsg, e);
		    }
		}
	    }
	    ApiLogger.info(replyMessage.sender.id + " autoReply Dm to " + replyMessage.recipient.id);
	}

	if (check.getIsKeyMatch()) {
	    if (!TuiDing.equalsIgnoreCase(sourceDm.text)) {
	    }
	}
	// Writes a sub-group message when the switch is on and the check asks for it: type 1 when
	// getAction is true and 2 otherwise, plus rid, vuid (the recipient) and fuid (the sender).
	// This runs even when there were no reply contents.
	if (McqManager.MB_WRITE_SUB_GROUP_MCQ_DM.get() && check.getNeedGroup()) {
	    JsonBuilder jb = new JsonBuilder();
	    if (check.getAction()) {
		jb.append("type", 1);
	    } else {
		jb.append("type", 2);
	    }
	    jb.append("rid", check.getRid());
	    jb.append("vuid", sourceDm.recipient.id);
	    jb.append("fuid", sourceDm.sender.id);
	    jb.flip();
	    subGroupWriters.writeMsg(jb.toString());
	}
    }

    /**
     * pushAddToFirehose ignores a null dm, so a skipped message returns null without writing
     * anything.
     */
    protected DirectMessage processWebimAddDirectMessage(String msg, JsonWrapper info, String apiId) {
	DirectMessage dm = processAddDirectMessage(info, apiId, false);
	pushAddToFirehose(dm);
	return dm;
    }

    /**
     * Returns before any output when the add was skipped. The raw message is rebuilt with the
     * saved dm before it goes to webim, so webim sees the saved values.
     */
    protected DirectMessage processAddDirectMessageWithOtherService(String msg, JsonWrapper info, String apiId, boolean verify) {
	DirectMessage dm = processAddDirectMessage(info, apiId, verify);
	if (dm == null)
	    return null;
	pushAddToFirehose(dm);
	msg = ProcessorUtil.rebuild(msg, dm);
	addToWebim(dm, msg);
	return dm;
    }

    /**
     * Returns false only when START_IPO is on and the sender is in the big-uid list. Any exception
     * counts as true.
     */
    protected boolean needForwardData(DirectMessage dm) {
	try {
	    if (SwitchController.START_IPO.get())
		return !dmWhiteListService.isInBigUidList(dm.sender.id);
	    else
		return true;
	} catch (Exception e) {
	    return true;
	}
    }

    /**
     * The "id" field is used directly when it is a valid uuid; otherwise the uuid is looked up
     * from msgid. A result of zero or less means nothing to delete, and null is returned.
     */
    private DirectMessage processDeleteDirectMessage(JsonWrapper msg) {
	long msgid = msg.getLong("msgid");
	long uuid = msg.getLong("id");
	boolean isUuid = UuidHelper.isValidId(uuid);
	if (!isUuid)
	    uuid = directMessageDao.getUUIDByMid(msgid);
	if (uuid <= 0) {
	    ApiLogger.warn("DM mcqprocess delDm, uuid not exist, msgid=" + msgid + ",owneruid=" + msg.getLong("owneruid"));
	    return null;
	}
	DirectMessage dm = directMessageHandler.deleteDirectMessage(uuid, msg.getLong("owneruid"));
	pushDeleteToFirehose(dm);
	return dm;
    }

    /**
     * Deletes the whole conversation between the owner and the other user, then tells webim that
     * contact is gone.
     */
    private void processDeleteDirectMessageWith(JsonWrapper msg) {
	directMessageHandler.deleteDirectMessageWith(msg.getLong("owneruid"), msg.getLong("otheruid"));
	pushContactDeleteToWebim(msg.getLong("owneruid"), msg.getLong("otheruid"));
    }

    /**
     * An absent or empty ids array does nothing. Each deleted message is pushed to firehose, and
     * then one credit message is written for each message's other party, so the same user can
     * receive several.
     */
    private void processDeleteBatchDirectMessage(JsonWrapper msg) {
	List<Long> ids = new ArrayList<Long>();
	JsonNode jsonNode = msg.getJsonNode("ids");
	if (jsonNode != null) {
	    Iterator<JsonNode> it = jsonNode.getElements();
	    while (it.hasNext()) {
		ids.add(it.next().getLongValue());
	    }
	}
	if (ids == null || ids.isEmpty())
	    return;
	long owneruid = msg.getLong("owneruid");
	List<DirectMessage> dms = directMessageHandler.deleteDirectMessages(ids, owneruid);
	for (DirectMessage dm : dms) {
	    pushDeleteToFirehose(dm);
	}
	for (DirectMessage dm : dms) {
	    long otheruid = CommonUtil.getOtheruid(dm, owneruid);
	    writeToCredit(otheruid);
	}
    }

    /**
     * Unlike processDeleteDirectMessage, this path does no msgid lookup and no firehose push.
     */
    private DirectMessage processDeletePubMessage(JsonWrapper msg) {
	long uuid = msg.getLong("id");
	boolean isUuid = UuidHelper.isValidId(uuid);
	if (!isUuid)
	    ApiLogger.warn("DM mcqprocess delPubDm, uuid not exist, msgid=" + uuid + ",owneruid=" + msg.getLong("owneruid"));
	DirectMessage ret = directMessageHandler.deletePubDirectMessage(uuid, msg.getLong("owneruid"));
	return ret;
    }

    /**
     * Parses ids the same way as processDeleteBatchDirectMessage but has no side outputs of its
     * own.
     */
    private void processDeleteBatchPubMessage(JsonWrapper msg) {
	List<Long> ids = new ArrayList<Long>();
	JsonNode jsonNode = msg.getJsonNode("ids");
	if (jsonNode != null) {
	    Iterator<JsonNode> it = jsonNode.getElements();
	    while (it.hasNext()) {
		ids.add(it.next().getLongValue());
	    }
	}
	if (ids == null || ids.isEmpty())
	    return;
	long owneruid = msg.getLong("owneruid");
	directMessageHandler.deletePubDirectMessages(ids, owneruid);
    }

    /**
     * The other party is read from the "fromuid" field, not "otheruid".
     */
    private void processDeletePubWithMessage(JsonWrapper msg) {
	directMessageHandler.deletePubWithMessages(msg.getLong("owneruid"), msg.getLong("fromuid"));
    }

    /**
     * Runs only when the firehose switch is on, a writer is set and dm is non-null. Writer
     * exceptions are not caught here and reach the catch in handleMsq.
     */
    protected void pushAddToFirehose(DirectMessage dm) {
	if (McqManager.FIREHOSE_PROCESS.get() && firehoseMcqWriter != null && dm != null) {
	    long start = System.currentTimeMillis();
	    firehoseMcqWriter.addDirectMessage(dm);
	    long end = System.currentTimeMillis();
	    if (end - start > 100)
		ApiLogger.warn("pushAddToFirehose too slow,t=" + (end - start));
	}
    }

    private void pushDeleteToFirehose(DirectMessage dm) {
	if (McqManager.FIREHOSE_PROCESS.get() && firehoseMcqWriter != null && dm != null) {
	    long start = System.currentTimeMillis();
	    firehoseMcqWriter.deleteDirectMessage(dm);
	    long end = System.currentTimeMillis();
	    if (end - start > 100)
		ApiLogger.warn("pushDeleteToFirehose too slow,t=" + (end - start));
	}
    }

    /**
     * Writes only messages whose receiver box is DM. Write errors are logged and not rethrown. dm
     * must be non-null, because its box type is read before any other test.
     */
    protected void addToWebim(DirectMessage dm, String msg) {
	if (McqManager.WEBIM_WRITE.get() && webimMcqWriter != null && DmBoxType.DM.value().equals(dm.receiver_box_type)) {
	    // 所有发送给自己的私信也被屏蔽
	    if (dm.sender.id == dm.recipient.id) {
		return;
	    }
	    try {
		long start = System.currentTimeMillis();
		webimMcqWriter.writeMsg(msg);
		long end = System.currentTimeMillis();
		if (end - start > 100)
		    ApiLogger.warn("addToWebim too slow,t=" + (end - start));
	    } catch (Exception e) {
		ApiLogger.error(new StringBuilder(256).append("WebimWriter addDirectMessage error, msg=").append(dm.toDBJson()), e);
	    }
	}
    }

    /**
     * Contact removal is sent with the false flag of toContactChange, and failures are only
     * logged.
     */
    private void pushContactDeleteToWebim(Long owneruid, Long otheruid) {
	if (McqManager.WEBIM_WRITE.get() && webimMcqWriter != null) {
	    try {
		long start = System.currentTimeMillis();
		String msg = messageParser.toContactChange(owneruid, otheruid, false);
		webimMcqWriter.writeMsg(msg);
		long end = System.currentTimeMillis();
		if (end - start > 100)
		    ApiLogger.warn("pushContactDeleteToWebim too slow,t=" + (end - start));
	    } catch (Exception e) {
		ApiLogger.error(
		        new StringBuilder(256).append("WebimWriter pushContactDeleteToWebim error, owneruid=").append(owneruid).append(", otheruid=")
		                .append(otheruid), e);
	    }
	}
    }

    /**
     * Runs the credit, search and mobile outputs in that order. The first two catch their own
     * errors, but an exception from pushMsgToMobile reaches handleMsq and is logged for redo.
     */
    private void forward(JsonWrapper jsonMsg, DirectMessage dm, String msg) {
	deleteForCredit(jsonMsg, dm, msg);
	addToSearchMcq(jsonMsg, dm, msg);
	pushMsgToMobile(jsonMsg, dm, msg);
    }

    /**
     * Add types push the new message together with the top-level "annotations". Delete types send
     * a sync message to the owner. The other party is whichever side of the message is not the
     * owner; for example, owner 10, sender 10 and recipient 20 give other 20.
     */
    protected void pushMsgToMobile(JsonWrapper jsonMsg, DirectMessage dm, String msg) {
	String type = jsonMsg.get("type");
	String annotations = jsonMsg.get("annotations");
	if (dm != null && ("3".equals(type) || "97".equals(type) || "99".equals(type) || "98".equals(type))) {
	    dmPushToMobileService.pushNewDmToMobile(dm, annotations);
	} else if ("6".equals(type) && dm != null) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    long otheruid;
	    if (dm.sender.id == owneruid)
		otheruid = dm.recipient.id;
	    else
		otheruid = dm.sender.id;
	    dmPushToMobileService.pushDelDmToWesync(owneruid, otheruid, dm.id, dm.mid, McqProcessType.FORWARD_DEL);
	} else if ("9".equals(type)) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    long otheruid = jsonMsg.getLong("otheruid");
	    dmPushToMobileService.pushDelDmToWesync(owneruid, otheruid, 0, null, McqProcessType.FORWARD_DEL_WITH);
	} else if ("19".equals(type)) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    dmPushToMobileService.pushDelDmToWesync(owneruid, 0, 0, null, McqProcessType.FORWARD_DEL_ALL);
	} else if (McqProcessType.BATCH_DELETE_DM_96.value().equals(type)) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    List<Long> ids = new ArrayList<Long>();
	    JsonNode jsonNode = jsonMsg.getJsonNode("ids");
	    if (jsonNode != null) {
		Iterator<JsonNode> it = jsonNode.getElements();
		while (it.hasNext()) {
		    ids.add(it.next().getLongValue());
		}
	    }
	    if (ids == null || ids.isEmpty())
		return;
	    SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
	    List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(ids), owneruid, receiver);
	    if (dms == null || dms.isEmpty())
		return;
	    for (DirectMessage dmTmp : dms) {
		long otheruid;
		if (dmTmp.sender.id == owneruid)
		    otheruid = dmTmp.recipient.id;
		else
		    otheruid = dmTmp.sender.id;
		dmPushToMobileService.pushDelDmToWesync(owneruid, otheruid, dmTmp.id, dmTmp.mid, McqProcessType.FORWARD_DEL);
	    }
	} else if ("232".equals(type) && dm != null) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    long otheruid;
	    if (dm.sender.id == owneruid)
		otheruid = dm.recipient.id;
	    else
		otheruid = dm.sender.id;
	    dmPushToMobileService.pushDelDmToWesync(owneruid, otheruid, dm.id, dm.mid, McqProcessType.FORWARD_DEL_PUB);
	} else if ("264".equals(type)) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    List<Long> ids = new ArrayList<Long>();
	    JsonNode jsonNode = jsonMsg.getJsonNode("ids");
	    if (jsonNode != null) {
		Iterator<JsonNode> it = jsonNode.getElements();
		while (it.hasNext()) {
		    ids.add(it.next().getLongValue());
		}
	    }
	    if (ids == null || ids.isEmpty())
		return;
	    SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
	    List<DirectMessage> dms = directMessageNewService.getDmsIncludeBatch(CollectionUtil.listToArr(ids), owneruid, receiver);
	    if (dms == null || dms.isEmpty())
		return;
	    for (DirectMessage dmTmp : dms) {
		long otheruid;
		if (dmTmp.sender.id == owneruid)
		    otheruid = dmTmp.recipient.id;
		else
		    otheruid = dmTmp.sender.id;
		dmPushToMobileService.pushDelDmToWesync(owneruid, otheruid, dmTmp.id, dmTmp.mid, McqProcessType.FORWARD_DEL_PUB);
	    }
	} else if ("280".equals(type)) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    long otheruid = jsonMsg.getLong("fromuid");
	    dmPushToMobileService.pushDelDmToWesync(owneruid, otheruid, 0, null, McqProcessType.FORWARD_DEL_PUB_WIHT);
	} else if (McqProcessType.DEL_ALL_PUB_DM.value().equals(type)) {
	    long owneruid = jsonMsg.getLong("owneruid");
	    dmPushToMobileService.pushDelDmToWesync(owneruid, 0, 0, null, McqProcessType.FORWARD_DEL_PUB_ALL);
	}
    }

    /**
     * Add types, plus PUSH_DM_NEW, are forwarded only when the receiver box is DM. Each branch
     * fills log, which is scribed at the end together with a check for slowness above 100 ms.
     */
    protected void addToSearchMcq(JsonWrapper jsonMsg, DirectMessage dm, String msg) {
	if (McqManager.SEARCH_WRITE.get() && searchWriter != null) {
	    try {
		String type = jsonMsg.get("type");
		StringBuilder log = new StringBuilder();
		long start = System.currentTimeMillis();
		if ("3".equals(type) || "97".equals(type) || "99".equals(type) || "98".equals(type)
		        || McqProcessType.PUSH_DM_NEW.value().equals(type)) {
		    if (dm != null && DmBoxType.DM.value().equals(dm.receiver_box_type)) {
			String newMsg = messageParser.toForwardNew(dm);
			searchWriter.writeMsg(newMsg);

			log.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
			log.append("type:").append(McqProcessType.FORWARD_NEW.value()).append("\t");
			log.append("id:").append(dm.id).append("\t");
			log.append("fromuid:").append(dm.sender.id).append("\t");
			log.append("touid:").append(dm.recipient.id).append("\t");
		    }
		} else if ("6".equals(type)) {
		    long otheruid = jsonMsg.getLong("otheruid");
		    long owneruid = jsonMsg.getLong("owneruid");
		    // isOtherExist records whether the other party still holds the same message. It is
		    // passed into the delete message for search.
		    boolean isOtherExist = directMessageService.isDmExist(dm.id, otheruid);
		    String delMsg = messageParser.toForwardDel(dm, owneruid, otheruid, isOtherExist);
		    searchWriter.writeMsg(delMsg);

		    log.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
		    log.append("type:").append(McqProcessType.FORWARD_DEL.value()).append("\t");
		    log.append("id:").append(dm.id).append("\t");
		    log.append("owneruid:").append(owneruid).append("\t");
		    log.append("otheruid:").append(otheruid).append("\t");
		} else if ("9".equals(type)) {
		    long owneruid = jsonMsg.getLong("owneruid");
		    long otheruid = jsonMsg.getLong("otheruid");
		    String time = CommonUtil.formateDateTime(new Date(jsonMsg.getLong("ctime") * 1000));
		    String ip = jsonMsg.get("ip");
		    SinaUser ownerUser = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
		    SinaUser otherUser = DmRpcUtil.getBareSinaUser(otheruid, true, userService);
		    String delWithMsg = messageParser.toForwardDelWith(jsonMsg, ownerUser, otherUser, time);
		    searchWriter.writeMsg(delWithMsg);

		    log.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
		    log.append("type:").append(McqProcessType.FORWARD_DEL_WITH.value()).append("\t");
		    log.append("owneruid:").append(owneruid).append("\t");
		    log.append("otheruid:").append(otheruid).append("\t");
		    log.append("ip:").append(ip).append("\t");
		    log.append("time:").append(time).append("\t");
		} else if (McqProcessType.BATCH_DELETE_DM_96.value().equals(type)) {
		    long owneruid = jsonMsg.getLong("owneruid");
		    List<Long> ids = new ArrayList<Long>();
		    JsonNode jsonNode = jsonMsg.getJsonNode("ids");
		    if (jsonNode != null) {
			Iterator<JsonNode> it = jsonNode.getElements();
			while (it.hasNext()) {
			    ids.add(it.next().getLongValue());
			}
		    }
		    if (ids == null || ids.isEmpty())
			return;
		    SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
		    List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(ids), owneruid, receiver);
		    if (dms == null || dms.isEmpty())
			return;
		    for (DirectMessage dmTemp : dms) {
			try {
			    long otheruid = CommonUtil.getOtheruid(dmTemp, owneruid);
			    boolean isOtherExist = directMessageService.isDmExist(dmTemp.id, otheruid);
			    String delMsg = messageParser.toForwardDel(dmTemp, owneruid, otheruid, isOtherExist);
			    searchWriter.writeMsg(delMsg);
			    StringBuilder logBatch = new StringBuilder();
			    logBatch.append("pushtime:").append(CommonUtil.formateDateTime(new Date())).append("\t");
			    logBatch.append("type:").append(McqProcessType.FORWARD_DEL.value()).append("\t");
			    logBatch.append("id:").append(dmTemp.id).append("\t");
			    logBatch.append("owneruid:").append(owneruid).append("\t");
			    logBatch.append("otheruid:").append(otheruid).append("\t");
			    LogUtil.scribeSearch(logBatch.toString());
			} catch (Exception e) {
			    ApiLogger.error(
			            new StringBuilder(256).append("write batch delete error, msgid=").append(dmTemp.id).append(", owneruid=")
			                    .append(owneruid), e);
			}
		    }
		    return;
		}
		LogUtil.scribeSearch(log.toString());
		long end = System.currentTimeMillis();
		if (end - start > 100)
		    ApiLogger.warn("addToSearchMcq too slow,t=" + (end - start));
	    } catch (Exception e) {
		ApiLogger.error(new StringBuilder(256).append("searchWriter addToSearchMcq error, msg=").append(msg), e);
	    }
	}

    }

    /**
     * Writes to credit only for types 6 and 9, using otheruid from the message; a value of zero or
     * less writes nothing. Batch deletes send their credit messages through writeToCredit inside
     * processDeleteBatchDirectMessage.
     */
    private void deleteForCredit(JsonWrapper jsonMsg, DirectMessage dm, String msg) {
	if (McqManager.CREDIT_WRITE.get() && creditWriter != null) {
	    try {
		String type = jsonMsg.get("type");
		if ("6".equals(type) || "9".equals(type)) {
		    long start = System.currentTimeMillis();
		    long otheruid = jsonMsg.getLong("otheruid");
		    if (otheruid > 0) {
			String deletActionMsg = messageParser.deleteActionToCredit(otheruid, new Date());
			creditWriter.writeMsg(deletActionMsg);
		    }
		    long end = System.currentTimeMillis();
		    if (end - start > 100)
			ApiLogger.warn("deleteForCredit too slow,t=" + (end - start));
		}
	    } catch (Exception e) {
		ApiLogger.error(new StringBuilder(256).append("deleteForCredit addToDmBg error, msg=").append(msg), e);
	    }
	}
    }

    /**
     * Sends one credit delete action for the given user, gated like deleteForCredit. Errors are
     * logged and not rethrown.
     */
    private void writeToCredit(long otheruid) {
	if (McqManager.CREDIT_WRITE.get() && creditWriter != null) {
	    try {
		long start = System.currentTimeMillis();
		String deletActionMsg = messageParser.deleteActionToCredit(otheruid, new Date());
		creditWriter.writeMsg(deletActionMsg);
		long end = System.currentTimeMillis();
		if (end - start > 100)
		    ApiLogger.warn("writeToCredit too slow,t=" + (end - start));
	    } catch (Exception e) {
		ApiLogger.error(new StringBuilder(256).append("deleteForCredit addToDmBg error"), e);
	    }
	}
    }

    /**
     * fromIm is true only when appkey is exactly the literal "IM_APP_KEY".
     */
    private void processDeleteDirectMessageFriends(JsonWrapper msg) {
	long owneruid = msg.getLong("owneruid");
	long[] otheruids = msg.getLongArr("otheruids");
	String appKey = msg.get("appkey");
	boolean fromIm = false;
	if ("IM_APP_KEY".equals(appKey))
	    fromIm = true;
	directMessageHandler.deleteDirectMessageFriends(owneruid, otheruids, fromIm);
    }

    /**
     * Builds one tab-separated line: server ip, client ip or 0, sender id, action code, appid or
     * "-", fixed fields, recipient id. Key=>value pairs follow, each ending in a comma. Any error
     * is swallowed with a bare log line.
     */
    private void printScribeLog(JsonWrapper info, DirectMessage msg) {
	StringBuilder log = new StringBuilder();
	try {
	    log.append(serverIp);
	    String ip = info.get("ip");
	    if (StringUtils.isBlank(ip)) {
		log.append("\t0");
	    } else {
		log.append("\t" + ip);
	    }
	    String actionCode = "14000007";// 发私信
	    log.append("\t" + msg.sender.id + "\t" + actionCode);
	    String appid = info.get("appid");
	    if (appid != null) {
		log.append("\t" + appid);
	    } else {
		log.append("\t-");
	    }
	    log.append("\t1\t1\t-\t" + msg.recipient.id);
	    log.append("\t");
	    if (msg.fromAutoReply)
		log.append("autoReply=>").append("true").append(",");
	    else
		log.append("autoReply=>").append("false").append(",");
	    // A PUB receiver box is logged as LevMsg; every other box is logged as PriMsg.
	    if (DmBoxType.PUB.value().equals(msg.receiver_box_type)) {
		log.append("msg_type=>").append("LevMsg").append(",");
	    } else
		log.append("msg_type=>").append("PriMsg").append(",");
	    log.append("msgid=>").append(msg.id).append(",");
	    log.append("dmType=>").append(msg.dmType).append(",");
	    if (StringUtils.isNotEmpty(msg.spr))
		log.append("spr=>").append(msg.spr).append(",");
	    String mbmid = info.get("mbmid");
	    if (mbmid != null && mbmid.length() > 0)
		log.append("target=>priletter,");
	    // With attachments, the line keeps its trailing comma and goes to localQueueProcessor with
	    // the de-duplicated file ids. Otherwise the trailing comma is dropped, for example
	    // "dmType=>0," becomes "dmType=>0", and the line is scribed directly.
	    JsonNode jsonNode = info.getJsonNode("att_ids");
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
		if (',' == log.charAt(len - 1)) {
		    log.setLength(len - 1);
		}
		LogUtil.scribeMcq(log.toString());
	    }
	} catch (Exception e) {
	    ApiLogger.error("printScribeLog error");
	}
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

    public void setPostSourceService(PostSourceService postSourceService) {
	this.postSourceService = postSourceService;
    }

    public void setApiService(ApiService apiService) {
	this.apiService = apiService;
    }

    /**
     * Replaces the whole set, including the key added by the constructor.
     */
    public void setLimitReadKey(Set<String> limitReadKey) {
	this.limitReadKey = limitReadKey;
    }

    public void setDirectMessageDao(DirectMessageDao directMessageDao) {
	this.directMessageDao = directMessageDao;
    }

    public void setFirehoseMcqWriter(FirehoseMcqWriter firehoseMcqWriter) {
	this.firehoseMcqWriter = firehoseMcqWriter;
    }

    public void setWebimMcqWriter(McqBaseWriter webimMcqWriter) {
	this.webimMcqWriter = webimMcqWriter;
    }

    public void setCreditWriter(McqBaseWriter creditWriter) {
	this.creditWriter = creditWriter;
    }

    public void setMessageParser(MCQMessageParser messageParser) {
	this.messageParser = messageParser;
    }

    public void setUuidFactory(UuidFactory uuidFactory) {
	this.uuidFactory = uuidFactory;
    }

    public void setVerifyService(DMVerifyService verifyService) {
	this.verifyService = verifyService;
    }

    private Set<String> limitReadKey = new HashSet<String>();
    /**
     * Compared with equalsIgnoreCase against the whole message text, never a substring.
     */
    public static final String TuiDing = "TD";

    /**
     * When true, turns off nine McqManager switches. The switches are read through the class, so
     * every user of them in the process sees the change. Passing false changes nothing and does
     * not turn them back on.
     */
    public void setRecoveryMcqProcess(boolean isRecoverMcqProcess) {
	if (!isRecoverMcqProcess)
	    return;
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

    /**
     * Empty until init sets it from the local address.
     */
    private String serverIp = "";
    private PostSource autoReplySource;
    protected DMVerifyService verifyService;
    private AutoReplyCheckService autoReplyCheckService;
    protected DirectMessageService directMessageService;
    /**
     * Used only to re-fetch messages for type 264 mobile pushes.
     */
    protected DirectMessageService directMessageNewService;
    protected ApiService apiService;
    protected PostSourceService postSourceService;
    protected UserService userService;
    protected DirectMessageDao directMessageDao;
    protected DirectMessageHandler directMessageHandler;
    protected ReplyHandler replyHandler;
    protected MCQMessageParser messageParser;
    protected FirehoseMcqWriter firehoseMcqWriter;
    protected McqBaseWriter webimMcqWriter;
    protected McqBaseWriter creditWriter;
    protected McqBaseWriter searchWriter;
    protected McqBaseWriter noticeCenterMcqWriter;
    protected McqBaseWriter subGroupWriters;
    /**
     * Receives scribe lines for messages with attachments, together with their file ids.
     */
    protected DmLocalQueueProcessor localQueueProcessor;
    protected UuidFactory uuidFactory;
    protected DMTotalCounterService dmTotalCounterService;
    protected DmWhiteListService dmWhiteListService;
    protected DmPushToMobileService dmPushToMobileService;

    public McqBaseWriter getNoticeCenterMcqWriter() {
	return noticeCenterMcqWriter;
    }

    public void setNoticeCenterMcqWriter(McqBaseWriter noticeCenterMcqWriter) {
	this.noticeCenterMcqWriter = noticeCenterMcqWriter;
    }

    public DmWhiteListService getDmWhiteListService() {
	return dmWhiteListService;
    }

    public void setDmWhiteListService(DmWhiteListService dmWhiteListService) {
	this.dmWhiteListService = dmWhiteListService;
    }

    public void setDmTotalCounterService(DMTotalCounterService dmTotalCounterService) {
	this.dmTotalCounterService = dmTotalCounterService;
    }

    public void setLocalQueueProcessor(DmLocalQueueProcessor localQueueProcessor) {
	this.localQueueProcessor = localQueueProcessor;
    }

    public void setSearchWriter(McqBaseWriter searchWriter) {
	this.searchWriter = searchWriter;
    }

    public void setSubGroupWriters(McqBaseWriter subGroupWriters) {
	this.subGroupWriters = subGroupWriters;
    }

    public void setDirectMessageService(DirectMessageService directMessageService) {
	this.directMessageService = directMessageService;
    }

    public void setDirectMessageNewService(DirectMessageService directMessageNewService) {
	this.directMessageNewService = directMessageNewService;
    }

    public void setAutoReplyCheckService(AutoReplyCheckService autoReplyCheckService) {
	this.autoReplyCheckService = autoReplyCheckService;
    }

    public void setReplyHandler(ReplyHandler replyHandler) {
	this.replyHandler = replyHandler;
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
