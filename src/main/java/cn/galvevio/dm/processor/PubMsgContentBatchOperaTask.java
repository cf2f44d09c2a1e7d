/*
 * Copies a batch of direct-message rows into one message table, or deletes them from it, as a
 * Callable run on an executor. The constructor captures the batch, the target database and table
 * suffix, and the JdbcTemplate. call() first compares how long the task waited against expireTime,
 * then runs one multi-row insert or one IN-list delete, retrying each up to retryTimes. Both
 * limits are read from staticTaskInstance, which init() on a configuration instance must set
 * before any task runs; until then call() hits a NullPointerException, catches it and returns
 * false.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 批量将公信息内容写入到对应的msg库表中，或从中删除
 */
public class PubMsgContentBatchOperaTask  implements Callable<Boolean> {
    
    /**
     * Selects which statement call() runs; a null operaType matches neither branch.
     */
    public static enum OperaType {
        add,
        delete
    }
    
    
    /**
     * In this class the two uids only appear in log messages; the target table comes from dbName
     * and tableSuffix alone.
     */
    private long owneruid;
    private long otheruid;
    
    // 需要处理的内容（有可能add或者delete）
    private List<DirectMessage> operaDmList;
    private OperaType operaType;
    /**
     * Executes every statement; the task never closes or otherwise manages it.
     */
    private JdbcTemplate jt;
    private long createTime;

    /**
     * Filled once in the constructor, so later changes to operaDmList do not show up in the logged
     * ids.
     */
    private List<Long> operaDmIdList; // 只用于打log
    /**
     * dbName and tableSuffix fill $db$ and $suffix$ in both templates: dbName "dm1" with suffix
     * "07" targets dm1.message_07.
     */
    private String dbName;
    private String tableSuffix;
    

    /**
     * Returns false when the task expired in the queue or failed. An operaType that is neither add
     * nor delete does nothing and returns true.
     */
    @Override
    public Boolean call() throws Exception {
        try {
            // A task created at time 1000 and started at 7000 has waited 6000 ms, which exceeds
            // the default 5000, so it is abandoned without touching the database.
            long beginTime = System.currentTimeMillis();
            
            // 排队不做的任务直接抛弃， 不做无意义的任务
            if (beginTime - createTime > staticTaskInstance.expireTime) {
                ApiLogger.warn("pubMsgContentBatchOperaTask task wait for executing too long, so abandoned. owneruid: "
                        + owneruid + ", otheruid: " + otheruid + ", operaType: " + operaType + ", dmids: " 
                        + operaDmIdList.toString() + ", wait time: " + (beginTime - createTime));
                return false;
            }
            
            // Only add and delete do any work.
            boolean ret = true;
            if (OperaType.add == operaType) {
                ret = relocatePubContentIntoDirectMessage();
            } else if (OperaType.delete == operaType) {
                ret = deletePubContentIntoDirectMessage();
            }
            
            // The reported time starts at beginTime, so it covers the database work but not the
            // wait in the queue.
            long endTime = System.currentTimeMillis();
            ApiLogger.info("pubMsgContentBatchOperaTask end process task. Use time: " 
                    + (endTime - beginTime) + ", owneruid: " + owneruid + ", otheruid: " + otheruid
                    + ", operaType: " + operaType + ", dmids: " + operaDmIdList.toString());
            
            return ret;
        } catch (Exception e) {
            // Also reached when staticTaskInstance has not been set.
            ApiLogger.error("pubMsgContentBatchOperaTask process task error, owneruid: " 
                    + owneruid + ", otheruid: " + otheruid + ", dmids:" + operaDmIdList.toString(), e);
            return false;
        }
    }
    

