/*
 * Takes batches of contact changes and writes them to the database through a fixed thread pool,
 * spilling to a dated local file when the pool's queue is nearly full. A single producer thread
 * reads that file back line by line, parses each line into a batch and submits it, so spilled work
 * is replayed later. Its position is saved as "fileName,lineCount" in a record file, so a restart
 * resumes where it stopped. A daily scheduled task switches to a new write file, and a shutdown
 * hook writes unstarted tasks back to the file. The pool queue doubles as the lock that guards the
 * threshold check and the writer swap, and the setters must run before init.
 */
package cn.galvevio.user.contact.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.user.contact.contacts.UserContactLogType;
import cn.galvevio.user.contact.dao.UserContactDao;
import cn.galvevio.user.contact.model.UserContactBatchProcessModel;
import cn.galvevio.user.contact.service.UserContactLogService;
import cn.galvevio.user.contact.util.UserContactCommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class UserContactProcessor {
    /**
     * Bounded work queue of the pool, created in init with capacity queueSize; it is also the
     * monitor shared by execute and RenameWriter.
     */
    private LinkedBlockingQueue<Runnable> queue;
    /**
     * Entry point for new batches; init must have run, or queue is null and the synchronized block
     * throws.
     */
    public void execute(UserContactBatchProcessModel userContactBatchProcessModel) {
        /**
         * 这里需要加锁，保证判断队列剩余空间和提交任务之间队列状态不被其他线程改变，
         * 使阈值判断与真实的运行状态保持一致
         */
        synchronized (queue) {
            //队列剩余空间不足阈值时，写入本地文件，由读取线程稍后回放
            if (queue.size() >= queueSize - threshold) {
                // With queueSize 1000 and threshold 20, a batch spills once 980 or more tasks are
                // waiting.
                writeToFile(userContactBatchProcessModel);
            } else {
                // The queue still has free slots here, so the pool accepts the task rather than
                // rejecting it.
                executor.execute(new UserContactDbTask(userContactBatchProcessModel));
            }
        }
    }

    /**
     * Builds the pool, schedules the daily file switch, registers the shutdown hook, opens today's
     * write file and picks the read file and skip count from the record file, then starts the
     * single producer thread.
     */
    public void init() {
        queue = new LinkedBlockingQueue<>(queueSize);
        // Core and max sizes are equal, so exactly threadNumber workers drain the bounded queue.
        executor = new ThreadPoolExecutor(threadNumber, threadNumber, 0L, TimeUnit.MILLISECONDS, queue);

        // The first switch runs at 00:02 on the next day and then every renameWriteFileThreshold
        // milliseconds.
        UserContactCommonUtil.taskExecutor.scheduleAtFixedRate(new RenameWriter(), getRenameWriteFileDelay(), renameWriteFileThreshold, TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Clearing both flags parks the producer and makes workers wait after their
                // current batch, so no new tasks are taken before flushToFile drains the queue.
                USER_CONCATCT_PROCESS.set(false);
                READ_USER_CONCATCT_DATA.set(false);
                executor.shutdown();
                flushToFile();
            }
        });
        // The name is fileName plus a yyyyMMdd suffix; fileDir is used as a plain prefix.
        File writeFile = new File(fileDir + fileName + "." + format.format(new Date()));
        try {
            if (!writeFile.exists()) {
                writeFile.createNewFile();
            }
            currentWriteFileName = writeFile.getName();
            // Opens in append mode with autoflush, so lines written before a restart are kept.
            printWriter = new PrintWriter(new FileWriter(writeFile, true), true);
            String recode = readRecodeLog();
            if (StringUtils.isBlank(recode)) {
                reader = new BufferedReader(new FileReader(writeFile));
                currentReadFileName = currentWriteFileName;
            } else {
                String[] arr = recode.split(",");
                File temp = new File(fileDir + arr[0]);
                if (!temp.exists()) { //避免文件不存在的情况出现。
                    reader = new BufferedReader(new FileReader(writeFile));
                    currentReadFileName = currentWriteFileName;
                } else {
                    reader = new BufferedReader(new FileReader(temp));
                    // The producer skips this many lines of the recorded file before submitting
                    // again.
                    seekLine = Integer.parseInt(arr[1]);
                    currentReadFileName = temp.getName();
                }
            }
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug("currentWriteFileName=" + currentWriteFileName + ",currentReadFileName=" + currentReadFileName);
            }
            //该任务为单任务，不能启多线程，否则会出现线程不安全问题
            new UserContactProduerTask().start();
        } catch (IOException e) {
            ApiLogger.error("UserContactProcessor init error");
            // Startup fails outright if the files cannot be opened.
            throw new RuntimeException(e);
        }
    }

    public void destroy() {
        USER_CONCATCT_PROCESS.set(false);
        READ_USER_CONCATCT_DATA.set(false);
    }

    /**
     * Runs from the shutdown hook: it removes tasks that no worker has started, appends each batch
     * as JSON to the current write file, saves the read position, then closes the writer.
     */
    private void flushToFile() {
        try {
            UserContactDbTask userContactDbTask;
            // The cast holds because both submit paths only enqueue UserContactDbTask.
            while ((userContactDbTask = (UserContactDbTask) queue.poll()) != null) {
                printWriter.println(userContactDbTask.getUserContactBatchProcessModel().toJson());
            }
            writeRecode(currentReadFileName + "," + currentPos);
        } catch (Exception e) {
            ApiLogger.error("flushToFile error", e);
        } finally {
            if (printWriter != null) {
                printWriter.flush();
                printWriter.close();
            }
        }
    }

    /**
     * Returns the first line of the record file, or null when the file is missing or unreadable.
     */
    private String readRecodeLog() {
        BufferedReader indexReader = null;
        String line = null;
        try {
            File recodeFile = new File(fileDir + recodeFileName);
            if (recodeFile.exists()) {
                indexReader = new BufferedReader(new FileReader(recodeFile));
                line = indexReader.readLine();
            }
        } catch (Exception e) {
            ApiLogger.error("readRecodeLog error", e);
        } finally {
            if (indexReader != null) {
                try {
                    indexReader.close();
                } catch (IOException e) {
                    ApiLogger.error("readRecodeLog error", e);
                }
            }
        }
        return line;
    }

    /**
     * Overwrites the record file with a single line, so only the latest position is kept.
     */
    private void writeRecode(String line) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new File(fileDir + recodeFileName));
            writer.println(line);
            writer.close();
        } catch (FileNotFoundException e) {
            ApiLogger.error("writeRecode error", e);
        }
    }

    /**
     * Called under the queue lock from execute, so RenameWriter cannot swap the writer mid-write.
     */
    private void writeToFile(UserContactBatchProcessModel userContactBatchProcessModel) {
        printWriter.println(userContactBatchProcessModel.toJson());
        printWriter.flush();
    }

    /**
     * 任务执行者，读取日志和执行任务分别受{@linkplain UserContactProcessor#READ_USER_CONCATCT_DATA} 和 {@linkplain UserContactProcessor#USER_CONCATCT_PROCESS}控制
     */
    public class UserContactProduerTask extends Thread {

        @Override
        public void run() {
            String line = null;
            while (true) {
                try {
                    // The line is read before the pause check, so while reading is paused it is
                    // held and processed after resuming.
                    line = reader.readLine();
                    while (!READ_USER_CONCATCT_DATA.get()) {
                        waitForAMinute();
                    }
                    // Skips lines already processed before a restart: with seekLine 300, the first
                    // 300 lines only raise currentPos. Each end-of-file read during the skip
                    // lowers seekLine by one instead.
                    if (currentPos < seekLine) {
                        if (line == null) {
                            seekLine--;
                        } else {
                            currentPos++;
                        }
                        continue;
                    }
                    if (line == null) {
                        try {
                            if (!StringUtils.equals(currentReadFileName, currentWriteFileName)) {
                                reader.close();
                                File file = new File(fileDir + currentWriteFileName);
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                reader = new BufferedReader(new FileReader(file));
                                currentReadFileName = currentWriteFileName;
                                currentPos = 0;
                                seekLine = 0;
                                writeRecode(currentReadFileName + "," + currentPos);
                            } else {
                                waitForAMinute();
                            }
                        } catch (Exception e) {
                            ApiLogger.error("UserContactProduerTask error", e);
                        }
                        continue;
                    }

                    if (ApiLogger.isDebugEnabled()) {
                        ApiLogger.debug("UserContactProduerTask read:" + line);
                    }
                    try {
                        UserContactBatchProcessModel userContactBatchProcessModel = new UserContactBatchProcessModel(line);
                        UserContactDbTask task = new UserContactDbTask(userContactBatchProcessModel);

                        // Back-pressure: with defaults the producer waits while 990 or more tasks
                        // are queued, so between 980 and 989 it can still submit while execute
                        // already spills.
                        while (queue.size() >= queueSize - threshold / 2) {
                            waitForAMinute();
                        }
                        executor.execute(task);
                        currentPos++;
                        if (currentPos % recodeFactor == 0) {
                            writeRecode(currentReadFileName + "," + currentPos);
                        }
                    } catch (Exception e) {
                        // A line that fails to parse or submit is still counted, so the saved
                        // position stays aligned with file lines.
                        currentPos++;
                        ApiLogger.error("read user contact line error:" + line, e);
                    }
                } catch (IOException e) {
                    ApiLogger.error("UserContactProduerTask error", e);
                    waitForAMinute();
                }
            }
        }
    }

    /**
     * Applies one batch: inserts, updates, time updates and deletes, each followed by a change log
     * entry, then the contact info if present.
     */
    public class UserContactDbTask implements Runnable {
        private UserContactBatchProcessModel userContactBatchProcessModel;

        public UserContactDbTask(UserContactBatchProcessModel userContactBatchProcessModel) {
            this.userContactBatchProcessModel = userContactBatchProcessModel;
        }

        @Override
        public void run() {
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug("UserContactDbTask task:" + userContactBatchProcessModel.toJson());
            }
            long start = System.currentTimeMillis();
            long uid = userContactBatchProcessModel.getUid();

            int insert = 0;
            int update = 0;
            int updateTime = 0;
            int delete = 0;

            // Null or empty lists are skipped, and their counts stay 0 in the slow-task warning.
            if (userContactBatchProcessModel.getInsertList() != null && !userContactBatchProcessModel.getInsertList().isEmpty()) {
                userContactDao.saveUserContacts(uid, userContactBatchProcessModel.getInsertList());
                userContactLogService.userContactUpdateLog(uid, userContactBatchProcessModel.getInsertList(), UserContactLogType.INSERT_CONTACT);
                insert = userContactBatchProcessModel.getInsertList().size();
            }
            if (userContactBatchProcessModel.getUpdateList() != null && !userContactBatchProcessModel.getUpdateList().isEmpty()) {
                userContactDao.updateUserContact(uid, userContactBatchProcessModel.getUpdateList());
                userContactLogService.userContactUpdateLog(uid, userContactBatchProcessModel.getUpdateList(), UserContactLogType.INSERT_AND_DELETE_CONTACT);
                update = userContactBatchProcessModel.getUpdateList().size();
            }
            if (userContactBatchProcessModel.getUpdateTimeList() != null && !userContactBatchProcessModel.getUpdateTimeList().isEmpty()) {
                userContactDao.updateUserContactTime(uid, userContactBatchProcessModel.getUpdateTimeList());
                userContactLogService.userContactUpdateLog(uid, userContactBatchProcessModel.getUpdateTimeList(), UserContactLogType.UPDATE_CONTACT);
                updateTime = userContactBatchProcessModel.getUpdateTimeList().size();
            }

            if (userContactBatchProcessModel.getDeleteList() != null && !userContactBatchProcessModel.getDeleteList().isEmpty()) {
                userContactDao.deleteUserContact(uid, userContactBatchProcessModel.getDeleteList());
                userContactLogService.userContactUpdateLog(uid, userContactBatchProcessModel.getDeleteList(), UserContactLogType.DELETE_CONTACT);
                delete = userContactBatchProcessModel.getDeleteList().size();
            }
            if (userContactBatchProcessModel.getUserContactInfo() != null) {
                userContactDao.saveUserContactInfo(userContactBatchProcessModel.getUserContactInfo());
            }

            long end = System.currentTimeMillis();
            // Any batch taking over 100 ms is logged with its per-kind counts.
            if (end - start > 100) {
                ApiLogger.warn("UserContactDbTask process too slow,t=" + (end - start) + ",insert=" + insert + ",update=" + update + ",updateTime=" + updateTime + ",delete=" + delete);
            }
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug("UserContactDbTask process cost=" + (end - start));
            }
            // When processing is disabled the worker stays in this loop after finishing, so it
            // takes no further queued tasks.
            while (!USER_CONCATCT_PROCESS.get()) {
                waitForAMinute();
            }
        }

        public UserContactBatchProcessModel getUserContactBatchProcessModel() {
            return userContactBatchProcessModel;
        }
    }

    /**
     * 文件重命名任务
     * 时间跨天时切换到新的写文件
     */
    private class RenameWriter implements Runnable {
        @Override
        public void run() {
            // Runs just after midnight, so the date suffix is the new day.
            File writeFile = new File(fileDir + fileName + "." + format.format(new Date()));
            try {
                if (!writeFile.exists()) {
                    writeFile.createNewFile();
                }
                // The new writer is opened outside the lock to keep the locked section short.
                PrintWriter temp = new PrintWriter(new FileWriter(writeFile, true), true);
                // Updated before the swap; the producer compares it with currentReadFileName to
                // detect that it should move to the new file.
                currentWriteFileName = writeFile.getName();
                synchronized (queue) {
                    PrintWriter oldWriter = printWriter;
                    printWriter = temp;
                    oldWriter.flush();
                    oldWriter.close();
                }
            } catch (Exception e) {
                ApiLogger.error(e);
            }
        }
    }

    /**
     * Sleeps sleepTime milliseconds, 200 by default; an interrupt is logged and ignored.
     */
    private void waitForAMinute() {
        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
            ApiLogger.error("waitForAMinute error", e);
        }
    }

    /**
     * Milliseconds until 00:02:00 local time tomorrow, for example 3,720,000 at 23:00; the Date
     * constructor rolls day+1 over month and year ends.
     */
    private long getRenameWriteFileDelay() {
        Date date = new Date();
        Date expireDate = new Date(date.getYear(), date.getMonth(), date.getDate() + 1, 0, 2, 0);
        return (expireDate.getTime() - System.currentTimeMillis());
    }

    public void setUserContactDao(UserContactDao userContactDao) {
        this.userContactDao = userContactDao;
    }

    public void setThreadNumber(int threadNumber) {
        this.threadNumber = threadNumber;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRecodeFileName(String recodeFileName) {
        this.recodeFileName = recodeFileName;
    }

    /**
     * Used by every wait loop in the producer and the workers.
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Must be positive, since the producer uses it as a modulus.
     */
    public void setRecodeFactor(int recodeFactor) {
        this.recodeFactor = recodeFactor;
    }

    /**
     * Needs a trailing separator when not empty, because names are appended directly.
     */
    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    public void setUserContactLogService(UserContactLogService userContactLogService) {
        this.userContactLogService = userContactLogService;
    }

    /**
     * Gives the date suffix of the write file, for example user_contact.20240101 with the default
     * name.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    private String recodeFileName = ".user_contact_recode";
    private String fileName = "user_contact";
    private String fileDir = "";
    /**
     * 最新写文件
     */
    private String currentWriteFileName = "";
    /**
     * 最新读文件
     */
    private String currentReadFileName = "";

    /**
     * One day in milliseconds, used as the period of the file switch.
     */
    private int renameWriteFileThreshold = 86400000;

    /**
     * Must be set before init, which sizes the pool from it.
     */
    private int threadNumber = 10;
    private ThreadPoolExecutor executor;

    private UserContactDao userContactDao;

    private UserContactLogService userContactLogService;
    /**
     * 是否读数据
     */
    private AtomicBoolean READ_USER_CONCATCT_DATA = new AtomicBoolean(true);
    /**
     * 是否执行线程
     */
    private AtomicBoolean USER_CONCATCT_PROCESS = new AtomicBoolean(true);
    /**
     * 运行状态下线程休息时间
     */
    private int sleepTime = 200;
    /**
     * 线程池等待队列的容量
     */
    private int queueSize = 1000;
    /**
     * 每处理这么多行记录一次进度，避免每次都写记录文件
     */
    private int recodeFactor = 100;
    /**
     * 当前读文件的行进度
     */
    private long currentPos = 0;
    /**
     * 启动时需要跳过的已处理行数
     */
    private long seekLine = 0;
    /**
     * Reader of the current read file; only the producer thread reassigns it after init.
     */
    private BufferedReader reader;
    /**
     * Appending writer for the current write file; execute, RenameWriter and flushToFile all write
     * through it.
     */
    private PrintWriter printWriter;
    /**
     * 队列预留空间的阈值
     */
    public static int threshold = 20;//定义阈值   用于判断外部是否需要缓存到本地文件

    public static void main(String[] args) throws IOException {
    }

}
