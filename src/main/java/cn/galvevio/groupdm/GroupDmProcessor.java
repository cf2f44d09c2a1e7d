/*
 * Delivers one group message to a filtered set of receivers in a fixed order: filtering, the
 * stored index insert, the cached index lists, the conversation counters, then the webim, push and
 * batch-note notices. Only a failed index insert stops the run, after writing a redo log line.
 * Each later step logs its own error and lets the rest go on. Collaborators are injected through
 * the setters before process is called. A null block service or notice writer makes process skip
 * that step.
 */
package cn.galvevio.groupdm;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.dao.CommerceGroupDmDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.GroupMessageWriter;
import cn.galvevio.dm.processor.MCQMessageParser;
import cn.galvevio.dm.processor.McqManager;
import cn.galvevio.dm.service.DMBlockService;
import cn.galvevio.groupdm.storage.GroupConversationCountStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Delivers one page of a group send (GroupDm) to its receivers: their group inbox index (HBase,
 * and the Redis copy of it where one is cached), their conversation counters, then the webim
 * notice, the mobile push and the batch note, as the other writers send them. The content itself
 * was queued by the servlet and is stored by the batch consumer.
 */
public class GroupDmProcessor {

    private CommerceGroupDmDao groupDmDao;
    private GroupIdxRedis idxRedis;
    private GroupConversationCountStorage groupConversationCountStorage;
    private DMBlockService dmBlockService;
    private MCQMessageParser messageParser;
    private McqBaseWriter webimMcqWriter;
    private McqBaseWriter mobileMcqWriter;
    private GroupMessageWriter groupMessageWriter;

    public void process(GroupDm gd) {
        long start = System.currentTimeMillis();
        DirectMessage dm = gd.dm;
        long senderId = dm.getSendId();
        long[] receivers = receivers(gd, senderId);
        // With nobody left after filtering, nothing is written and only the zero-receiver log line
        // is kept.
        if (receivers.length == 0) {
            logDone(gd, 0, start);
            return;
        }
        try {
            // The stored insert comes first, so the cache, counters and notices are touched only
            // for a message whose index exists. On failure the method returns without logDone, and
            // the redo line is the only record.
            groupDmDao.batchInsert(dm, receivers);
        } catch (Exception e) {
            ApiLogger.error("GroupDmProcessor index insert error, dmid=" + dm.id + ", receivers=" + receivers.length, e);
            ApiLogger.logRedo(new StringBuilder("redo_group_dm:dmid=").append(dm.id).append(",sender=").append(senderId), e);
            return;
        }
        updateRedisIdx(receivers, senderId, dm.id);
        try {
            // Each receiver's conversation count with the sender grows by one. A failure here is
            // logged and does not hold back the notices.
            groupConversationCountStorage.addConversationCountMulti(receivers, senderId, 1);
        } catch (Exception e) {
            ApiLogger.error("GroupDmProcessor counter error, dmid=" + dm.id, e);
        }
        notice(gd, receivers);
        logDone(gd, receivers.length, start);
    }

    /** The page's receivers, without the sender, the ignored ones and, if asked, those who block the sender. */
    private long[] receivers(GroupDm gd, long senderId) {
        // For example, recvUids [5, 7, 0, 9] with sender 7 and ignoreIdxUids [9] gives [5]. The
        // order of recvUids is kept, and a uid listed twice is kept twice.
        Set<Long> ignore = new HashSet<Long>();
        if (gd.ignoreIdxUids != null)
            for (long uid : gd.ignoreIdxUids)
                ignore.add(uid);
        List<Long> list = new ArrayList<Long>();
        if (gd.recvUids != null) {
            for (long uid : gd.recvUids) {
                if (uid <= 0 || uid == senderId || ignore.contains(uid))
                    continue;
                // The block check costs one service call per receiver and runs only when the page
                // asks for it and a block service is set.
                if (gd.isCheckBlock && dmBlockService != null && dmBlockService.isInBlockList(uid, senderId))
                    continue;
                list.add(uid);
            }
        }
        long[] arr = new long[list.size()];
        for (int i = 0; i < arr.length; i++)
            arr[i] = list.get(i);
        return arr;
    }

