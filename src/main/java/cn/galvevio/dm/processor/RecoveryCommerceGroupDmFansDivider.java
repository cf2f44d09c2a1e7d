/*
 * Recovery variant of the commerce group divider; each runner it builds requeues a commerce
 * message for its fan segment, one fan at a time.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.DmBoxType;

import java.util.List;

public class RecoveryCommerceGroupDmFansDivider extends CommerceGroupDmFansDivider {

    protected Runnable createProcessFansSegmentRunner(final List<Long> fansIdList, final DmBoxType receiverBoxType, final String jdbcKey, final String logicDbName, final String pushText, final ProcessFansSegmentTimeStat timeStat){
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                for (Long fansId : fansIdList) {
                    // A fan for whom validReceiveGroupDm returns false is skipped, and a warning
                    // is logged.
                    boolean canSend = validReceiveGroupDm(sendUser.getUid(), fansId);
                    if (!canSend) {
                        ApiLogger.warn(this.getClass().getName() + "; group dm un-send cause block list; sender:" + sendUser.getUid()
                                + "; fans:" + fansId + "; dm.id:" + dm.id);
                        continue;
                    }
                    try {
                        // Each fan is queued separately, with its single id as the receiverIds
                        // string.
                        requestServlet.directMessageWriter.publicCommerceGroupDm(dm, String.valueOf(fansId), receiverBoxType, jdbcKey, logicDbName, pushText);
                    } catch (Exception e) {
                        // A failure for one fan is logged and the loop moves on to the next fan.
                        ApiLogger.error(this.getClass().getName() + "; setFansSegment2Mcq() exception; dm.id:" + dm.id + "; fansid:" + fansId + "; receiverBoxType:" + receiverBoxType + "; jdbcKey:" + jdbcKey + "; logicDbName:" + logicDbName, e);
                    }
                }

                // Timing is reported once, after the whole segment has been handled.
                outTimeDiff4SubRunner(timeStat, fansIdList.size(), startTime);
            }
        };

        return runner;
    }
}
