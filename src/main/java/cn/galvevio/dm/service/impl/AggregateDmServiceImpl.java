/*
 * Extends the direct-message service so that, when the GET_COMMERCE_GROUP_DM switch is on, inbox,
 * conversation, contact and recent-message queries mix the [otherUid, dmId] pairs from
 * commerceGroupDmService.getUidAndDm into the superclass's regular single-chat ids. The
 * commerce-aware queries read the switch on each call. Most of them fall back to the superclass
 * method when the switch is off, when the commerce list is null or empty, or when the merge
 * throws. getDMFriends builds a friend list by merging stored contacts with friend-add and delete
 * operations, and deleteDMFriend and addDMFriendForOccupying write those operations to the
 * database before the cache. getDMAndGroupChatContact interleaves single-chat contacts with active
 * group chats newest-first, then turns the chosen ids into Contact objects through the private
 * loaders at the end of the class.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DataType;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.CallFromType;
import cn.galvevio.dm.model.Contact;
import cn.galvevio.dm.model.DMFriendType;
import cn.galvevio.dm.model.DMFriendsOpera;
import cn.galvevio.dm.model.DMFriendsOperaType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.SwitchController;
import cn.galvevio.groupchat.bean.ActiveGroup;
import cn.galvevio.groupchat.bean.ActiveGroupDetail;
import cn.galvevio.groupdm.Constants;

import com.weibo.nc.common.define.ClientType;
import com.weibo.nc.common.define.DiscussionGroupPushSwitchState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Uses members inherited from DirectMessageServiceImpl, such as commerceGroupDmService, inStorage,
 * withStorage, contactStorage, friendsOperaStorage and directMessageDao; no fields are declared
 * here.
 */
public class AggregateDmServiceImpl extends DirectMessageServiceImpl {
    /**
     * Returns a page of inbox DM ids. With the switch on and inbox true, it fetches page*count
     * regular ids and adds every commerce dmId of the owner. CollectionUtil.fetchFromIds then
     * applies sinceId, maxId, page and count to the union. Otherwise, or on any exception, it
     * delegates to the superclass with the same arguments.
     */
    @Override
    public List<Long> getDMIds(long owneruid, long sinceId, long maxId,
                               int page, int count, boolean inbox) {

        // 指定maxId时从第一页开始取
        if (maxId > 0) {
            // A maxId already marks where the page starts, so a page number on top of it would
            // skip results; maxId=900 with page=3 is read as the first count ids from 900
            // downward.
            page = 1;
        }

        // 获取是否需要获取电商小号单聊的开关
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();

        // 当开关打开，且取收件箱的DM时，返回混合大小号单聊的结果
        if (isGetCommerceDm && inbox) {
            try {
                // 获取电商大号与小号用户及单聊，并合并到大号单聊中
                List<long[]> commerceInOtherIdAndDmIdList = commerceGroupDmService.getUidAndDm(owneruid);
                // 获取电商小号单聊异常或电商小号数量为0时, 直接返回大号单聊结果
                if(null == commerceInOtherIdAndDmIdList || commerceInOtherIdAndDmIdList.size() == 0) {
                    // Nothing to merge, so the regular result is returned exactly as the
                    // superclass builds it.
                    return super.getDMIds(owneruid, sinceId, maxId, page, count, inbox);
                }
                // Reading page*count regular ids covers every page up to the requested one,
                // because fetchFromIds pages over the merged set rather than over the store; page
                // 3 with count 20 reads 60 regular ids.
                int totalCount = page * count;
                Set<Long> dmIdSet = super.getInboxRecByCount(owneruid, 0, sinceId, maxId,
                        totalCount, DataType.IN, 200, inStorage);
                // isFilterByOtherId is false, so every commerce dmId of the owner joins the set
                // whatever its other user, and the otheruid argument 0 is not consulted.
                return mergeInBoxWithCommerceDm(dmIdSet, commerceInOtherIdAndDmIdList, 0, sinceId, maxId, page, count, false);
            } catch (Exception e) {
                ApiLogger.error(this.getClass().getName() + "; getDMIds() -> ()mergeCommerceDm exception; owneruid:" +
                          owneruid + "; sinceId:" + sinceId + "; maxId:" + maxId + "; page:" + page + "; count" + count, e);
                return super.getDMIds(owneruid, sinceId, maxId, page, count, inbox);
            }
        } else {
            ApiLogger.info(this.getClass().getName() + "; aggregate only get dm; isGetCommerceDm:" + isGetCommerceDm + "; inbox:" + inbox);
        }

        return super.getDMIds(owneruid, sinceId, maxId, page, count, inbox);
    }

    /**
     * Cursor-based inbox query returning up to count ids, largest first. The cursor is normalised
     * first: a positive cursor below sinceId yields an empty list, a smaller positive maxId caps
     * the cursor, and a zero cursor takes maxId. For example, sinceId=100, maxId=500, cursor=800
     * becomes cursor 500, and cursor 50 returns an empty list.
     */
    @Override
    public List<Long> getDMIdsByCursor(long owneruid, long sinceId, long maxId, long cursor, int count,
            boolean inbox) {
        if (cursor > 0 && cursor < sinceId) {
            return new ArrayList<Long>(0);
        }
        if (maxId > 0 && maxId < cursor) {
            cursor = maxId;
        }
        // When cursor and maxId are both 0 the cursor stays 0, which the commerce filter below
        // reads as no upper bound.
        if (cursor == 0) {
            // cursor为0时以maxId为游标
            cursor = maxId;
        }

        // 获取是否需要获取电商小号单聊的开关
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();

        // 当开关打开，且取收件箱的DM时，返回混合大小号单聊的结果
        if (isGetCommerceDm && inbox) {

            try {
                // 获取单聊
                List<Long> singleDMIds = super.getDMIds(owneruid, sinceId, cursor, 1, count, inbox);
                // 获取电商大号与小号用户及单聊，并合并到大号单聊中
                List<long[]> commerceInOtherIdAndDmIdList = commerceGroupDmService.getUidAndDm(owneruid);
                if(null == commerceInOtherIdAndDmIdList || commerceInOtherIdAndDmIdList.size() == 0) {
                    return singleDMIds;
                }
                // A reverse-ordered TreeSet keeps ids from largest to smallest and holds an id
                // present in both sources only once, so the final loop can just take its first
                // count elements.
                TreeSet<Long> orderDataSet = new TreeSet<Long>(Collections.reverseOrder());
                for (int i = 0; i < commerceInOtherIdAndDmIdList.size(); i++) {
                    // Only commerce dmIds inside [sinceId, cursor] are kept; with sinceId=100 and
                    // cursor=500, 300 is kept while 50 and 700 are dropped.
                    long[] otherIdAndDmId = commerceInOtherIdAndDmIdList.get(i);
                    // 过滤不符合游标条件的DM
                    if (otherIdAndDmId[1] >= sinceId
                            && (cursor == 0 || otherIdAndDmId[1] <= cursor)) {
                        orderDataSet.add(otherIdAndDmId[1]);
                    }
                }
                // If no commerce id falls in the window, the regular list is returned as it came,
                // without re-sorting.
                if (orderDataSet.size() == 0) {
                    return singleDMIds;
                }
                if (singleDMIds != null) {
                    for (long dmId : singleDMIds) {
                        orderDataSet.add(dmId);
                    }
                }
                // Takes the first count ids of the descending set; regular [480, 400] with
                // commerce [450] and count 2 gives [480, 450].
                List<Long> retDMIds = new ArrayList<Long>(count);
                int i = 0;
                for (long dmId : orderDataSet) {
                    retDMIds.add(dmId);
                    if (++i >= count) {
                        break;
                    }
                }
                return retDMIds;
            } catch (Exception e) {
                ApiLogger.error(
                        this.getClass().getName() + "; getDMIdsByCursor() -> ()mergeCommerceDm exception; owneruid:" + owneruid + "; cursor" + cursor
                                + "; count" + count, e);
                // The normalised cursor is passed as maxId with page 1, so the regular-only
                // fallback covers the same window.
                return super.getDMIds(owneruid, sinceId, cursor, 1, count, inbox);
            }
        } else {
            ApiLogger.info(this.getClass().getName() + "; aggregate only get dm; isGetCommerceDm:" + isGetCommerceDm + "; inbox:" + inbox);
        }

        return super.getDMIds(owneruid, sinceId, cursor, 1, count, inbox);
    }