    /**
     * 将公信息内容复制到新的dm表中
     */
    private boolean relocatePubContentIntoDirectMessage() {
        try {
            //拼装sql
            String sql = createContentBatchInsertSql(operaDmList.size());
            
            //拼装参数
            Object[] paramAry = new Object[8 * operaDmList.size()];
            // Message k fills slots 8k to 8k+7, so the second message starts at index 8.
            int index = 0;
            for (DirectMessage dm : operaDmList) {
                // The eight values must follow the column order in SAVE_DIRECT_MESSAGE: msgid,
                // senderid, recipientid, msg_content, ctime, appid, ip, props.
                paramAry[index++] = dm.id; // dm的值
                paramAry[index++] = dm.sender_id_db; // 发送者id号
                paramAry[index++] = dm.recipient_id_db; // 接收者uid号
                paramAry[index++] = dm.text;
                // A null created_at throws here, and the RuntimeException handler below returns
                // false.
                paramAry[index++] = new Timestamp(dm.created_at.getTime());
                paramAry[index++] = CommonUtil.unsignedIntToLong(dm.postSource.id);
                paramAry[index++] = CommonUtil.unsignedIntToLong(dm.ip);
                paramAry[index++] = dm.getProps();
            }
            
            //执行
            int count = 0;
            // Success is tracked apart from count because with insert ignore a batch of rows that
            // all exist already returns 0 and still counts as a success.
            boolean succeeded = false;
            // Makes at most retryTimes attempts, 10 ms apart; a retryTimes of 0 makes none. The
            // method returns false when no attempt succeeded.
            for (int i = 0; i < staticTaskInstance.retryTimes; i++) {
                try {
                    // The whole batch is sent as one statement, so each attempt inserts all rows
                    // or reports one failure.
                    count = jt.update(sql, paramAry);
                    succeeded = true;
                    break;
                } catch (Exception e) {
                    ApiLogger.error("pubMsgContentBatchOperaTask RelocatePubContentIntoDirectMessage, jdbc.update exception; "
                            + "sql:" + sql + "; paramAry:" + Arrays.toString(paramAry) + "; owneruid: " + owneruid 
                            +"; otheruid: " + otheruid, e);
                    // An interrupt during the pause is swallowed and the next attempt still runs.
                    try {Thread.sleep(10l);} catch (InterruptedException e1) { }
                }
            }
            // Written after the loop whatever its outcome; count stays 0 when no attempt
            // succeeded.
            ApiLogger.info("pubMsgContentBatchOperaTask RelocatePubContentIntoDirectMessage sucess. relocate count: " + count 
                    + ", need relocate size: " + operaDmList.size() + ", dmids: " 
                    + operaDmIdList.toString() + ", owneruid: " + owneruid + ", otheruid:" + otheruid );
            return succeeded;
        } catch (RuntimeException e) {
            ApiLogger.error("pubMsgContentBatchOperaTask RelocatePubContentIntoDirectMessage error, dmids: " 
                    + operaDmIdList.toString() + ", owneruid: " + owneruid 
                    + ", otheruid:" + otheruid, e);
            return false;
        } catch (Exception e) {
            ApiLogger.error("pubMsgContentBatchOperaTask process task error, dmids: " + operaDmIdList.toString() 
                    + ", owneruid: " + owneruid + ", otheruid:" + otheruid, e);
            return false;
        }
    }
    
    /**
     * Removes the batch with one statement keyed on msgid, so rows are matched only by message id
     * within the table.
     */
    private boolean deletePubContentIntoDirectMessage() {
        try {
            //拼装sql
            String sql = createContentBatchDeleteSql(operaDmList);
            
            //执行
            int count = 0;
            boolean succeeded = false;
            // Same retry rule as the insert; it returns false when no attempt succeeded.
            for (int i = 0; i < staticTaskInstance.retryTimes; i++) {
                try {
                    // No bind parameters are passed because the ids are already written into the
                    // IN list.
                    count = jt.update(sql);
                    succeeded = true;
                    break;
                } catch (Exception e) {
                    ApiLogger.error("pubMsgContentBatchOperaTask deletePubContentIntoDirectMessage, jdbc.update exception; "
                            + "sql:" + sql + "; owneruid: " + owneruid +"; otheruid: " + otheruid, e);
                    try {Thread.sleep(10l);} catch (InterruptedException e1) { }
                }
            }

            ApiLogger.info("pubMsgContentBatchOperaTask deletePubContentIntoDirectMessage sucess. delete count: " + count 
                    + ", need delete size: " + operaDmList.size() + ", dmids: " 
                    + operaDmIdList.toString() + ", owneruid: " + owneruid + ", otheruid:" + otheruid );
            return succeeded;
        } catch (RuntimeException e) {
            ApiLogger.error("pubMsgContentBatchOperaTask deletePubContentIntoDirectMessage error, dmids: " 
                    + operaDmIdList.toString() + ", owneruid: " + owneruid 
                    + ", otheruid:" + otheruid, e);
            return false;
        } catch (Exception e) {
            ApiLogger.error("pubMsgContentBatchOperaTask deletePubContentIntoDirectMessage error, dmids: " 
                    + operaDmIdList.toString() + ", owneruid: " + owneruid 
                    + ", otheruid:" + otheruid, e);
            return false;
        }
    }


