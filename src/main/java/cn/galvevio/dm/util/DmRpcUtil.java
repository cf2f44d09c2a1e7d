package cn.galvevio.dm.util;

import java.util.Collections;
import java.util.Map;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.user.service.UserService;

/**
 * User look-ups through the user service. A failing call is logged and answered as "no such
 * user" (null, an empty map, 0 or -1), so callers only test for that.
 */
public class DmRpcUtil {

    /** The bare user, read through the cache; null when uid is not positive or unknown. */
    public static SinaUser getBareSinaUser(long uid, UserService userService) {
        return getBareSinaUser(uid, true, userService);
    }

    /** The bare user (profile without follow counters); null when uid is not positive or unknown. */
    public static SinaUser getBareSinaUser(long uid, boolean useCache, UserService userService) {
        if (uid <= 0) {
            return null;
        }
        try {
            return userService.getBareSinaUser(uid, useCache);
        } catch (Exception e) {
            ApiLogger.error("DmRpcUtil getBareSinaUser error, uid=" + uid, e);
            return null;
        }
    }

    /** Bare users by uid; unknown uids are left out. */
    public static Map<Long, SinaUser> getBareSinaUsers(long[] uids, boolean useCache, UserService userService) {
        if (uids == null || uids.length == 0) {
            return Collections.emptyMap();
        }
        try {
            Map<Long, SinaUser> users = userService.getBareSinaUsers(uids, useCache);
            return users == null ? Collections.<Long, SinaUser>emptyMap() : users;
        } catch (Exception e) {
            ApiLogger.error("DmRpcUtil getBareSinaUsers error, uids=" + uids.length, e);
            return Collections.emptyMap();
        }
    }

    /** The full user (with follow counters), read through the cache; null when unknown. */
    public static SinaUser getSinaUser(long uid, UserService userService) {
        return getSinaUser(uid, true, userService);
    }

    /** The full user (with follow counters); null when uid is not positive or unknown. */
    public static SinaUser getSinaUser(long uid, boolean useCache, UserService userService) {
        if (uid <= 0) {
            return null;
        }
        try {
            return userService.getSinaUser(uid, useCache);
        } catch (Exception e) {
            ApiLogger.error("DmRpcUtil getSinaUser error, uid=" + uid, e);
            return null;
        }
    }

    /** Full users by uid; unknown uids are left out. */
    public static Map<Long, SinaUser> getSinaUsers(long[] uids, boolean useCache, UserService userService) {
        if (uids == null || uids.length == 0) {
            return Collections.emptyMap();
        }
        try {
            Map<Long, SinaUser> users = userService.getSinaUsers(uids, useCache);
            return users == null ? Collections.<Long, SinaUser>emptyMap() : users;
        } catch (Exception e) {
            ApiLogger.error("DmRpcUtil getSinaUsers error, uids=" + uids.length, e);
            return Collections.emptyMap();
        }
    }

    /** The uid of the screen name; 0 when blank or no user has it. */
    public static long getUidByScreenName(String screenName, UserService userService) {
        if (screenName == null || screenName.trim().length() == 0) {
            return 0L;
        }
        try {
            return userService.getUidByScreenName(screenName.trim());
        } catch (Exception e) {
            ApiLogger.error("DmRpcUtil getUidByScreenName error, screen_name=" + screenName, e);
            return 0L;
        }
    }

    /** A named integer attribute of the user (e.g. "value", its quality); -1 when not set. */
    public static int getUserAttr(long uid, String attr, UserService userService) {
        try {
            return userService.getUserAttr(uid, attr);
        } catch (Exception e) {
            ApiLogger.error("DmRpcUtil getUserAttr error, uid=" + uid + ", attr=" + attr, e);
            return -1;
        }
    }
}