    /**
     * Returns a page of ids for the conversation between owneruid and otheruid. With the switch
     * on, it merges page*count regular conversation ids with the owner's commerce dmIds whose
     * other user is otheruid. When the commerce cache may be cut off, it tops the set up from the
     * database, then pages the union with CollectionUtil.fetchFromIds. On an empty commerce list
     * or an exception it returns the superclass result.
     */
    @Override
    public List<Long> getDMWithIds(long owneruid, long otheruid,
                                   long sinceId, long maxId, int page, int count) {

        // 指定maxId时从第一页开始取
        if (maxId > 0) {
            page = 1;
        }

        // 获取是否需要获取电商小号单聊的开关
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();

        // 当开关打开时，查询单聊结果集，并合并电商用户及单聊
        if (isGetCommerceDm) {
            try {
                // 获取电商大号与小号用户及单聊，并合并到大号单聊中
                List<long[]> commerceInDmIdListFromCache = commerceGroupDmService.getUidAndDm(owneruid);
                // 获取电商小号单聊异常或电商小号数量为0时, 直接返回大号单聊结果
                if(null == commerceInDmIdListFromCache || commerceInDmIdListFromCache.size() == 0){
                    return super.getDMWithIds(owneruid, otheruid, sinceId, maxId, page, count);
                }
                int totalCount = page * count;
                Set<Long> dmIdSet = super.getInboxRecByCount(owneruid, otheruid, sinceId, maxId,
                        totalCount, DataType.WITH, 200, withStorage);
                // tmpCount counts commerce ids belonging to this conversation. lastDmId tracks the
                // smallest dmId in the whole commerce list, across all other users, and so marks
                // how far back the cached list reaches.
                long lastDmId = 0;
                int tmpCount = 0;
                for (int i = 0; i < commerceInDmIdListFromCache.size(); i++) {
                    long[] otherIdAndDmId = commerceInDmIdListFromCache.get(i);
                    if (otheruid == otherIdAndDmId[0]) {
                        dmIdSet.add(otherIdAndDmId[1]);
                        tmpCount++;
                    }
                    // Zero means nothing seen yet, so the first entry always sets lastDmId.
                    if (0 == lastDmId || otherIdAndDmId[1] < lastDmId) {
                        lastDmId = otherIdAndDmId[1];
                    }
                }

                List<Long> dmList = new ArrayList<Long>();
                for (long dmId : dmIdSet) {
                    dmList.add(dmId);
                }

                // A commerce list of at least Constants.MAX_INDEXCOUNT_IN_REDIS entries is treated
                // as possibly cut off, with older commerce ids only in the database. The lookup
                // runs when the merged list is shorter than totalCount, or when its element at
                // index totalCount-1 is below lastDmId. The size test comes first and
                // short-circuits, so get(totalCount - 1) is only reached when that index exists.
                if (commerceInDmIdListFromCache.size() >= Constants.MAX_INDEXCOUNT_IN_REDIS
                        && (dmList.size() < totalCount || dmList.get(totalCount - 1) < lastDmId)) {
                    // Reads this conversation's commerce ids from lastDmId onward and asks only
                    // for the shortfall; totalCount 60 with 15 cached matches asks for 45.
                    List<Long> commerceDmWithIdListFromDB = commerceGroupDmService
                            .getGroupInboxConversationIdxByCursor(owneruid, otheruid, lastDmId, totalCount - tmpCount);
                    // A null result keeps the list built from the cache and only logs a warning.
                    if (null == commerceDmWithIdListFromDB) {
                        ApiLogger.warn("CommerceGroupDmService getGroupInboxConversationIdxByCursor return null.");
                    } else {
                        for (int i = 0; i < commerceDmWithIdListFromDB.size(); i++) {
                            long dmId = commerceDmWithIdListFromDB.get(i);
                            dmIdSet.add(dmId);
                        }
                        // The list is rebuilt from the set so the database ids take part and any
                        // repeats collapse.
                        dmList.clear();
                        for (long dmId : dmIdSet) {
                            dmList.add(dmId);
                        }
                    }
                }

                return CollectionUtil.fetchFromIds(dmList, sinceId, maxId, page, count);
            } catch (Exception e) {
                ApiLogger.error(this.getClass().getName() + "; getDMWithIds() -> mergeCommerceDm() exception; owneruid:" + owneruid + "; otheruid:"
                          + otheruid + "; sinceId" + "; maxId:" + maxId + "; page:" + page + "; count", e);
                return super.getDMWithIds(owneruid, otheruid, sinceId, maxId, page, count);
            }

        } else {
            ApiLogger.info(this.getClass().getName() + "; aggregate only get dm");
            return super.getDMWithIds(owneruid, otheruid, sinceId, maxId, page, count);
        }
    }

    /**
     * Cursor-based conversation query. Commerce ids come from both participants: the owner's
     * commerce list filtered to otheruid, and the other user's list filtered to owneruid, each
     * kept only inside [sinceId, cursor]. They are merged with count regular ids below the cursor,
     * and the count largest are returned.
     */
    @Override
    public List<Long> getDMWithIdsByCursor(long owneruid, long otheruid,
            long sinceId, long maxId, long cursor, int count) {
        // Same cursor rules as getDMIdsByCursor: a positive cursor under sinceId returns an empty
        // list, a smaller positive maxId caps it, and a zero cursor takes maxId.
        if (cursor > 0 && cursor < sinceId) {
            return new ArrayList<>(0);
        }
        if (maxId > 0 && maxId < cursor) {
            cursor = maxId;
        }
        if (cursor == 0) {
            // cursor为0时以maxId为游标
            cursor = maxId;
        }
        // 获取是否需要获取电商小号单聊的开关
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();

        // 当开关打开时，查询单聊结果集，并合并电商用户及单聊
        if (isGetCommerceDm) {
            try {
                // 获取owneruid电商大号与小号用户及单聊
                List<long[]> groupDmInboxByOwner = commerceGroupDmService.getUidAndDm(owneruid);
                // 获取otheruid电商大号与小号用户及单聊
                List<long[]> groupDmInboxByOther = commerceGroupDmService.getUidAndDm(otheruid);
                TreeSet<Long> orderDataSet = new TreeSet<Long>(Collections.reverseOrder());
                if (groupDmInboxByOwner != null) {
                    for (int i = 0; i < groupDmInboxByOwner.size(); i++) {
                        long[] otherIdAndDmId = groupDmInboxByOwner.get(i);
                        if (otherIdAndDmId[0] == otheruid) {
                            // 过滤不符合游标条件的DM
                            if (otherIdAndDmId[1] >= sinceId
                                    && (cursor == 0 || otherIdAndDmId[1] <= cursor)) {
                                orderDataSet.add(otherIdAndDmId[1]);
                            }
                        }
                    }
                }
                if (groupDmInboxByOther != null) {
                    for (int i = 0; i < groupDmInboxByOther.size(); i++) {
                        long[] otherIdAndDmId = groupDmInboxByOther.get(i);
                        if (otherIdAndDmId[0] == owneruid) {
                            // 过滤不符合游标条件的DM
                            if (otherIdAndDmId[1] >= sinceId
                                    && (cursor == 0 || otherIdAndDmId[1] <= cursor)) {
                                orderDataSet.add(otherIdAndDmId[1]);
                            }
                        }
                    }
                }
                List<Long> singleDmWithIds = super.getDMWithIds(owneruid, otheruid, sinceId, cursor, 1, count);
                // Without matching commerce ids the regular list is returned unchanged.
                if (orderDataSet.size() == 0) {
                    return singleDmWithIds;
                }

                for (long dmId : singleDmWithIds) {
                    orderDataSet.add(dmId);
                }
                // Same top-count cut as getDMIdsByCursor, taken from the descending set.
                List<Long> retDmWithIds = new ArrayList<Long>(count);
                int i = 0;
                for (long dmId : orderDataSet) {
                    retDmWithIds.add(dmId);
                    if (++i >= count) {
                        break;
                    }
                }
                return retDmWithIds;
            } catch (Exception e) {
                ApiLogger.error(this.getClass().getName() + "; getDMWithIdsByCursor() -> mergeCommerceDm() exception; owneruid:" + owneruid + "; otheruid:"
                          + otheruid + "; sinceId" + "; maxId:" + maxId + "; cursor:" + cursor + "; count", e);
                // The fallback again passes the normalised cursor as maxId with page 1.
                return super.getDMWithIds(owneruid, otheruid, sinceId, cursor, 1, count);
            }
        } else {
            ApiLogger.info(this.getClass().getName() + "; aggregate only get dm");
            return super.getDMWithIds(owneruid, otheruid, sinceId, cursor, 1, count);
        }
    }

