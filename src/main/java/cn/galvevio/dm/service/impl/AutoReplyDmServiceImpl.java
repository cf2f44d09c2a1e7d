/*
 * Stores auto-reply direct messages as public-box messages: the incoming side goes to the
 * recipient's public box, and the other box types are set to NONE. Database writes and the public
 * storage update run only when McqManager.isUpdateDB() is true. The public total counter is
 * incremented either way, and its errors are logged rather than thrown.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.McqManager;
import cn.galvevio.dm.storage.impl.BaseStorage.UpdateType;
import cn.galvevio.dm.util.CommonUtil;

public class AutoReplyDmServiceImpl extends DirectMessageNewServiceImpl {

    @Override
    public DirectMessage saveDirectMessage(DirectMessage dm) {
        long startTime = System.currentTimeMillis();
        int bitMap = 0;
        int code = 0;
        // Box types are written onto the caller's own object, so the caller sees them after the
        // call.
        dm.content_box_type = DmBoxType.NONE.value();
        dm.receiver_box_type = DmBoxType.PUB.value();
        dm.sender_box_type = DmBoxType.NONE.value();
        DirectMessage result = dm;
        if (McqManager.isUpdateDB()) {
            result = directMessageNewDao.saveDirectMessage(dm);
            // A failed database save returns null before the public storage or the counter is
            // touched.
            if (result == null) {
                return null;
            }
            withPubStorage.update(dm.recipient.id, dm.sender.id, dm.id, UpdateType.add);
        }

        try {
            dmPubCounterService.incrTotalCount(dm.recipient.id);
        } catch (Exception e) {
            ApiLogger.error("AutoReplyServiceImpl incrTotal error" + e);
        }
        CommonUtil.printTimeLog(startTime, 500L, "AutoReplyDmServiceImpl saveDirectMessage, cost time=",
            64);
        CommonUtil.printErrorBitMap(bitMap, code, "AutoReplyDmServiceImpl saveDirectMessage dmid=" + dm.id);
        return dm;
    }

    @Override
    public void saveDevReply(DirectMessage replyDm, DirectMessage originalDm) {
        long start = System.currentTimeMillis();
        try {
            replyDm.content_box_type = DmBoxType.NONE.value();
            replyDm.receiver_box_type = DmBoxType.NONE.value();
            // The reply is marked as public on the sender side. The original is marked as public
            // on the receiver side, the same way saveDirectMessage marks an incoming message.
            replyDm.sender_box_type = DmBoxType.PUB.value();

            originalDm.content_box_type = DmBoxType.NONE.value();
            originalDm.receiver_box_type = DmBoxType.PUB.value();
            originalDm.sender_box_type = DmBoxType.NONE.value();

            if (McqManager.isUpdateDB()) {
                // The results of these saves are not checked; the counter step runs either way.
                directMessageNewDao.saveDirectMessage(replyDm);
                directMessageNewDao.saveDirectMessage(originalDm);
            }

            // This compares user ids, so the increment is skipped whenever sender and recipient are
            // the same user.
            if (originalDm.sender.id != originalDm.recipient.id) {
                dmPubCounterService.incrTotalCount(originalDm.recipient.id);
            }

            long end = System.currentTimeMillis();
            if (end - start > 500L) {
                ApiLogger.warn("AutoReplyServiceImpl saveDevReply slow, cost " + (end - start));
            }
        } catch (Exception e) {
            ApiLogger.error("AutoReplyServiceImpl saveDevReply error, originalDmid=" + originalDm.id + ",replyDmid="
                + replyDm.id);
        }
    }

}
