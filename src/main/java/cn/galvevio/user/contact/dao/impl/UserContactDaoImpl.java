/*
 * Stores and reads a user's contact settings, contact summary and per-phone contact rows over
 * JDBC, spreading the data across databases and tables by uid. Every query looks up a
 * ShareStrategy by a type key, "user_contact_base" for the auth and info tables and
 * "user_contact_list" for the contact list. From that strategy it gets the schema name, table
 * suffix and JdbcTemplate for the uid. The SQL constants carry $db$, $suffix$ and $in$ markers,
 * which replaceSql and the batch methods fill in before execution. Each DAO operation times itself
 * and logs a warning when it runs longer than Constants.OP_DB_TIMEOUT; the batch methods also
 * catch per-chunk or per-row failures and report them as a false return.
 */
package cn.galvevio.user.contact.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.ShareStrategy;
import cn.galvevio.user.contact.dao.UserContactDao;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Holds no state but the strategy map, which is injected through setShareStrategys and must be set
 * before any other method runs.
 */
public class UserContactDaoImpl implements UserContactDao {

	/**
	 * Upsert keyed by uid: type fills both the insert value and the duplicate-key update, so the
	 * parameter array carries it twice.
	 */
	private final String SAVE_USER_CONTACT_AUTH = "insert into "
		+ "user_contact_base.contact_auth_$suffix$ (uid, type) values(?,?) "
		+ " on duplicate key update type=?";

	private final String GET_USER_CONTACT_AUTH = "select uid, type from "
		+ "user_contact_base.contact_auth_$suffix$ where uid=?";

	/**
	 * Seven placeholders: uid, tel_count, uid_count and source for the insert, then the last three
	 * again for the duplicate-key update; time is set by the database on both paths.
	 */
	private final String SAVE_USER_CONTACT_INFO = "insert into user_contact_base.contact_info_$suffix$"
		+ "(uid, tel_count,uid_count, source,time) value (?,?,?,?,now()) "
		+ "on duplicate key update tel_count=?, uid_count=?, source=?, "
		+ " time=now()";

	private final String GET_USER_CONTACT_INFO = "select uid, tel_count,"
		+ " uid_count, time,source from user_contact_base.contact_info_$suffix$ "
		+ "where uid=?";

	/**
	 * Paged read that returns only rows with weibo_uid above zero, sorted by tel, with limit
	 * offset,count bound from the caller's offset and count.
	 */
	private final String GET_USER_CONTACT_LIST = "select uid,tel,weibo_uid,time from $db$.contact_list_$suffix$ "
		+ "where uid = ? and weibo_uid > 0 order by tel limit ?,? ";

	private final String GET_ALL_USER_CONTACT = "select uid,tel,weibo_uid,time from $db$.contact_list_$suffix$ "
		+ "where uid = ? order by tel ";

	private final String SAVE_USER_CONTACT_LIST = "insert into $db$.contact_list_$suffix$ (uid,tel,weibo_uid,time) value "
		+ "(?,?,?,now()) on duplicate key update weibo_uid=?, time=now()";

	/**
	 * Only the prefix of a multi-row insert; saveUserContacts appends one value group per contact.
	 */
	private final String SAVE_USER_CONTACT_LIST_BATCH = "insert into $db$.contact_list_$suffix$ (uid,tel,weibo_uid,time) value ";

	private final String UPDATE_USER_CONTACT_LIST = "update $db$.contact_list_$suffix$ set weibo_uid=?,"
		+ " time=now() where uid=? and tel=?";
	/**
	 * $in$ is replaced by a run of ? markers, one per tel, so the first bound parameter is always
	 * uid and the rest are tels.
	 */
	private final String UPDATE_USER_CONTACT_LIST_TIME_BATCH = "update $db$.contact_list_$suffix$ set "
		+ "time=now() where uid=? and tel in ($in$)";

	private final String DELETE_USER_CONTACT_LIST_BATCH = "delete from $db$.contact_list_$suffix$ where"
		+ " uid=? and tel in ($in$)";