    /**
     * Projects column 0, the other user's id, of getUidAndDmContact's pairs, so it follows that
     * method's commerce merge, order and slicing.
     */
    @Override
    public List<Long> getUidContact(long owneruid, int cursor, int count) {
        List<long[]> list = getUidAndDmContact(owneruid, cursor, count);
        List<Long> contactList = new ArrayList<Long>();
        for (long[] ids : list) {
            contactList.add(ids[0]);
        }
        return contactList;
    }

    /**
     * Projects column 1, the dmId, of the same pairs as getUidContact.
     */
    @Override
    public List<Long> getDMContact(long owneruid, int cursor, int count) {
        List<long[]> list = getUidAndDmContact(owneruid, cursor, count);
        List<Long> contactList = new ArrayList<Long>();
        for (long[] ids : list) {
            contactList.add(ids[1]);
        }
        return contactList;
    }

    /**
     * Maps each requested other user to a latest DM id. That id is the first id of
     * withStorage.get(owneruid, other), or 0 when there is none, raised to the commerce dmId when
     * that is larger. Repeated entries in otheruids collapse to one key.
     */
    @Override
    public Map<Long, Long> getRecentMessages(long owneruid,
                                             long[] otheruids) {
        // 获取是否需要获取电商小号单聊的开关
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if(!isGetCommerceDm){
            ApiLogger.info(this.getClass().getName() + "; aggregate only get dm");
            return super.getRecentMessages(owneruid, otheruids);
        }
        try {
            Map<Long, Long> uids = new HashMap<Long, Long>();
            for (int i = 0; i < otheruids.length; i++) {
                List<Long> ids = withStorage.get(owneruid, otheruids[i]);
                if (null != ids && !ids.isEmpty()) {
                    uids.put(otheruids[i], ids.get(0));
                } else {
                    // 0 stands for no regular message, so any commerce id for that user replaces
                    // it.
                    uids.put(otheruids[i], 0l);
                }
            }
            // 查询小号单聊contact并合并
            List<long[]> commerceContactList = commerceGroupDmService.getUidAndDm(owneruid);
            Map<Long, Long> uid2CommerceDmIdMap = new HashMap<Long, Long>();
            // Only the first pair listed for each other user is kept; later pairs for the same
            // user are ignored rather than compared.
            for (long[] ls : commerceContactList) {
                long otherid = ls[0];
                long dmid = ls[1];
                if (!uid2CommerceDmIdMap.containsKey(otherid)) {
                    uid2CommerceDmIdMap.put(otherid, dmid);
                }
            }
            for (Long uidKey : uids.keySet()) {
                Long commerceDmId = uid2CommerceDmIdMap.get(uidKey);
                if (commerceDmId != null) {
                    long dmId = uids.get(uidKey);
                    // The larger id wins; regular 500 with commerce 620 gives 620, while a regular
                    // 700 stays.
                    if (commerceDmId > dmId) {
                        uids.put(uidKey, commerceDmId);
                    }
                }
            }
            return uids;
        }catch (Exception e){
            ApiLogger.error(this.getClass().getName() + "; getRecentMessages() exception; owneruid:" + owneruid + "; otheruids:" + Arrays.toString(otheruids));
            return super.getRecentMessages(owneruid, otheruids);
        }
    }

    /**
     * Returns [otherUid, dmId] contact pairs starting at position cursor, at most count of them.
     * Commerce contacts are merged in so that each other user appears once, with the larger of its
     * regular and commerce dmIds.
     */
    @Override
    public List<long[]> getUidAndDmContact(long owneruid, int cursor, int count) {
        // 获取是否需要获取电商小号单聊的开关
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if(!isGetCommerceDm){
            ApiLogger.info(this.getClass().getName() + "; aggregate only get dm");
            return super.getUidAndDmContact(owneruid, cursor, count);
        }
        try {
            List<long[]> commerceInOtherIdAndDmIdList = commerceGroupDmService.getUidAndDm(owneruid);
            // 获取电商小号单聊异常或电商小号数量为0时, 直接返回大号单聊结果
            if(null == commerceInOtherIdAndDmIdList || commerceInOtherIdAndDmIdList.size() == 0){
                return super.getUidAndDmContact(owneruid, cursor, count);
            }

            // Regular contacts are read up to cursor+count so every position up to the requested
            // page exists before slicing; cursor 20 with count 10 reads 30.
            int totalCount = cursor + count;

            Map<Long, Long> uniqueOtherId2DmIdMap = new HashMap<Long, Long>();
            // The merge below treats the returned map as dmId to contact pair. It treats
            // uniqueOtherId2DmIdMap, filled by the same call, as other uid to that dmId, and uses
            // it to find the entry to replace.
            Map<Long, long[]> dmContactMap = super.getContactByCount(owneruid, totalCount,
                    DataType.CONTACT, 500, uniqueOtherId2DmIdMap);

            for (long[] ls : commerceInOtherIdAndDmIdList) {
                long otherid = ls[0];
                long commerceDmId = ls[1];
                Long tmpDmId = uniqueOtherId2DmIdMap.get(otherid);
                // For a user already present, the commerce pair replaces the old entry only when
                // its dmId is larger, so the user keeps a single entry; regular 300 and commerce
                // 350 leaves only key 350.
                if(null != tmpDmId) {
                    if (commerceDmId > tmpDmId) {
                        dmContactMap.remove(tmpDmId);
                        dmContactMap.put(commerceDmId, ls);
                        uniqueOtherId2DmIdMap.put(otherid, commerceDmId);
                    }
                }else {
                    // A user with no regular contact is added with its commerce pair.
                    dmContactMap.put(commerceDmId, ls);
                    uniqueOtherId2DmIdMap.put(otherid, commerceDmId);
                }
            }

            List<long[]> retContactList = new ArrayList<long[]>();
            // The list follows the iteration order of the map returned by getContactByCount.
            for (long[] ary : dmContactMap.values()) {
                retContactList.add(ary);
            }
            // Slices [cursor, min(cursor+count, size)). For example, cursor 20, count 10 and 25
            // contacts gives positions 20 to 24, while a cursor of 25 or more returns an empty,
            // immutable list.
            int excludeEndIndex = cursor + count;
            if (excludeEndIndex > retContactList.size()) {
                excludeEndIndex = retContactList.size();
            }
            if (!(cursor < retContactList.size() && cursor < excludeEndIndex)) {
                return Collections.EMPTY_LIST;
            }

            // subList returns a view backed by retContactList, not a copy.
            retContactList = retContactList.subList(cursor, excludeEndIndex);
            return retContactList;
        }catch (Exception e){
            ApiLogger.error(this.getClass().getName() + "; getUidAndDmContact() exception; owneruid:" + owneruid
                    + "; cursor:" + cursor + "; count:" + count, e);
            return super.getUidAndDmContact(owneruid, cursor, count);
        }

    }

