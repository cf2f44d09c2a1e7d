package cn.galvevio.dm.dao;

import cn.galvevio.api.data.dao.util.JdbcTemplate;

/**
 * Maps an id to the database, table suffix and connection that hold its rows.
 */
public interface ShareStrategy {

    public String getDBName(long id);

    public String getTableSuffix(long id);

    public JdbcTemplate getIdxJdbcTemplate(long id);
}
