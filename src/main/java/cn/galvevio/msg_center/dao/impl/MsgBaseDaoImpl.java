package cn.galvevio.msg_center.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.impl.DMClusterDatabases;

/**
 * Shard routing for the message-center tables: connection, database and table all come from the
 * uid through databaseCluster.
 */
public abstract class MsgBaseDaoImpl {

    protected DMClusterDatabases databaseCluster;

    protected JdbcTemplate getJt(long id, String type) {
        return databaseCluster.getIdxJdbcTemplate(id, type);
    }

    /**
     * Fills $db$ and $suffix$ from the same id and type that getJt uses.
     */
    protected String generateSql(String sql, long id, String type) {
        return databaseCluster.generateSql(sql, id, type);
    }

    public void setDatabaseCluster(DMClusterDatabases databaseCluster) {
        this.databaseCluster = databaseCluster;
    }
}
