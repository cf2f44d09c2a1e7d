package cn.galvevio.dm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversions between id arrays and collections, and paging over a list of ids.
 */
public class CollectionUtil {

    public static List<Long> arrToList(long[] ids) {
        List<Long> list = new ArrayList<Long>(ids == null ? 0 : ids.length);
        if (ids != null) {
            for (long id : ids) {
                list.add(id);
            }
        }
        return list;
    }

    public static Set<Long> arrToSet(long[] ids) {
        Set<Long> set = new HashSet<Long>();
        if (ids != null) {
            for (long id : ids) {
                set.add(id);
            }
        }
        return set;
    }

    /** A null list gives an empty array. */
    public static long[] listToArr(List<Long> ids) {
        return collectionToArr(ids);
    }

    /** A null collection gives an empty array; null entries are skipped. */
    public static long[] collectionToArr(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new long[0];
        }
        long[] arr = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            if (id != null) {
                arr[i++] = id;
            }
        }
        if (i < arr.length) {
            long[] shorter = new long[i];
            System.arraycopy(arr, 0, shorter, 0, i);
            return shorter;
        }
        return arr;
    }

    /**
     * One page of a list of ids sorted newest (largest) first. Only ids greater than sinceId (when
     * sinceId > 0) and not greater than maxId (when maxId > 0) count; of those, page (from 1; less
     * is taken as 1) with count ids per page is returned. A null list or a count below 1 gives an
     * empty list.
     */
    public static List<Long> fetchFromIds(List<Long> idsDesc, long sinceId, long maxId, int page, int count) {
        if (idsDesc == null || idsDesc.isEmpty() || count < 1) {
            return Collections.emptyList();
        }
        if (page < 1) {
            page = 1;
        }
        long skip = (long) (page - 1) * count;
        List<Long> result = new ArrayList<Long>(Math.min(count, idsDesc.size()));
        for (Long id : idsDesc) {
            if (id == null || (sinceId > 0 && id <= sinceId) || (maxId > 0 && id > maxId)) {
                continue;
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            result.add(id);
            if (result.size() >= count) {
                break;
            }
        }
        return result;
    }
}
