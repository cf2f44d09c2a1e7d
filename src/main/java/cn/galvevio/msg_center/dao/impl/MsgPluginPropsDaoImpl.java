/*
 * Persists one props string per uid and plugin type in a per-user table, found through
 * databaseCluster. Writes are inserts that update props on a duplicate key; reads are by single
 * plugin or by a list of plugins. getJt and generateSql use the uid and
 * MsgConstant.MSG_DB_PLUGIN_SET to pick the JDBC template, the database name and the table suffix,
 * so setDatabaseCluster must be called before any DAO method. Each call is timed against
 * Constants.OP_DB_TIMEOUT, and RuntimeExceptions are logged and rethrown.
 */
package cn.galvevio.msg_center.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.impl.DMClusterDatabases;
import cn.galvevio.msg_center.constant.MsgConstant;
import cn.galvevio.msg_center.dao.MsgPluginPropsDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class MsgPluginPropsDaoImpl implements MsgPluginPropsDao {

    /**
     * Supplies the per-uid template, database name and table suffix. It is set through
     * setDatabaseCluster and read by getJt and generateSql.
     */
    protected DMClusterDatabases databaseCluster;

    /**
     * An insert that updates props on a duplicate key, so one statement both creates and
     * overwrites. setInfo is bound twice, once for the insert values and once for the update.
     */
    private static final String UPDATE_PLUGIN_PROPS="insert into $db$.msg_plugin_$suffix$ (uid,type,props) values(?, ? ,?)  on duplicate key" +
            " update props=?";

    /**
     * Returns the props of one uid and plugin type; getPluginProps reads only the first row.
     */
    private static final String GET_PLUGIN_PROPS="select props from $db$.msg_plugin_$suffix$ where uid=? and type=?";

    /**
     * The uid is put into the text through $UID$. The trailing "type in" is completed by
     * DaoUtil.createMutiGetSql from the number of plugins, and the plugin codes are bound as
     * parameters.
     */
    private static final String GET_MULTI_PLUGIN_PROPS="select type,props from $db$.msg_plugin_$suffix$ where " +
            "uid=$UID$" +
            " and type in";

    @Override
    public boolean updatePluginProps(long uid,byte plugin,String setInfo){
        try {
            // A null setInfo is treated as nothing to write: no statement runs and the result is
            // true.
            if(null==setInfo){
                return true;
            }
            long t1=System.currentTimeMillis();
            boolean rs= getJt(uid, MsgConstant.MSG_DB_PLUGIN_SET)
                    .update(generateSql(UPDATE_PLUGIN_PROPS,uid,
                                    MsgConstant.MSG_DB_PLUGIN_SET),
                    new Object[] { uid,plugin,setInfo,setInfo})>0;
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgCenterDaoImpl " +
                        "updatePluginSet too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", plugin:").append(plugin).append(", props:").append(setInfo));
            }
            return rs;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgCenterDaoImpl " +
                    "updatePluginSet" +
                    " error: uid:")
                    .append(uid).
                    append(", plugin:")
                    .append(plugin).append(", props:").append(setInfo));
            throw re;
        }
    }

    @Override
    public String getPluginProps(long uid,byte plugin){
        try {
            long t1=System.currentTimeMillis();
            String props=(String) getJt(uid, MsgConstant.MSG_DB_PLUGIN_SET).query(generateSql(GET_PLUGIN_PROPS,uid,
                            MsgConstant.MSG_DB_PLUGIN_SET),
                    new Object[] {uid,plugin}, new ResultSetExtractor() {
                @Override
                public String extractData(ResultSet rs) throws SQLException, DataAccessException {
                    if(null!=rs && rs.next()){
                        return rs.getString("props");
                    }
                    return null;
                }
            });
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgCenterDaoImpl " +
                        "getPluginSet too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", plugin:").append(plugin));
            }
            return props;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgCenterDaoImpl " +
                    "getPluginSet" +
                    " error: uid:")
                    .append(uid).
                    append(", plugin:")
                    .append(plugin));
            throw re;
        }
    }

    @Override
    public Map<Byte,String> getPluginProps(long uid, List<Byte> plugins){
        try {
            if(null==plugins||plugins.isEmpty()){
                return new HashMap<Byte, String>();
            }
            long t1=System.currentTimeMillis();
            String sql=DaoUtil.createMutiGetSql(generateSql(GET_MULTI_PLUGIN_PROPS,uid,
                    MsgConstant.MSG_DB_PLUGIN_SET).replace("$UID$", Long.toString(uid)), plugins.size());
            Map<Byte, String> propsList=new HashMap<Byte, String>();
            // The RowMapper only fills propsList and returns null, so the list that query returns
            // is not used.
            getJt(uid, MsgConstant.MSG_DB_PLUGIN_SET).query(sql, plugins.toArray(), new RowMapper() {
                @Override
                public Object mapRow(ResultSet rs, int i) throws SQLException {
                    if (null!=rs){
                        // The type column is read as a byte so the keys match the Byte values the
                        // caller passed. If two rows share a type, the later one overwrites the
                        // earlier.
                        propsList.put(rs.getByte("type"),rs.getString("props"));
                    }
                    return null;
                }
            });
            long t2=System.currentTimeMillis();
            if((t2-t1)>Constants.OP_DB_TIMEOUT){
                long t=t2-t1;
                ApiLogger.warn(new StringBuilder(128).append("MsgCenterDaoImpl " +
                        "getPluginSet too slow, t=").append(t)
                        .append(",  uid:").append(uid)
                        .append(", plugins:").append(plugins.toString()));
            }
            return propsList;
        } catch (RuntimeException re){
            ApiLogger.error(new StringBuilder(128).append("MsgCenterDaoImpl " +
                    "getPluginSet" +
                    " error: uid:")
                    .append(uid).
                    append(", plugins:")
                    .append(plugins.toString()));
            throw re;
        }
    }

    /**
     * Picks the JDBC template for this id and table type from the cluster.
     */
    protected JdbcTemplate getJt(long id, String type) {
        return databaseCluster.getIdxJdbcTemplate(id, type);
    }

    /**
     * Fills every $db$ and $suffix$ in the SQL for the id and type. For example, with database
     * name d and suffix 3, "$db$.msg_plugin_$suffix$" becomes "d.msg_plugin_3".
     */
    protected String generateSql(String sql, long id, String type) {
        String dbname = databaseCluster.getDBName(id, type);
        String tableSuffix = databaseCluster.getTableSuffix(id, type);
        sql = sql.replace("$db$", dbname);
        sql = sql.replace("$suffix$", tableSuffix);
        return sql;
    }

    /**
     * Must be called before any DAO method, since getJt and generateSql read databaseCluster.
     */
    public void setDatabaseCluster(DMClusterDatabases databaseCluster) {
        this.databaseCluster = databaseCluster;
    }
}