    /**
     * For size 2 this yields "...values (?,?,?,?,?,?,?,?),(?,?,?,?,?,?,?,?)". The last character
     * is dropped to remove the trailing comma, so size must be at least 1. "insert ignore" skips
     * rows that collide on a key, so repeating a batch does not fail.
     */
    private String createContentBatchInsertSql(int size) {
        // Only the placeholders change; the column list and the "values " tail are kept, and the
        // row groups are appended after them.
        String sql = SAVE_DIRECT_MESSAGE
                .replace("$db$", dbName).replace("$suffix$", tableSuffix);
        StringBuilder sqlBuilder = new StringBuilder(sql);
        for(int i = 0; i < size; i++) {
            sqlBuilder.append("(?,?,?,?,?,?,?,?),");
        }
        sqlBuilder = sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        return sqlBuilder.toString();
    }
    
    /**
     * The ids are numeric and written directly into the IN list. An empty list makes setLength(-1)
     * throw, which the caller catches and turns into false.
     */
    private String createContentBatchDeleteSql(List<DirectMessage> dmList) {
        // An input of ids 11 and 12 builds "11,12," here; setLength then cuts it to "11,12".
        StringBuilder builder = new StringBuilder();
        for(DirectMessage dm: dmList) {
            builder.append(dm.id).append(",");
        }
        builder.setLength(builder.length() - 1);      
        
        String sql = DELETE_DIRECT_MESSAGE
                .replace("$db$", dbName).replace("$suffix$", tableSuffix)
                .replace("$in$", builder.toString());
        return sql;
    }


    /**
     * operaDmList must be non-null, since the id loop below iterates over it and would throw from
     * the constructor.
     */
    public PubMsgContentBatchOperaTask(long owneruid, long otheruid, List<DirectMessage> operaDmList, OperaType operaType,
            JdbcTemplate jt, String dbName, String tableSuffix) {
        this.owneruid = owneruid;
        this.otheruid = otheruid;
        this.operaDmList = operaDmList;
        this.operaType = operaType;
        this.jt = jt;
        this.dbName = dbName;
        this.tableSuffix = tableSuffix;
        // The expiry clock starts at construction, so time spent waiting in the executor queue
        // counts against expireTime.
        this.createTime = System.currentTimeMillis();
        
        // 只用于打log
        this.operaDmIdList = new ArrayList<Long>();
        for (DirectMessage dm : operaDmList) {
            operaDmIdList.add(dm.id);
        }
    }


    /**
     * The no-arg instance only holds configuration. init() publishes it as staticTaskInstance,
     * whose expireTime and retryTimes every task reads.
     */
    public PubMsgContentBatchOperaTask() { }
    
    /**
     * A later init() on another instance replaces the shared one. Tasks read the limits when
     * call() runs, not when they are built, so a replacement also affects tasks already waiting in
     * the queue.
     */
    public void init() {
        staticTaskInstance = this;
    }
    
    public void setExpireTime(long expireTime) {
        // Configured in seconds and stored in milliseconds: 5 becomes 5000.
        this.expireTime = expireTime * 1000l;
    }

    /**
     * The number of attempts: 3 allows up to three updates, with a 10 ms pause after each failed
     * one.
     */
    public void setRetryTimes(long retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Shared by all tasks; instances built with the task constructor never set it.
     */
    public static PubMsgContentBatchOperaTask staticTaskInstance;
    /**
     * Defaults that apply when the setters are not called: 5000 ms of allowed queue wait and 3
     * attempts.
     */
    protected long expireTime = 5000l;
    protected long retryTimes = 3l;
    private final String SAVE_DIRECT_MESSAGE = "insert ignore into $db$.message_$suffix$ "
            + "(msgid, senderid, recipientid, msg_content, ctime, appid, ip, props) values ";
    /**
     * $in$ receives the comma-joined ids built by createContentBatchDeleteSql.
     */
    private final String DELETE_DIRECT_MESSAGE = "delete from $db$.message_$suffix$ where msgid in ($in$) ";

}
