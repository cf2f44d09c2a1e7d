// Stand-in for the platform library's id helper (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import java.util.Date;

/**
 * Reads the time out of ids made by UuidFactory: bits 22 and up hold the creation second minus
 * ID_EPOCH_SECONDS, bits 18-21 a generator number, the low 18 bits a sequence.
 */
public class UuidHelper {

    static final long ID_EPOCH_SECONDS = 515483463L;
    static final int TIME_SHIFT = 22;

    /** Ids from before 2009-01-01 are not ids of this scheme. */
    private static final long MIN_VALID_SECONDS = 1230768000L;
    /** Allowed clock lead of another host. */
    private static final long MAX_AHEAD_SECONDS = 86400L;

    /** The creation time in seconds. */
    public static long getTimeFromId(long id) {
        return (id >> TIME_SHIFT) + ID_EPOCH_SECONDS;
    }

    public static Date getDateFromId(long id) {
        return new Date(getTimeFromId(id) * 1000L);
    }

    /** The smallest id of the given second. */
    public static long getIdByDate(Date date) {
        return (date.getTime() / 1000L - ID_EPOCH_SECONDS) << TIME_SHIFT;
    }

    /** True when the id decodes to a time between 2009 and one day from now. */
    public static boolean isValidId(long id) {
        if (id <= 0) {
            return false;
        }
        long seconds = getTimeFromId(id);
        return seconds >= MIN_VALID_SECONDS && seconds <= System.currentTimeMillis() / 1000L + MAX_AHEAD_SECONDS;
    }
}
