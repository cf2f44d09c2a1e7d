package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.ShareStrategy;

import java.util.Map;

/**
 * Routes a table type ("relation", "contact", "message", "friend_opera", "msg_list",
 * "plugin_set") to its share strategy, which gives database, table suffix and connection for an id.
 */
public class DMClusterDatabases {

    private Map<String, ShareStrategy> shareStrategys;

    public JdbcTemplate getIdxJdbcTemplate(long id, String type) {
        return getShareStrategy(type).getIdxJdbcTemplate(id);
    }

    public String getDBName(long id, String type) {
        return getShareStrategy(type).getDBName(id);
    }

    public String getTableSuffix(long id, String type) {
        return getShareStrategy(type).getTableSuffix(id);
    }

    /** sql with $db$ and $suffix$ filled from the same id and type that getIdxJdbcTemplate uses. */
    public String generateSql(String sql, long id, String type) {
        return sql.replace("$db$", getDBName(id, type)).replace("$suffix$", getTableSuffix(id, type));
    }

    private ShareStrategy getShareStrategy(String type) {
        ShareStrategy shareStrategy = shareStrategys.get(type);
        if (shareStrategy == null) {
            throw new IllegalArgumentException("no share strategy for table type " + type);
        }
        return shareStrategy;
    }

    public void setShareStrategys(Map<String, ShareStrategy> shareStrategys) {
        this.shareStrategys = shareStrategys;
    }
}