    /**
     * Adds commerce dmIds into the caller's dmIdSet, which is changed in place, then copies the
     * set into a list and pages it with CollectionUtil.fetchFromIds. With isFilterByOtherId true
     * only pairs whose other user equals otheruid are added; with false, otheruid is ignored. Ids
     * already in the set collapse.
     */
    public static List<Long> mergeInBoxWithCommerceDm(Set<Long> dmIdSet, List<long[]> commerceInOtherIdAndDmIdList,
                                                        long otheruid, long sinceId, long maxId,
                                                        int page, int count, boolean isFilterByOtherId) {

        for (int i = 0; i < commerceInOtherIdAndDmIdList.size(); i++) {
            long[] otherIdAndDmId = commerceInOtherIdAndDmIdList.get(i);
            long uid = otherIdAndDmId[0];
            long commerceDmid = otherIdAndDmId[1];
            boolean isFillDmId = true;
            if(isFilterByOtherId){
                if (otheruid != uid) {
                    isFillDmId = false;
                }
            }
            if(isFillDmId){
                dmIdSet.add(commerceDmid);
            }
        }

        List<Long> dmList = new ArrayList<Long>();
        // The list follows the iteration order of the set the caller passed in.
        for (long dmId : dmIdSet) {
            dmList.add(dmId);
        }

        return CollectionUtil.fetchFromIds(dmList, sinceId, maxId, page, count);
    }

