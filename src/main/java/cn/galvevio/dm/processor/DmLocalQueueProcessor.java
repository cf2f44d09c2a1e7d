/*
 * Appends attachment file ids and the sender uid to a prepared log line, then writes it with
 * LogUtil.scribeMcq on one background thread. Tasks run one at a time in the order they were
 * added. addTask returns as soon as the task is queued.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.util.LogUtil;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finishes scribe lines of messages with attachments off the reading thread: the file ids are
 * appended to the line, which then goes to the scribe log.
 */
public class DmLocalQueueProcessor {

    /**
     * Executors.newSingleThreadExecutor makes a non-daemon thread, so destroy must be called at
     * shutdown or the thread keeps running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void addTask(final String scribeLine, final Set<Long> fids, final long senderUid) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, line "a=>1," with fids {7, 9} and sender 5 gives
                    // "a=>1,fids=>7|9,sender=>5". The order of the ids follows the set's iteration
                    // order.
                    StringBuilder line = new StringBuilder(scribeLine);
                    line.append("fids=>");
                    boolean first = true;
                    for (Long fid : fids) {
                        if (!first)
                            line.append('|');
                        line.append(fid);
                        first = false;
                    }
                    line.append(",sender=>").append(senderUid);
                    LogUtil.scribeMcq(line.toString());
                } catch (Exception e) {
                    // A failure, including a null fids set, is only logged. The worker thread
                    // stays alive for the next task.
                    ApiLogger.error("DmLocalQueueProcessor task error, line=" + scribeLine, e);
                }
            }
        });
    }

    public void destroy() {
        // Tasks already queued still run, but addTask after this call is rejected with
        // RejectedExecutionException.
        executor.shutdown();
    }
}
