package cn.galvevio.dm.dao;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

/**
 * Message content (the message table, routed by msgid).
 */
public interface DirectMessageContentDao {

    public DirectMessage saveContent(DirectMessage dm);

    /**
     * @return the message, or null when no row has this id
     */
    public DirectMessage getDM(long dmsgId);

    /**
     * Messages found for the ids, in the order of the ids; ids without a row are left out.
     */
    public List<DirectMessage> getDMs(long[] dmsgIds);

    /**
     * Fills $db$ and $suffix$ for the shard holding this id's rows of the given table type.
     */
    public String generateSql(String sql, long id, String type);

    public JdbcTemplate getJt(long id, String type);
}
