package cn.galvevio.dm.processor;

/**
 * Base of the batch queue consumers: like McqProcessor, but every message goes to handleBatchMsg
 * with one PushTextLocalCount kept by the reading thread; when the queue runs empty with push
 * receivers still gathered, handleBatchMsg(null, count) lets the consumer send them.
 */
public abstract class BatchMcqProcessor extends McqProcessor {

    private static volatile boolean batchSystemInitSuccess = false;

    private final PushTextLocalCount count = new PushTextLocalCount();

    public static void setSystemInitSuccess() {
        batchSystemInitSuccess = true;
    }

    @Override
    protected boolean isSystemInitSuccess() {
        return batchSystemInitSuccess;
    }

    @Override
    protected void handleMessage(String msg) {
        handleBatchMsg(msg, count);
    }

    @Override
    protected void onQueueEmpty() {
        if (count.dm != null && !count.getUids().isEmpty())
            handleBatchMsg(null, count);
    }

    public abstract void handleBatchMsg(String dmMsg, PushTextLocalCount count);
}