    /**
     * Builds the owner's friend list newest-first and returns positions cursor to cursor+count. It
     * first merges regular contacts with friend operations, then folds in commerce contacts, and
     * finally, if still short, keeps reading LOOKUP operations. retFriendsMap orders friends by
     * dmId or operation id, descending. retFriendsUidAndUUidMap records every user already
     * decided, including invalid users left out of retFriendsMap, so no user is added twice.
     */
    @Override
    public List<SinaUser> getDMFriends(long owneruid, int cursor, int count) {
        Map<Long, SinaUser> retFriendsMap = new TreeMap<Long, SinaUser>(Collections.reverseOrder());//retFriendsMap始终按时间逆序 
        Map<Long, Long> retFriendsUidAndUUidMap = new HashMap<Long, Long>();

        // lastUuid holds the key of the friend added last, which in a newest-first merge is the
        // oldest one. The commerce phase uses it to stop once the remaining commerce contacts are
        // older than a full page.
        long lastUuid = 0;
        // Contacts and operations beyond the first cached batch come from the database 500 at a
        // time, starting at the offset already held.
        int readPerQueryDB = 500;
        int friendsOperasIndex = 0;
        boolean ifHaveMoreFriendsOperaInDB = true;
        List<DMFriendsOpera> friendsOperas = friendsOperaStorage.getOperas(owneruid);
        // A first batch shorter than 500 is taken as the complete operation list, so no database
        // paging follows.
        if (friendsOperas.size() < 500) {
            ifHaveMoreFriendsOperaInDB = false;
        }
        // Operation times are turned into id form so they compare directly with DM ids in the
        // merge.
        convertOperaTimeToUuid(friendsOperas);

        List<long[]> singleDmContacts = contactStorage.getDmAndUid(owneruid);
        if (singleDmContacts.size() > 0) {
            int contactsIndex = 0;

            boolean ifHaveMoreContactInDB = true;
            if (singleDmContacts.size() < 500) {
                ifHaveMoreContactInDB = false;//每次从库里读都是500条，不够500就是读完了
            }

            Set<Long> deleteFriends = new HashSet<Long>(); //已被删除的好友
            // Two-way merge: at each step, whichever of the current contact and the current
            // operation has the larger key is handled first, so the output is newest-first when
            // both sources are newest-first. Each list grows from the database when its index
            // reaches the end.
            while (true) {
                if (contactsIndex == singleDmContacts.size() && ifHaveMoreContactInDB) {
                    // The offset contactsIndex equals the list size here, so each call appends the
                    // next batch of up to 500.
                    List<long[]> queryContactFromDb = directMessageDao.getContact(owneruid, 0, contactsIndex,
                            readPerQueryDB);
                    if (queryContactFromDb.size() < readPerQueryDB) {
                        ifHaveMoreContactInDB = false;
                    }
                    singleDmContacts.addAll(queryContactFromDb);
                }
                if (contactsIndex == singleDmContacts.size()) {
                    break;
                }

                if (friendsOperasIndex == friendsOperas.size() && ifHaveMoreFriendsOperaInDB) {
                    List<DMFriendsOpera> queryFriendsOperaFromDB = directMessageDao.getDMFriendsOpera(owneruid,
                            friendsOperasIndex, readPerQueryDB);
                    if (queryFriendsOperaFromDB.size() < readPerQueryDB) {
                        ifHaveMoreFriendsOperaInDB = false;
                    }
                    convertOperaTimeToUuid(queryFriendsOperaFromDB);
                    friendsOperas.addAll(queryFriendsOperaFromDB);
                }

                long[] singleDmContact = singleDmContacts.get(contactsIndex);
                // A contact whose user is already decided, or was deleted by a newer operation, is
                // skipped. deleteFriends only holds deletions already passed in the merge, so a
                // deletion hides only contacts older than it.
                if (retFriendsUidAndUUidMap.containsKey(singleDmContact[0])
                        || deleteFriends.contains(singleDmContact[0])) {
                    ++contactsIndex;
                    continue;
                }

                if (friendsOperasIndex == friendsOperas.size()) {
                    // With no operations left, contacts are taken in order. A user for whom
                    // getBareSinaUser returns null or an invalid user is still marked as seen but
                    // does not enter the result.
                    retFriendsUidAndUUidMap.put(singleDmContact[0], singleDmContact[1]);
                    SinaUser friend = DmRpcUtil.getBareSinaUser(singleDmContact[0], true, userService);
                    if(null != friend && !friend.isInvalidUser()){
                        retFriendsMap.put(singleDmContact[1], friend);
                        lastUuid = singleDmContact[1];
                    }
                    ++contactsIndex;
                } else {
                    DMFriendsOpera friendsOpera = friendsOperas.get(friendsOperasIndex);
                    if(friendsOpera.friendType == DMFriendType.GROUP_CHAT){
                        ++friendsOperasIndex;
                        continue;
                    }
                    // The newer of the two goes first; contact dmId 900 against operation id 850
                    // takes the contact, and the next contact is then compared with 850.
                    if (singleDmContact[1] > friendsOpera.time) {
                        retFriendsUidAndUUidMap.put(singleDmContact[0], singleDmContact[1]);
                        SinaUser friend = DmRpcUtil.getBareSinaUser(singleDmContact[0], true, userService);
                        if(null != friend && !friend.isInvalidUser()){
                            retFriendsMap.put(singleDmContact[1], friend);
                            lastUuid = singleDmContact[1];
                        }
                        ++contactsIndex;
                    } else {
                        // The operation is newer than the current contact. A LOOKUP adds its user
                        // at the operation's id unless that user is already decided, and a DELETE
                        // hides that user from older contacts.
                        if (friendsOpera.operaType == DMFriendsOperaType.LOOKUP) {
                            if (!retFriendsUidAndUUidMap.containsKey(friendsOpera.otheruid)) {//保险，防止出现两条友情
                                retFriendsUidAndUUidMap.put(friendsOpera.otheruid, friendsOpera.time);
                                SinaUser friend = DmRpcUtil.getBareSinaUser(friendsOpera.otheruid, true, userService);
                                if(null != friend && !friend.isInvalidUser()){
                                    retFriendsMap.put(friendsOpera.time, friend);
                                    lastUuid = friendsOpera.time;
                                }
                            }
                        } else if (friendsOpera.operaType == DMFriendsOperaType.DELETE) {
                            deleteFriends.add(friendsOpera.otheruid);
                        }
                        ++friendsOperasIndex;
                    }
                }

                // Stops once cursor+count friends are collected; cursor 20 with count 20 stops at
                // 40.
                if (retFriendsMap.size() >= (cursor + count)) {
                    //再跑最后如果friendsOpera表里剩下时间更老的将被忽略，下一页会有，就跟从原来的表读一样

                    break;
                }
            }
        }
        
        // 添加电商小号用户到好友关系中
        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if(isGetCommerceDm) {
            // getCommerceDmContact returns one contact per user, ordered by dmId descending, so
            // the same merge can run against it.
            List<long[]> commerceDmContacts = getCommerceDmContact(owneruid);
            if (commerceDmContacts.size() > 0) {
                // The operation index restarts at 0, with a fresh deleteFriends set, so commerce
                // contacts are merged against every operation from the newest. The earlier index
                // is saved for restoring afterwards.
                int tmpFriendsOperasIndex = friendsOperasIndex;
                friendsOperasIndex = 0;
                int commerceContactsIndex = 0;

                Set<Long> deleteFriends = new HashSet<Long>(); //已被删除的好友
                while (true) {
                    if (commerceContactsIndex == commerceDmContacts.size()) {
                        break;
                    }
                    long[] commerceDmContact = commerceDmContacts.get(commerceContactsIndex);
                    // Once the page is full, a commerce contact older than lastUuid can't reach
                    // the requested positions, and neither can any after it, so the loop ends.
                    if(retFriendsMap.size() >= (cursor + count)
                            && lastUuid > commerceDmContact[1]){
                        break;
                    }

                    if (friendsOperasIndex == friendsOperas.size() && ifHaveMoreFriendsOperaInDB) {
                        List<DMFriendsOpera> queryFriendsOperaFromDB = directMessageDao.getDMFriendsOpera(owneruid,
                                friendsOperasIndex, readPerQueryDB);
                        if (queryFriendsOperaFromDB.size() < readPerQueryDB) {
                            ifHaveMoreFriendsOperaInDB = false;
                        }
                        convertOperaTimeToUuid(queryFriendsOperaFromDB);
                        friendsOperas.addAll(queryFriendsOperaFromDB);
                    }

                    if (deleteFriends.contains(commerceDmContact[0])) {
                        ++commerceContactsIndex;
                        continue;
                    }

                    // 如果已存在此用户的好友关系
                    if(retFriendsUidAndUUidMap.containsKey(commerceDmContact[0])){
                        // 更新好友关系
                        long otheruid = commerceDmContact[0];
                        long dmid = commerceDmContact[1];
                        // A user already decided is moved to the newer commerce dmId when that is
                        // larger; key 300 becoming 420 can lift the user in the order. For a user
                        // marked as seen but absent from retFriendsMap, only the recorded key
                        // changes.
                        long oldDmid = retFriendsUidAndUUidMap.get(otheruid);
                        if(oldDmid < dmid) {
                            SinaUser friend = retFriendsMap.get(oldDmid);
                            if(null != friend) {
                                retFriendsMap.remove(oldDmid);
                                retFriendsMap.put(dmid, friend);
                            }
                            retFriendsUidAndUUidMap.put(otheruid, dmid);
                        }
                        ++commerceContactsIndex;
                        continue;
                    }

                    // 如果无好友关系记录则进行添加
                    if (friendsOperasIndex == friendsOperas.size()) {
                        retFriendsUidAndUUidMap.put(commerceDmContact[0], commerceDmContact[1]);
                        SinaUser friend = DmRpcUtil.getBareSinaUser(commerceDmContact[0], true, userService);
                        if(null != friend && !friend.isInvalidUser()){
                            retFriendsMap.put(commerceDmContact[1], friend);
                            // Here lastUuid only moves down, because commerce contacts may be
                            // newer than the oldest friend already collected.
                            if(lastUuid == 0 || lastUuid > commerceDmContact[1]) {
                                lastUuid = commerceDmContact[1];
                            }
                        }
                        ++commerceContactsIndex;
                    } else {
                        DMFriendsOpera friendsOpera = friendsOperas.get(friendsOperasIndex);
                        if(friendsOpera.friendType == DMFriendType.GROUP_CHAT){
                            ++friendsOperasIndex;
                            continue;
                        }
                        if (commerceDmContact[1] > friendsOpera.time) {
                            retFriendsUidAndUUidMap.put(commerceDmContact[0], commerceDmContact[1]);
                            SinaUser friend = DmRpcUtil.getBareSinaUser(commerceDmContact[0], true, userService);
                            if(null != friend && !friend.isInvalidUser()){
                                retFriendsMap.put(commerceDmContact[1], friend);
                                if(lastUuid == 0 || lastUuid > commerceDmContact[1]) {
                                    lastUuid = commerceDmContact[1];
                                }
                            }
                            ++commerceContactsIndex;
                        } else {
                            if (friendsOpera.operaType == DMFriendsOperaType.LOOKUP) {
                                if (!retFriendsUidAndUUidMap.containsKey(friendsOpera.otheruid)) {//保险，防止出现两条友情
                                    retFriendsUidAndUUidMap.put(friendsOpera.otheruid, friendsOpera.time);
                                    SinaUser friend = DmRpcUtil.getBareSinaUser(friendsOpera.otheruid, true, userService);
                                    if(null != friend && !friend.isInvalidUser()){
                                        retFriendsMap.put(friendsOpera.time, friend);
                                        if(lastUuid == 0 || lastUuid > friendsOpera.time) {
                                            lastUuid = friendsOpera.time;
                                        }
                                    }
                                }
                            } else if (friendsOpera.operaType == DMFriendsOperaType.DELETE) {
                                deleteFriends.add(friendsOpera.otheruid);
                            }
                            ++friendsOperasIndex;
                        }
                    }
                }
                // Restores the larger of the two operation positions so the final phase resumes
                // after every operation either merge has consumed.
                if(tmpFriendsOperasIndex > friendsOperasIndex){
                    friendsOperasIndex = tmpFriendsOperasIndex;
                }
            }
        }

        // If fewer than cursor+count friends exist, the remaining operations are read in order,
        // fetching more from the database as needed. Only LOOKUP adds a friend here; DELETE
        // entries are stepped over.
        if (retFriendsMap.size() < (cursor + count)
                && (friendsOperasIndex != friendsOperas.size() || ifHaveMoreFriendsOperaInDB)) {
            while (retFriendsMap.size() < (cursor + count)
                    && (friendsOperasIndex != friendsOperas.size() || ifHaveMoreFriendsOperaInDB)) {
                if (friendsOperasIndex == friendsOperas.size() && ifHaveMoreFriendsOperaInDB) {
                    List<DMFriendsOpera> queryFriendsOperaFromDB = directMessageDao.getDMFriendsOpera(owneruid,
                            friendsOperasIndex, readPerQueryDB);
                    if (queryFriendsOperaFromDB.size() < readPerQueryDB) {
                        ifHaveMoreFriendsOperaInDB = false;
                    }
                    convertOperaTimeToUuid(queryFriendsOperaFromDB);
                    friendsOperas.addAll(queryFriendsOperaFromDB);
                }
                // 库中已无更多操作记录
                if (friendsOperasIndex == friendsOperas.size()) {
                    break;
                }
                DMFriendsOpera friendsOpera = friendsOperas.get(friendsOperasIndex);
                if(friendsOpera.friendType == DMFriendType.GROUP_CHAT){
                    ++friendsOperasIndex;
                    continue;
                }
                
                if (friendsOpera.operaType == DMFriendsOperaType.LOOKUP) {
                    if (!retFriendsUidAndUUidMap.containsKey(friendsOpera.otheruid)) {//保险，防止出现两条友情
                        retFriendsUidAndUUidMap.put(friendsOpera.otheruid, friendsOpera.time);
                        SinaUser friend = DmRpcUtil.getBareSinaUser(friendsOpera.otheruid, true, userService);
                        if(null != friend && !friend.isInvalidUser()){
                            retFriendsMap.put(friendsOpera.time, friend);
                            if(lastUuid == 0 || lastUuid > friendsOpera.time) {
                                lastUuid = friendsOpera.time;
                            }
                        }
                    }
                }
                ++friendsOperasIndex;
            }
        }
        List<SinaUser> retFriendList = new ArrayList<SinaUser>();
        for (SinaUser friend : retFriendsMap.values()) {
            retFriendList.add(friend);
        }
        // Same slicing as getUidAndDmContact, but an out-of-range cursor returns a new mutable
        // list; 35 friends with cursor 20 and count 20 gives positions 20 to 34.
        int excludeEndIndex = cursor + count;
        if (excludeEndIndex > retFriendList.size()) {
            excludeEndIndex = retFriendList.size();
        }
        if (!(cursor < retFriendList.size() && cursor < excludeEndIndex)) {
            return new ArrayList<SinaUser>();
        }
        retFriendList = retFriendList.subList(cursor, excludeEndIndex);
        return retFriendList;
    }

