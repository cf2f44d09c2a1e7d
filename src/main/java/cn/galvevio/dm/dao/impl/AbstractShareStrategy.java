package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.ShareStrategy;

import java.util.Map;

/**
 * Settings shared by the hash strategies: how many databases, their name prefix, and the
 * connections keyed as the subclass computes.
 */
public abstract class AbstractShareStrategy implements ShareStrategy {

    protected int shareDBCount;

    protected String shareDBPrefix;

    protected Map<String, JdbcTemplate> dmJts;

    public abstract JdbcTemplate getIdxJdbcTemplate(String dbname);

    public abstract JdbcTemplate getIdxJdbcTemplateByTable(long id);

    public void setShareDBCount(int shareDBCount) {
        this.shareDBCount = shareDBCount;
    }

    public void setShareDBPrefix(String shareDBPrefix) {
        this.shareDBPrefix = shareDBPrefix;
    }

    public void setDmJts(Map<String, JdbcTemplate> dmJts) {
        this.dmJts = dmJts;
    }
}
