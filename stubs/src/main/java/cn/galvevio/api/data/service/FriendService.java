// Stand-in for the platform's follow-graph service (outside code): only the members this project calls.
package cn.galvevio.api.data.service;

import java.util.Map;
import java.util.Set;

/** Follow relations: uid follows touid ("friend"), touid follows uid ("follower"). */
public interface FriendService {

    /** Whether uid follows touid. */
    boolean isFriend(long uid, long touid);

    /** Whether uid and touid follow each other. */
    boolean isBothFriend(long uid, long touid);

    /** The ones of toUids that uid follows. */
    Set<Long> checkFriends(long uid, Set<Long> toUids);

    /** The ones of toUids that follow uid. */
    Set<Long> checkFollowers(long uid, Set<Long> toUids);

    /** The ones of toUids that follow uid. */
    Set<Long> checkFollowerBatch(long uid, long[] toUids);

    /** Remarks uid gave the ones of toUids it follows (only those with a remark). */
    Map<Long, String> getRemarks(long uid, long[] toUids);
}
