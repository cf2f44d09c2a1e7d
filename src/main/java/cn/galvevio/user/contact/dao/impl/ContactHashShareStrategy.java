/*
 * Routes an id to a database name and table suffix. The id is hashed with ApiUtil.getHash4split
 * over splitCount buckets, and setSplitCount must be called before either lookup.
 */
package cn.galvevio.user.contact.dao.impl;

import cn.galvevio.api.commons.util.ApiUtil;

public class ContactHashShareStrategy extends AbstractShareStrategy {

    private int splitCount;

    @Override
    public String getTableSuffix(long id) {
        final long hash = ApiUtil.getHash4split(id, splitCount);
        // The quotient picks the table: with hash 7 and shareDBCount 4, the suffix is "1".
        return String.valueOf(hash / shareDBCount);
    }

    @Override
    public String getDBName(long id) {
        // With a single database, the prefix alone is the name and no hash is computed.
        if (shareDBCount == 1) {
            return shareDBPrefix;
        }
        final long hash = ApiUtil.getHash4split(id, splitCount);
        // The remainder picks the database: with hash 7 and shareDBCount 4, the name is the prefix
        // followed by "3".
        return shareDBPrefix + hash % shareDBCount;
    }

    public void setSplitCount(int splitCount) {
        this.splitCount = splitCount;
    }
}
