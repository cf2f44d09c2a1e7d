// Stand-in for the platform's user service (outside code): only the members this project calls.
package cn.galvevio.api.user.service;

import java.util.Map;

import cn.galvevio.api.SinaUser;

/**
 * Users by id and by screen name. A "bare" user carries the profile and the stored counters
 * (statuses, favourites); a full user also the follow counters. useCache is accepted for the
 * call's shape: every answer is read from the tables.
 */
public interface UserService {

    /** The user, or null when no such uid. */
    SinaUser getBareSinaUser(long uid, boolean useCache);

    /** Users by uid; unknown uids are left out. */
    Map<Long, SinaUser> getBareSinaUsers(long[] uids, boolean useCache);

    /** The user with its follow counters, or null when no such uid. */
    SinaUser getSinaUser(long uid, boolean useCache);

    /** Users with their follow counters by uid; unknown uids are left out. */
    Map<Long, SinaUser> getSinaUsers(long[] uids, boolean useCache);

    /** The uid of the screen name, 0 when no user has it. */
    long getUidByScreenName(String screenName);

    /** A named integer attribute of the user, -1 when not set. */
    int getUserAttr(long uid, String name);
}
