/*
 * Reads and writes message content rows, using DirectMessageDaoHelper to turn messages into rows
 * and back and DMClusterDatabases to route each msgid to its shard. Every statement is built with
 * generateSql and run on getJt with the same id and the "message" type, so the filled table names
 * and the connection point at the same shard. saveContent writes one row. getDMs groups the ids by
 * shard, runs one IN query per group, collects the rows in a map and returns them in the order the
 * ids were given. getDM is the one-id case of getDMs. Both setters must be called before use.
 */
package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.DirectMessageContentDao;
import cn.galvevio.dm.model.DirectMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Message content in $db$.message_$suffix$, routed by msgid through dmClusterDatabases (type
 * "message").
 */
public class DirectMessageContentDaoImpl implements DirectMessageContentDao {

    /**
     * "insert ignore": saving a message that is already stored (a queue message read twice) keeps
     * the stored row.
     */
    private static final String SAVE_DIRECT_MESSAGE = "insert ignore into $db$.message_$suffix$ "
            + "(msgid, senderid, recipientid, msg_content, ctime, appid, ip, props) values(?,?,?,?,?,?,?,?)";
    /**
     * $db$ and $suffix$ are filled per id first; getDMs then replaces $in$ with one "?" for each
     * id in the shard group.
     */
    private static final String GET_DIRECT_MESSAGES = "select msgid, senderid, recipientid, msg_content, ctime, appid, ip, props "
            + "from $db$.message_$suffix$ where msgid in ($in$)";

    private DMClusterDatabases dmClusterDatabases;
    private DirectMessageDaoHelper directMessageDaoHelper;

    @Override
    public DirectMessage saveContent(DirectMessage dm) {
        try {
            // The table names and the connection both come from dm.id. The bind values are in the
            // same order as the column list of SAVE_DIRECT_MESSAGE.
            getJt(dm.id, "message").update(generateSql(SAVE_DIRECT_MESSAGE, dm.id, "message"), directMessageDaoHelper.toContentRow(dm));
            return dm;
        } catch (RuntimeException e) {
            // Only the id is logged here; rethrowing lets the caller see that the save failed.
            ApiLogger.error("DirectMessageContentDaoImpl saveContent error: msgid=" + dm.id);
            throw e;
        }
    }

    @Override
    public DirectMessage getDM(long dmsgId) {
        // A missing row gives an empty list, so null is returned.
        List<DirectMessage> dms = getDMs(new long[] { dmsgId });
        return dms.isEmpty() ? null : dms.get(0);
    }

    /**
     * One query per shard that holds some of the ids.
     */
    @Override
    public List<DirectMessage> getDMs(long[] dmsgIds) {
        List<DirectMessage> result = new ArrayList<DirectMessage>();
        if (dmsgIds == null || dmsgIds.length == 0) {
            return result;
        }
        // shard sql (names filled in, $in$ left) -> ids on that shard
        Map<String, List<Long>> shards = new LinkedHashMap<String, List<Long>>();
        for (long id : dmsgIds) {
            // Ids whose filled SQL is the same string share a database and table, so that string
            // is the grouping key. For example, if ids 11 and 13 route to one table and 12 to
            // another, two queries run: one for (11,13) and one for (12).
            String sql = generateSql(GET_DIRECT_MESSAGES, id, "message");
            List<Long> ids = shards.get(sql);
            if (ids == null) {
                ids = new ArrayList<Long>();
                shards.put(sql, ids);
            }
            ids.add(id);
        }
        // mapRow stores each row here and returns null. The rows arrive grouped by shard, and this
        // map lets the last loop put them back in input order.
        final Map<Long, DirectMessage> found = new HashMap<Long, DirectMessage>();
        for (Map.Entry<String, List<Long>> shard : shards.entrySet()) {
            List<Long> ids = shard.getValue();
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                in.append(i == 0 ? "?" : ",?");
            }
            // All ids in this group produced the same SQL, so the first id's connection is used
            // for the whole group.
            getJt(ids.get(0), "message").query(shard.getKey().replace("$in$", in.toString()), ids.toArray(),
                    new RowMapper() {
                        public Object mapRow(ResultSet rs, int i) throws SQLException {
                            DirectMessage dm = directMessageDaoHelper.toDirectMessage(rs);
                            found.put(dm.id, dm);
                            return null;
                        }
                    });
        }
        // Ids without a row are skipped. A repeated input id, such as [5,5], adds the same object
        // twice.
        for (long id : dmsgIds) {
            DirectMessage dm = found.get(id);
            if (dm != null) {
                result.add(dm);
            }
        }
        return result;
    }

    @Override
    public String generateSql(String sql, long id, String type) {
        return dmClusterDatabases.generateSql(sql, id, type);
    }

    @Override
    public JdbcTemplate getJt(long id, String type) {
        return dmClusterDatabases.getIdxJdbcTemplate(id, type);
    }

    public void setDmClusterDatabases(DMClusterDatabases dmClusterDatabases) {
        this.dmClusterDatabases = dmClusterDatabases;
    }

    public void setDirectMessageDaoHelper(DirectMessageDaoHelper directMessageDaoHelper) {
        this.directMessageDaoHelper = directMessageDaoHelper;
    }
}
