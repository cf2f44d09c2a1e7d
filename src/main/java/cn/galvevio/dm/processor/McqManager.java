/*
 * Holds process-wide on/off flags as static AtomicBooleans, so any thread can read or flip one
 * without locking and sees the latest value. McqProcessor's default getMcqSwitch reads IS_ALL_READ
 * before every queue read, and isUpdateDB reads UPDATE_DB.
 */
package cn.galvevio.dm.processor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide switches of the queue writers and readers. Recovery mode turns some of them off.
 */
public class McqManager {

    /**
     * McqProcessor.getMcqSwitch returns this by default; while it is false, each consumer that
     * keeps that default sleeps waitTimeOnEmpty instead of reading.
     */
    public static final AtomicBoolean IS_ALL_READ = new AtomicBoolean(true);
    public static final AtomicBoolean READ_WEBIM_MCQ = new AtomicBoolean(true);
    public static final AtomicBoolean READ_SEARCH_MCQ = new AtomicBoolean(true);

    /**
     * Read through isUpdateDB below.
     */
    public static final AtomicBoolean UPDATE_DB = new AtomicBoolean(true);
    public static final AtomicBoolean UPDATE_COUNTER = new AtomicBoolean(true);
    public static final AtomicBoolean HANDLER_ENABLE = new AtomicBoolean(true);
    public static final AtomicBoolean FIREHOSE_PROCESS = new AtomicBoolean(true);
    public static final AtomicBoolean NOTICE_PROCESS = new AtomicBoolean(true);
    public static final AtomicBoolean WEBIM_WRITE = new AtomicBoolean(true);
    public static final AtomicBoolean CREDIT_WRITE = new AtomicBoolean(true);
    public static final AtomicBoolean SEARCH_WRITE = new AtomicBoolean(true);
    public static final AtomicBoolean MOBILE_WRITE = new AtomicBoolean(true);
    public static final AtomicBoolean WESYNC_WRITE = new AtomicBoolean(true);
    public static final AtomicBoolean DOUBLE_VERIFY = new AtomicBoolean(true);
    public static final AtomicBoolean PRINT_SCRIBE_LOG = new AtomicBoolean(true);
    public static final AtomicBoolean MB_WRITE_SUB_GROUP_MCQ_DM = new AtomicBoolean(true);
    public static final AtomicBoolean PUBMSG_RELOCATE_SWITCH = new AtomicBoolean(true);
    /**
     * The only flag that starts off; every other flag here starts on.
     */
    public static final AtomicBoolean WHITE_NOT_PROCESS_COUNT = new AtomicBoolean(false);

    /**
     * Whether consumers write to the databases (off only to drain queues without storing).
     */
    public static boolean isUpdateDB() {
        return UPDATE_DB.get();
    }
}