    /**
     * Records a DELETE operation for an ordinary user at the current time in milliseconds; readers
     * of the operation list turn that time into id form with convertOperaTimeToUuid. The database
     * write comes first, and the cache is appended to only when it succeeds.
     */
    @Override
    public boolean deleteDMFriend(long owneruid, long otheruid) {
        DMFriendsOpera opera = new DMFriendsOpera();
        opera.owneruid = owneruid;
        opera.otheruid = otheruid;
        opera.friendType = DMFriendType.ORDINARY_USER;
        opera.operaType = DMFriendsOperaType.DELETE;
        opera.time = System.currentTimeMillis();
        boolean dbRet = directMessageDao.saveDMFriendsOpera(opera);
        if(dbRet) {
            friendsOperaStorage.addOpera(opera);
            return true;
        }
        
        ApiLogger.warn("DirectMessageDao save DMFriends opera fail when delete. owneruid="
                + owneruid + ", otheruid=" + otheruid);
        // After a failed write the owner's cached operations are dropped, so the cache holds
        // nothing the database lacks.
        friendsOperaStorage.delete(owneruid);
        return false;
    }

    /**
     * Makes sure an ordinary-user friend operation exists at or after time. If the stored one is
     * already that new, it returns true without writing. Otherwise it saves a LOOKUP at time,
     * database first and then cache, and on failure drops the owner's cached operations and
     * returns false. Stored time 1000 with requested 900 is a no-op; requested 1200 writes a new
     * operation.
     */
    @Override
    public boolean addDMFriendForOccupying(long owneruid, long otheruid, long time) {
        DMFriendsOpera opera = directMessageDao.getDMFriendOpera(owneruid, otheruid, DMFriendType.ORDINARY_USER);
        if(opera != null && opera.time >= time) {
            return true;
        }
        
        DMFriendsOpera occupyOpera = new DMFriendsOpera();
        occupyOpera.owneruid = owneruid;
        occupyOpera.otheruid = otheruid;
        occupyOpera.friendType = DMFriendType.ORDINARY_USER;
        occupyOpera.operaType = DMFriendsOperaType.LOOKUP;
        occupyOpera.time = time;
        boolean dbRet = directMessageDao.saveDMFriendsOpera(occupyOpera);
        if(dbRet) {
            friendsOperaStorage.addOpera(occupyOpera);
            return true;
        }
        
        ApiLogger.warn("DirectMessageDao save DMFriends opera fail when occupying. owneruid="
                + owneruid + ", otheruid=" + otheruid + ", time=" + time);
        friendsOperaStorage.delete(owneruid);
        return false;
        
    }
    
    /**
     * Rewrites each operation's millisecond time in place as an id from UuidHelper.getIdByDate, so
     * operations order against DM ids. Each freshly loaded list must pass through exactly once. A
     * null list is ignored.
     */
    private void convertOperaTimeToUuid(List<DMFriendsOpera> operas) {
        if (null == operas) {
            return;
        }
        for (DMFriendsOpera opera : operas) {
            opera.time = UuidHelper.getIdByDate(new Date(opera.time));
        }
    }

    private List<long[]> reverseContactList(List<long[]> contacts) {
        if (null == contacts) {
            return null;
        }
        List<long[]> retContactList = new ArrayList<long[]>(contacts.size());
        for (int i = contacts.size() - 1; i >= 0; i--) {
            retContactList.add(contacts.get(i));
        }
        return retContactList;
    }

    /**
     * Returns the owner's commerce contacts as one [otherUid, dmId] pair per other user, the pair
     * with the largest dmId, ordered by dmId descending. It returns an empty list when the switch
     * is off or the service gives null or nothing. For example, [7,100], [8,90], [7,120] becomes
     * [7,120], [8,90].
     */
    @Override
    public List<long[]> getCommerceDmContact(long owneruid){

        boolean isGetCommerceDm = SwitchController.GET_COMMERCE_GROUP_DM.get();
        if (!isGetCommerceDm) {
            return new ArrayList<long[]>();
        }
        // 获取电商小号用户及单聊列表
        List<long[]> commerceInOtherIdAndDmIdList = commerceGroupDmService.getUidAndDm(owneruid);
        if (null == commerceInOtherIdAndDmIdList || commerceInOtherIdAndDmIdList.size() == 0) {
            return new ArrayList<long[]>();
        }
        //将查询的电商大小号单聊dmid按逆序排序，并只保留每个otherid对应的最大dmid
        Map<Long, long[]> orderCommerceDmContact = new TreeMap<Long, long[]>(Collections.reverseOrder());
        Map<Long, Long> uniqueCommerceDmContact = new HashMap<Long, Long>();
        for (long[] commerceInOtherIdAndDmId : commerceInOtherIdAndDmIdList) {
            long otheruid = commerceInOtherIdAndDmId[0];
            long dmid = commerceInOtherIdAndDmId[1];
            Long tmpDmid = uniqueCommerceDmContact.get(otheruid);
            if(tmpDmid != null){
                if(dmid > tmpDmid) {
                    orderCommerceDmContact.remove(tmpDmid);
                    orderCommerceDmContact.put(dmid, commerceInOtherIdAndDmId);
                    uniqueCommerceDmContact.put(otheruid, dmid);
                }
            }else{
                orderCommerceDmContact.put(dmid, commerceInOtherIdAndDmId);
                uniqueCommerceDmContact.put(otheruid, dmid);
            }
        }
        List<long[]> retCommerceDmContact = new ArrayList<long[]>(orderCommerceDmContact.size());
        for(long[] contact : orderCommerceDmContact.values()){
            retCommerceDmContact.add(contact);
        }
        return retCommerceDmContact;
    }

