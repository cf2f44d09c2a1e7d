/*
 * Records timing for one message's fan-processing job: message id, fan count, start time and a
 * rolling index. It logs elapsed times only for every 30th instance, and also carries a volatile
 * flag and an atomic runner counter that threads can share.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.concurrent.atomic.AtomicInteger;

class ProcessFansSegmentTimeStat{
    /**
     * Shared by every instance, so each new stat takes the next index in the sequence.
     */
    private static AtomicInteger timeStatCounter = new AtomicInteger();
    private static final int outLogInterval = 30;

    static{
        ApiLogger.info("ProcessFansSegmentTimeStat.outLogInterval:" + outLogInterval);
    }

    public final long dmid;
    public final int fansTotalCount;

    public ProcessFansSegmentTimeStat(long dmid, int fansTotalCount){
        // Field initializers run before this constructor body, so index is taken before the reset.
        // When the counter is 100000, the instance gets index 100000 and the counter then restarts
        // at 0.
        if(timeStatCounter.get() >= 100000){
            timeStatCounter.set(0);
        }

        this.dmid = dmid;
        this.fansTotalCount = fansTotalCount;
    }

    public final int index = timeStatCounter.getAndAdd(1);
    public final long startTime = System.currentTimeMillis();
    public volatile boolean isSubmitAllRunnerOver;
    public final AtomicInteger activeRunnerCount = new AtomicInteger();

    public void outTotalTimeDiffLog(){
        // Indexes 0, 30, 60 and so on log; index 31 does not.
        if(index % outLogInterval == 0){
            long overTime = System.currentTimeMillis();
            long diff = overTime - startTime;

            ApiLogger.info(this.getClass().getName() + "; outTimeDiffLog();"
                    + " dm.id:" + dmid + "; time diff:" + diff
                    + "; fansTotalCount:" + fansTotalCount
            );
        }
    }

    public void outTimeDiff4SubRunner(int fansIdSegmentLength, long subRunnerStartTime){
        if(index % outLogInterval == 0){
            long overTime = System.currentTimeMillis();
            long diff = overTime - subRunnerStartTime;
            ApiLogger.info(this.getClass().getName() + "; outTimeDiff4SubRunner();"
                        + " dm.id:" + dmid
                        + "; time diff:" + diff
                        + "; fansIdSegmentLength:" + fansIdSegmentLength
            );
        }
    }
}
