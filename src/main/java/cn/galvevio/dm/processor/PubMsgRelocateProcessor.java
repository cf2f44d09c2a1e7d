/*
 * Runs background relocation of public messages on two fixed-size pools held as static state.
 * submitTask puts a PubMsgRelocateTask on the relocate pool, and a second pool with its own queue
 * is kept for batch copying or deleting of content. init starts a status logger that runs every 30
 * seconds and a daemon controller thread that polls a switch in McqManager. When that switch reads
 * false or the thread is interrupted, the controller shuts the relocate pool down and waits for it
 * to terminate, then does the same for the batch pool, and finally stops the status logger.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 处理发布消息迁移的任务
 */
public class PubMsgRelocateProcessor {

    // 执行公信息迁移任务的线程池
    public static final ThreadPoolExecutor pubMsgrelocateTaskExecutor;
    /**
     * The queue is unbounded and the core and maximum sizes are equal, so the pool never grows
     * beyond coreCount threads and extra tasks wait here instead of being rejected.
     */
    public static final BlockingQueue<Runnable> pubMsgrelocateTaskQueue = new LinkedBlockingQueue<Runnable>();
    
    // 该线程池专用于将达人的公信息复制/删除给/从粉丝
    public static final ThreadPoolExecutor pubMsgContentBatchOperaTaskExecutor;
    public static final BlockingQueue<Runnable> pubMsgContentBatchOperaTaskQueue = new LinkedBlockingQueue<Runnable>();

    private ScheduledExecutorService threadPoolStatPrinter;
    
    static {
        // Each pool gets one thread per available processor, so on an 8-core host each pool runs
        // up to 8 tasks at once.
        int coreCount = Runtime.getRuntime().availableProcessors();
        pubMsgrelocateTaskExecutor = new ThreadPoolExecutor(coreCount, coreCount, 10,
        TimeUnit.SECONDS, pubMsgrelocateTaskQueue);
        
        pubMsgContentBatchOperaTaskExecutor = new ThreadPoolExecutor(coreCount, coreCount, 10,
                TimeUnit.SECONDS, pubMsgContentBatchOperaTaskQueue);
    }

    
    /**
     * Static so callers can submit without an instance; once the controller has shut the relocate
     * pool down, submit throws RejectedExecutionException under the pool's default policy.
     */
    public static void submitTask(long owneruid, long otheruid) {
        ApiLogger.info("PubMsgRelocateProcessor submit task, owneruid: " 
                        + owneruid + ", otheruid: " + otheruid );
        PubMsgRelocateTask newRelocateTask = new PubMsgRelocateTask(owneruid, otheruid);
        pubMsgrelocateTaskExecutor.submit(newRelocateTask);
    }

    public void init() {
        // 启动监控线程
        Runnable printThreadPoolStatRunner = new Runnable() {
            @Override
            public void run() {
                // The four numbers are relocate active threads, relocate queued tasks, batch
                // active threads and batch queued tasks, in that order.
                ApiLogger.info("PubMsgRelocateProcessor thread pool status: " 
                        + pubMsgrelocateTaskExecutor.getActiveCount() 
                        + ", " + pubMsgrelocateTaskQueue.size() 
                        + ", " + pubMsgContentBatchOperaTaskExecutor.getActiveCount() 
                        + ", " + pubMsgContentBatchOperaTaskQueue.size());
            }
        };
        threadPoolStatPrinter = Executors.newSingleThreadScheduledExecutor();
        // First print after 30 seconds, then every 30 seconds until the controller shuts this
        // executor down at the end of its run.
        threadPoolStatPrinter.scheduleAtFixedRate(printThreadPoolStatRunner, 30, 30, TimeUnit.SECONDS);
        
        // 启动控制线程
        Thread t = new Thread() {
            @Override
            public void run() {
                pubMsgRelocateProcessorController();
            }
        };
        // Daemon, so the controller thread alone does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void pubMsgRelocateProcessorController() {
        ApiLogger.info("PubMsgRelocateProcessor start run. Main thread pool size: " 
                + pubMsgrelocateTaskExecutor.getCorePoolSize() 
                + "; MsgContentRelocate thread pool size: " 
                + pubMsgContentBatchOperaTaskExecutor.getCorePoolSize());
        while (true) {
            // Checks the switch every 10 milliseconds.
            safeSleep(10);
            if (!getPubMsgRelocateSwitch() || Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        ApiLogger.info("PubMsgRelocateProcessor is shutting down. thread pool status: " 
                + pubMsgrelocateTaskExecutor.getActiveCount() 
                + ", " + pubMsgrelocateTaskQueue.size() 
                + ", " + pubMsgContentBatchOperaTaskExecutor.getActiveCount() 
                + ", " + pubMsgContentBatchOperaTaskQueue.size());
        // The relocate pool is drained before the batch pool is shut down, so the batch pool still
        // accepts work while any relocate task is running.
        pubMsgrelocateTaskExecutor.shutdown();
        while (!pubMsgrelocateTaskExecutor.isTerminated()) {
            safeSleep(10);
            ApiLogger.info("PubMsgRelocateProcessor is shutting down. thread pool status: " 
                    + pubMsgrelocateTaskExecutor.getActiveCount() 
                    + ", " + pubMsgrelocateTaskQueue.size() 
                    + ", " + pubMsgContentBatchOperaTaskExecutor.getActiveCount() 
                    + ", " + pubMsgContentBatchOperaTaskQueue.size());
        }
        pubMsgContentBatchOperaTaskExecutor.shutdown();
        while (!pubMsgContentBatchOperaTaskExecutor.isTerminated()) {
            safeSleep(10);
            ApiLogger.info("PubMsgRelocateProcessor is shutting down. thread pool status: " 
                    + pubMsgrelocateTaskExecutor.getActiveCount() 
                    + ", " + pubMsgrelocateTaskQueue.size() 
                    + ", " + pubMsgContentBatchOperaTaskExecutor.getActiveCount() 
                    + ", " + pubMsgContentBatchOperaTaskQueue.size());
        }
        // Both pools have terminated here: the final status is logged once.
        ApiLogger.info("PubMsgRelocateProcessor have shut down. thread pool status: " 
                + pubMsgrelocateTaskExecutor.getActiveCount() 
                + ", " + pubMsgrelocateTaskQueue.size() 
                + ", " + pubMsgContentBatchOperaTaskExecutor.getActiveCount() 
                + ", " + pubMsgContentBatchOperaTaskQueue.size());
        threadPoolStatPrinter.shutdown();
    }
    
    protected boolean getPubMsgRelocateSwitch() {
        // Protected so a subclass can supply the switch from another source.
        return McqManager.PUBMSG_RELOCATE_SWITCH.get();
    }
    
    protected void safeSleep(int millis) {
        try {
            // An interrupt during the sleep ends it early and is not rethrown.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
