/*
 * Stores direct-message relation rows in sharded relation tables, one row per owner and message,
 * and serves the combined in/out message lists for an owner on top of the parent DAO. Each query
 * uses SQL templates with $db$ and $suffix$ placeholders. generateSql and getJt resolve these from
 * the owner uid and the "relation" table name, so both calls must receive the same uid. Every
 * method times itself against Constants.OP_DB_TIMEOUT and logs a warning when slow. A
 * RuntimeException is logged with its ids and then rethrown to the caller.
 */
package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.Constants;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class DirectMessageNewDaoImpl extends DirectMessageDaoImpl {

	/**
	 * The limit ?,? pair is bound as offset then count, matching the last two entries of every
	 * parameter array below.
	 */
	private static final String GET_DM_WITH_ALL = "select msgid, otheruid from $db$.relation_$suffix$ where owneruid=? order by msgid desc  limit ?,?";

	private static final String GET_IN_AND_OUT_IDS_IDX = "select msgid from $db$.relation_$suffix$ where owneruid=? order by msgid desc  limit ?,?";

	/**
	 * Both msgid bounds in these templates are inclusive, and results are always newest msgid
	 * first.
	 */
	private static final String GET_IN_AND_OUT_IDS_IDX_SINCE = "select msgid from $db$.relation_$suffix$ where owneruid=? and msgid >= ? order by msgid desc  limit ?,?";

	private static final String GET_IN_AND_OUT_IDS_IDX_MAX = "select msgid from $db$.relation_$suffix$ where owneruid=? and msgid <= ? order by msgid desc  limit ?,?";

	private static final String GET_IN_AND_OUT_IDS_IDX_WITH_RANGE = "select msgid from $db$.relation_$suffix$ where owneruid=? and msgid >= ? and msgid <= ? order by msgid desc  limit ?,?";
	
	/**
	 * Matching on owneruid as well as msgid removes only that owner's copy, so the other party's
	 * relation row is left in place.
	 */
	private static final String DEL_USER_DM_IDX = "delete from $db$.relation_$suffix$ where owneruid=? and msgid=? ";

	@Override
	public DirectMessage saveDirectMessage(DirectMessage dm) {
		try {
			long t1 = System.currentTimeMillis();
			// Content is written only for PUB or BOTH content box types. equals is called on the
			// constant, so a null box type simply skips the write.
			if (DmBoxType.PUB.value().equals(dm.content_box_type)
					|| DmBoxType.BOTH.value().equals(dm.content_box_type)) {
				directMessageContentDao.saveContent(dm);
			}
			if (DmBoxType.PUB.value().equals(dm.receiver_box_type)) {
				// The recipient-owned row stores the sender as the other uid with box byte 0, and
				// the sender-owned row mirrors it with byte 1; each row is written only when that
				// side's box type is PUB.
				saveRelation(null, dm.recipient.id, dm.sender.id, (byte) 0,
						dm.created_at, dm.id);
			}
			if (DmBoxType.PUB.value().equals(dm.sender_box_type)) {
				saveRelation(null, dm.sender.id, dm.recipient.id, (byte) 1,
						dm.created_at, dm.id);
			}

			long t2 = System.currentTimeMillis();
			// A save is allowed twice OP_DB_TIMEOUT before a warning, while the read and delete
			// methods here warn at one OP_DB_TIMEOUT.
			if (t2 - t1 > Constants.OP_DB_TIMEOUT * 2) {
				long t = t2 - t1;
				ApiLogger
						.warn(new StringBuilder(64)
								.append("DirectMessageNewDaoImpl saveDirectMessage too slow, t=")
								.append(t).append(", mid:").append(dm.mid));
			}
		} catch (RuntimeException e) {
			ApiLogger
					.error(new StringBuilder(256)
							.append("DirectMessageNewDaoImpl saveDirectMessage error, mid=")
							.append(dm.mid).append(",text=").append(dm.text)
							.append(",sendid=").append(dm.sender.id)
							.append(",recipientid=").append(dm.recipient.id)
							.append(",ip=").append(dm.ip).append(",appid=")
							.append(dm.postSource.id).append(",ctime=")
							.append(dm.created_at));
			throw e;
		}

		return dm;
	}

	@Override
	public List<Long> getDMAll(long owneruid, long sinceId, long maxId,
			int offset, int count) {
		final List<Long> ids = new ArrayList<Long>();
		final String sql;
		final Object[] param;
		long t1 = System.currentTimeMillis();
		// Example: sinceId=0, maxId=500 picks the MAX template (msgid <= 500), and sinceId=100,
		// maxId=500 picks the range template (100 <= msgid <= 500).
		if (sinceId <= 0 && maxId <= 0) {
			sql = GET_IN_AND_OUT_IDS_IDX;
			param = new Object[] { owneruid, offset, count };
		} else if (sinceId <= 0) {
			sql = GET_IN_AND_OUT_IDS_IDX_MAX;
			param = new Object[] { owneruid, maxId, offset, count };
		} else if (maxId <= 0) {
			sql = GET_IN_AND_OUT_IDS_IDX_SINCE;
			param = new Object[] { owneruid, sinceId, offset, count };
		} else {
			sql = GET_IN_AND_OUT_IDS_IDX_WITH_RANGE;
			param = new Object[] { owneruid, sinceId, maxId, offset, count };
		}
		
        // The RowMapper is used only for its side effect of appending each msgid to ids; it
        // returns null, so the list returned by query is ignored.
        getJt(owneruid,"relation").query(
                generateSql(sql,owneruid,"relation"),
                param,
                new RowMapper() {

                    @Override
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                    	ids.add(rs.getLong("msgid"));
                        return null;
                    } 
                });
		long t2 = System.currentTimeMillis();
		// The warning text names getDMInAndOut, which is the label to search the logs for when
		// this method is slow.
		if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
			long t = t2 - t1;
			ApiLogger
					.warn(new StringBuilder(64)
							.append("DirectMessageNewDaoImpl getDMInAndOut too slow, t=")
							.append(t).append(", owneruid=").append(owneruid));
		}
		return ids;
	}

	@Override
	public List<long[]> getWithAll(long owneruid, int offset, int count) {
		long t1 = System.currentTimeMillis();
		final List<long[]> ids = new ArrayList<long[]>();
        getJt(owneruid,"relation").query(
                generateSql(GET_DM_WITH_ALL,owneruid,"relation"),
                new Object[] { owneruid, offset, count },
                new RowMapper() {

                    @Override
                    public Object mapRow(ResultSet rs, int i) throws SQLException {
                    	// Each row becomes a two-element array of {msgid, otheruid} in the order
                    	// the query returns them.
                    	long[] ret = new long[2];
                    	ret[0] = rs.getLong("msgid");
                    	ret[1] = rs.getLong("otheruid");
                    	ids.add(ret);
                        return null;
                    }
                });
		long t2 = System.currentTimeMillis();
		if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
			long t = t2 - t1;
			ApiLogger.warn(new StringBuilder(64)
					.append("DirectMessageNewDaoImpl getWithAll too slow, t=")
					.append(t).append(", owneruid=").append(owneruid));
		}
		return ids;
	}

	@Override
	public int deletePubDirectMessages(List<Long> ids, long ownerid,
			long otheruid) {
		try {
			long t1 = System.currentTimeMillis();
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger
						.debug(new StringBuilder(32)
								.append("DirectMessageNewDaoImpl deleteDirectMessages owner=")
								.append(ownerid));
			}
			// The count comes from the parent's deleteRelations, scoped to ownerid only.
			int count = deleteRelations(ownerid, ids);
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger
						.warn(new StringBuilder(128)
								.append("DirectMessageNewDaoImpl deleteDirectMessages too slow, t=")
								.append(t).append(", ids_count=")
								.append(ids.size()));
			}
			return count;
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder().append("DmNewDao del dms")
					.append(" error: owneruid=").append(ownerid)
					.append(",otheruid=").append(otheruid)
					.append(",ids_count=").append(ids.size()).toString());
			throw e;
		}
	}

	@Override
	public boolean deleteDirectMessage(long id, long ownerid, long otheruid) {
		try {
			long t1 = System.currentTimeMillis();

			if (ApiLogger.isDebugEnabled()) {
				ApiLogger
						.debug(new StringBuilder(32)
								.append("DirectMessageNewDaoImpl deleteDirectMessage, id=")
								.append(id).append(",owner=").append(ownerid));
			}
			boolean rs = deleteRelation(ownerid, id);
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger
						.warn(new StringBuilder(128)
								.append("DirectMessageNewDaoImpl deleteDirectMessage too slow, t=")
								.append(t).append(",  id:").append(id));
			}
			return rs;
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder().append("DmNewDao del dm")
					.append(" error: owneruid=").append(ownerid)
					.append(",otheruid=").append(otheruid).append(",id=")
					.append(id).toString());
			throw e;
		}
	}

	/**
	 * Returns true when at least one row matched owneruid and msgid, and false when none did; a
	 * database error is logged and rethrown.
	 */
	private boolean deleteRelation(long ownerid, long id) {
		try {
			return getJt(ownerid,"relation").update(
					generateSql(DEL_USER_DM_IDX,ownerid,"relation"),new Long[]{ownerid,id})>0;
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder()
					.append("DirectMessageNewDaoImpl deleteRelation")
					.append(" error: owneruid=").append(ownerid)
					.append(",id=").append(id).toString());
			throw e;

		}
	}

}