    /**
     * Fills retContacts with a page of conversations that mixes single chats and active group
     * chats, ordered by last message id descending. It returns the DM contact count plus the
     * number of active groups, counting all of them rather than just this page. With
     * GET_CHAT_GROUP_MSG off it returns DM contacts only.
     */
    @Override
    public int getDMAndGroupChatContact(AuthUser user, int cursor, int count, int refreshUser, CallFromType callFrom,
            List<Contact> retContacts) {
        //开关控制是否查询启用群会话
        if(!SwitchController.GET_CHAT_GROUP_MSG.get()){
            ApiLogger.info("Switcher GET_CHAT_GROUP_MSG has closed.");
            return getOnlyDmContact(user, cursor, count, refreshUser, retContacts);
        }
        //只取单聊
        List<Long> retDmIds = new ArrayList<Long>();
        //只取群会话        
        Map<Long, Long> retGroupChatIdAndMsgIds = new HashMap<Long, Long>();//gid : mid
        //dmid按时间逆序merge
        List<Long> mergeMsgIds = new ArrayList<Long>();
        
        // Both sources are read from position 0 up to cursor+count, because the merge must know
        // which source fills each earlier position before it can tell what lands on the requested
        // page.
        int totalcount = cursor + count;
        
        // 取所有单聊
        List<long[]> dmUidAndIds = getUidAndDmContact(user.getUid(), 0, totalcount);
        
        // 取所有群会话
        List<ActiveGroup> activeGroupChats = null;
        // getActiveGroups is tried at most twice; if both attempts throw, activeGroupChats stays
        // null and only DMs are used.
        int retryTimes = 2;
        for(int i = 0; i < retryTimes; i++) {
            try {
                activeGroupChats = groupChatService.getActiveGroups(user.getUid());
                break;
            } catch (Exception e) {
                ApiLogger.error("GroupChatService getActiveGroups error, owneruid=" + user.getUid()
                        + ", retryTimes=" + i, e);
            }
        }
        
        if(null != activeGroupChats){
            int i = 0, j = 0;
            int k = 0;
            // k counts merged positions, and only positions from cursor on are kept; a DM wins a
            // tie with a group message. For example, with cursor 2, count 2, DM ids [90, 70, 50]
            // and group ids [80, 60], positions 0 and 1 take 90 and 80 and are skipped, and
            // positions 2 and 3 take 70 and 60.
            while(i < dmUidAndIds.size() && j < activeGroupChats.size() && k < totalcount) {
                long dmId = dmUidAndIds.get(i)[1];
                long groupChatMsgId = activeGroupChats.get(j).getLastMid();
                if(dmId >= groupChatMsgId) {
                    if(k >= cursor){
                        retDmIds.add(dmId);
                        mergeMsgIds.add(dmId);
                    }
                    ++i;
                }else {
                    if(k >= cursor){
                        retGroupChatIdAndMsgIds.put(activeGroupChats.get(j).getGid(), activeGroupChats.get(j).getLastMid());
                        mergeMsgIds.add(groupChatMsgId);
                    }
                    ++j;
                }
                ++k;
            }
            // When one source runs out before cursor+count positions, the other fills the rest; at
            // most one of these two loops does any work.
            if(k < totalcount) {
                while(i < dmUidAndIds.size() && k < totalcount) {
                    if(k>=cursor) {
                        retDmIds.add(dmUidAndIds.get(i)[1]);
                        mergeMsgIds.add(dmUidAndIds.get(i)[1]);
                    }
                    ++i;
                    ++k;
                }
                while(j < activeGroupChats.size() && k < totalcount) {
                    if(k >= cursor) {
                        retGroupChatIdAndMsgIds.put(activeGroupChats.get(j).getGid(), activeGroupChats.get(j).getLastMid());
                        mergeMsgIds.add(activeGroupChats.get(j).getLastMid());
                    }
                    ++j;
                    ++k;
                }
            }
        }else{
            // Without group data the DM pairs are sliced by position alone.
            for(int i = 0; i < dmUidAndIds.size() && i < totalcount; i++) {
                if(i>=cursor) {
                    retDmIds.add(dmUidAndIds.get(i)[1]);
                    mergeMsgIds.add(dmUidAndIds.get(i)[1]);
                }
            }
        }
        
        // Both loaders return maps keyed by message id: the DM id, or a group's last message id.
        // mergeMsgIds can therefore put them back in merged order. An id with no loaded contact is
        // left out, and the DM entry wins if both maps hold the same id.
        Map<Long, Contact> retDmContacts = getDMContactsByDmIds(user, retDmIds, refreshUser);
        Map<Long, Contact> retGroupChatContacts = getGroupChatContactsByGidAndMid(user, retGroupChatIdAndMsgIds, callFrom);
        
        for(Long msgId : mergeMsgIds) {
            if(retDmContacts.containsKey(msgId)){
                retContacts.add(retDmContacts.get(msgId));
            }else if(retGroupChatContacts.containsKey(msgId)) {
                retContacts.add(retGroupChatContacts.get(msgId));
            }
        }
        int allContactsCount = dmTotalCounterService.getContactCount(user.getUid());
        if(null != activeGroupChats){
            allContactsCount += activeGroupChats.size();
        }
        return allContactsCount;
    }
    
    /**
     * DM-only path: reads cursor+count contact pairs, keeps those from cursor on, loads their
     * contacts in that order and returns the DM contact count.
     */
    private int getOnlyDmContact(AuthUser user, int cursor, int count, int refresh_user, List<Contact> retContacts) {
        int totalcount = cursor + count;
        List<long[]> uidAndDmIds = getUidAndDmContact(user.getUid(), 0, totalcount);
        List<Long> retDmIds = new ArrayList<Long>();
        for(int i = 0; i < uidAndDmIds.size(); i++) {
            if(i >= cursor){
                retDmIds.add(uidAndDmIds.get(i)[1]);
            }
        }
        Map<Long, Contact> dmContacts = getDMContactsByDmIds(user, retDmIds, refresh_user);
        for(Long dmId : retDmIds) {
            if(dmContacts.containsKey(dmId)){
                retContacts.add(dmContacts.get(dmId));
            }
        }
        return dmTotalCounterService.getContactCount(user.getUid());
    }

    /**
     * Loads the DMs for dmIds and turns each into a Contact keyed by DM id, carrying the other
     * user, unread count and block flag. The steps before the loop enrich the same DirectMessage
     * objects in place. DMs for which DmApiUtil.containsRobots is true are left out.
     */
    private Map<Long, Contact> getDMContactsByDmIds(AuthUser user, List<Long> dmIds, int refresh_user){
        Map<Long, Contact> retContacts = new HashMap<Long, Contact>();
        SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, userService);
        List<DirectMessage> dms = getDmsIncludeBatch(CollectionUtil.listToArr(dmIds), user.getUid(), receiver);
        
        DmApiUtil.loadUserInfo(dms, receiver, (byte) 2, userService);
        
        // This runs before the loop because, when enabled, it fills a missing recipient with the
        // owner, and the loop reads dm.recipient.id.
        refreshUserCount(refresh_user, user.getUid(), dms);
        // 获取未读计数
        Map<Long, Integer> unreadCounts = getDmUnreadCounts(dms, user.getUid());
        // 获取拉黑状态
        Map<Long, Date> blockStates = checkBlockState(dms, user.getUid());
        // 转卡片处理
        transferText2Card(user.getUid(), user.getAppkey(), dms);
        
