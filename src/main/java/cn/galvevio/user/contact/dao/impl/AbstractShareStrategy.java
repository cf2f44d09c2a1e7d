/*
 * Base for the contact hash strategies that holds a configured database count, a name prefix and a
 * map of connections. It picks the connection for an id by the table number that the concrete
 * strategy computes.
 */
package cn.galvevio.user.contact.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.ShareStrategy;
import cn.galvevio.user.contact.util.UserContactDaoUtil;

import java.util.Map;

/**
 * Settings shared by the contact hash strategies. Connections are keyed by table number, as
 * "0-3" or "5" (see UserContactDaoUtil.parseJtsSimple).
 */
public abstract class AbstractShareStrategy implements ShareStrategy {

    protected int shareDBCount;

    protected String shareDBPrefix;

    private Map<Integer, JdbcTemplate> jts;

    @Override
    public JdbcTemplate getIdxJdbcTemplate(long id) {
        // The suffix from getTableSuffix must parse as an integer. That number is the key into the
        // map that setJts builds.
        return jts.get(Integer.valueOf(getTableSuffix(id)));
    }

    public void setShareDBCount(int shareDBCount) {
        this.shareDBCount = shareDBCount;
    }

    public void setShareDBPrefix(String shareDBPrefix) {
        this.shareDBPrefix = shareDBPrefix;
    }

    public void setJts(Map<String, JdbcTemplate> jts) {
        this.jts = UserContactDaoUtil.parseJtsSimple(jts);
    }
}
