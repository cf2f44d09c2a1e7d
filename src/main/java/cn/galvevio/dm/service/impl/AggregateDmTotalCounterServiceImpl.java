/*
 * Extends the base direct-message counter so that, when the commerce-group switch is on, counts
 * also include figures from the commerce group DM service. Each overridden method first takes the
 * parent's result and then reads the switch on that same call. Only when the switch is on does it
 * add the commerce figure. Any exception from the commerce side is logged and the parent's value
 * is returned without the commerce part. The commerce service arrives through the setter and must
 * be set before any counting runs with the switch on.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.service.CommerceGroupDmService;
import cn.galvevio.dm.util.SwitchController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregateDmTotalCounterServiceImpl extends DMTotalCounterServiceImpl {

    /**
     * Used by all the commerce lookups; it stays null until setCommerceGroupDmService is called.
     */
    private CommerceGroupDmService commerceGroupDmService;

    /**
     * Counts how many entries in the owner's inbound commerce uid list equal otheruid, so a uid
     * listed three times yields 3. A null or empty list yields 0.
     */
    private int getCommerceGroupWithCount(long owneruid, long otheruid) {
            int counter = 0;
            List<Long> commerceDmOtherId = commerceGroupDmService.getInUid(owneruid);
            if (commerceDmOtherId != null && commerceDmOtherId.size() > 0) {
                for (Long tmpOtherId: commerceDmOtherId) {
                    if (tmpOtherId == otheruid) {
                        counter++;
                    }
                }
            }
            return counter;
    }


    @Override
    public int getWithCount(long owneruid, long otheruid) {
        int retCount = super.getWithCount(owneruid, otheruid);

        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (isGetCommerceDm) {
            try {
                // The two-argument form adds the group inbox conversation index count for this
                // pair. If that call fails, the parent count alone is returned.
                retCount += commerceGroupDmService.getGroupInboxConversationIdxNum(owneruid, otheruid);
            } catch (Exception e) {
                ApiLogger.error(getClass().getName() + "; getWithCount() exception; owneruid:" + owneruid + "; otheruid:" + otheruid, e);
            }
        }

        return retCount;
    }

    @Override
    public int getWithCount(long owneruid, long otheruid, int type) {
        int retCount = super.getWithCount(owneruid, otheruid, type);

        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (isGetCommerceDm) {
            // Only type 0 gets a commerce addition; any other type returns the parent count
            // unchanged. For type 0 the addition is how often otheruid appears in the inbound uid
            // list, not the conversation index count used by the two-argument overload.
            if (0 == type) {
                try {
                    retCount += getCommerceGroupWithCount(owneruid, otheruid);
                } catch (Exception e) {
                    ApiLogger.error(getClass().getName() + "; getWithCount() exception; owneruid:" + owneruid + "; otheruid:" + otheruid + "; type:" + type, e);
                }
            }
        }

        return retCount;
    }

    @Override
    public Map<Long, Integer> getWithsCount(long owneruid, List<Long> otheruids) {
        Map<Long, Integer> dmCounterMap = super.getWithsCount(owneruid, otheruids);

        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (isGetCommerceDm) {
            try {
                // Each uid gets its own commerce lookup, and a uid missing from the parent map
                // starts from 0. The whole loop sits inside one try, so an exception midway leaves
                // earlier uids with the added count and later uids with the parent value only.
                for (Long uid: otheruids) {
                    Integer dmCounter = dmCounterMap.get(uid);
                    if (dmCounter == null) {
                        dmCounter = 0;
                    }
                    int commerceDmCounter = commerceGroupDmService.getGroupInboxConversationIdxNum(owneruid, uid);
                    dmCounterMap.put(uid, dmCounter+commerceDmCounter);
                }
            } catch (Exception e) {
                ApiLogger.error(getClass().getName() + "; getWithsCount() exception; owneruid:" + owneruid + "; otheruids:" + otheruids, e);
            }
        }

        return dmCounterMap;
    }

    @Override
    public int getContactCount(long owneruid) {
        int dmCount = super.getContactCount(owneruid);

        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (isGetCommerceDm) {
            try {
                // The commerce part is the number of distinct non-null inbound uids.
                int commerceGroupContactCount = getCommerceContactCount(owneruid);
                return dmCount + commerceGroupContactCount;
            } catch (Exception e) {
                ApiLogger.error(getClass().getName() + "; getContactCount() exception; owneruid:" + owneruid, e);
                return dmCount;
            }
        } else {
            return dmCount;
        }
    }

    /**
     * Deduplicates the inbound uid list through a set and skips nulls, so [5, 5, null, 7] gives 2.
     * A null list gives 0.
     */
    private int getCommerceContactCount(long owneruid) {
        Set<Long> uidSet = new HashSet<>();
        List<Long> commerceGroupInUidList = commerceGroupDmService.getInUid(owneruid);
        if (commerceGroupInUidList != null) {
            for (Long uid: commerceGroupInUidList) {
                if (uid != null) {
                    uidSet.add(uid);
                }
            }
        }
        return uidSet.size();
    }

    /**
     * Counts every commerce inbound DM id with no date filter; a null list counts as 0.
     */
    private int getCommerceInCount(long owneruid) {
        int commerceDmCount = 0;
        List<Long> commerceInDmIdList = commerceGroupDmService.getInDM(owneruid);
        if (commerceInDmIdList != null) {
            commerceDmCount = commerceInDmIdList.size();
        }
        return commerceDmCount;
    }

    private int getCommerceInCountByDay(long owneruid, String date) {
        // The pattern is parsed in the JVM's default time zone, so the window starts at local
        // midnight. An unparseable string logs a warning and adds 0 instead of failing the whole
        // count.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date sinceDate;
        try {
            sinceDate = dateFormat.parse(date);
        } catch (ParseException e) {
            ApiLogger.warn("getCommerceInCountByDay parse date fail.", e);
            return 0;
        }
        // last millisecond of the same day
        Date endDate = new Date(sinceDate.getTime() + 86399999L);

        // Turns the day bounds into ids so that message ids can be range-checked directly. Both
        // bounds are inclusive, and the end bound is the start plus 86399999 ms, which is 86400000
        // ms (24 h) minus one.
        long sinceId = UuidHelper.getIdByDate(sinceDate);
        long maxId = UuidHelper.getIdByDate(endDate);
        int commerceDmCount = 0;

        List<Long> commerceInDmIdList = commerceGroupDmService.getInDM(owneruid);
        for (Long dmId: commerceInDmIdList) {
            if (dmId >= sinceId && dmId <= maxId) {
                commerceDmCount++;
            }
        }
        return commerceDmCount;
    }

    @Override
    public int getInCount(long owneruid) {
        int dmCount = super.getInCount(owneruid);

        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (isGetCommerceDm) {
            try {
                int commerceDmCount = getCommerceInCount(owneruid);
                return dmCount + commerceDmCount;
            } catch (Exception e) {
                ApiLogger.error(getClass().getName() + "; getInCount() exception; owneruid:" + owneruid, e);
                return dmCount;
            }
        } else {
            return dmCount;
        }
    }

    @Override
    public int getInCountByDay(long owneruid, String date) {
        int dmCount = super.getInCountByDay(owneruid, date);


        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (isGetCommerceDm) {
            try {
                // The same date string passed to the parent is parsed again here, so a parse
                // failure only zeroes the commerce part.
                int commerceDmCount = getCommerceInCountByDay(owneruid, date);
                return dmCount + commerceDmCount;
            } catch (Exception e) {
                ApiLogger.error(getClass().getName() + "; getInCountByDay() exception; owneruid:" + owneruid, e);
                return dmCount;
            }
        } else {
            return dmCount;
        }
    }

    public void setCommerceGroupDmService(CommerceGroupDmService commerceGroupDmService) {
        this.commerceGroupDmService = commerceGroupDmService;
    }
}