	/**
	 * Strategy per type key; a missing key makes getDBName, getTableSuffix and getJt return null.
	 */
	private Map<String, ShareStrategy> shareStrategys;

	@Override
	public boolean saveUserContactAuth(final long uid, final byte type) {
		try {
			long t1 = System.currentTimeMillis();
			// The auth table names its schema directly, so only the suffix is substituted, via the
			// two-argument replaceSql.
			String sql = replaceSql(SAVE_USER_CONTACT_AUTH, getTableSuffix(uid, "user_contact_base"));
			int result = getJt(uid, "user_contact_base").update(
				sql,
				new Object[] {
					uid,
					type,
					type});
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("UserContactDaoImpl saveUserContactAuth:uid" + uid + ",type=" + type + ",result="
					+ result);
			}
			long t2 = System.currentTimeMillis();
			// Slow-call warning: elapsed milliseconds above Constants.OP_DB_TIMEOUT are logged but
			// do not change the result.
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger.warn(new StringBuilder(64).append(
					"UserContactDaoImpl setUserContactPermission too slow, t=").append(
					t).append(", uid=").append(uid).append(",type=").append(type));
			}
			return result > 0;
		} catch (RuntimeException t) {
			// Logs the call's context and rethrows, so callers still see the original exception.
			ApiLogger.error("UserContactDaoImpl setUserContactPermission error: uid=" + uid + ",type=" + type);
			throw t;
		}
	}

	@Override
	public byte getUserContactAuth(final long uid) {
		long t1 = System.currentTimeMillis();
		String sql = replaceSql(GET_USER_CONTACT_AUTH, getTableSuffix(uid, "user_contact_base"));
		Byte type = getJt(uid, "user_contact_base").query(
			sql,
			new Object[] { uid },
			new ResultSetExtractor<Byte>() {
				@Override
				public Byte extractData(ResultSet rs) throws SQLException, DataAccessException {
					// Only the first row is read, because the loop returns on it; an empty result
					// yields null.
					while (rs.next()) {
						return rs.getByte("type");
					}
					return null;
				}
			});
		// A missing auth row maps to type 0, so callers cannot tell a missing row from a stored 0.
		if (type == null) {
			type = (byte) 0;
		}
		long t2 = System.currentTimeMillis();
		if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
			long t = t2 - t1;
			ApiLogger.warn(new StringBuilder(64).append("UserContactDaoImpl getUserContactAuth too slow, t=").append(
				t).append(", uid=").append(uid));
		}
		return type;
	}

	@Override
	public UserContactInfo getUserContactInfo(long uid) {
		long t1 = System.currentTimeMillis();
		String sql = replaceSql(GET_USER_CONTACT_INFO, getTableSuffix(uid, "user_contact_base"));
		UserContactInfo info = getJt(uid, "user_contact_base").query(
			sql,
			new Object[] { uid },
			new ResultSetExtractor<UserContactInfo>() {
				@Override
				public UserContactInfo extractData(ResultSet rs) throws SQLException, DataAccessException {
					// First matching row only; when no row exists the method returns null rather
					// than an empty info object.
					while (rs.next()) {
						UserContactInfo info = new UserContactInfo();
						info.setSource(rs.getInt("source"));
						info.setTelCount(rs.getInt("tel_count"));
						info.setUidCount(rs.getInt("uid_count"));
						info.setTime(rs.getTimestamp("time"));
						info.setUid(rs.getLong("uid"));
						return info;
					}
					return null;
				}
			});
		long t2 = System.currentTimeMillis();
		if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
			long t = t2 - t1;
			ApiLogger.warn(new StringBuilder(64).append("UserContactDaoImpl getUserContactInfo too slow, t=").append(t)
				.append(", uid=").append(uid));
		}
		return info;
	}

	@Override
	public boolean saveUserContactInfo(UserContactInfo userContactInfo) {
		try {
			// Null input returns false before any lookup, which also keeps the catch block's
			// getUid calls away from a null reference.
			if (userContactInfo == null) {
				return false;
			}
			long t1 = System.currentTimeMillis();
			String sql = replaceSql(SAVE_USER_CONTACT_INFO,
				getTableSuffix(userContactInfo.getUid(), "user_contact_base"));
			int result = getJt(userContactInfo.getUid(), "user_contact_base").update(
				sql,
				new Object[] {
					userContactInfo.getUid(),
					userContactInfo.getTelCount(),
					userContactInfo.getUidCount(),
					userContactInfo.getSource(),
					userContactInfo.getTelCount(),
					userContactInfo.getUidCount(),
					userContactInfo.getSource()});
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("UserContactDaoImpl saveUserContactInfo:result=" + result + ","
					+ userContactInfo.toJson());
			}
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger.warn("UserContactDaoImpl saveUserContactInfo too slow, t=" + t + ", uid="
					+ userContactInfo.getUid() + ",telCount=" + userContactInfo.getTelCount() + ",source="
					+ userContactInfo.getSource());
			}
			return result > 0;
		} catch (RuntimeException t) {
			ApiLogger.error("UserContactDaoImpl saveUserContactInfo error: uid=" + userContactInfo.getUid()
				+ ",telCount=" + userContactInfo.getTelCount() + ",source=" + userContactInfo.getSource());
			throw t;
		}
	}

	@Override
	public List<UserContact> getUserContacts(long uid, int offset, int count) {
		long t1 = System.currentTimeMillis();
		final List<UserContact> list = new ArrayList<UserContact>();
		// The list table varies both schema and suffix by uid, so the long-index overload of
		// replaceSql fills both $db$ and $suffix$.
		String sql = replaceSql(GET_USER_CONTACT_LIST, uid, "user_contact_list");
		getJt(uid, "user_contact_list").query(sql, new Object[] { uid, offset, count },

			new RowMapper<Object>() {
				@Override
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					UserContact userContact = new UserContact();
					userContact.setTel(rs.getString("tel"));
					userContact.setTime(rs.getTimestamp("time"));
					userContact.setWeiboUid(rs.getLong("weibo_uid"));
					list.add(userContact);
					return null;
				}
			});
		long t2 = System.currentTimeMillis();
		if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
			long t = t2 - t1;
			ApiLogger.warn(new StringBuilder(128).append("UserContactDaoImpl getUserContacts too slow, t=").append(t)
				.append(", uid=").append(uid).append(",offset=").append(offset).append(",count=").append(count));
		}
		return list;
	}

	@Override
	public List<UserContact> getAllUserContacts(long uid) {
		long t1 = System.currentTimeMillis();
		final List<UserContact> list = new ArrayList<UserContact>();
		String sql = replaceSql(GET_ALL_USER_CONTACT, uid, "user_contact_list");
		// Same mapping as getUserContacts, but with no paging and no weibo_uid filter, so contacts
		// with weibo_uid 0 are included.
		getJt(uid, "user_contact_list").query(sql, new Object[] { uid },

			new RowMapper<Object>() {
				@Override
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					UserContact userContact = new UserContact();
					userContact.setTel(rs.getString("tel"));
					userContact.setTime(rs.getTimestamp("time"));
					userContact.setWeiboUid(rs.getLong("weibo_uid"));
					list.add(userContact);
					return null;
				}
			});
		long t2 = System.currentTimeMillis();
		if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
			long t = t2 - t1;
			ApiLogger.warn(new StringBuilder(128).append("UserContactDaoImpl getAllUserContacts too slow, t=")
				.append(t).append(", uid=").append(uid));
		}
		return list;
	}

	@Override
	public boolean saveUserContacts(final long uid, final List<UserContact> list) {
		try {
			// Null or empty input returns false with no database call.
			if (list == null || list.isEmpty()) {
				return false;
			}
			long t1 = System.currentTimeMillis();
			String baseSql = replaceSql(SAVE_USER_CONTACT_LIST_BATCH, uid, "user_contact_list");
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("UserContactDaoImpl saveUserContacts uid=" + uid + ",size=" + list.size());
			}
			StringBuilder builder = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			int startIndex = 0;
			int endIndex = 0;
			boolean stored = true;
			// Contacts are sent in chunks of 200 value groups. For 450 contacts, the chunks cover
			// indices 0-199 and 200-399 in the loop, then 400-449 after it. startIndex and
			// endIndex let innerBatchInsert find those contacts again for a row-by-row retry.
			for (int i = 0; i < list.size(); i++) {
				UserContact userContact = list.get(i);
				builder.append(" (?,?,?,now()),");
				params.add(uid);
				params.add(userContact.getTel());
				params.add(userContact.getWeiboUid());
				if ((i + 1) % 200 == 0) {
					endIndex = i;
					// Drops the trailing comma of the last value group so the appended SQL is
					// valid.
					builder.setLength(builder.length() - 1);
					String sql = baseSql + builder.toString();
					// The &= keeps the result false once any chunk fails, while later chunks still
					// run.
					stored &= innerBatchInsert(uid, sql, params.toArray(), startIndex, endIndex, list);
					startIndex = endIndex + 1;
					builder = new StringBuilder();
					params = new ArrayList<Object>();
				}
			}
			// Sends the remainder when the size is not a multiple of 200; for exactly 400 contacts
			// the builder is empty here and nothing more is sent.
			if (builder.length() > 0) {
				endIndex = list.size() - 1;
				builder.setLength(builder.length() - 1);
				String sql = baseSql + builder.toString();
				stored &= innerBatchInsert(uid, sql, params.toArray(), startIndex, endIndex, list);
			}
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger.warn("UserContactDaoImpl saveUserContacts too slow, t=" + t + ", uid=" + uid + ",count="
					+ list.size());
			}
			return stored;
		} catch (RuntimeException t) {
			ApiLogger.error("UserContactDaoImpl saveUserContacts error: uid=" + uid + ",count=" + list.size());
			throw t;
		}
	}

	/**
	 * The batch insert has no duplicate-key clause, so a single existing (uid, tel) pair fails the
	 * whole chunk. When the error message contains "Duplicate entry", each row of the chunk is
	 * retried with the single-row upsert. Every failure is logged, and false is returned when any
	 * row of the chunk was not stored, so that saveUserContacts returns false.
	 */
	private boolean innerBatchInsert(long uid, String sql, Object[] args, int startIndex, int endIndex,
		final List<UserContact> list) {
		try {
			getJt(uid, "user_contact_list").update(sql, args);
			return true;
		} catch (DataAccessException e) {
			// The row-by-row retry depends only on this message text; every other data error goes
			// to the else branch.
			if (e.getMessage().indexOf("Duplicate entry") > 0) {
				// 重复插入，需要逐条执行
				boolean stored = true;
				for (int i = startIndex; i <= endIndex; i++) {
					UserContact userContact = list.get(i);
					// The single-row statement carries a duplicate-key update, so weibo_uid is
					// bound twice: once for the insert and once for the update.
					String singleSql = replaceSql(SAVE_USER_CONTACT_LIST, uid, "user_contact_list");
					try {
						getJt(uid, "user_contact_list")
							.update(
								singleSql,
								new Object[] {
									uid,
									userContact.getTel(),
									userContact.getWeiboUid(),
									userContact.getWeiboUid()});
					} catch (Exception e2) {
						ApiLogger.error(
							"UserContactDaoImpl singleInsert error: uid=" + uid + ",tel=" + userContact.getTel()
								+ ",weibo_uid=" + userContact.getWeiboUid(), e2);
						// A failed row does not stop the loop, so later rows of the chunk are
						// still tried.
						stored = false;
					}
				}
				return stored;
			} else {
				// Any other data error is logged with the full SQL and falls through to return
				// false, with no retry.
				ApiLogger.error("UserContactDaoImpl innerBatchInsert error:" + sql, e);
			}
		} catch (Exception e) {
			// A failure that is not a DataAccessException is handled the same way.
			ApiLogger.error("UserContactDaoImpl innerBatchInsert error:" + sql, e);
		}
		return false;
	}

	@Override
	public boolean updateUserContact(long uid, List<UserContact> list) {
		try {
			if (list == null || list.isEmpty()) {
				return false;
			}
			boolean updated = true;
			long t1 = System.currentTimeMillis();
			String baseSql = replaceSql(UPDATE_USER_CONTACT_LIST, uid, "user_contact_list");
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("UserContactDaoImpl updateUserContact:uid=" + uid + ",size=" + list.size());
			}
			// Updates run one row at a time. A failing row is logged, does not stop the rest, and
			// makes the method return false.
			for (UserContact userContact : list) {
				try {
					// Only weibo_uid and time change; a tel with no stored row matches nothing and
					// is not treated as a failure.
					getJt(uid, "user_contact_list").update(
						baseSql,
						new Object[] {
							userContact.getWeiboUid(),
							uid,
							userContact.getTel()});
				} catch (Exception e2) {
					ApiLogger.error(
						"UserContactDaoImpl updateUserContact error: uid=" + uid + ",tel=" + userContact.getTel()
							+ ",weibo_uid=" + userContact.getWeiboUid(), e2);
					updated = false;
				}
			}
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger.warn("UserContactDaoImpl updateUserContact too slow, t=" + t + ", uid=" + uid + ",count="
					+ list.size());
			}
			return updated;
		} catch (RuntimeException t) {
			ApiLogger.error("UserContactDaoImpl updateUserContact error: uid=" + uid + ",count=" + list.size());
			throw t;
		}
	}

	@Override
	public boolean updateUserContactTime(long uid, List<UserContact> list) {
		try {
			if (list == null || list.isEmpty()) {
				return false;
			}
			boolean updated = true;
			long t1 = System.currentTimeMillis();
			String baseSql = replaceSql(UPDATE_USER_CONTACT_LIST_TIME_BATCH, uid, "user_contact_list");
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("UserContactDaoImpl updateUserContactTime:uid=" + uid + ",size=" + list.size());
			}
			StringBuilder builder = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			// uid is the first parameter, matching the uid=? before the in list, and it must be
			// added again after each chunk reset.
			params.add(uid);
			for (int i = 0; i < list.size(); i++) {
				UserContact userContact = list.get(i);
				builder.append("?,");
				params.add(userContact.getTel());
				// Same 200-item chunking as saveUserContacts. A failed chunk is logged, the
				// remaining chunks still run, and the method returns false.
				if ((i + 1) % 200 == 0) {
					builder.setLength(builder.length() - 1);
					// Fills $in$ in the already resolved SQL; for a full chunk it becomes 200
					// comma-separated ? markers.
					String sql = baseSql.replace("$in$", builder.toString());
					try {
						getJt(uid, "user_contact_list")
							.update(sql, params.toArray());
					} catch (Exception e2) {
						ApiLogger.error("UserContactDaoImpl updateUserContactTime error", e2);
						updated = false;
					}
					builder = new StringBuilder();
					params = new ArrayList<Object>();
					params.add(uid);
				}
			}
			// For 250 tels, the loop sends the first 200 and this block sends the remaining 50.
			if (builder.length() > 0) {
				builder.setLength(builder.length() - 1);
				String sql = baseSql.replace("$in$", builder.toString());
				try {
					getJt(uid, "user_contact_list")
						.update(sql, params.toArray());
				} catch (Exception e2) {
					ApiLogger.error("UserContactDaoImpl updateUserContactTime error", e2);
					updated = false;
				}
			}
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger.warn("UserContactDaoImpl updateUserContactTime too slow, t=" + t + ", uid=" + uid + ",count="
					+ list.size());
			}
			return updated;
		} catch (RuntimeException t) {
			ApiLogger.error("UserContactDaoImpl updateUserContactTime error: uid=" + uid + ",count=" + list.size());
			throw t;
		}
	}

	@Override
	public boolean deleteUserContact(long uid, List<UserContact> list) {
		try {
			if (list == null || list.isEmpty()) {
				return false;
			}
			boolean deleted = true;
			long t1 = System.currentTimeMillis();
			String baseSql = replaceSql(DELETE_USER_CONTACT_LIST_BATCH, uid, "user_contact_list");
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("UserContactDaoImpl deleteUserContact uid=" + uid + ",size=" + list.size());
			}
			StringBuilder builder = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			// Same layout as updateUserContactTime: uid first, then one tel per ? in the in list.
			params.add(uid);
			for (int i = 0; i < list.size(); i++) {
				UserContact userContact = list.get(i);
				builder.append("?,");
				params.add(userContact.getTel());
				// Deletes run in chunks of 200 tels. A failed chunk is logged, the rest still run,
				// and the method returns false.
				if ((i + 1) % 200 == 0) {
					builder.setLength(builder.length() - 1);
					String sql = baseSql.replace("$in$", builder.toString());
					try {
						getJt(uid, "user_contact_list")
							.update(sql, params.toArray());
					} catch (Exception e2) {
						ApiLogger.error("UserContactDaoImpl deleteUserContact error", e2);
						deleted = false;
					}
					builder = new StringBuilder();
					params = new ArrayList<Object>();
					params.add(uid);
				}
			}
			if (builder.length() > 0) {
				builder.setLength(builder.length() - 1);
				// A delete that names tels not stored removes nothing and still counts as success.
				String sql = baseSql.replace("$in$", builder.toString());
				try {
					getJt(uid, "user_contact_list")
						.update(sql, params.toArray());
				} catch (Exception e2) {
					ApiLogger.error("UserContactDaoImpl deleteUserContact error", e2);
					deleted = false;
				}
			}
			long t2 = System.currentTimeMillis();
			if (t2 - t1 > Constants.OP_DB_TIMEOUT) {
				long t = t2 - t1;
				ApiLogger.warn("UserContactDaoImpl deleteUserContact too slow, t=" + t + ", uid=" + uid + ",count="
					+ list.size());
			}
			return deleted;
		} catch (RuntimeException t) {
			ApiLogger.error("UserContactDaoImpl deleteUserContact error: uid=" + uid + ",count=" + list.size());
			throw t;
		}
	}

	/**
	 * Returns null for a type with no strategy; otherwise the strategy picks the schema for the
	 * id.
	 */
	public String getDBName(long id, String type) {
		ShareStrategy shareStrategy = shareStrategys.get(type);
		if (shareStrategy == null) {
			return null;
		}
		return shareStrategy.getDBName(id);
	}

	public String getTableSuffix(long id, String type) {
		ShareStrategy shareStrategy = shareStrategys.get(type);
		if (shareStrategy == null) {
			return null;
		}
		return shareStrategy.getTableSuffix(id);
	}

	/**
	 * The DAO methods call query or update on this result directly, so each type they use must
	 * have a strategy in the map.
	 */
	public JdbcTemplate getJt(long id, String type) {
		ShareStrategy shareStrategy = shareStrategys.get(type);
		if (shareStrategy == null) {
			return null;
		}
		return shareStrategy.getIdxJdbcTemplate(id);
	}

	/**
	 * Resolves schema and suffix for the id, then delegates. Overloads are chosen by the second
	 * argument: a long selects this form, and a String selects the suffix-only form.
	 */
	private String replaceSql(String sql, long index, String type) {
		String schemaName = getDBName(index, type);
		String suffix = getTableSuffix(index, type);
		return replaceSql(sql, schemaName, suffix);
	}

	private String replaceSql(String sql, String schemaName, String suffix) {
		// String.replace substitutes every occurrence and throws NullPointerException when the
		// replacement is null, as it is when the strategy lookup found nothing.
		sql = sql.replace("$db$", schemaName);
		sql = sql.replace("$suffix$", suffix);
		return sql;

	}

	/**
	 * Used only for the user_contact_base statements, which have no $db$ marker.
	 */
	private String replaceSql(String sql, String suffix) {
		sql = sql.replace("$suffix$", suffix);
		return sql;

	}

	/**
	 * Wiring point for the strategy map; the reference is stored as given.
	 */
	public void setShareStrategys(Map<String, ShareStrategy> shareStrategys) {
		this.shareStrategys = shareStrategys;
	}

}
