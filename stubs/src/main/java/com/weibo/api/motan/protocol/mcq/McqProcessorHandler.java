// Stand-in for the RPC framework's MCQ consumer base (outside code): only the members this project calls.
package com.weibo.api.motan.protocol.mcq;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.mcq.McqReader;
import cn.galvevio.api.mcq.McqUtil;

/**
 * Reads queue readKey through an McqReader on its own thread and hands each message to handleMsq.
 * init() calls initMcqWriter(), then the thread runs startExtWork() and reads while
 * McqUtil.isSystemInitSuccess() and getMcqSwitch() hold. Spring: properties readKey and mcqReader,
 * init-method "init".
 */
public abstract class McqProcessorHandler {

    private static final long WAIT_ON_EMPTY_MS = 100;

    private String readKey;
    private McqReader mcqReader;
    private volatile boolean running;

    public abstract void initMcqWriter();

    protected abstract void startExtWork();

    protected abstract void handleMsq(String msg);

    protected boolean getMcqSwitch() {
        return true;
    }

    public void init() {
        initMcqWriter();
        running = true;
        Thread reader = new Thread(getClass().getSimpleName() + "-" + readKey) {
            @Override
            public void run() {
                startExtWork();
                while (running) {
                    readOnce();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void readOnce() {
        try {
            String msg = null;
            if (McqUtil.isSystemInitSuccess() && getMcqSwitch()) {
                msg = mcqReader.read(readKey);
            }
            if (msg == null) {
                Thread.sleep(WAIT_ON_EMPTY_MS);
            } else {
                handleMsq(msg);
            }
        } catch (InterruptedException e) {
            running = false;
        } catch (RuntimeException e) {
            ApiLogger.error(getClass().getSimpleName() + " read queue " + readKey + " error", e);
            try {
                Thread.sleep(WAIT_ON_EMPTY_MS);
            } catch (InterruptedException ie) {
                running = false;
            }
        }
    }

    public void setReadKey(String readKey) {
        this.readKey = readKey;
    }

    public void setMcqReader(McqReader mcqReader) {
        this.mcqReader = mcqReader;
    }
}
