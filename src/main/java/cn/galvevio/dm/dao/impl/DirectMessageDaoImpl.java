/*
 * Stores and reads direct-message indexes in sharded tables using MySQL syntax. The relation table
 * holds one row per copy of a message in an owner's box, typed 0 for received and 1 for sent. The
 * contact table holds one row per owner and partner that points at their latest message, and a
 * third table holds friend-operation rows. Message bodies and mid/UUID mappings are passed on to
 * DirectMessageContentDao and Mid2UUIDDao. Statements are templates: generateSql fills $db$ and
 * $suffix$ from DMClusterDatabases for a routing id and table kind, and getJt must get the same
 * pair so the connection matches the table. Most methods time their statements, warn past
 * Constants.OP_DB_TIMEOUT, and log and rethrow failures.
 */
package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.dao.DirectMessageContentDao;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.dao.Mid2UUIDDao;
import cn.galvevio.dm.model.DMFriendType;
import cn.galvevio.dm.model.DMFriendsOpera;
import cn.galvevio.dm.model.DMFriendsOperaType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.DirectMessageRelation;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.dm.util.SwitchController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class DirectMessageDaoImpl implements DirectMessageDao {

    /**
     * The sharding lookup. generateSql asks it for the database name and table suffix, and getJt
     * asks it for the JdbcTemplate, each keyed by a routing id and a table kind such as
     * "relation", "contact", "message" or "friend_opera".
     */
    protected DMClusterDatabases dmClusterDatabases;
    protected PostSourceService postSourceService;
    protected DirectMessageDaoHelper directMessageDaoHelper;
    protected DirectMessageContentDao directMessageContentDao;

    /**
     * Holds the two-way mapping between a numeric mid and the message id (dm.id).
     * saveDirectMessage writes both directions, and the mapping getters and savers below delegate
     * to it unchanged.
     */
    protected Mid2UUIDDao mid2uuidDao;

    /**
     * Rewrites only the props column of a message row. updateContent routes it by message id
     * through directMessageContentDao rather than through this class's own routing.
     */
    private static final String UPDATE_DIRECT_MESSAGE = "update $db$.message_$suffix$ set props = ? where msgid = ?";

    /**
     * One relation row per copy of a message in an owner's box. A type of 0 marks a message the
     * owner received and 1 one the owner sent; saveDirectMessage writes them this way and getDMIn
     * and getDMOut read them back this way.
     */
    private static final String SAVE_DIRECT_MESSAGE_IDX = "insert into $db$.relation_$suffix$ (owneruid, otheruid,type,ctime,msgid) values(?, ? ,? ,? ,?)";
    /**
     * Only a prefix: multiSaveRelation appends one "(?, ? ,? ,? ,?)" group per row. With insert
     * ignore, rows that would duplicate a unique key are skipped instead of failing the whole
     * statement.
     */
    private static final String MULTI_SAVE_DIRECT_MESSAGE_IDX = "insert ignore into $db$.relation_$suffix$ (owneruid, otheruid,type,ctime,msgid) values ";
    /**
     * Upsert of the contact row. The last three placeholders repeat type, ctime and msgid so that
     * an existing row is overwritten to point at the newer message, which means callers bind eight
     * values.
     */
    private static final String SAVE_DIRECT_MESSAGE_CONTACT = "insert into $db$.msg_contact_$suffix$ (owneruid, otheruid,type,ctime,msgid) values(?, ? ,? ,? ,?)  on duplicate key update type=?,ctime=?,msgid=?";
    /**
     * Moves the contact pointer only if its current msgid is at most the given bound. A contact
     * already pointing past that bound is left alone, and the update then reports zero rows.
     */
    private static final String UPDATE_DIRECT_MESSAGE_CONTACT_WITH_MAXID = "update $db$.msg_contact_$suffix$ set msgid = ?, ctime=? where owneruid=? and otheruid=? and msgid <= ?";

    private static final String DEL_USER_DM_IDX = "delete from $db$.relation_$suffix$ where owneruid=? and msgid=? ";
    /**
     * $in$ is replaced by a comma-joined id list before execution, so only owneruid is bound as a
     * parameter.
     */
    private static final String DEL_USER_DM_IDX_BATCH = "delete from $db$.relation_$suffix$ where owneruid=? and msgid in ($in$) ";
    private static final String DEL_USER_DM_IDX_BY_MAXID_AND_TYPE = "delete from $db$.relation_$suffix$ where owneruid=? and type=? and msgid<=?";
    private static final String DEL_USER_DM_IDX_BY_MAXID = "delete from $db$.relation_$suffix$ where owneruid=? and msgid<=?";

    private static final String DEL_USER_DM_IDX_WITH_BY_MAXID = "delete from $db$.relation_$suffix$ where owneruid=? and otheruid=? and msgid<=?";
    private static final String DEL_USER_DM_IDX_ALL =  "delete from $db$.relation_$suffix$ where owneruid=?";
    private static final String DEL_USER_DM__CONTACT = "delete from $db$.msg_contact_$suffix$ where owneruid=? and otheruid=? ";
    private static final String DEL_USER_DM_CONTACT_BY_OTHERUID = "delete from $db$.msg_contact_$suffix$ where owneruid=? and otheruid=? ";
    private static final String DEL_USER_DM_CONTACT_BY_MAXID = "delete from $db$.msg_contact_$suffix$ where owneruid=? and msgid<=? ";
    private static final String DEL_USER_DM_CONTACT_BY_OTHERUID_AND_MAXID = "delete from $db$.msg_contact_$suffix$ where owneruid=?  and otheruid=? and msgid<=? ";

    private static final String GET_DM_CREATED = "select ctime from $db$.message_$suffix$ where msgid=?";

    /**
     * The four id-listing queries differ only in optional inclusive msgid bounds. All of them sort
     * newest first and page with "limit offset,count".
     */
    private static final String GET_DIRECT_MESSAGE_IDS_IDX = "select msgid from $db$.relation_$suffix$ where owneruid=? and type=? order by msgid desc  limit ?,?";
    private static final String GET_DIRECT_MESSAGE_IDS_IDX_WITH_RANGE = "select msgid from $db$.relation_$suffix$ where owneruid=? and type=? and msgid >= ? and msgid <= ? order by msgid desc  limit ?,?";
    private static final String GET_DIRECT_MESSAGE_IDS_IDX_SINCE = "select msgid from $db$.relation_$suffix$ where owneruid=? and type=? and msgid >= ? order by msgid desc  limit ?,?";
    private static final String GET_DIRECT_MESSAGE_IDS_IDX_MAX = "select msgid from $db$.relation_$suffix$ where owneruid=? and type=? and msgid <= ? order by msgid desc  limit ?,?";

    /**
     * Selects distinct otheruid with no ordering, so offset/count paging runs over the distinct
     * values in whatever order the database returns them.
     */
    private static final String GET_DIRECT_MESSAGE_RETURN_OTHERUID_IDX = "select distinct(otheruid) from $db$.relation_$suffix$ where owneruid=? and type=? limit ?,?";

    private static final String GET_MAX_MSGID_BY_UID = "select max(msgid) from $db$.relation_$suffix$ where owneruid=? and type=?";

    private static final String GET_DM_IDS_WITH_ALL = "select msgid from $db$.relation_$suffix$ where owneruid=? and otheruid=? order by msgid desc";
    private static final String GET_DM_IDS_WITH = "select msgid from $db$.relation_$suffix$ where owneruid=? and otheruid=? order by msgid desc  limit ?,?";
    private static final String GET_DM_IDS_WITH_RANGE = "select msgid from $db$.relation_$suffix$ where owneruid=? and otheruid=? and msgid >= ? and msgid <= ? order by msgid desc  limit ?,?";
    private static final String GET_DM_IDS_WITH_MAX = "select msgid from $db$.relation_$suffix$ where owneruid=? and otheruid=? and  msgid <= ? order by msgid desc  limit ?,?";
    private static final String GET_DM_IDS_WITH_SINCE = "select msgid from $db$.relation_$suffix$ where owneruid=? and otheruid=? and msgid >= ? order by msgid desc  limit ?,?";
    /**
     * Returns pairs of partner and latest msgid, newest first. With a bound of 0, msgid>=? keeps
     * every row whose msgid is non-negative.
     */
    private static final String GET_DM_CONTACT = "select otheruid, msgid from $db$.msg_contact_$suffix$ where owneruid=? and msgid>=? order by msgid desc  limit ?,?";

    private static final String GET_DM_COUNT = "select count(*) from $db$.relation_$suffix$ where owneruid=? and type=?";

    /**
     * Gives one row per type present for the pair, and getWithCount folds these rows into a
     * two-slot array.
     */
    private static final String GET_DM_WITH_COUNT = "select count(*) as count, type from $db$.relation_$suffix$ where owneruid=? and otheruid=? group by type";

    private static final String GET_DM_CONTACT_COUNT = "select count(*) from $db$.msg_contact_$suffix$ where owneruid=?";

    /**
     * Returns which of the listed ids still have a relation row under the owner. $in$ is filled
     * the same way as in DEL_USER_DM_IDX_BATCH.
     */
    private static final String GET_DM_IDX_BATCH_FILTER_DEL = "select msgid from $db$.relation_$suffix$ where owneruid=? and msgid in ($in$) ";
    private static final String GET_DM_IDX_EXIST = "select msgid from $db$.relation_$suffix$ where owneruid=? and msgid=?";

    private static final String GET_DM_FRIENDS_OPERA = "select otheruid,friendType,operaType,time from $db$.dm_friendsOpera_$suffix$ where owneruid=? order by time desc limit ?,?";
    private static final String GET_DM_FRIEND_OPERA = "select operaType,time from $db$.dm_friendsOpera_$suffix$ where owneruid=? and otheruid=? and friendType=?";

    /**
     * Upsert of one friend-operation row. On an existing key only operaType and time change, which
     * is why saveDMFriendsOpera binds those two a second time.
     */
    private static final String SAVE_DM_FRIENDS_OPERA = "insert into $db$.dm_friendsOpera_$suffix$ (owneruid,otheruid,friendType,operaType,time) values(?, ? ,? ,? ,?)" +
            "  on duplicate key update operaType=?,time=?";

    /**
     * Writes a new message in a fixed order: content, then the mid/UUID mappings, then the
     * sender's copy and the receiver's copy, each as a relation row plus a contact upsert. Every
     * step is a separate update call. If one throws, the error is logged with the message details
     * and rethrown, and writes already made are not undone here. The slow-call threshold is twice
     * OP_DB_TIMEOUT because several writes fall inside one timing.
     */
    @Override
    public DirectMessage saveDirectMessage(DirectMessage dm) {
        try {
            long t1 = System.currentTimeMillis();

            // The content is stored only when its box type is DM or BOTH. For any other value this
            // class writes no body, and only the indexes are written.
            if (DmBoxType.DM.value().equals(dm.content_box_type) || DmBoxType.BOTH.value().equals(dm.content_box_type)) {
                saveContent(dm);
            }

            // dm.mid is a string. Long.valueOf throws NumberFormatException for a non-numeric
            // value, which the catch below logs and rethrows before any relation row is written,
            // although the content may already be saved.
            long mid = Long.valueOf(dm.mid);
            // When this switch is on, neither mapping direction is written, so getUUIDByMid and
            // getMidByUUID find nothing for this message.
            if(!SwitchController.NOT_SAVE_UUID_MID_MAPPING.get()){
                saveMidToUUID(mid, dm.id);
                saveUUIDToMid(dm.id, mid);
            }

            // The sender's box gets the message only when sender_box_type is DM. The row is routed
            // to the sender's shard, and type 1 marks it as sent. A null sql makes saveRelation
            // fall back to the single-row insert.
            if (DmBoxType.DM.value().equals(dm.sender_box_type)) {
                saveRelation(null, dm.sender.id, dm.recipient.id, (byte) 1, dm.created_at, dm.id);
                saveContact(dm.sender.id, dm.recipient.id, (byte) 1, dm.created_at, dm.id);
            }

            // Mirrors the sender step: the row is stored under the recipient, with the sender as
            // otheruid and type 0, so it shows in the recipient's inbox and contact list.
            if (DmBoxType.DM.value().equals(dm.receiver_box_type)) {
                saveRelation(null, dm.recipient.id, dm.sender.id, (byte) 0, dm.created_at, dm.id);
                saveContact(dm.recipient.id, dm.sender.id, (byte) 0, dm.created_at, dm.id);
            }

            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT * 2) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl saveDirectMessage too slow, t=").append(t).append(", mid:").append(dm.mid));
            }

            return dm;
        }catch (RuntimeException e){
            ApiLogger.error(new StringBuilder(256).append("DirectMessageDaoImpl saveDirectMessage error, mid=")
                    .append(dm.mid).append(",text=").append(dm.text).append(",sendid=").append(dm.sender.id).append(",recipientid=").append(dm.recipient.id)
                    .append(",ip=").append(dm.ip).append(",appid=").append(dm.postSource.id).append(",ctime=").append(dm.created_at));
            throw e;
        }
    }

    /**
     * Removes one relation row of the owner and, when withContact is set, keeps the contact row
     * consistent. nextDm, the message that should now be the latest with otheruid, becomes the
     * contact's pointer; when nextDm is null, the contact row is dropped. The contact is touched
     * only if a relation row was really deleted, so a repeat call for an already removed id
     * returns false and changes nothing.
     */
    @Override
    public boolean deleteDirectMessage(long id, long ownerid, long otheruid, boolean withContact, DirectMessage nextDm) {
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder(32).append("DirectMessageDaoImpl deleteDirectMessage, id=").append(id).append(",owner=").append(ownerid);
                ApiLogger.debug(builder);
                LogUtil.scribeDeleteActionApi(builder.toString());
            }

            boolean rs = deleteRelation(ownerid, id);
            if (rs && withContact) {
                if (nextDm != null) {
                    // When nextDm carries no sender object, its stored sender_id_db decides the
                    // direction instead.
                    long nextDmSendid = nextDm.sender != null ? nextDm.sender.id : nextDm.sender_id_db;
                    // The same direction rule saveDirectMessage uses. For example, with owner 100,
                    // a nextDm sent by 100 gives type 1 (sent), and one sent by 200 gives type 0
                    // (received).
                    byte type = (nextDmSendid == ownerid) ? (byte) 1 : (byte) 0;
                    // Calls the private overload that takes a byte type and a Date, not the public
                    // updateContact with a maxMsgId bound, so the contact is overwritten
                    // unconditionally, or created if missing.
                    updateContact(ownerid, otheruid, type, nextDm.created_at, nextDm.id);
                } else {
                    deleteContact(ownerid, otheruid);
                }
            }
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessage too slow, t=").append(t)
                        .append(",  id:").append(id));
            }
            return rs;
        }catch (RuntimeException e){
            ApiLogger.error("DmDao del dm error: owneruid="+ownerid +",otheruid="+otheruid+",id="+id);
            throw e;
        }
    }

    /**
     * 根据最大id删除与某个人的消息
     * @param maxMsgId id<=maxMsgId
     */
    @Override
    public boolean deleteDirectMessageWith(long owneruid, long otheruid, long maxMsgId) {
        // Only relation rows with msgid up to and including maxMsgId are removed; the contact row
        // with otheruid is left as it is. A caller who needs that row gone or repointed must call
        // deleteContactByMaxId or updateContact separately.
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder(32).append("deleteDirectMessageWith from db, owneruid=").append(owneruid)
                        .append(",otheruid=").append(otheruid).append(",maxMsgId=").append(maxMsgId);
                ApiLogger.debug(builder);
                LogUtil.scribeDeleteActionApi(builder.toString());
            }
            boolean rs = getJt(owneruid, "relation").update(generateSql(DEL_USER_DM_IDX_WITH_BY_MAXID, owneruid, "relation"), owneruid, otheruid, maxMsgId) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl deleteDirectMessageWith too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", otheruid:").append(otheruid).append(", maxMsgId=").append(maxMsgId));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageWith error: owneruid=").append(owneruid)
                .append(",otheruid=").append(otheruid).append(",maxMsgId=").append(maxMsgId));
            throw e;
        }

    }

    /**
     * Deletes the owner's relation rows of one type (0 received, 1 sent) with msgid up to and
     * including maxMsgId, across all partners, and leaves contact rows untouched. For example,
     * inbox 0 with maxMsgId 500 removes received ids up to 500 but keeps every sent row.
     */
    @Override
    public boolean deleteDirectMessageIdx(long owneruid, byte inbox, long maxMsgId) {
        try {
            long t1 = System.currentTimeMillis();
            // The same text also goes to LogUtil.scribeDeleteActionApi, but only while debug
            // logging is enabled.
            if (ApiLogger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder(32).append("DirectMessageDaoImpl deleteDirectMessageIdx from db, owneruid=")
                        .append(owneruid).append(",inbox=").append(inbox).append(",maxMsgId=").append(maxMsgId);
                ApiLogger.debug(builder);
                LogUtil.scribeDeleteActionApi(builder.toString());
            }
            boolean rs = getJt(owneruid, "relation").update(generateSql(DEL_USER_DM_IDX_BY_MAXID_AND_TYPE, owneruid, "relation"), owneruid, inbox, maxMsgId) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageIdx inbox too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", inbox:").append(inbox).append(", maxMsgId=").append(maxMsgId));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageIdx inbox error: owneruid=").append(owneruid)
                    .append(",inbox=").append(inbox).append(",maxMsgId=").append(maxMsgId));
            throw e;
        }
    }
    /**
     * Same as the typed overload, except that both sent and received rows up to maxMsgId are
     * removed. It returns true when at least one row matched.
     */
    @Override
    public boolean deleteDirectMessageIdx(long owneruid, long maxMsgId) {
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder(32).append("DirectMessageDaoImpl deleteDirectMessageIdx from db, owneruid=").append(owneruid)
                        .append(",maxMsgId=").append(maxMsgId);
                ApiLogger.debug(builder);
                LogUtil.scribeDeleteActionApi(builder.toString());
            }
            boolean rs = getJt(owneruid, "relation").update(generateSql(DEL_USER_DM_IDX_BY_MAXID, owneruid, "relation"), owneruid, maxMsgId) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageIdx too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", maxMsgId=").append(maxMsgId));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageIdx error: owneruid=").append(owneruid)
                    .append(",maxMsgId=").append(maxMsgId));
            throw e;
        }
    }

    /**
     * Removes every relation row of the owner on its shard and returns true if any existed.
     * Contact rows remain and need a separate contact delete.
     */
    @Override
    public boolean deleteDirectMessageIdxAll(long owneruid) {
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder(32).append("DirectMessageDaoImpl deleteDirectMessageIdxAll from db, owneruid=").append(owneruid);
                ApiLogger.debug(builder);
                LogUtil.scribeDeleteActionApi(builder.toString());
            }
            boolean rs = getJt(owneruid, "relation").update(generateSql(DEL_USER_DM_IDX_ALL, owneruid, "relation"), owneruid) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageIdxAll too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessageIdxAll error: owneruid=").append(owneruid));
            throw e;
        }
    }

    /**
     * delete the owner's contacts where msgid<=maxMsgId
     */
    @Override
    public boolean deleteContactByMaxId(long owneruid, long maxMsgId) {
        // A contact's msgid tracks the latest message with that partner, so a row goes only when
        // the conversation's newest message is at or below maxMsgId. For example, contacts
        // pointing at 90 and 150 with maxMsgId 100 lose only the 90 row.
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(32).append("deleteContactByMaxId from db, owneruid=").append(owneruid).append(",maxMsgId=").append(maxMsgId));
            }
            boolean rs = getJt(owneruid, "contact").update(generateSql(DEL_USER_DM_CONTACT_BY_MAXID, owneruid, "contact"), owneruid, maxMsgId) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteContactByMaxId all too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", maxMsgId:").append(maxMsgId));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteContactByMaxId all error: owneruid=").append(owneruid)
                    .append(",maxMsgId=").append(maxMsgId));
            throw e;
        }
    }

    /**
     * Drops the owner's contact row for one partner whatever msgid it holds. Relation rows are
     * kept, so getDMWith can still return ids for that partner.
     */
    @Override
    public boolean deleteContactByOtheruid(long owneruid, long otheruid) {
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(32).append("deleteContactByOtheruid from db, owneruid=").append(owneruid).append(",otheruid=").append(otheruid));
            }
            boolean rs = getJt(owneruid, "contact").update(generateSql(DEL_USER_DM_CONTACT_BY_OTHERUID, owneruid, "contact"), owneruid, otheruid) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteContactByOtheruid all too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", otheruid:").append(otheruid));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteContactByOtheruid all error: owneruid=").append(owneruid)
                    .append(",otheruid=").append(otheruid));
            throw e;
        }
    }

    /**
     * delete contact info between owner & other,where msgid<=maxid
     */
    @Override
    public boolean deleteContactByMaxId(long owneruid, long otheruid, long maxMsgId) {
        // Removes the contact row only while its pointer is at or below maxMsgId. For example, a
        // contact at 120 with maxMsgId 100 is kept and the call returns false.
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(32).append("deleteContactByMaxId from db, owneruid=").append(owneruid)
                        .append(",otheruid=").append(otheruid).append(",maxMsgId=").append(maxMsgId));
            }
            boolean rs = getJt(owneruid, "contact").update(generateSql(DEL_USER_DM_CONTACT_BY_OTHERUID_AND_MAXID, owneruid, "contact"),
                    owneruid, otheruid, maxMsgId) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteContactByMaxId too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(",otheruid=").append(otheruid).append(", maxMsgId:").append(maxMsgId));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl deleteContactByMaxId error: owneruid=").append(owneruid)
                    .append(",otheruid=").append(otheruid).append(",maxMsgId=").append(maxMsgId));
            throw e;
        }

    }

    /**
     * Moves the contact to dm only while the contact's current msgid is at or below maxMsgId. For
     * example, a contact at 80 with maxMsgId 100 and dm.id 60 becomes 60 with dm.created_at, while
     * a contact at 120 stays untouched and the call returns false. Unlike the private overload,
     * this one never rewrites type and never creates a missing row.
     */
    @Override
    public boolean updateContact(long owneruid, long otheruid, long maxMsgId, DirectMessage dm) {
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(64).append("updateContact from db, owneruid=").append(owneruid).append(",otheruid=").append(otheruid)
                        .append(",msgid=").append(dm.id));
            }

            boolean rs = getJt(owneruid, "contact").update(generateSql(UPDATE_DIRECT_MESSAGE_CONTACT_WITH_MAXID, owneruid, "contact"),
                    dm.id, dm.created_at, owneruid, otheruid, maxMsgId) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl updateContact too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", otheruid:").append(otheruid).append(", msgid=").append(dm.id));
            }
            return rs;
        }catch (RuntimeException e) {
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl updateContact error: owneruid=").append(owneruid)
                    .append(",otheruid=").append(otheruid).append(",maxMsgId=").append(maxMsgId));
            throw e;
        }

    }

    @Override
    public DirectMessage getDM(long dmsgId) {
        return directMessageContentDao.getDM(dmsgId);
    }

    @Override
    public List<DirectMessage> getDMs(long[] dmsgIds) {
        return directMessageContentDao.getDMs(dmsgIds);
    }

    /**
     * Routed by the message id on the "message" kind rather than by a user. It returns the ctime
     * of the first matching row, or null when no message row exists.
     */
    @Override
    public Date getCreatedAtById(long id){
        String sql = generateSql(GET_DM_CREATED,id,"message");
        return (Date) getJt(id, "message").query(sql, new Long[]{id}, new ResultSetExtractor() {
            @Override
            public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getTimestamp("ctime");
                }
                return null;
            }
        });
    }

    /**
     * Returns the ids of received messages (type 0), newest first. The RowMapper fills the outer
     * list as a side effect and returns null, so the list built by query itself is ignored, and
     * ids keeps the query's msgid desc order.
     */
    @Override
    public List<Long> getDMIn(long owneruid, int offset, int count) {
        long t1 = System.currentTimeMillis();
        final List<Long> ids = new ArrayList<Long>();
        getJt(owneruid, "relation").query(generateSql(GET_DIRECT_MESSAGE_IDS_IDX, owneruid, "relation"),
                new Object[]{owneruid, Byte.valueOf((byte) 0),offset,count},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMIn too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Picks one of four queries by which bounds are positive: a bound of zero or less means no
     * bound, and any given bound is inclusive. For example, sinceId 0 with maxId 500 uses
     * GET_DIRECT_MESSAGE_IDS_IDX_MAX with msgid <= 500, and sinceId 100 with maxId 500 keeps ids
     * 100 to 500.
     */
    @Override
    public List<Long> getDMIn(long owneruid, long sinceId, long maxId, int offset, int count) {
        final List<Long> ids = new ArrayList<Long>();
        String sql = null;
        Object[] param = null;
        long t1 = System.currentTimeMillis();
        // Each param array must match its query's placeholders: owneruid, then type, then the
        // bounds in the order they appear, then offset and count for the limit.
        if (sinceId <= 0 && maxId <= 0) {
            sql = GET_DIRECT_MESSAGE_IDS_IDX;
            param = new Object[]{owneruid, (byte) 0, offset, count};
        } else if (sinceId <= 0) {
            sql = GET_DIRECT_MESSAGE_IDS_IDX_MAX;
            param = new Object[]{owneruid, (byte) 0, maxId, offset, count};
        } else if (maxId <= 0) {
            sql = GET_DIRECT_MESSAGE_IDS_IDX_SINCE;
            param = new Object[]{owneruid, (byte) 0, sinceId, offset, count};
        } else {
            sql = GET_DIRECT_MESSAGE_IDS_IDX_WITH_RANGE;
            param = new Object[]{owneruid, (byte) 0, sinceId, maxId, offset, count};
        }
        getJt(owneruid, "relation").query(generateSql(sql, owneruid, "relation"),
                param,
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMIn too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    @Override
    public List<Long> getDMAll(long owneruid, long sinceId, long maxId, int offset, int count) {
        return null;
    }

    /**
     * returns the distinct otheruids the owner has messages of the given type with
     */
    @Override
    public List<Long> getDmsWithOtheruid(long owneruid, byte type, int offset, int count) {
        // Each partner appears once however many messages the owner has with it. Type 0 lists
        // people who sent to the owner, and type 1 lists people the owner sent to.
        long t1 = System.currentTimeMillis();
        final List<Long> ids = new ArrayList<Long>();
        getJt(owneruid, "relation").query(generateSql(GET_DIRECT_MESSAGE_RETURN_OTHERUID_IDX, owneruid, "relation"),
                new Object[]{owneruid, type, offset, count},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("otheruid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDmsWithOtheruid too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Returns the newest msgid of the given type for the owner, read through the max() aggregate
     * on the owner's relation shard.
     */
    @Override
    public long getMaxDmIdByUid(long owneruid,byte type) {
        return getJt(owneruid, "relation").queryForLong(generateSql(GET_MAX_MSGID_BY_UID, owneruid, "relation"),owneruid,type);
    }

    /**
     * Sent-message counterpart of getDMIn: the same query, bound with type 1.
     */
    @Override
    public List<Long> getDMOut(long owneruid, int offset, int count) {
        long t1 = System.currentTimeMillis();
        final List<Long> ids = new ArrayList<Long>();
        getJt(owneruid, "relation").query(generateSql(GET_DIRECT_MESSAGE_IDS_IDX, owneruid, "relation"),
                new Object[]{owneruid, Byte.valueOf((byte) 1),offset,count},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMOut too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Uses the same bound selection as the ranged getDMIn, with type 1 bound in place of 0, so it
     * lists only sent messages.
     */
    @Override
    public List<Long> getDMOut(long owneruid, long sinceId, long maxId, int offset, int count) {
        final List<Long> ids = new ArrayList<Long>();
        String sql = null;
        Object[] param = null;
        long t1 = System.currentTimeMillis();
        if (sinceId <= 0 && maxId <= 0) {
            sql = GET_DIRECT_MESSAGE_IDS_IDX;
            param = new Object[]{owneruid, (byte) 1, offset, count};
        } else if (sinceId <= 0) {
            sql = GET_DIRECT_MESSAGE_IDS_IDX_MAX;
            param = new Object[]{owneruid, (byte) 1, maxId, offset, count};
        } else if (maxId <= 0) {
            sql = GET_DIRECT_MESSAGE_IDS_IDX_SINCE;
            param = new Object[]{owneruid, (byte) 1, sinceId, offset, count};
        } else {
            sql = GET_DIRECT_MESSAGE_IDS_IDX_WITH_RANGE;
            param = new Object[]{owneruid, (byte) 1, sinceId, maxId, offset, count};
        }
        getJt(owneruid, "relation").query(generateSql(sql, owneruid, "relation"),
                param,
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMOut too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Returns all ids with one partner in both directions, newest first and with no limit, so the
     * list is as long as the owner's side of the conversation.
     */
    @Override
    public List<Long> getDMWith(long owneruid, long otheruid) {
        final List<Long> ids = new ArrayList<Long>();
        long t1 = System.currentTimeMillis();
        getJt(owneruid, "relation").query(generateSql(GET_DM_IDS_WITH_ALL, owneruid, "relation"),
                new Object[]{owneruid, otheruid},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMWith too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * A paged version of the call above: both types are included, and offset and count feed the
     * limit clause.
     */
    @Override
    public List<Long> getDMWith(long owneruid, long otheruid, int offset, int count) {
        final List<Long> ids = new ArrayList<Long>();
        long t1 = System.currentTimeMillis();
        getJt(owneruid, "relation").query(generateSql(GET_DM_IDS_WITH, owneruid, "relation"),
                new Object[]{owneruid, otheruid, offset, count},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMWith too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Uses the same rules as the other ranged readers: non-positive bounds are dropped and given
     * bounds are inclusive. For example, sinceId 0 with maxId 300 returns ids at or below 300 with
     * that partner, newest first.
     */
    @Override
    public List<Long> getDMWith(long owneruid, long otheruid, long sinceId, long maxId, int offset, int count) {
        final List<Long> ids = new ArrayList<Long>();
        String sql = null;
        Object[] param = null;
        long t1 = System.currentTimeMillis();
        if (sinceId <= 0 && maxId <= 0) {
            sql = GET_DM_IDS_WITH;
            param = new Object[]{owneruid, otheruid, offset, count};
        } else if (sinceId <= 0) {
            sql = GET_DM_IDS_WITH_MAX;
            param = new Object[]{owneruid, otheruid, maxId, offset, count};
        } else if (maxId <= 0) {
            sql = GET_DM_IDS_WITH_SINCE;
            param = new Object[]{owneruid, otheruid, sinceId, offset, count};
        } else {
            sql = GET_DM_IDS_WITH_RANGE;
            param = new Object[]{owneruid, otheruid, sinceId, maxId, offset, count};
        }
        getJt(owneruid, "relation").query(generateSql(sql, owneruid, "relation"),
                param,
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        ids.add(rs.getLong("msgid"));
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMWith too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Passes sinceId 0, so GET_DM_CONTACT keeps every contact whose msgid is non-negative.
     */
    @Override
    public List<long[]> getContact(long owneruid, int offset, int count) {
        return getContact(owneruid, 0, offset, count);
    }

    /**
     * Each element is a two-slot array: [0] is the partner and [1] the msgid of the latest message
     * with them, newest contact first. For example, contacts 200→150 and 300→90 give
     * [[200,150],[300,90]].
     */
    @Override
    public List<long[]> getContact(long owneruid, long sinceId, int offset, int count) {
        long t1 = System.currentTimeMillis();

        final List<long[]> ids = new ArrayList<long[]>();
        getJt(owneruid, "contact").query(generateSql(GET_DM_CONTACT, owneruid, "contact"),
                new Object[]{owneruid, sinceId, offset, count},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        long[] retr = new long[2];
                        retr[0] = rs.getLong("otheruid");
                        retr[1] = rs.getLong("msgid");
                        ids.add(retr);
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getContact too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    @Override
    public List<long[]> getWithAll(long owneruid, int offset, int count) {
        return null;
    }

    /**
     * Counts received relation rows (type 0) for the owner; getOutCount runs the same query with
     * type 1.
     */
    @Override
    public int getInCount(long owneruid) {
        long t1 = System.currentTimeMillis();
        int count = getJt(owneruid, "relation").queryForInt(generateSql(GET_DM_COUNT, owneruid, "relation"), owneruid, (byte) 0);
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getInCount too slow, t=").append(t).append(", owneruid=").append(owneruid)
                    .append(",count=").append(count));
        }
        return count;
    }

    @Override
    public int getOutCount(long owneruid) {
        long t1 = System.currentTimeMillis();
        int count = getJt(owneruid, "relation").queryForInt(generateSql(GET_DM_COUNT, owneruid, "relation"), owneruid, (byte) 1);
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getOutCount too slow, t=").append(t).append(", owneruid=").append(owneruid)
                    .append(",count=").append(count));
        }
        return count;
    }

    @Override
    public int getContactCount(long owneruid) {
        long t1 = System.currentTimeMillis();
        int count = getJt(owneruid, "contact").queryForInt(generateSql(GET_DM_CONTACT_COUNT, owneruid, "contact"), owneruid);
        long t2 = System.currentTimeMillis();
        // While GET_CONTACT_COUNT_SWITCH is on, every call's duration is logged at info level, in
        // addition to the usual slow-call warning.
        if(SwitchController.GET_CONTACT_COUNT_SWITCH.get()){
            long t = t2 - t1;
            ApiLogger.info(new StringBuilder(64).append("getContactCount t=").append(t).append(", owneruid=").append(owneruid));
        }
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getContactCount too slow, t=").append(t).append(", owneruid=").append(owneruid)
                    .append(",count=").append(count));
        }
        return count;
    }

    /**
     * Slot 0 holds the number of messages received from otheruid and slot 1 the number sent to it,
     * and a type missing from the result leaves its slot at 0. For example, rows (count 3, type 0)
     * and (count 5, type 1) give {3, 5}, and a row with type 2 is skipped by the length check.
     */
    @Override
    public int[] getWithCount(long owneruid, long otheruid) {
        long t1 = System.currentTimeMillis();
        final int[] counts = {0,0};
        getJt(owneruid, "relation").query(generateSql(GET_DM_WITH_COUNT, owneruid, "relation"),
                new Object[]{owneruid, otheruid},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        int type = rs.getInt("type");
                        if (type < counts.length) {
                            counts[type] = rs.getInt("count");
                        }
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if(SwitchController.GET_WITH_COUNT_SWITCH.get()){
            long t = t2 - t1;
            ApiLogger.info(new StringBuilder(64).append("getDbWithCount t=").append(t).append(", owneruid=").append(owneruid));
        }
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(80).append("DirectMessageDaoImpl getWithCount too slow, t=").append(t).append(", owneruid=").append(owneruid).append(",otheruid").append(otheruid));
        }
        return counts;
    }

    @Override
    public long getUUIDByMid(long mid) {
        return mid2uuidDao.getUUIDByMid(mid);
    }

    @Override
    public long getMidByUUID(long uuid) {
        return mid2uuidDao.getMidByUUID(uuid);
    }

    @Override
    public Map<Long, Long> getMidsByUUIDs(long[] uuids) {
        return mid2uuidDao.getMidsByUUIDs(uuids);
    }

    @Override
    public Map<Long, Long> getUUIDsByMids(long[] mids) {
        return mid2uuidDao.getUUIDsByMids(mids);
    }

    /**
     * saveDirectMessage calls this together with saveUUIDToMid, so that a message can be looked up
     * from either id.
     */
    @Override
    public boolean saveMidToUUID(long mid, long uuid) {
        return mid2uuidDao.saveMidToUUID(mid, uuid);
    }

    @Override
    public boolean saveUUIDToMid(long uuid, long mid) {
        return mid2uuidDao.saveUUIDToMid(uuid, mid);
    }

    /**
     * Returns null, not an empty list, for null or empty ids. Otherwise it returns the subset of
     * ids that still have a relation row under owneruid, in database order, and logs the input
     * size at info level on every call.
     */
    @Override
    public List<Long> getDMIdsExist(long[] ids, long owneruid) {
        if(ids == null || ids.length == 0){
            return null;
        }
        final List<Long> dmids = new ArrayList<Long>();
        try {
            long t1 = System.currentTimeMillis();
            // For example, ids {5, 7, 9} build "5,7,9,", and setLength drops the trailing comma to
            // leave "5,7,9". The early return above guarantees at least one id, so the builder is
            // never empty here.
            StringBuilder builder = new StringBuilder();
            for (long id : ids) {
                builder.append(id).append(",");
            }
            builder.setLength(builder.length() - 1);

            // generateSql runs before the $in$ replacement; only $db$ and $suffix$ are routing
            // placeholders.
            String sql = generateSql(GET_DM_IDX_BATCH_FILTER_DEL, owneruid, "relation");
            sql = sql.replace("$in$",builder.toString());
            getJt(owneruid,"relation").query(sql,
                    new Long []{owneruid},
                    new RowMapper() {
                        public Object mapRow(ResultSet rs, int i) throws SQLException {
                            Long ret = rs.getLong("msgid");
                            dmids.add(ret);
                            return null;
                        }
                    });
            long t2 = System.currentTimeMillis();

            ApiLogger.info("DirectMessageDaoImpl getDMIdsExist get ids from db, ids_size=" + ids.length);

            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMIdsExist too slow, t=").append(t).append(", owneruid=").append(owneruid)
                        .append(",ids_size=").append(ids.length));
            }
            return dmids;
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl getDMIdsExist error: owneruid="+owneruid+",count="+ids.length);
            throw e;
        }

    }

    /**
     * Returns the id itself while the owner still has that relation row, and 0 otherwise. The
     * extractor yields null for no row and the last line maps null to 0.
     */
    @Override
    public long getDMIdExist(long id, long owneruid) {
        long t1 = System.currentTimeMillis();
        String sql = generateSql(GET_DM_IDX_EXIST, owneruid, "relation");
        Long dmid = (Long) getJt(owneruid, "relation").query(sql,
                new Object[]{owneruid,id},
                new ResultSetExtractor() {
                    @Override
                    public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
                        if(rs.next()){
                            return rs.getLong("msgid");
                        }
                        return null;
                    }
                });
        ApiLogger.info("DirectMessageDaoImpl getDMIdExist get id from db, id="+ id);
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMIdExist too slow, t=").append(t).append(", id=").append(id).append(", owneruid=").append(owneruid));
        }
        return (dmid != null) ? dmid : 0;
    }

    /**
     * Routed by dm.id through directMessageContentDao's own generateSql and getJt on the "message"
     * kind, the same pair it uses when storing content. Returns true when a row with that msgid
     * was updated.
     */
    @Override
    public boolean updateContent(DirectMessage dm) {

        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(64).append("updateContent from db, msgid=").append(dm.id));
            }

            String sql = directMessageContentDao.generateSql(UPDATE_DIRECT_MESSAGE, dm.id, "message");
            boolean rs = directMessageContentDao.getJt(dm.id, "message").update(sql, dm.getProps(), dm.id) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl updateContent too slow, t=").append(t)
                        .append(",  msgid:").append(dm.id));
            }
            return rs;
        }catch (RuntimeException e){
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl updateContent error: msgid=").append(dm.id));
            throw e;
        }

    }

    /**
     * Delegates to the content DAO and hands back the same dm object, which saveDirectMessage
     * ignores.
     */
    @Override
    public DirectMessage saveContent(DirectMessage dm) {
        directMessageContentDao.saveContent(dm);
        return dm;
    }

    /**
     * Inserts one relation row on the owner's shard. A blank sql falls back to
     * SAVE_DIRECT_MESSAGE_IDX, and any sql passed in must have five placeholders in the order
     * owneruid, otheruid, type, ctime, msgid. date becomes a Timestamp, so a null date throws
     * before the insert.
     */
    protected void saveRelation(String sql, long owneruid, long otheruid, byte type, Date date, long msgid) {
        try {
            long t1 = System.currentTimeMillis();
            if (StringUtils.isBlank(sql)) {
                sql = SAVE_DIRECT_MESSAGE_IDX;
            }
            getJt(owneruid, "relation").update(generateSql(sql, owneruid, "relation"), owneruid, otheruid, type, new Timestamp(date.getTime()), msgid);

            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl saveRelation too slow, t=").append(t).append(",id=").append(msgid));
            }
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl saveRelation error: owneruid="+owneruid +",otheruid="+otheruid+",type="+type
            +",msgid="+msgid+",date="+date.getTime());
            throw e;
        }
    }

    /**
     * Inserts many relation rows for one owner in a single statement. The four lists are parallel,
     * with element i of each forming row i, so they must all have the same non-zero size;
     * otherwise the call returns silently and writes nothing.
     */
    @Override
    public void multiSaveRelation(String sql, long owneruid, List<Long> otheruid, List<Byte> type, List<Date> date, List<Long> msgid){
        try {
            if(otheruid == null || type == null || date == null || msgid==null ||
                    otheruid.isEmpty() || type.size() != otheruid.size() || date.size() != otheruid.size() || msgid.size() != otheruid.size()){
                return;
            }
            long t1 = System.currentTimeMillis();
            if (StringUtils.isBlank(sql)) {
                sql = MULTI_SAVE_DIRECT_MESSAGE_IDX;
            }
            // The shard name and suffix are filled in before the value groups are appended, since
            // generateSql only handles $db$ and $suffix$.
            sql = generateSql(sql, owneruid, "relation");

            StringBuilder sqlBuilder = new StringBuilder(sql);
            // Takes five parameters per row, in the same order as each placeholder group. For
            // example, two rows give 10 parameters and end with "(?, ? ,? ,? ,?),(?, ? ,? ,? ,?)"
            // once the trailing comma is removed.
            Object[] paramAry = new Object[otheruid.size()*5];
            int index = 0;
            for(int i = 0; i < otheruid.size(); i++){
                sqlBuilder.append("(?, ? ,? ,? ,?),");
                paramAry[index++] = owneruid;
                paramAry[index++] = otheruid.get(i);
                paramAry[index++] = type.get(i);
                paramAry[index++] = new Timestamp(date.get(i).getTime());
                paramAry[index++] = msgid.get(i);
            }

            sqlBuilder = sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            getJt(owneruid, "relation").update(sqlBuilder.toString(), paramAry);


            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl multiSaveRelation too slow, t=").append(t).append(",id=").append(msgid.toString()));
            }
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl multiSaveRelation error: owneruid="+owneruid +",otheruid="+otheruid.toString()+",type="+type.toString()
                    +",msgid="+msgid.toString());
            throw e;
        }
    }

    /**
     * Upserts the owner's contact row with otheruid so that it points at msgid. Type, timestamp
     * and msgid are bound twice: once for the insert values and once for the update clause.
     */
    private void saveContact(long owneruid, long otheruid, byte type, Date date, long msgid) {
        try {
            long t1 = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(date.getTime());
            getJt(owneruid, "contact").update(generateSql(SAVE_DIRECT_MESSAGE_CONTACT, owneruid, "contact"),
                    owneruid, otheruid, type, timestamp, msgid, type, timestamp, msgid);
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl saveContact too slow, t=").append(t).append(",id=").append(msgid));
            }
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl saveContact fail, owneruid="+owneruid +",otheruid="+otheruid+",type="+type
            +",msgid="+msgid+",date="+date.getTime());
            throw e;
        }
    }

    /**
     * Uses the same statement and bindings as saveContact, and runs when a delete makes an older
     * message the latest. An existing row is overwritten, and a missing one is created.
     */
    private void updateContact(long ownerid, long otheruid, byte type, Date date, long id) {
        try {
            long t1 = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(date.getTime());
            getJt(ownerid, "contact").update(
                    generateSql(SAVE_DIRECT_MESSAGE_CONTACT, ownerid, "contact"), ownerid, otheruid, type, timestamp, id,
                    type, timestamp, id);
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl updateContact too slow, t=").append(t).append(",id=").append(id));
            }
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl updateContact error: owneruid="+ownerid +",otheruid="+otheruid+",type="+type
                    +",ctime="+date.getTime()+",id="+id);
            throw e;
        }
    }

    /**
     * Removes the owner's contact row for otheruid whatever message it points at, and returns true
     * if a row existed.
     */
    private boolean deleteContact(long owneruid, long otheruid) {
        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                ApiLogger.debug(new StringBuilder(32).append("deleteContact from db, owneruid=").append(owneruid).append(",otheruid=").append(otheruid));
            }
            boolean rs = getJt(owneruid, "contact").update(generateSql(DEL_USER_DM__CONTACT, owneruid, "contact"), owneruid, otheruid) > 0;
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl deleteContact too slow, t=").append(t)
                        .append(",  owneruid:").append(owneruid).append(", otheruid:").append(otheruid));
            }
            return rs;
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl deleteContact error: owneruid="+owneruid +",otheruid="+otheruid);
            throw e;
        }
    }

    /**
     * Removes the owner's relation row for one message id. It returns true only when such a row
     * existed, which lets deleteDirectMessage skip the contact step for a message already gone.
     */
    private boolean deleteRelation(long ownerid, long id) {
        try {
            return getJt(ownerid, "relation").update(generateSql(DEL_USER_DM_IDX, ownerid, "relation"), ownerid, id) > 0;
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl deleteRelation error: owneruid="+ownerid +",id="+id);
            throw e;
        }
    }

    /**
     * Deletes several relation rows of one owner with a single IN statement and returns the number
     * removed. Null or empty ids return 0 without touching the database, which also keeps the
     * comma trimming below off an empty builder.
     */
    protected int deleteRelations(long ownerid, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        try {
            StringBuilder builder = new StringBuilder();
            for (long id : ids) {
                builder.append(id).append(",");
            }
            builder.setLength(builder.length() - 1);

            String sql = generateSql(DEL_USER_DM_IDX_BATCH, ownerid, "relation");
            sql = sql.replace("$in$",builder.toString());
            return getJt(ownerid, "relation").update(sql, ownerid);
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl deleteRelations error: owneruid="+ownerid +",count="+ids.size());
            throw e;
        }
    }

    /**
     * Batch form of deleteDirectMessage. The contact is repointed to nextDm, or dropped, only if
     * at least one relation row was deleted, and the return value is that row count rather than a
     * flag.
     */
    @Override
    public int deleteDirectMessages(List<Long> ids, long ownerid, long otheruid, boolean withContact, DirectMessage nextDm) {

        try {
            long t1 = System.currentTimeMillis();
            if (ApiLogger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder(32).append("DirectMessageDaoImpl deleteDirectMessages owner=").append(ownerid);
                ApiLogger.debug(builder);
                LogUtil.scribeDeleteActionApi(builder.toString());
            }

            int count = deleteRelations(ownerid, ids);
            if (count > 0 && withContact) {
                if (nextDm != null) {
                    long nextDmSendid = nextDm.sender != null ? nextDm.sender.id : nextDm.sender_id_db;
                    byte type = (nextDmSendid == ownerid) ? (byte) 1 : (byte) 0;
                    updateContact(ownerid, otheruid, type, nextDm.created_at, nextDm.id);
                } else {
                    deleteContact(ownerid, otheruid);
                }
            }
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl deleteDirectMessages too slow, t=").append(t)
                        .append(", ids_count=").append(ids.size()));
            }
            return count;
        }catch (RuntimeException e){
            ApiLogger.error("DmDao del dms error: owneruid="+ownerid +",otheruid="+otheruid+",ids_count="+ids.size());
            throw e;
        }

    }

    /**
     * excludes startId and endId
     */
    @Override
    public List<DirectMessageRelation> getDmsWithOtheruid(long owneruid, long startId, long endId) {
        // Returns the owner's rows with any partner whose msgid lies strictly between startId and
        // endId, in database order since there is no order by. For example, startId 10 with endId
        // 20 covers msgids 11 to 19. ctime is not read, so it stays unset on the results.
        String sql = "select * from $db$.relation_$suffix$ where owneruid=? and msgid > ? and msgid < ?";
        long t1 = System.currentTimeMillis();
        final List<DirectMessageRelation> ids = new ArrayList<DirectMessageRelation>();
        getJt(owneruid, "relation").query(generateSql(sql, owneruid, "relation"),
                new Object[]{owneruid, startId, endId},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        DirectMessageRelation dm = new DirectMessageRelation();
                        dm.setMsgid(rs.getLong("msgid"));
                        dm.setOtheruid(rs.getLong("otheruid"));
                        dm.setOwneruid(rs.getLong("owneruid"));
                        dm.setType(rs.getByte("type"));
                        ids.add(dm);
                        return null;
                    }
                });
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDmsWithOtheruid too slow, t=").append(t).append(", owneruid=").append(owneruid));
        }
        return ids;
    }

    /**
     * Removes the owner's messages with otheruid strictly between startId and endId, then repairs
     * the contact row; if nothing was deleted, it returns at once. Otherwise, when no other
     * message with that partner remains, the contact row is deleted only if its msgid lies inside
     * the range. When one remains, the contact takes that message's id, ctime and type.
     */
    @Override
    public void deleteDmsWith(long owneruid, long otheruid, long startId, long endId) {
        //exclude beginid & endid;
        String sql = "delete from $db$.relation_$suffix$ where owneruid=? and otheruid = ? and msgid > ? and msgid < ?";
        long t1 = System.currentTimeMillis();
        boolean result = getJt(owneruid, "relation").update(generateSql(sql, owneruid, "relation"), owneruid, otheruid, startId, endId) > 0;
        if(!result){
            return;
        }
        // Sorting desc and taking one row picks the newest candidate. For example, with remaining
        // ids 5, 8 and 25 and a range of 10 to 20, the message with id 25 is chosen.
        String getFirstWith = "select msgid,owneruid,otheruid, type,ctime from $db$.relation_$suffix$ where owneruid=? and otheruid = ? and (msgid < ? or msgid > ?) order by msgid desc limit 1";
        final List<DirectMessageRelation> withs = new ArrayList<DirectMessageRelation>();
        getJt(owneruid, "relation").query(generateSql(getFirstWith, owneruid, "relation"),
                new Object[]{owneruid, otheruid, startId, endId},
                new RowMapper() {
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                        DirectMessageRelation dm = new DirectMessageRelation();
                        dm.setMsgid(rs.getLong("msgid"));
                        dm.setOtheruid(rs.getLong("otheruid"));
                        dm.setOwneruid(rs.getLong("owneruid"));
                        dm.setType(rs.getByte("type"));
                        dm.setCtime(rs.getTimestamp("ctime"));
                        withs.add(dm);
                        return null;
                    }
                });
       if(withs.isEmpty()){
           ApiLogger.info("delete from contact, owneruid=" + owneruid + ",otheruid=" + otheruid);
           // Uses the same exclusive bounds as the relation delete. For example, a contact at 15
           // with a range of 10 to 20 is removed, while a contact at 25 would stay.
           String contactSql = "delete from $db$.msg_contact_$suffix$ where owneruid=? and otheruid = ? and msgid > ? and msgid < ? ";
           getJt(owneruid, "contact").update(generateSql(contactSql, owneruid, "contact"),owneruid,otheruid,startId, endId);
       }else{
           DirectMessageRelation first = withs.get(0);
           // Overwrites the pointer, time and type together so that the contact matches the chosen
           // message exactly. The ctime read in the mapper above feeds the timestamp here.
           String contactSql = "update $db$.msg_contact_$suffix$ set msgid = ?, ctime=?, type=? where owneruid=? and otheruid=?";
           Timestamp timestamp = new Timestamp(first.getCtime().getTime());
           result = getJt(owneruid, "contact").update(generateSql(contactSql, owneruid, "contact"),
                   first.getMsgid(), timestamp,first.getType(), owneruid, otheruid) > 0;
           ApiLogger.info("update contact, owneruid=" + owneruid + ",otheruid=" + otheruid + ",msgid=" + first.getMsgid()+",result="+result);
       }
       long t2 = System.currentTimeMillis();
        if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
            long t = t2 - t1;
            ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl deleteDmsWith too slow, t=").append(t).append(", owneruid=").append(owneruid)
                    .append(",otheruid=").append(otheruid));
        }
    }

    /**
     * Pages the owner's friend-operation rows, newest time first, routed on the "friend_opera"
     * kind. Byte columns pass through DMFriendType.valueOf and DMFriendsOperaType.valueOf, and
     * owneruid comes from the argument rather than from the row.
     */
    @Override
    public List<DMFriendsOpera> getDMFriendsOpera(final long owneruid, int offset, int count) {
        try {
            long t1 = System.currentTimeMillis();
            final List<DMFriendsOpera> operas = new ArrayList<DMFriendsOpera>();
            getJt(owneruid, "friend_opera").query(generateSql(GET_DM_FRIENDS_OPERA, owneruid, "friend_opera"),
                    new Object[]{owneruid,offset,count},
                    new RowMapper() {
                        public Object mapRow(ResultSet rs, int i) throws SQLException {
                            DMFriendsOpera opera = new DMFriendsOpera();
                            opera.setOwneruid(owneruid);
                            opera.setOtheruid(rs.getLong("otheruid"));
                            opera.setFriendType(DMFriendType.valueOf(rs.getByte("friendType")));
                            opera.setOperaType(DMFriendsOperaType.valueOf(rs.getByte("operaType")));
                            opera.setTime(rs.getLong("time"));
                            operas.add(opera);
                            return null;
                        }
                    });
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl getDMFriendsOpera too slow, t=").append(t).append(", owneruid=").append(owneruid));
            }
            return operas;
        }catch (RuntimeException e){
            ApiLogger.error("DirectMessageDaoImpl getDMFriendsOpera fail, owneruid="+owneruid);
            throw e;
        }
    }

    /**
     * Looks up the single row for owner, partner and friend type, and returns null when there is
     * none. friendType.get() supplies the byte compared with the friendType column.
     */
    @Override
    public DMFriendsOpera getDMFriendOpera(final long owneruid, final long otheruid, final DMFriendType friendType){
        try {
            long t1 = System.currentTimeMillis();
            final DMFriendsOpera opera = (DMFriendsOpera) getJt(owneruid, "friend_opera").query(generateSql(GET_DM_FRIEND_OPERA, owneruid, "friend_opera"),
                    new Object[]{owneruid, otheruid, friendType.get()},
                    new ResultSetExtractor() {
                        @Override
                        public DMFriendsOpera extractData(ResultSet rs) throws SQLException, DataAccessException {
                            if (rs.next()) {
                                DMFriendsOpera opera = new DMFriendsOpera();
                                opera.setOwneruid(owneruid);
                                opera.setOtheruid(otheruid);
                                opera.setFriendType(friendType);
                                opera.setOperaType(DMFriendsOperaType.valueOf(rs.getByte("operaType")));
                                opera.setTime(rs.getLong("time"));
                                return opera;
                            }
                            return null;
                        }
                    });
            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(128).append("DirectMessageDaoImpl getDMFriendOpera too slow, t=").append(t).append(", owneruid=").append(owneruid));
            }
            return opera;
        }catch (RuntimeException e){
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl getDMFriendOpera fail, owneruid=").append(owneruid)
                        .append(", otheruid=").append(otheruid).append(", friendType=").append(friendType.get()));
            throw e;
        }
    }

    /**
     * Upserts one operation and returns true when the statement reports an affected row. It routes
     * by opera.getOwneruid(), so the write lands on the shard that both readers query.
     */
    @Override
    public boolean saveDMFriendsOpera(DMFriendsOpera opera){
        try {
            long t1 = System.currentTimeMillis();
            boolean ret = getJt(opera.getOwneruid(), "friend_opera").update(generateSql(SAVE_DM_FRIENDS_OPERA, opera.getOwneruid(), "friend_opera"),
                    opera.getOwneruid(), opera.getOtheruid(), opera.getFriendType().get(), opera.getOperaType().get(),
                    opera.getTime(), opera.getOperaType().get(),opera.getTime()) > 0;

            long t2 = System.currentTimeMillis();
            if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
                long t = t2 - t1;
                ApiLogger.warn(new StringBuilder(64).append("DirectMessageDaoImpl saveDMFriendsOpera too slow, t=").append(t).append(", owneruid=")
                        .append(opera.getOwneruid()).append(", otheruid=").append(opera.getOtheruid()));
            }
            return ret;
        }catch (RuntimeException e){
            ApiLogger.error(new StringBuilder(128).append("DirectMessageDaoImpl saveDMFriendsOpera fail, owneruid=").append(opera.getOwneruid())
                    .append(", otheruid=").append(opera.getOtheruid()).append(", friendType=").append(opera.getFriendType().get())
                    .append(", operaType=").append(opera.getOperaType().get()).append(", time=").append(opera.getTime()));
            throw e;
        }
    }


    /**
     * Fills the placeholders from names the caller already holds, skipping the DMClusterDatabases
     * lookup. String.replace swaps every occurrence of each placeholder.
     */
    protected String generateSql(String sql, String dbname, String tableSuffix) {
        sql = sql.replace("$db$", dbname);
        sql = sql.replace("$suffix$", tableSuffix);
        return sql;
    }

    /**
     * Both names come from dmClusterDatabases for the same id and kind, and every occurrence is
     * replaced. For example, GET_DM_COUNT with owner 100 and "relation" selects from that owner's
     * database and relation table suffix.
     */
    @Override
    public String generateSql(String sql, long id,String type) {
        String dbname = dmClusterDatabases.getDBName(id,type);
        String tableSuffix = dmClusterDatabases.getTableSuffix(id,type);
        sql = sql.replace("$db$", dbname);
        sql = sql.replace("$suffix$", tableSuffix);
        return sql;
    }

    @Override
    public int deletePubDirectMessages(List<Long> ids, long ownerid, long otheruid) {
        return 0;
    }

    public void setMid2uuidDao(Mid2UUIDDao mid2uuidDao) {
        this.mid2uuidDao = mid2uuidDao;
    }

    public void setDirectMessageContentDao(DirectMessageContentDao directMessageContentDao) {
        this.directMessageContentDao = directMessageContentDao;
    }

    /**
     * Returns the JdbcTemplate for the same id and kind that generateSql used. Callers pass the
     * same pair to both so that the connection reaches the table the SQL names.
     */
    @Override
    public JdbcTemplate getJt(long id, String type) {
        return dmClusterDatabases.getIdxJdbcTemplate(id, type);
    }

    public DMClusterDatabases getDmClusterDatabases() {
        return dmClusterDatabases;
    }

    /**
     * Must be set before any query, because generateSql and getJt both dereference this field.
     */
    public void setDmClusterDatabases(DMClusterDatabases dmClusterDatabases) {
        this.dmClusterDatabases = dmClusterDatabases;
    }

    public PostSourceService getPostSourceService() {
        return postSourceService;
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }

    public void setDirectMessageDaoHelper(DirectMessageDaoHelper directMessageDaoHelper) {
        this.directMessageDaoHelper = directMessageDaoHelper;
    }

    @Override
    public boolean deleteDirectMessage(long id, long ownerid, long otheruid) {
        return false;
    }
}
