package cn.galvevio.dm.service;

/**
 * Configured uid and IP lists that change how requests are treated, and the call counter of
 * whitelisted senders.
 */
public interface DmWhiteListService {

    /** Senders that skip the full verify step. */
    public boolean isInWhiteUidList(long uid);

    /** Senders whose messages keep no copy in their own box. */
    public boolean isInBgUidList(long uid);

    /** Users with very many DMs. */
    public boolean isInBigUidList(long uid);

    /** Senders whose app notices go out as invites. */
    public boolean isInNoticeInviteUidList(long uid);

    /** Receivers whose mutual-follow check always runs. */
    public boolean isIncommonAttationUidList(long uid);

    /** IPs allowed on the back-office API. */
    public boolean isInWhiteIpList(String ip);

    /** IPs allowed on the commerce group API. */
    public boolean isInWhiteApiIpList(String ip);

    /** Counts one call of uid; false once uid is over its daily limit. */
    public boolean incrCallCount(long uid);
}