        // 若好友存在备注，则将备注替换掉昵称，写入user对象里面
        DmApiUtil.refreshRemark(dms, user.getUid(), friendService);
        for(DirectMessage dm : dms){
            if(DmApiUtil.containsRobots(dm.sender.id, dm.recipient.id)){
                continue;
            }
            SinaUser otherUser = null;
            // The other party is whichever side isn't the owner; isSend marks messages the owner
            // sent.
            if(dm.sender.id == user.getUid()) {
                otherUser = dm.recipient;
                dm.isSend = true;
            }else {
                otherUser = dm.sender;
                dm.isSend = false;
            }
            //收到的消息sender为无效用户时，替换消息内容
            if(dm.sender.isInvalidUser() && !dm.isSend){
                DmApiUtil.replaceInvalidUserDmContent(dm, userService);
            }
            //早于该id的消息需替换其中的新浪链接
            if(dm.id < 3353690557382657L){
                dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
            }

            // Large DMs have their text cut to DMApiConstants.TEXT_MAX_LENGTH.
            if (dm.isLargeDm) {
                dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
            }
            //未读数
            Integer unreadCount = unreadCounts.get(otherUser.id);
            if(null == unreadCount){
                unreadCount = 0;
            }
            // 判断是否拉黑
            Boolean is_block = false;
            if(null != blockStates.get(otherUser.id)){
                is_block = true;
            }
            //构造会话
            Contact contact = Contact.convertFromDirectMessage(otherUser, dm, unreadCount, is_block);
            retContacts.put(dm.id, contact);
        }
        return retContacts;
    }
    
    /**
     * Turns gid-to-last-message-id pairs into group Contact objects keyed by the last message id.
     * Detail loading is tried twice, and an empty map is returned after the second failure. Push
     * settings are fetched only when GET_DG_PUSH_SETTINGS is on and from is PC or MOBILE. Card
     * info for all last-message texts is fetched in one batch.
     */
    private Map<Long, Contact> getGroupChatContactsByGidAndMid(AuthUser user, Map<Long, Long> gidAndMids, CallFromType from){
        Map<Long, Contact> retContacts = new HashMap<Long, Contact>();
        if(gidAndMids.size() <= 0){
            return retContacts;
        }
        // 从rpc获取群会话信息
        List<ActiveGroupDetail> groupChats = null;
        int retryTimes = 2;
        for(int i = 0; i < retryTimes; i++) {
            try {
                groupChats = groupChatService.getActiveGroupDetail(user.getUid(), gidAndMids);
                break;
            } catch (Exception e) {
                ApiLogger.error("GroupChatService getActiveGroupDetail error. owneruid=" + user.getUid()
                        + ", retryTimes=" + i, e);
                if(i == (retryTimes - 1)) {
                    return retContacts;
                }else {
                    continue;
                }
            }
        }
        
        // 获取push开关信息
        Set<Long> gids = gidAndMids.keySet();
        Map<Long, DiscussionGroupPushSwitchState[]> dgPushSettings = null;
        // 开关控制是否获取推送设置信息
        if(SwitchController.GET_DG_PUSH_SETTINGS.get()) {
            if(CallFromType.PC == from){
                dgPushSettings = ncPushSettingsService.multiGetDiscussionGroupPushSettings(user.getUid(), 
                        gids, ClientType.PC);
            }else if(CallFromType.MOBILE == from){
                dgPushSettings = ncPushSettingsService.multiGetDiscussionGroupPushSettings(user.getUid(), 
                        gids, ClientType.MOBILE);
            }
            
            // A null map is logged, including for caller types other than PC and MOBILE, and the
            // contacts are then built without a push state.
            if(null == dgPushSettings) {
                ApiLogger.warn(new StringBuilder("AggregateDmServiceImpl multiGetDiscussionGroupPushSettings fail. uid=")
                    .append(user.getUid()).append(", gids=").append(gids.toString()));
            }
            
        }
        
        // 获取正文card
        Map<String, Set<CardInfo>> cards = null;
        List<String> contents = new ArrayList<String>();
        for(ActiveGroupDetail groupChat : groupChats) {
            if(null != groupChat.getLastMsg()) {
                contents.add(groupChat.getLastMsg().getContent());
            }
        }
        // Cards come back keyed by message text, so groups whose last messages have the same text
        // share one card set.
        cards = transferTexts2Card(user.getUid(), user.getAppkey(), contents);

        for(ActiveGroupDetail groupChat : groupChats) {
            // A group without a last message yields no contact.
            if(null == groupChat.getLastMsg()) {
                continue;
            }
            
            SinaUser sender = DmRpcUtil.getBareSinaUser(groupChat.getLastMsg().getUid(), true, userService);
            PostSource source = postSourceService.getPostSource(groupChat.getLastMsg().getAppid());
            
            DiscussionGroupPushSwitchState pushSwitchState = null;
            if(null != dgPushSettings && dgPushSettings.containsKey(groupChat.getGid())
                    && dgPushSettings.get(groupChat.getGid()) != null) {
                // Only the first state in the gid's array is used.
                pushSwitchState = dgPushSettings.get(groupChat.getGid())[0];
            }
            Set<CardInfo> card = null;
            if(null != cards) {
                card = cards.get(groupChat.getLastMsg().getContent());
            }
            Contact contact = Contact.convertFromGroupChat(sender, groupChat, source, pushSwitchState, card);
            
            retContacts.put(groupChat.getLastMsg().getId(), contact);
        }
        
        return retContacts;
    }

    /**
     * Builds an array, parallel to dms, of each message's other party and asks the unread counter
     * for all of them in one call. A null or empty list yields an empty map without a call. The
     * same user can appear more than once.
     */
    private Map<Long, Integer> getDmUnreadCounts(List<DirectMessage> dms, long owneruid){
        if(dms == null || dms.isEmpty()){
            return new HashMap<Long, Integer>();
        }
        long[] otheruids = new long[dms.size()];
        int index = 0;
        for(DirectMessage dm : dms) {
            if(dm.sender.id == owneruid) {
                otheruids[index++] =  dm.recipient.id;
            }else {
                otheruids[index++] =  dm.sender.id;
            }
        }
        return dmUnreadHashCounterService.getUnreadWithCount(owneruid, otheruids);

    }
    
    /**
     * Uses the same other-party extraction as getDmUnreadCounts and passes it to
     * dmBlockService.checkBlockList; callers treat any non-null value in the result as blocked.
     */
    private Map<Long, Date> checkBlockState(List<DirectMessage> dms, long owneruid){
        if(dms == null || dms.isEmpty()){
            return new HashMap<Long, Date>();
        }
        long[] otheruids = new long[dms.size()];
        int index = 0;
        for(DirectMessage dm : dms) {
            if(dm.sender.id == owneruid) {
                otheruids[index++] =  dm.recipient.id;
            }else {
                otheruids[index++] =  dm.sender.id;
            }
        }
        return dmBlockService.checkBlockList(owneruid, otheruids);
    }
    
    /**
     * Acts only when refreshUser is 1, dms is non-empty and REFRESH_USER_COUNTER is on. It then
     * collects each message's other party and hands them to
     * weiboCounterService.updateSinaUserCounter in one call.
     */
    private void refreshUserCount(int refreshUser, long owneruid, List<DirectMessage> dms) {
        if(refreshUser != 1) {
            return;
        }
        if(dms == null || dms.isEmpty()){
            return;
        }
        // 开关控制是否刷新用户计数
        if(SwitchController.REFRESH_USER_COUNTER.get()) {
            List<SinaUser> users = new ArrayList<SinaUser>();
            for(DirectMessage dm : dms) {
                // A missing or zero-id recipient is filled in with the owner's user; the change
                // stays on the DirectMessage and is seen by the later steps of
                // getDMContactsByDmIds.
                if(dm.recipient == null || dm.recipient.id == 0){
                    dm.recipient = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
                }
                if(dm.getSendId() == owneruid) {
                    users.add(dm.recipient);
                }else {
                    users.add(dm.sender);
                }
            }
            weiboCounterService.updateSinaUserCounter(users);
        }
    }
}
