package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.mcq.McqReader;

/**
 * Base of the queue consumers: reads readKey from the queue server on its own thread and hands
 * each message to handleMsq. Nothing is read before setSystemInitSuccess() has been called (by the
 * init servlets once the web application is up) and while getMcqSwitch() is off.
 */
public abstract class McqProcessor {

    private static volatile boolean systemInitSuccess = false;

    /** Pause after each handled message, in milliseconds. */
    protected long waitTimeOnce4HandleSomeMsg = 10;
    /** Pause when the queue is empty or reading is held back, in milliseconds. */
    protected long waitTimeOnEmpty = 100;

    private String readKey;
    private McqReader mcqReader;
    private volatile boolean running;
    private Thread readThread;

    public static void setSystemInitSuccess() {
        systemInitSuccess = true;
    }

    protected boolean isSystemInitSuccess() {
        return systemInitSuccess;
    }

    public void init() {
        startReading();
    }

    protected void startReading() {
        if (readThread != null)
            return;
        running = true;
        readThread = new Thread(getClass().getSimpleName() + "-" + readKey) {
            @Override
            public void run() {
                startExtWork();
                while (running) {
                    readOnce();
                }
            }
        };
        readThread.setDaemon(true);
        readThread.start();
        ApiLogger.info(getClass().getSimpleName() + " start reading queue " + readKey);
    }

    private void readOnce() {
        try {
            if (!isSystemInitSuccess() || !getMcqSwitch()) {
                sleep(waitTimeOnEmpty);
                return;
            }
            String msg = mcqReader.read(readKey);
            if (msg == null) {
                onQueueEmpty();
                sleep(waitTimeOnEmpty);
                return;
            }
            long start = System.currentTimeMillis();
            handleMessage(msg);
            StatLog.incProcessTime(getStatMQReadFlag(), 1, System.currentTimeMillis() - start);
            if (waitTimeOnce4HandleSomeMsg > 0)
                sleep(waitTimeOnce4HandleSomeMsg);
        } catch (Exception e) {
            ApiLogger.error(getClass().getSimpleName() + " read queue " + readKey + " error", e);
            sleep(waitTimeOnEmpty);
        }
    }

    /** Hands one message on; BatchMcqProcessor passes it to handleBatchMsg instead. */
    protected void handleMessage(String msg) {
        handleMsq(msg);
    }

    /** Called when a read finds the queue empty. */
    protected void onQueueEmpty() {
    }

    protected abstract void handleMsq(String msg);

    /** Work started on the reading thread before the first read. */
    protected void startExtWork() {
    }

    protected boolean getMcqSwitch() {
        return McqManager.IS_ALL_READ.get();
    }

    protected String getStatMQReadFlag() {
        return "all_mq_read_" + getClass().getSimpleName();
    }

    protected String getStatMQReadStatFlag() {
        return "all_mq_read_stat_" + getClass().getSimpleName();
    }

    public void destroy() {
        running = false;
        if (readThread != null)
            readThread.interrupt();
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // destroy() interrupts; the loop then sees running == false
        }
    }

    public String getReadKey() {
        return readKey;
    }

    public void setReadKey(String readKey) {
        this.readKey = readKey;
    }

    public void setMcqReader(McqReader mcqReader) {
        this.mcqReader = mcqReader;
    }
}
