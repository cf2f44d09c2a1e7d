/*
 * Keeps a user's messages in a per-user table, with one row per uid, sender and type, and at most
 * MSG_STORE_LIMIT_PER_TYPE rows for each uid and type. saveNewMsg first checks whether the row
 * exists. It updates the row if found, otherwise inserts, and also inserts when the update changes
 * nothing. It then trims the rows for that type that fall beyond the limit. Both read methods
 * order by created_at descending, so lists come back newest first and capped at the limit. Every
 * statement is built with the inherited generateSql, run on the template that getJt returns for
 * the uid, and timed against Constants.OP_DB_TIMEOUT. RuntimeExceptions are logged and rethrown.
 */
package cn.galvevio.msg_center.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.msg_center.constant.MsgConstant;
import cn.galvevio.msg_center.dao.MsgListDao;
import cn.galvevio.msg_center.model.Message;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class MsgListDaoImpl extends MsgBaseDaoImpl implements MsgListDao {

    /**
     * Cap on rows kept per uid and type, 20 unless the setter changes it. It is used as the SQL
     * limit, as the in-memory cap in the multi-type read, and as the trim point in saveNewMsg.
     */
    private int MSG_STORE_LIMIT_PER_TYPE=20;

    /**
     * Only used to test existence: any returned row counts as an existing message for that uid,
     * sender and type.
     */
    private String GET_MSG_ID = "select id from $db$.msg_list_$suffix$ where uid=? and " +
            "fromuid=? and type=?";
    /**
     * The id column is written from msg.getId(), so the caller supplies the id.
     */
    private String SAVE_MSG = "insert into $db$.msg_list_$suffix$ (id,uid,fromuid,type,created_at,remark) values(?,?,?,?,?,?)";
    /**
     * Refreshes the time and remark of every row that matches uid, sender and type, and leaves the
     * id unchanged.
     */
    private String UPDATE_MSG = "update $db$.msg_list_$suffix$ set created_at=? , remark=? where uid=? and " +
            "fromuid=? and type=?";

    /**
     * Called with the limit plus one, so saveNewMsg can tell whether the type now holds more rows
     * than it keeps.
     */
    private String GET_LATEST_MSG_CREATEDATE_BY_TYPE_LIMIT = "select id,created_at from " +
            "$db$.msg_list_$suffix$ where uid=? and " +
            "type=? order by created_at desc limit ?";

    /**
     * The limit is bound as the third parameter, so at most MSG_STORE_LIMIT_PER_TYPE rows come
     * back, newest first.
     */
    private String GET_LATEST_MSG_BY_TYPE_LIMIT = "select id,uid,fromuid,type,created_at,remark from $db$.msg_list_$suffix$ " +
            "where uid=? and type=? order by created_at desc limit ?";

    /**
     * The uid is put into the text by replacing $UID$, not bound. The trailing "type in" is
     * completed by DaoUtil.createMutiGetSql from the number of types, and the types themselves are
     * bound as parameters.
     */
    private String GET_LATEST_MSG_BY_MULTI_TYPE = "select id,uid,fromuid,type,created_at,remark from $db$.msg_list_$suffix$ " +
            "where uid=$UID$ and type in";

    /**
     * Strict less-than: rows whose created_at equals the cutoff survive the delete.
     */
    private String DELETE_MSG_BY_TYPE_EXPIRE_DATE = "delete from $db$.msg_list_$suffix$ " +
            "where uid=? and type=? and created_at<?";

    /**
     * Returns true when there is nothing to save, when the message is stored and trimming
     * succeeds, and also when trimming fails, since the message itself is already stored. Returns
     * false only when the insert reports no affected row.
     */
    @Override
    public boolean saveNewMsg(final Message msg){
        try {
            //如果需要创建的消息为空，也算成功
            if(null==msg){
                return true;
            }

            // Existence is keyed on uid, sender and type, so a new message from the same sender
            // and of the same type replaces the old one instead of adding a row.
            boolean ifExistMsg=ifExistMsg(msg.getUid(),msg.getFromUid(),msg.getTypeID());
            // 如果已经存在此消息，则更新消息的时间与内容
            if(ifExistMsg){
                // When the update changes zero rows, control does not return. It logs a warning
                // and falls through to the insert below.
                boolean update=updateMsg(msg);
                if(update){
                    return true;
                }
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl saveNewMsg " +
                        "update msg fail: uid:")
                        .append(msg.getUid()).append(", fromuid:").append(msg.getFromUid()).append(", type:")
                        .append(msg.getTypeID()).append(", remark:").append(msg.getRemark()));
            }
            // Reached when no row exists or the update changed nothing. After a successful insert
            // the method goes on to check the per-type limit.
            boolean insertRet=insertNewMsg(msg);
            if(false==insertRet){
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl saveNewMsg " +
                        "insert msg fail: uid:")
                        .append(msg.getUid()).append(", fromuid:")
                        .append(msg.getFromUid()).append(", type:")
                        .append(msg.getTypeID()).append(", remark:")
                        .append(msg.getRemark()));
                return false;
            }
            //如果仍然存在超过限定条数的消息，则删除超出范围的
            List<Timestamp> latestMsgCreateDate=getLatestMsgCreateDateByTypeLimit(msg.getUid(),msg.getTypeID(),
                    MSG_STORE_LIMIT_PER_TYPE+1);
            // Reading the limit plus one rows is enough to detect overflow. With a limit of 20, up
            // to 21 dates are read, and only a 21st row means the type is over the cap.
            if(latestMsgCreateDate.size()<=MSG_STORE_LIMIT_PER_TYPE){
                //没达到限制条数
                return true;
            }
            //大于要保存的个数，说明有超限
            Timestamp ts=latestMsgCreateDate.get(MSG_STORE_LIMIT_PER_TYPE-1);
            // The cutoff is the date at index limit-1, which is the newest row that must be kept.
            // With a limit of 20 it is the 20th newest, so everything strictly older than it is
            // deleted and 20 rows remain, plus any that share the cutoff time.
            boolean deleteRet=deleteMsgByTypeExpiredate(msg.getUid(),msg.getTypeID(),ts);
            // A false result means zero rows were deleted, for example when the rows past the
            // limit share the cutoff timestamp. Only a warning is logged and the save still counts
            // as a success.
            if(false==deleteRet){
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl saveNewMsg " +
                        "delete expired msg fail: uid:")
                        .append(msg.getUid()).append(", fromuid:")
                        .append(msg.getFromUid()).append(", type:")
                        .append(msg.getTypeID()).append(", remark:")
                        .append(msg.getRemark()));
            }
            return true;
        } catch (RuntimeException re){
            // msg is non-null here, because the null case returned before any database call.
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl saveNewMsg" +
                    " error: uid:")
                    .append(msg.getUid()).
                    append(", fromuid:").append(msg.getFromUid())
                    .append(", type:").append(msg.getTypeID())
                    .append(", remark:").append(msg.getRemark()));
            throw re;
        }
    }

    /**
     * Returns a map from type to that type's messages, newest first and at most
     * MSG_STORE_LIMIT_PER_TYPE each. Types with no rows are absent from the map, and a null or
     * empty types list returns an empty map without querying.
     */
    @Override
    public Map<Integer,List<Message>> getMsgsByType(long uid, List<Integer> types){
        final Map<Integer, List<Message>> ret=new HashMap<Integer, List<Message>>();
        try {
            if(null==types||types.isEmpty()){
                return  ret;
            }
            long t1=System.currentTimeMillis();
            // The SQL is built in order: placeholders filled for the uid, $UID$ replaced with the
            // uid's digits, then the IN list sized to the number of types.
            String sql=DaoUtil.createMutiGetSql(generateSql(GET_LATEST_MSG_BY_MULTI_TYPE,uid,
                    MsgConstant.MSG_DB_MSG_LIST).replace("$UID$", Long.toString(uid)), types.size());
            // A single ordering across all types is what makes each per-type list newest first,
            // and it makes the cap below drop only the oldest rows.
            sql=sql+" order by created_at desc";
            // The RowMapper is used only for its side effect of filling ret. It returns null for
            // every row and the list that query returns is ignored.
            getJt(uid, MsgConstant.MSG_DB_MSG_LIST).query(sql, types.toArray(), new RowMapper() {
                @Override
                public Object mapRow(ResultSet rs, int i) throws SQLException {
                    if (null!=rs){
                        int type=rs.getInt("type");
                        List<Message> msgList;
                        // Each type's list is created on its first row, so only types that return
                        // at least one row get an entry.
                        if (ret.containsKey(type)) {
                            msgList= ret.get(type);
                        }else{
                            msgList=new ArrayList<Message>();
                            ret.put(type,msgList);
                        }
                        // Once a type holds the limit, later rows of that type are skipped. Since
                        // rows arrive newest first, these are the oldest ones.
                        if(msgList.size()>=MSG_STORE_LIMIT_PER_TYPE){
                            //抛弃多余的
                            return null;
                        }
                        Message msg=new Message();
                        msg.id=rs.getLong("id");
                        msg.uid=rs.getLong("uid");
                        msg.fromUid=rs.getLong("fromuid");
                        msg.typeID=type;
                        Timestamp created_at=rs.getTimestamp("created_at");
                        // The SQL timestamp is stored as epoch milliseconds in createTime.
                        msg.createTime=created_at.getTime();
                        msg.remark=rs.getString("remark");
                        msgList.add(msg);
                    }
                    return null;
                }
            });
            long t2=System.currentTimeMillis();
            // A call slower than Constants.OP_DB_TIMEOUT still returns its result and only logs a
            // warning.
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "getMsgsByType too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", types:").append(types.toString())
                        .append(", count:").append(MSG_STORE_LIMIT_PER_TYPE));
            }
            return ret;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl getMsgsByType" +
                    " error: uid:")
                    .append(uid).
                    append(", types:").append(types.toString())
                    .append(", count:").append(MSG_STORE_LIMIT_PER_TYPE));
            throw re;
        }
    }

    /**
     * Single-type read. The limit is applied in SQL, so no in-memory cap is needed, and an empty
     * list means no messages of that type.
     */
    @Override
    public List<Message> getMsgsByType(long uid, int type){
        final List<Message> ret=new ArrayList<Message>();
        try {
            long t1=System.currentTimeMillis();
            getJt(uid, MsgConstant.MSG_DB_MSG_LIST).query(generateSql(GET_LATEST_MSG_BY_TYPE_LIMIT,uid,
                            MsgConstant.MSG_DB_MSG_LIST),
                    new Object[] {uid,type, MSG_STORE_LIMIT_PER_TYPE}, new RowMapper() {
                @Override
                public Object mapRow(ResultSet rs, int i) throws SQLException {
                    // Each row becomes a Message appended to ret in result order, which is newest
                    // first.
                    if (null!=rs){
                        Message msg=new Message();
                        msg.id=rs.getLong("id");
                        msg.uid=rs.getLong("uid");
                        msg.fromUid=rs.getLong("fromuid");
                        msg.typeID=rs.getInt("type");
                        Timestamp created_at=rs.getTimestamp("created_at");
                        msg.createTime=created_at.getTime();
                        msg.remark=rs.getString("remark");
                        ret.add(msg);
                    }
                    return null;
                }
            });
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "getMsgsByType too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", type:").append(type)
                        .append(", count:").append(MSG_STORE_LIMIT_PER_TYPE));
            }
            return ret;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl getMsgsByType" +
                    " error: uid:")
                    .append(uid).
                    append(", type:").append(type)
                    .append(", count:").append(MSG_STORE_LIMIT_PER_TYPE));
            throw re;
        }
    }

    /**
     * Returns true when at least one row matches uid, sender and type. Only the first row is
     * looked at.
     */
    private boolean ifExistMsg(long uid, long fromuid, int type){
        try {
            long t1=System.currentTimeMillis();
            // The extractor's Boolean is cast here and unboxed on return.
            Boolean ifExist=(Boolean) getJt(uid, MsgConstant.MSG_DB_MSG_LIST).query(generateSql(GET_MSG_ID,uid,
                            MsgConstant.MSG_DB_MSG_LIST),
                    new Object[] {uid, fromuid, type}, new ResultSetExtractor() {
                @Override
                public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                    // rs.next() moves to the first row, so a result with no rows gives false.
                    if(null!=rs && rs.next()){
                        return true;
                    }
                    return false;
                }
            });
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "ifExistMsg too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", fromuid:").append(fromuid)
                        .append(", type:").append(type));
            }
            return ifExist;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl ifExistMsg" +
                    " error: uid:")
                    .append(uid)
                    .append(", fromuid:").append(fromuid)
                    .append(", type:").append(type));
            throw re;
        }
    }

    /**
     * Returns true when the insert reports at least one affected row. createTime in epoch
     * milliseconds is turned into a Timestamp for created_at.
     */
    private boolean insertNewMsg(Message msg){
        try {
            //插入数据库
            long t1=System.currentTimeMillis();
            boolean ret=getJt(msg.getUid(), MsgConstant.MSG_DB_MSG_LIST)
                    .update(generateSql(SAVE_MSG,msg.getUid(),
                                    MsgConstant.MSG_DB_MSG_LIST),
                    new Object[] {msg.getId(), msg.getUid(),
                            msg.getFromUid(), msg.getTypeID(),
                            new Timestamp(msg.getCreateTime()),msg.getRemark()})>0;
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "insertNewMsg too slow, t=").append(t)
                        .append(",  uid:").append(msg.getUid())
                        .append(", fromuid:").append(msg.getFromUid())
                        .append(", type:").append(msg.getTypeID())
                        .append(", remark:").append(msg.getRemark()));
            }
            return ret;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl insertNewMsg" +
                    " error: uid:")
                    .append(msg.getUid()).
                    append(", fromuid:").append(msg.getFromUid())
                    .append(", type:").append(msg.getTypeID())
                    .append(", remark:").append(msg.getRemark()));
            throw re;
        }
    }

    /**
     * Returns true when at least one row was changed. In saveNewMsg a false result sends control
     * on to the insert.
     */
    private boolean updateMsg(Message msg){
        try {
            //更新数据库
            long t1=System.currentTimeMillis();
            // Parameters follow the SQL order: the two set values first, then uid, sender and type
            // in the where clause.
            boolean ret=getJt(msg.getUid(), MsgConstant.MSG_DB_MSG_LIST).update(generateSql(UPDATE_MSG,msg.getUid(),
                            MsgConstant.MSG_DB_MSG_LIST),
                    new Object[] { new Timestamp(msg.getCreateTime()), msg.getRemark(),
                            msg.getUid(), msg.getFromUid(), msg.getTypeID()})>0;
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "updateMsg too slow, t=").append(t)
                        .append(",  uid:").append(msg.getUid())
                        .append(", fromuid:").append(msg.getFromUid())
                        .append(", type:").append(msg.getTypeID())
                        .append(", remark:").append(msg.getRemark()));
            }
            return ret;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl updateMsg" +
                    " error: uid:")
                    .append(msg.getUid()).
                    append(", fromuid:").append(msg.getFromUid())
                    .append(", type:").append(msg.getTypeID())
                    .append(", remark:").append(msg.getRemark()));
            throw re;
        }
    }

    /**
     * Returns up to count creation dates for the uid and type, newest first, so that saveNewMsg
     * can index into them for the trim cutoff.
     */
    private List<Timestamp> getLatestMsgCreateDateByTypeLimit(long uid, int type, int count){
        final List<Timestamp> ret=new ArrayList<Timestamp>();
        try {
            long t1=System.currentTimeMillis();
            getJt(uid, MsgConstant.MSG_DB_MSG_LIST).query(generateSql(GET_LATEST_MSG_CREATEDATE_BY_TYPE_LIMIT,uid,
                            MsgConstant.MSG_DB_MSG_LIST),
                    new Object[] {uid, type, count}, new RowMapper() {
                @Override
                public Object mapRow(ResultSet rs, int i) throws SQLException {
                    if (null!=rs){
                        // Only the created_at column is read; the id that the query also selects
                        // is not used.
                        ret.add(rs.getTimestamp("created_at"));
                    }
                    return null;
                }
            });
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "getLatestMsgCreateDateByTypeLimit too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", type:").append(type)
                        .append(", count:").append(count));
            }
            return ret;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl " +
                    "getLatestMsgCreateDateByTypeLimit" +
                    " error: uid:")
                    .append(uid).
                    append(", type:").append(type)
                    .append(", count:").append(count));
            throw re;
        }
    }

    /**
     * Deletes the uid's rows of the given type that were created strictly before expireDate.
     * Returns true only if at least one row was removed.
     */
    private boolean deleteMsgByTypeExpiredate(long uid, int type, Timestamp expireDate){
        try {
            long t1=System.currentTimeMillis();

            //删除临界线之前的消息
            if(ApiLogger.isDebugEnabled()){
                ApiLogger.debug(new StringBuilder(32).append("MsgListDaoImpl deleteMsgByTypeExpiredate, uid=")
                        .append(uid).append(",type=")
                        .append(type).append(", expireDate:").append(expireDate));
            }
            boolean deleteRet=getJt(uid, MsgConstant.MSG_DB_MSG_LIST).update(generateSql(DELETE_MSG_BY_TYPE_EXPIRE_DATE,uid,
                            MsgConstant.MSG_DB_MSG_LIST),
                    new Object[] {uid, type, expireDate})>0;
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgListDaoImpl " +
                        "deleteMsgByTypeExpiredate too slow, t=").append(t)
                        .append(",  uid=").append(uid)
                        .append(",type=").append(type)
                        .append(", expireDate:").append(expireDate));
            }
            return deleteRet;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgListDaoImpl " +
                    "deleteMsgByTypeExpiredate" +
                    " error: uid=")
                    .append(uid).
                    append(",type=").append(type)
                    .append(", expireDate:").append(expireDate));
            throw re;

        }
    }

    /**
     * Sets the per-type cap used by both read paths and by trimming. The value must be at least 1:
     * with 0, any stored row makes saveNewMsg read index -1 and throw.
     */
    public void setMsgStoreLimitPerType(int msgStoreLimitPerType) {
        this.MSG_STORE_LIMIT_PER_TYPE = msgStoreLimitPerType;
    }
}
