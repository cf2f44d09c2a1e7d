package cn.galvevio.dm.service;

import java.util.Date;
import java.util.Map;

/**
 * A user's DM block list: the uids whose messages the owner does not want, each with the time it
 * was blocked.
 */
public interface DMBlockService {

    /** Whether owneruid has blocked otheruid. */
    public boolean isInBlockList(long owneruid, long otheruid);

    /** Every asked uid mapped to its block time, or to null when it is not blocked. */
    public Map<Long, Date> checkBlockList(long owneruid, long[] otheruids);

    /** The whole block list, newest block first. */
    public Map<Long, Date> getBlockList(long owneruid);

    public boolean setBlockUser(long owneruid, long otheruid);

    public boolean setBlockUsers(long owneruid, long[] otheruids);

    public boolean deleteBlockUser(long owneruid, long otheruid);

    public boolean deleteBlockUsers(long owneruid, long[] otheruids);

    public boolean deleteAllBlock(long owneruid);
}
