package cn.galvevio.dm.service;

import java.util.Map;

/**
 * Unread DM count of each conversation: how many messages owneruid has not read from otheruid.
 */
public interface DMUnreadHashCounterService {

    /** Every asked uid mapped to its unread count (0 when none). */
    public Map<Long, Integer> getUnreadWithCount(long owneruid, long[] otheruids);

    /** One more unread message from otheruid. */
    public boolean incrUnreadCount(long owneruid, long otheruid);

    /** All messages from otheruid read. */
    public boolean resetUnreadCount(long owneruid, long otheruid);
}
