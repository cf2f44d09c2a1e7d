package cn.galvevio.dm.dao;

import java.util.Map;

/**
 * Mapping between a message's mid and its DM id (uuid), kept in both directions.
 */
public interface Mid2UUIDDao {

    /**
     * @return the uuid, or 0 when the mid is not mapped
     */
    public long getUUIDByMid(long mid);

    /**
     * @return the mid, or 0 when the uuid is not mapped
     */
    public long getMidByUUID(long uuid);

    /**
     * uuid -> mid for the uuids that are mapped, in the order asked.
     */
    public Map<Long, Long> getMidsByUUIDs(long[] uuids);

    /**
     * mid -> uuid for the mids that are mapped, in the order asked.
     */
    public Map<Long, Long> getUUIDsByMids(long[] mids);

    public boolean saveMidToUUID(long mid, long uuid);

    public boolean saveUUIDToMid(long uuid, long mid);
}
