/*
 * Stores and reads the two-way mapping between mids and DM ids in two tables, one per direction.
 * Saves are upserts, so saving a key again replaces its value, and the two directions are written
 * by separate calls. Single-id reads go through query, which builds one IN placeholder per id,
 * collects the rows into a map and then rebuilds it in the order of the ids passed in.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.dm.dao.Mid2UUIDDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * The mid <-> DM id (uuid) mapping, one table per direction in the dm_mapping database.
 */
public class Mid2UUIDStorage implements Mid2UUIDDao
{

    /**
     * The third parameter is the value written when the key already exists.
     */
    private static final String SAVE_MID_TO_UUID = "insert into dm_mapping.mid2uuid (mid, uuid) values(?, ?) on duplicate key update uuid=?";
    private static final String SAVE_UUID_TO_MID = "insert into dm_mapping.uuid2mid (uuid, mid) values(?, ?) on duplicate key update mid=?";
    /**
     * query replaces "$in$" with one placeholder per id.
     */
    private static final String GET_UUID_BY_MID = "select mid, uuid from dm_mapping.mid2uuid where mid in ($in$)";
    private static final String GET_MID_BY_UUID = "select uuid, mid from dm_mapping.uuid2mid where uuid in ($in$)";

    private JdbcTemplate jdbcTemplate;

    @Override
    public long getUUIDByMid(long mid)
    {
        Long uuid = getUUIDsByMids(new long[] { mid }).get(mid);
        // A missing mapping comes back as 0, the same as a stored 0.
        return uuid == null ? 0 : uuid;
    }

    @Override
    public long getMidByUUID(long uuid)
    {
        Long mid = getMidsByUUIDs(new long[] { uuid }).get(uuid);
        return mid == null ? 0 : mid;
    }

    @Override
    public Map<Long, Long> getMidsByUUIDs(long[] uuids)
    {
        return query(GET_MID_BY_UUID, uuids);
    }

    @Override
    public Map<Long, Long> getUUIDsByMids(long[] mids)
    {
        return query(GET_UUID_BY_MID, mids);
    }

    @Override
    public boolean saveMidToUUID(long mid, long uuid)
    {
        // True when the database reports at least one affected row.
        return jdbcTemplate.update(SAVE_MID_TO_UUID, mid, uuid, uuid) > 0;
    }

    @Override
    public boolean saveUUIDToMid(long uuid, long mid)
    {
        return jdbcTemplate.update(SAVE_UUID_TO_MID, uuid, mid, mid) > 0;
    }

    /**
     * The result keeps the order of the ids and holds only those found.
     */
    private Map<Long, Long> query(String sql, long[] ids)
    {
        Map<Long, Long> result = new LinkedHashMap<Long, Long>();
        if (ids == null || ids.length == 0)
        {
            // A null or empty array returns before any SQL is built, so "in ()" is never sent.
            return result;
        }
        StringBuilder in = new StringBuilder();
        Object[] args = new Object[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            // Three ids give "?,?,?" with args holding the three ids in the same order.
            in.append(i == 0 ? "?" : ",?");
            args[i] = ids[i];
        }
        final Map<Long, Long> found = new HashMap<Long, Long>();
        jdbcTemplate.query(sql.replace("$in$", in.toString()), args, new RowMapper() {
            public Object mapRow(ResultSet rs, int i) throws SQLException {
                // Column 1 is the looked-up id and column 2 the mapped value in both selects; a
                // repeated key keeps the last row read.
                found.put(rs.getLong(1), rs.getLong(2));
                return null;
            }
        });
        // Walks the ids passed in to restore their order; a repeated id appears once, and an id
        // without a row is left out.
        for (long id : ids)
        {
            Long value = found.get(id);
            if (value != null)
            {
                result.put(id, value);
            }
        }
        return result;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }
}