    /** Adds the entry to the cached Redis lists only; a list not cached is loaded from HBase on its next read. */
    private void updateRedisIdx(long[] receivers, long senderId, long dmid) {
        try {
            GroupDmIdx idx = new GroupDmIdx();
            idx.senderId = senderId;
            idx.dmid = dmid;
            // All pushes and trims go through one pipeline and are sent together by sync.
            GroupIdxRedis.JPipeline pipeline = idxRedis.pipelined();
            for (long uid : receivers) {
                // lpushx adds only to a list that already exists. ltrim then keeps the newest
                // MAX_INDEXCOUNT_IN_REDIS entries, indexes 0 to MAX_INDEXCOUNT_IN_REDIS - 1.
                pipeline.lpushx(uid, idx);
                pipeline.ltrim(uid, 0, Constants.MAX_INDEXCOUNT_IN_REDIS - 1);
            }
            pipeline.sync();
        } catch (Exception e) {
            // a stale cache would hide the message: drop the lists so they reload from HBase
            ApiLogger.error("GroupDmProcessor redis index error, dmid=" + dmid, e);
            for (long uid : receivers) {
                // Each delete has its own try, so one failed uid does not stop the deletes for the
                // rest.
                try {
                    idxRedis.del(uid);
                } catch (Exception e1) {
                    ApiLogger.warn("GroupDmProcessor redis del error, uid=" + uid);
                }
            }
        }
    }

    private void notice(GroupDm gd, long[] receivers) {
        DirectMessage dm = gd.dm;
        // Webim takes the receivers as one comma-joined string (for example "5,8"), while the push
        // and the batch note take the list.
        StringBuilder uids = new StringBuilder();
        List<Long> uidList = new ArrayList<Long>(receivers.length);
        for (long uid : receivers) {
            if (uids.length() > 0)
                uids.append(',');
            uids.append(uid);
            uidList.add(uid);
        }
        try {
            // Each notice has its own try, so a failed webim write still lets the push go out.
            // Both are also gated by the McqManager switches.
            if (McqManager.WEBIM_WRITE.get() && webimMcqWriter != null) {
                webimMcqWriter.writeMsg(messageParser.createAddToWebimMsg(dm, uids.toString(), DmBoxType.DM.value(),
                        DmBoxType.NONE.value()));
            }
        } catch (Exception e) {
            ApiLogger.error("GroupDmProcessor webim notice error, dmid=" + dm.id, e);
        }
        try {
            if (McqManager.MOBILE_WRITE.get() && mobileMcqWriter != null) {
                String pushText = gd.pushText;
                // Without a page push text, the push uses the first 50 chars of the body, or ""
                // for a null body.
                if (pushText == null) {
                    pushText = dm.text == null ? "" : dm.text;
                    if (pushText.length() > 50)
                        pushText = pushText.substring(0, 50);
                }
                mobileMcqWriter.writeMsg(messageParser.toSpNewPushJson(dm, uidList, pushText));
            }
        } catch (Exception e) {
            ApiLogger.error("GroupDmProcessor mobile push error, dmid=" + dm.id, e);
        }
        if (groupMessageWriter != null) {
            // The batch note gets all receivers and an empty second list.
            List<Long> none = Collections.emptyList();
            groupMessageWriter.addDmBatchNote(dm, uidList, none);
        }
    }

    private void logDone(GroupDm gd, int delivered, long start) {
        // delivered counts the receivers left after filtering, not the size of recvUids.
        ApiLogger.info("GroupDmProcessor processed dmid=" + gd.dm.id + ", receivers=" + delivered + ", complete=" + gd.complete
                + ", cellUid=" + gd.cellUid + ", cost=" + (System.currentTimeMillis() - start));
    }

    public void destroy() {
        ApiLogger.info("GroupDmProcessor destroy");
    }

    public void setGroupDmDao(CommerceGroupDmDao groupDmDao) {
        this.groupDmDao = groupDmDao;
    }

    public void setIdxRedis(GroupIdxRedis idxRedis) {
        this.idxRedis = idxRedis;
    }

    public void setGroupConversationCountStorage(GroupConversationCountStorage groupConversationCountStorage) {
        this.groupConversationCountStorage = groupConversationCountStorage;
    }

    public void setDmBlockService(DMBlockService dmBlockService) {
        this.dmBlockService = dmBlockService;
    }

    public void setMessageParser(MCQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    public void setWebimMcqWriter(McqBaseWriter webimMcqWriter) {
        this.webimMcqWriter = webimMcqWriter;
    }

    public void setMobileMcqWriter(McqBaseWriter mobileMcqWriter) {
        this.mobileMcqWriter = mobileMcqWriter;
    }

    public void setGroupMessageWriter(GroupMessageWriter groupMessageWriter) {
        this.groupMessageWriter = groupMessageWriter;
    }
}
