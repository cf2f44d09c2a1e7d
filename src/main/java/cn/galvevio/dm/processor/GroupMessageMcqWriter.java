/*
 * Builds JSON payloads for group direct messages with the message parser and pushes each one onto
 * one of four queue writers. Content and relation/contact payloads go through writeBatchMessages,
 * which picks the large-group or ordinary batch queue from the payload itself. Commerce payloads
 * go to the commerce queue, and batch notes go to the note queue. The parser, id factory and
 * writers are injected through the setters and must be set before any write. All paths except
 * addDmBatchNote log and rethrow their failures.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.DirectMessage;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMessageMcqWriter implements GroupMessageWriter {

    private static final Logger log = LoggerFactory.getLogger(GroupMessageMcqWriter.class);

    private MCQMessageParser messageParser;
    /**
     * Supplies new message ids, plus a second fresh id for every queued content payload.
     */
    private UuidFactory uuidFactory;

    private McqBaseWriter commerceDmsWriters;// 写入commercedms的队列
    private McqBaseWriter batchDmsWriters;// 写入batchdms的队列,普通群消息
    private McqBaseWriter largeGroupDmWriters;// 大群消息的队列
    private McqBaseWriter dmBatchNoteWriters;// 写入dm_batch_note的队列

    @Override
    public DirectMessage addDirectMessageContent(DirectMessage dm, long uid, String ip) {
        // Ordinary sends tag the payload as DM_ONLY_CONTENT; the private helper takes the type so
        // the payload tag can vary.
        return this._addDirectMessageContent(dm, uid, ip, McqProcessType.DM_ONLY_CONTENT.value());
    }

    private DirectMessage _addDirectMessageContent(DirectMessage dm, long uid, String ip, String type) {

        try {
            // A valid id already on the message is kept. Otherwise a new one is generated, and mid
            // is its decimal string. For example, id 123 gives mid "123".
            if (UuidHelper.isValidId(dm.id)) {
                ApiLogger.info("dm already has msgid : " + dm.id);
            } else {
                dm.id = uuidFactory.nextId();
            }
            dm.mid = String.valueOf(dm.id);
            // Ordinary sends are stamped with the current time, while recovery derives the time
            // from the id.
            dm.created_at = new Date();

            String rawText = dm.text;
            // The text is escaped only for the queued JSON and restored below, so the caller gets
            // its original text back. The restore also runs if building the JSON throws.
            dm.text = Util.toEscChar(dm.text);

            String jsonMsg;
            try {
                // The parser gets a second, newly generated id alongside the message and the type.
                jsonMsg = messageParser.toReadDMOnlyContentJson(dm, uuidFactory.nextId(), type);
            } finally {
                dm.text = rawText;
            }

            // A failed queue write reaches the catch below and is rethrown to the caller.
            writeBatchMessages(jsonMsg);

            // Returns the same object it was given, now carrying id, mid and created_at, with its
            // text unescaped.
            return dm;
        } catch (RuntimeException e) {
            // writeBatchMessages wraps every failure in a RuntimeException, so queue errors land
            // here too. They are logged with the message's DB JSON, uid and ip, then the same
            // exception is rethrown.
            ApiLogger.error(new StringBuilder(256).append(
                    "DirectMessageMcqWriter addDirectMessage error, msg=").append(
                    dm.toDBJson()).append(", uid=").append(uid).append(
                    ", ip=").append(ip), e);
            throw e;
        }
    }

    @Override
    public DirectMessage recoveryAddDirectMessageContent(DirectMessage dm, long uid, String ip) {
        try {
            // Recovery needs an id the message already had; id 0 or an invalid id is rejected
            // before anything is queued.
            if (dm.id == 0 || !UuidHelper.isValidId(dm.id)) {
                throw new RuntimeException(this.getClass().getName()
                                           + "; recoveryAddDirectMessageContent() dm.id exception;"
                                           + "; dm.id:" + dm.id);
            } else {
                dm.mid = String.valueOf(dm.id);
                // The timestamp is recovered from the id, so a requeued message keeps its original
                // creation time rather than the time of recovery.
                dm.created_at = UuidHelper.getDateFromId(dm.id);
            }

            String rawText = dm.text;
            dm.text = Util.toEscChar(dm.text);

            String jsonMsg = messageParser.toReadDMOnlyContentJson(dm, uuidFactory.nextId(), McqProcessType.DM_ONLY_CONTENT.value());

            writeBatchMessages(jsonMsg);

            // RestoreText
            dm.text = rawText;

            return dm;
        } catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(256).append(
                    "DirectMessageMcqWriter addDirectMessage error, msg=").append(
                    dm.toDBJson()).append(", uid=").append(uid).append(", ip=").append(ip), e);

            throw e;
        }
    }

    public void addDMRelationAndContact(DirectMessage dm, Long receiverUid, DmBoxType receiverBoxType, DmBoxType senderBoxType) {
        try {
            // The box types are passed as their value() codes, and the payload is routed by
            // writeBatchMessages like content payloads.
            String jsonMsg = messageParser.toReadDmRelationAndContactJson(dm, receiverUid, receiverBoxType.value(), senderBoxType.value(),
                    McqProcessType.DM_RELATION_AND_CONTACT.value());
            writeBatchMessages(jsonMsg);
        } catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(256).append(
                    "DirectMessageMcqWriter addDMRelationAndContact error, msg=").append(
                    dm.toDBJson()).append(", receiverUid=").append(receiverUid).append(
                    ", recievierBoxType=").append(receiverBoxType.value()), e);

            throw e;
        }
    }

    /**
     * The queue is chosen by info.isLargeDm inside the message JSON. Any exception, including
     * unparsable JSON or a missing node, is logged and then propagated to the caller.
     */
    protected void writeBatchMessages(String msg) {
        try {
            JsonWrapper json = new JsonWrapper(msg);
            // A payload with info.isLargeDm true, for example {"info":{"isLargeDm":true}}, goes to
            // the large-group queue; false goes to the ordinary batch queue.
            if (json.getNode("info").getBoolean("isLargeDm"))
                largeGroupDmWriters.writeMsg(msg);
            else
                batchDmsWriters.writeMsg(msg);
        } catch (Exception e) {
            ApiLogger.error("write batch dms error ", e);
            throw new RuntimeException("write batch dms error", e);
        }
    }

    /**
     * As with batch writes, failures are logged and then propagated to the caller.
     */
    protected void writeCommerceGroupMessages(String msg) {
        try {
            commerceDmsWriters.writeMsg(msg);
        } catch (Exception e) {
            ApiLogger.error("write commerce group dms error ", e);
            throw new RuntimeException("write commerce group dms error", e);
        }
    }

    @Override
    public void publicCommerceGroupDm(DirectMessage dm, String receiverIds, DmBoxType receiverBoxType,
            String jdbcKey, String logicDbName, String pushText) {
        try {
            // receiverIds is passed to the parser as one string, unchanged.
            String jsonMsg = messageParser.toPublicCommerceDmJson(dm, receiverIds, receiverBoxType, jdbcKey, logicDbName, pushText);
            writeCommerceGroupMessages(jsonMsg);
        } catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(256).append(this.getClass().getName() + " publicCommerceGroupDm error, msg=").append(
                    dm.toDBJson()).append(", receiverUids=").append(receiverIds).append(
                    ", recievierBoxType=").append(receiverBoxType.value()).append(", jdbcKey").append(jdbcKey).append(
                    ", logicDbName").append(logicDbName), e);

            throw e;
        }
    }

    @Override
    public void addDmBatchNote(DirectMessage dm, List<Long> dmBoxUids, List<Long> pubBoxUids) {
        try {
            String dmBatchNoteMsg = messageParser.toReadDMBatchNoteJson(dm, dmBoxUids, pubBoxUids);

            // The note payload is built even when no note writer is configured; in that case only
            // a warning is logged and nothing is queued.
            if (null != dmBatchNoteWriters) {
                if (log.isDebugEnabled()) {
                    log.debug("addDmBatchNote:" + dmBatchNoteMsg);
                }
                dmBatchNoteWriters.writeMsg(dmBatchNoteMsg);
            } else {
                ApiLogger.warn("directMessageWrite dmBatchMcqWriter is null");
            }
        } catch (Exception e) {
            // Note failures are logged but not rethrown, so the caller's send carries on
            // regardless.
            ApiLogger.error(new StringBuilder(256).append(
                    "DirectMessageMcqWriter addDmBatchNote error, msg=").append(
                    dm.toDBJson()).append(", dmBoxCount=").append(dmBoxUids.size()).append(
                    ", pubBoxSize=").append(pubBoxUids.size()), e);
        }
    }

    /**
     * None of the setters checks for null.
     */
    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    public void setUuidFactory(UuidFactory uuidFactory) {
        this.uuidFactory = uuidFactory;
    }

    public void setCommerceDmsWriters(McqBaseWriter commerceDmsWriters) {
        this.commerceDmsWriters = commerceDmsWriters;
    }

    public void setBatchDmsWriters(McqBaseWriter batchDmsWriters) {
        this.batchDmsWriters = batchDmsWriters;
    }

    public void setLargeGroupDmWriters(McqBaseWriter largeGroupDmWriters) {
        this.largeGroupDmWriters = largeGroupDmWriters;
    }

    public void setDmBatchNoteWriters(McqBaseWriter dmBatchNoteWriters) {
        this.dmBatchNoteWriters = dmBatchNoteWriters;
    }
}
